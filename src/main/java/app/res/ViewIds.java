/*
 * View ids from R, kept in static fields for findViewById lookups; EnforceLocationActivity finds
 * its permission button through enforceLocationButton.
 */
package app.res;

import co.uk.priririo.sports.betway.cap.R;

public abstract class ViewIds {
    public static int loadingWebView = R.id.loading_web_view;
    public static int loadingSpinner = R.id.loading_spinner;
    public static int retryButton = R.id.retry_button;
    public static int openInBrowserButton = R.id.open_in_browser_button;
    public static int enforceLocationButton = R.id.enforce_location_button;
}
