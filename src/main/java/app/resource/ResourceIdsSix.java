package app.resource;

/**
 * Holds one public static, non-final int field with a fixed initial value.
 */
public abstract class ResourceIdsSix {
    public static int firstId = 2131951916;
}
