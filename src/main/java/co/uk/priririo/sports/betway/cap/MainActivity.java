/*
 * Hosts a Capacitor web app in the bridge WebView, with a local loading page stacked above it
 * until an entry URL is known. onCreate wires up the splash client, the loading view, the retry
 * launcher and the push token. It then calls resolveEntryPoint, which either reuses what the
 * static view model already holds or starts EntryPointResolverService. Values posted to the view
 * model's entry point LiveData, such as selectState's, reach onEntryPointResult. That method opens
 * the URL, the state picker or the retry screen. The Echo plugin calls back through the
 * WrapperSettings and LocationPageListener methods to hide the splash, pick a state or store the
 * language.
 */
package co.uk.priririo.sports.betway.cap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import co.uk.priririo.plugins.echo.EchoPlugin;
import co.uk.priririo.sports.betway.cap.entrypoint.EntryPointResolverService;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Logger;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.okode.marketingcloud.MarketingCloudPlugin;

import echo.WrapperSettings;
import echo.LocationPageListener;
import echo.ReturnUrl;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.res.AppColors;
import app.res.ViewIds;
import app.res.AppStrings;
import com.getcapacitor.BridgeWebChromeClient;

import app.viewmodel.AppViewModel;

import app.checks.GeoLocationSource;
import app.checks.LocationChecker;

public class MainActivity extends BridgeActivity implements WrapperSettings,
        LocationPageListener {

    /**
     * Static, so it outlives a single activity instance in the process. resolveEntryPoint creates
     * it once through the first instance's ViewModelProvider, and later instances reuse its stored
     * URL and state picker info.
     */
    public static AppViewModel viewModel;
    private SplashWebViewClient splashClient;
    private WebView mainWebView;
    private WebView loadingWebView;
    private SharedPreferences preferences;
    private ActivityResultLauncher<Intent> retryLauncher;
    /**
     * Set only from a PRE_CHECK_RESULT in onActivityResult. Otherwise it stays null and is passed
     * to the service as null.
     */
    private String locationCode;
    private final LocationChecker locationChecker = new LocationChecker(new GeoLocationSource());

    private static void setRedirectUrl(String url) {
        // postValue may be called from any thread. LiveData delivers the value on the main thread
        // to the active observer, which is onEntryPointResult.
        viewModel.getEntryPointUrl().postValue(url);
    }

    /**
     * The splash timer starts first so every path, early returns included, is bounded by the
     * timeout. The service is started only when there is no viewModel yet, or when it holds
     * neither a URL nor state picker info. A later instance registers its own observer, which then
     * handles a stored result.
     */
    private void resolveEntryPoint() {
        splashClient.startSplashTimer();
        if (viewModel == null) {
            viewModel = new ViewModelProvider(this).get(AppViewModel.class);
            Observer<String> observer = this::onEntryPointResult;
            viewModel.getEntryPointUrl().observe(this, observer);
        } else {
            String storedUrl = viewModel.getEntryPointUrl().getValue();
            if (!viewModel.getEntryPointUrl().hasObservers()) {
                // A later instance in the same process: the earlier observer went with its destroyed
                // instance. LiveData hands the new observer any stored result once this one starts.
                viewModel.getEntryPointUrl().observe(this, this::onEntryPointResult);
                if (storedUrl != null) {
                    return;
                }
            }
            if (storedUrl != null && !storedUrl.isEmpty()) {
                openUrl(storedUrl);
                return;
            }
            if (viewModel.getStatePickerInfo() != null) {
                showStatePicker();
                return;
            }
        }
        // Reached only when nothing usable is stored. The language falls back to the device
        // language until setLanguage has saved a "lang" preference.
        Intent intent = new Intent(this, EntryPointResolverService.class);
        intent.putExtra("LANGUAGE_PARAM", preferences.getString("lang", Locale.getDefault().getLanguage()));
        intent.putExtra("LOCATION_CODE", locationCode);
        startService(intent);
    }

    private void openUrl(String url) {
        // A non-empty "url" in the Launch plugin config replaces every URL passed in, including
        // the state picker URL built by showStatePicker.
        String launchUrl = bridge.getConfig().getPluginConfiguration("Launch").getString("url");
        if (!TextUtils.isEmpty(launchUrl)) {
            url = launchUrl;
        }
        // The match is case-insensitive and can sit anywhere in the URL. For example, a query
        // holding "wrapperLocationAccessRestricted=1" shows the local restricted page and is never
        // loaded itself.
        if (url.toLowerCase().contains("wrapperlocationaccessrestricted")) {
            showLocationRestricted();
        } else {
            String finalUrl = url;
            // WebView calls must run on the UI thread, so the load is posted there. finalUrl
            // exists because the lambda can capture only an effectively final variable.
            runOnUiThread(() -> loadMainUrl(finalUrl));
        }
    }

    private void injectCustomScripts() {
        try {
            // The script is added at document start so it runs before page scripts. Only the app's
            // own origins get it: its local pages and the configured site with its state subdomains.
            // Any failure is logged and startup continues.
            if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                String script = bridge.getJSInjector().getScriptString();
                Set<String> allowedRules = new HashSet<>();
                String host = getResources().getString(AppStrings.host);
                allowedRules.add(bridge.getLocalUrl());
                allowedRules.add("http://localhost");
                allowedRules.add("https://" + host);
                allowedRules.add("https://*." + host);
                Logger.debug("patchJSInjection", "Injecting custom rules " + allowedRules);
                WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), script, allowedRules);
            }
        } catch (Exception error) {
            Logger.error(error.getMessage(), error);
        }
    }

    private void trackAppLaunch() {
        Analytics.trackEvent("App Launched");
    }

    private void configureEchoPlugin() {
        EchoPlugin echoPlugin = (EchoPlugin) bridge.getPlugin("Echo").getInstance();
        echoPlugin.setBridgeDelegate(this);
        echoPlugin.setPageDelegate(this);
        echoPlugin.setContext(this);
        echoPlugin.setReturnUrl(createReturnUrl());
        echoPlugin.setFirebaseAnalyticsInstance(FirebaseAnalytics.getInstance(this));
    }

    private void addLoadingView() {
        // The bridge WebView's parent is cast to CoordinatorLayout. The container is added after
        // the WebView, so it is drawn above it and covers the main view while visible.
        CoordinatorLayout layout = (CoordinatorLayout) mainWebView.getParent();
        RelativeLayout container = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        loadingWebView = new WebView(this);
        loadingWebView.setId(ViewIds.loadingWebView);
        loadingWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        BridgeWebViewClient webViewClient = new BridgeWebViewClient(bridge);
        // A BridgeWebViewClient lets the localhost URL below be served from the bridge's local app
        // assets.
        loadingWebView.setWebViewClient(webViewClient);
        WebSettings settings = loadingWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        loadingWebView.setWebChromeClient(new WebChromeClient());
        loadingWebView.setBackgroundColor(Color.BLACK);
        loadingWebView.loadUrl(String.format("http://localhost/loading?flavour=%s", "LiveCasinoROW"));
        container.addView(loadingWebView);
        layout.addView(container);
        trackAppLaunch();
    }

    private void setupMarketingCloud() {
        MarketingCloudPlugin marketingCloud = (MarketingCloudPlugin) bridge.getPlugin("MarketingCloud").getInstance();
        marketingCloud.setDebug(false);
        // The token arrives asynchronously. Only the success path is handled, so no token is sent
        // when the fetch fails.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> sendPushToken(marketingCloud, token));
    }

    private void setupRetryLauncher() {
        int backgroundColor = ContextCompat.getColor(this, AppColors.webViewBackground);
        mainWebView.setBackgroundColor(backgroundColor);
        // registerForActivityResult must be called before the activity is started, which is why
        // this runs from onCreate. The retry screen's result then arrives at onRetryScreenResult.
        retryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onRetryScreenResult
        );
    }

    private void registerServiceWorkerClient() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    // Service worker fetches go through the same splash client as the main
                    // WebView's page requests, so both get the same interception.
                    return splashClient.shouldInterceptRequest(mainWebView, request);
                }
            });
        }
    }

    private void showLocationRestricted() {
        // The timer is cancelled first so a later timeout cannot open the retry screen over the
        // restricted page.
        splashClient.cancelSplashTimer();
        loadingWebView.setVisibility(View.GONE);
        mainWebView.loadUrl(String.format("http://localhost/location-restricted?flavour=%s", "LiveCasinoROW"));
        mainWebView.setVisibility(View.VISIBLE);
    }

    private void requestNotificationPermission() {
        // The runtime notification permission exists only on API 33 and above, so older devices
        // skip the whole check. When a rationale should be shown, no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                Log.d("Firebase", "We can send push notifications! Yay!");
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                Log.d("Firebase", "We can NOT send push notifications! Booh!");
            } else {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private String resolveStartUrl() {
        // The start URL is picked in order: configured launch URL, then the stored entry URL, then
        // the default landing URL, then null.
        String launchUrl = bridge.getConfig().getPluginConfiguration("Launch").getString("url");
        if (!TextUtils.isEmpty(launchUrl)) {
            return launchUrl;
        }

        String storedUrl = viewModel != null ? viewModel.getEntryPointUrl().getValue() : null;
        if (!TextUtils.isEmpty(storedUrl)) {
            Uri uri = Uri.parse(storedUrl);
            Set<String> paramKeys = uri.getQueryParameterNames();
            Uri.Builder builder = Uri.parse(storedUrl).buildUpon().clearQuery();
            for (String key : paramKeys) {
                if (!key.contains("wrapper")) {
                    builder.appendQueryParameter(key, uri.getQueryParameter(key));
                }
            }
            return builder.build().toString();
        }

        if (!isPreCheckRequired()) {
            Uri.Builder builder = Uri.parse("https://" + getResources().getString(AppStrings.host)).buildUpon()
                    .appendPath(preferences.getString("lang", Locale.getDefault().getLanguage()))
                    .appendPath(getResources().getString(AppStrings.landingPath));
            String params = getResources().getString(AppStrings.queryParams);
            String url = builder.build().toString();
            return !TextUtils.isEmpty(params) ? url + "?" + params : url;
        }
        // A null here leads RetryActivity to hide its open-in-browser button.
        return null;
    }

    private ReturnUrl createReturnUrl() {
        return new ReturnUrl(getString(AppStrings.urlScheme) + "://");
    }

    private void openRetryScreen() {
        Intent intent = new Intent(this, RetryActivity.class);
        String serverUrl = resolveStartUrl();
        intent.putExtra("serverUrl", serverUrl);
        retryLauncher.launch(intent);
    }

    private boolean isPreCheckRequired() {
        return false;
    }

    private static void onPreCheckFinished(ActivityResult result) {
    }

    private static void onReviewFlowFinished(Task<Void> task) {
        Log.d("RMA", "The flow has finished.");
    }

    private void launchReview(ReviewManager manager, Task<ReviewInfo> task) {
        // On success the Play review flow is launched. Its completion listener only logs, because
        // the task carries no outcome to act on.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();
            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(MainActivity::onReviewFlowFinished);

        } else {
            Exception error = task.getException();
            Log.d("RMA", "Error while requesting review flow:  " + ((ReviewException) error).getErrorCode());
        }
    }

    private void showLoadingView() {
        loadingWebView.setVisibility(View.VISIBLE);
    }

    private void hideLoadingView() {
        loadingWebView.setVisibility(View.GONE);
    }

    private void resetMainWebView() {
        mainWebView.setBackgroundColor(Color.WHITE);
        mainWebView.clearHistory();
    }

    /**
     * Expects a non-null url. Empty means the service found no URL: show the state picker when
     * state picker info is stored, otherwise stop the timer and show the retry screen.
     */
    private void onEntryPointResult(String url) {
        if (!url.isEmpty()) {
            // openUrl can still redirect this to the restricted page or to a configured launch
            // URL.
            openUrl(url);
        } else {
            if (viewModel.getStatePickerInfo() != null) {
                showStatePicker();
            } else {
                splashClient.cancelSplashTimer();
                openRetryScreen();
            }
        }
    }

    private void loadMainUrl(String url) {
        mainWebView.setVisibility(View.VISIBLE);
        mainWebView.loadUrl(url);
    }

    private static void sendPushToken(MarketingCloudPlugin marketingCloud, String token) {
        if (!TextUtils.isEmpty(token)) {
            Log.d("Firebase", "Push Token received");
            marketingCloud.setPushToken(token);
        }
    }

    private static void onNotificationPermissionResult(Boolean result) {
        if (result) {
            Log.d("Firebase", "User granted permissions. We can send push notifications! Yay!");
        } else {
            Log.d("Firebase", "User denied permission. We can NOT send push notifications! Booh!");
        }
    }

    private void onRetryScreenResult(ActivityResult activityResult) {
        // Runs after the retry screen closes, whatever its result, so the loading view covers the
        // main view again and the timeout restarts.
        loadingWebView.setVisibility(View.VISIBLE);
        splashClient.startSplashTimer();
    }

    /**
     * A field initializer runs during construction, before onCreate, so this launcher is
     * registered in time.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            MainActivity::onNotificationPermissionResult
    );

    @Override
    public void selectState(String redirectAlias) {
        // A null or empty alias is logged and ignored, and the current page stays shown.
        if (redirectAlias == null || redirectAlias.isEmpty()) {
            Log.e("StatePicker", "No redirectAlias provided");
            return;
        }
        Uri.Builder builder = Uri.parse("https://" + redirectAlias).buildUpon()
                .appendPath(getResources().getString(AppStrings.landingPath))
                .appendQueryParameter("wrapperName", getResources().getString(AppStrings.wrapperName))
                .appendQueryParameter("wrapperType", "SpinSport_APK")
                .appendQueryParameter("wrapperVersion", "114.20241203.1");

        String url = builder.build().toString();
        // Posting to the view model sends the URL through onEntryPointResult like any resolved
        // entry point. Because its parameter names contain "wrapper", resolveStartUrl strips them
        // later.
        runOnUiThread(() -> MainActivity.setRedirectUrl(url));
    }

    @Override
    public String getWrapperName() { return getString(AppStrings.wrapperName); }

    @Override
    public void hideSplashScreen() {
        // Each field is checked because the plugin may call this before onCreate has set it.
        if (splashClient != null) {
            splashClient.cancelSplashTimer();
        }
        if (loadingWebView != null) {
            // The show and hide calls run in that order on the UI thread, so the loading view ends
            // hidden.
            runOnUiThread(this::showLoadingView);
            runOnUiThread(this::hideLoadingView);
        }
        if (mainWebView != null) {
            // Clearing history keeps back navigation from returning to pages loaded before the
            // splash was hidden.
            runOnUiThread(this::resetMainWebView);
        }
    }

    @Override
    public String getModelName() {
        return Build.MODEL;
    }

    @Override
    public String getApplicationName() {
        return getString(AppStrings.appName);
    }

    @Override
    public Boolean isJailbroken() {
        return locationChecker.check(getApplicationContext());
    }

    @Override
    public void enforceLocationPage() {
        Intent intent = new Intent(this, EnforceLocationActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on resultCode, not requestCode. RetryActivity returns 100 and
        // PreCheckActivity returns 101. Any other code, including RESULT_CANCELED from a back
        // press, does nothing.
        switch (resultCode) {
            case RetryActivity.RETRY_RESULT:
                resolveEntryPoint();
                break;
            case PreCheckActivity.PRE_CHECK_RESULT:
                // data is the intent built in PreCheckActivity.finishWithLocation. The extra is
                // absent, so locationCode becomes null, when no code could be built.
                locationCode = data.getStringExtra(PreCheckActivity.LOCATION_CODE);
                Log.d("MainActivity", "Location Code" + locationCode);
                resolveEntryPoint();
                break;
            default:
                break;
        }
    }

    /**
     * Order matters. mainWebView must be set before addLoadingView reads its parent. splashClient
     * and preferences must exist before resolveEntryPoint starts the timer and reads "lang".
     * retryLauncher must exist before anything can open the retry screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // App Center analytics and crash reporting start first, so trackAppLaunch and the WebView
        // error reports have a running SDK.
        AppCenter.start(getApplication(), "<APPCENTER_APP_SECRET>", Analytics.class, Crashes.class);
        registerServiceWorkerClient();

        configureEchoPlugin();
        mainWebView = bridge.getWebView();
        mainWebView.setContentDescription("HybridWebViewComponent");
        mainWebView.setVisibility(View.GONE);
        mainWebView.setWebChromeClient(new BridgeWebChromeClient(bridge));
        // openRetryScreen is the timeout action. It runs when the timer fires or when a main-frame
        // load fails.
        splashClient = new SplashWebViewClient(bridge, this::openRetryScreen);
        mainWebView.setWebViewClient(splashClient);
        // Fires when a page finishes on a host matching the splash client's check, which hides the
        // splash.
        splashClient.setPageLoadListener(this::hideSplashScreen);
        preferences =
                getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        addLoadingView();
        // The main view is made visible again only after the loading container sits above it.
        mainWebView.setVisibility(View.VISIBLE);
        mainWebView.getSettings().setSupportMultipleWindows(true);
        setupRetryLauncher();
        setupMarketingCloud();
        if (isPreCheckRequired()) {
            // On this path the entry point is not resolved here. It is resolved once the
            // pre-check's location code reaches onActivityResult.
            ActivityResultLauncher<Intent> preCheckLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    MainActivity::onPreCheckFinished
            );
            Intent intent = new Intent(this, PreCheckActivity.class);
            preCheckLauncher.launch(intent);
        } else {
            requestNotificationPermission();
            resolveEntryPoint();
        }
        injectCustomScripts();
    }

    @Override
    public void requestAppRating() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // The review request is asynchronous, and launchReview runs when it completes.
        request.addOnCompleteListener(task -> launchReview(manager, task));
    }

    @Override
    public void setLanguage(String language) {
        // Calls that arrive before onCreate has created preferences are dropped, not stored.
        if (preferences == null) {
            return;
        }
        preferences.edit().putString("lang", language).apply();
    }

    @Override
    public Boolean isSideloaded() {
        // Always answers true, whatever the install source.
        return true;
    }

    @Override
    public void showStatePicker() {
        // The picker page is chosen by the lower-cased flavour name inside the local statePicker
        // folder.
        String pickerUrl = String.format("http://localhost/statePicker/%s_statePicker.html", "LiveCasinoROW".toLowerCase());
        // Callers can reach this directly through the interface, not only after the stored info
        // has been checked.
        if (viewModel.getStatePickerInfo() == null) {
            Log.e("StatePicker", "No state picker data");
            openRetryScreen();
            return;
        }
        // Base64.DEFAULT adds a trailing newline, which appendQueryParameter percent-encodes. Info
        // "ab" gives "YWI=\n", sent as "data=YWI%3D%0A".
        byte[] data = Base64.encode(viewModel.getStatePickerInfo().getBytes(), Base64.DEFAULT);
        String base64Data = new String(data);
        String builtUrl = Uri.parse(pickerUrl).buildUpon().appendQueryParameter("data", base64Data).build().toString();
        // Going through openUrl means a configured launch URL still takes priority over the picker
        // page.
        openUrl(builtUrl);
    }
}
