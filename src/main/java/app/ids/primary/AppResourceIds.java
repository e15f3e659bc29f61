/*
 * Exposes one non-final static int that any code can read or reassign.
 */
package app.ids.primary;

public abstract class AppResourceIds {

    public static int resourceId = R.id.nav_home;

}
