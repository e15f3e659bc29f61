/*
 * Layout resource ids from R, kept in static fields; EnforceLocationActivity passes
 * activityEnforceLocation to setContentView.
 */
package app.res;

import co.uk.priririo.sports.betway.cap.R;

public abstract class Layouts {
    public static int activityPreCheck = R.layout.activity_pre_check;
    public static int activityRetry = R.layout.activity_retry;
    public static int activityEnforceLocation = R.layout.activity_enforce_location;
}
