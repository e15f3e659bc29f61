/*
 * Exposes one non-final static int that starts at a literal numeric resource id.
 */
package app.ids.secondary;

public abstract class ThemeResourceIds {

    public static int resourceId = 2131886108;

}
