/*
 * Package-private subclass of BaseDefaults that adds only an empty public constructor.
 */
package app.defaults;

class ThemeDefaults extends BaseDefaults {

    public ThemeDefaults() {

    }

}
