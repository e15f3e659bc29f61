package app.resource;

/**
 * Holds two public static, non-final int fields with fixed initial values.
 */
public abstract class ResourceIdsFive {
    public static int firstId = 2131099696;
    public static int secondId = 2131099697;
}
