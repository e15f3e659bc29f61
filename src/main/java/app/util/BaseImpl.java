/*
 * A package-private class with no state and an empty public constructor.
 */
package app.util;

class BaseImpl {

    public BaseImpl() {

    }

}
