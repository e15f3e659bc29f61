/*
 * Holds string resource ids for the host, landing and entry paths, query parameters, URL scheme,
 * base URL and app and wrapper names. Being static, each value is shared by the whole process, and
 * a reassignment is seen by every later reader.
 */
package app.res;

import co.uk.priririo.sports.betway.cap.R;

/**
 * Fields are public and non-final, so any code can reassign them.
 */
public abstract class AppStrings {
    public static int host = R.string.host;
    public static int landingPath = R.string.landing_path;
    public static int queryParams = R.string.query_params;
    public static int urlScheme = R.string.url_scheme;
    public static int wrapperName = R.string.wrapper_name;
    public static int appName = R.string.app_name;
    public static int wrapperAlias = R.string.wrapper_alias;
    public static int baseUrl = R.string.base_url;
    public static int entryPointPath = R.string.entry_point_path;
    public static int extraQueryParams = R.string.extra_query_params;
}
