package app.res;

/**
 * Holds six public static int fields; none is final, so each can be reassigned while the app runs.
 */
public abstract class ResourceIdsTwo {
    public static int firstId = 2131361910;
    public static int secondId = 2131362007;
    public static int thirdId = 2131362052;
    public static int fourthId = 2131362147;
    public static int fifthId = 2131362186;
    public static int sixthId = 2131362234;
}
