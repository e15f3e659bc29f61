/*
 * An immutable holder of three ints, fixed at construction and read through public final fields.
 */
package app.util;

final class ConfigValues {

    public final int first;
    public final int second;
    public final int third;

    public ConfigValues(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

}
