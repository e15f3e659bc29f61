/*
 * Declares one callback, enforceLocationPage, which takes no arguments and returns nothing.
 */
package echo;

public interface LocationPageListener {
    void enforceLocationPage();
}
