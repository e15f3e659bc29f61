/*
 * Holds the app's color resource ids from R in static fields for other code.
 */
package app.res;

import co.uk.priririo.sports.betway.cap.R;

public abstract class AppColors {
    public static int webViewBackground = R.color.web_view_background;
    public static int buttonBackground = R.color.button_background;
}
