/*
 * A package-private class with no state and an empty public constructor.
 */
package app.defaults;

class BaseDefaults {

    public BaseDefaults() {

    }

}
