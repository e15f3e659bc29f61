package app.res;

/**
 * Holds three public static, non-final int fields with fixed initial values.
 */
public abstract class ResourceIdsThree {
    public static int firstId = 2131558429;
    public static int secondId = 2131558431;
    public static int thirdId = 2131558432;
}
