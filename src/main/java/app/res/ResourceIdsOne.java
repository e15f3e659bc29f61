package app.res;

/**
 * Holds two public static, non-final int fields with fixed initial values.
 */
public abstract class ResourceIdsOne {
    public static int firstId = 2131099700;
    public static int secondId = 2131099764;
}
