package app.res;

/**
 * Groups seven public static int fields; none is final, so any code can reassign them while the
 * app runs.
 */
public abstract class ResourceIdsFour {
    public static int firstId = 2131886107;
    public static int secondId = 2131886109;
    public static int thirdId = 2131886124;
    public static int fourthId = 2131886152;
    public static int fifthId = 2131886156;
    public static int sixthId = 2131886322;
    public static int seventhId = 2131886323;
}
