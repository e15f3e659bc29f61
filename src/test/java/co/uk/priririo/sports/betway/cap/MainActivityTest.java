package co.uk.priririo.sports.betway.cap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import co.uk.priririo.plugins.echo.EchoPlugin;

import com.getcapacitor.JSObject;
import com.microsoft.appcenter.AppCenter;
import com.okode.marketingcloud.MarketingCloudPlugin;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.res.ViewIds;
import standin.EntryPointServer;

/** Start, entry-point resolution and its outcomes, retry, splash, state picking and language. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static because one server serves the whole class; one test stops and restarts it.
     */
    private static EntryPointServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The server listens on the fixed EntryPointServer.PORT rather than a free port, and
        // answers from the stub file.
        server = new EntryPointServer(EntryPointServer.PORT, Path.of("stubs/data/entry-points.json"));
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Before
    public void launch() {
        AppHost.prepare();
        // setup drives create, start and resume, so start-up work such as starting the service and
        // loading the splash page has already happened before each test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void stopSplashTimer() {
        main.hideSplashScreen();
    }

    /**
     * Wraps a body in the envelope that sendMessage reads: Name, Type REQUEST and Body.
     */
    static JSObject message(String name, JSObject body) {
        return new JSObject().put("request", new JSObject().put("Name", name).put("Type", "REQUEST").put("Body", body));
    }

    /** What PreCheckActivity hands back with a location code. */
    private void preCheckResult(String locationCode) {
        Intent data = new Intent().putExtra(PreCheckActivity.LOCATION_CODE, locationCode);
        // The result goes straight to onActivityResult, as if PreCheckActivity had finished with
        // this code.
        main.onActivityResult(1, PreCheckActivity.PRE_CHECK_RESULT, data);
    }

    private View loadingView() {
        return main.findViewById(ViewIds.loadingWebView);
    }

    private SplashWebViewClient splashClient() {
        return (SplashWebViewClient) main.getBridge().getWebView().getWebViewClient();
    }

    /**
     * A minimal request for one URL, marked as main frame so the client treats it as a page load.
     */
    private static WebResourceRequest mainFrameRequest(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startsWithBothPluginsAndTheEchoPluginWiredToTheActivity() throws Exception {
        assertTrue(main.getBridge().getPlugin("Echo").getInstance() instanceof EchoPlugin);
        assertTrue(main.getBridge().getPlugin("MarketingCloud").getInstance() instanceof MarketingCloudPlugin);
        // The loading page comes from localhost, with the app's flavour as a query parameter.
        assertEquals("http://localhost/loading?flavour=LiveCasinoROW", shadowOf((WebView) loadingView()).getLastLoadedUrl());
        assertTrue(AppCenter.isConfigured());
        // The entry-point lookup runs in a service started during setup. Its intent carries the
        // device language, here en.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("en", service.getStringExtra("LANGUAGE_PARAM"));

        WebCaller web = new WebCaller(main);
        // A null body is enough for this request. The answer's Body holds the wrapper's name,
        // application name and return URL.
        web.call("Echo", "sendMessage", message("GET_WRAPPER_SETTINGS", null));
        JSONObject body = web.answer().getJSONObject("response").getJSONObject("Body");
        assertEquals("SportsApp", body.getString("WrapperName"));
        assertEquals("Sports", body.getString("ApplicationName"));
        assertEquals("sportsapp://", body.getString("ApplicationReturnUrl"));
    }

    @Test
    public void aKnownLocationCodeLoadsTheSiteAndTheStartUrlDropsWrapperParameters() {
        preCheckResult("US-NJ");
        AppHost.runStartedService();
        // US-NJ leads to the nj host with the en path segment, and wrapperName is the only
        // parameter added.
        assertEquals("https://nj.sports.example.com/en/landing?wrapperName=SportsApp", AppHost.mainUrl(main));

        // A main-frame error opens the retry screen, offering the site without wrapper parameters.
        splashClient().onReceivedError(main.getBridge().getWebView(), mainFrameRequest("https://nj.sports.example.com/"),
                new WebResourceError() {
                    public int getErrorCode() { return -2; }
                    public CharSequence getDescription() { return "host lookup"; }
                });
        // The error starts the retry activity. runStartedActivity builds that activity from the
        // intent so its extras can be read.
        Activity retry = AppHost.runStartedActivity(main);
        assertTrue(retry instanceof RetryActivity);
        // serverUrl is the start URL with its query removed: ...landing?wrapperName=SportsApp
        // becomes ...landing.
        assertEquals("https://nj.sports.example.com/en/landing", retry.getIntent().getStringExtra("serverUrl"));
    }

    @Test
    public void aBarredLocationShowsTheRestrictedPage() {
        preCheckResult("US-UT");
        AppHost.runStartedService();
        // For US-UT the local restricted page loads in place of a site, and the splash is hidden
        // at once.
        assertEquals("http://localhost/location-restricted?flavour=LiveCasinoROW", AppHost.mainUrl(main));
        assertEquals(View.GONE, loadingView().getVisibility());
    }

    @Test
    public void noLocationCodeShowsTheStatePickerAndAPickLoadsThatSite() throws Exception {
        // With no pre-check result there is no location code, so the service's answer leads to the
        // state picker.
        AppHost.runStartedService();
        Uri picker = Uri.parse(AppHost.mainUrl(main));
        assertEquals("/statePicker/livecasinorow_statePicker.html", picker.getPath());
        // The picker gets its state list as Base64-encoded JSON in the data parameter; index 1 is
        // the second state.
        JSONObject info = new JSONObject(new String(Base64.decode(picker.getQueryParameter("data"), Base64.DEFAULT)));
        assertEquals("pa.sports.example.com", info.getJSONArray("StatePickerInfo").getJSONObject(1).getString("RedirectAlias"));

        // The page's part: it ends the splash once its buttons are drawn, then a tap picks a state.
        WebCaller web = new WebCaller(main);
        web.call("Echo", "sendMessage", message("HIDE_SPLASH_SCREEN", null));
        web.answer();
        AppHost.idleMain();
        assertEquals(View.GONE, loadingView().getVisibility());
        // An empty RedirectAlias changes nothing: the main URL stays the picker.
        web.call("Echo", "sendMessage", message("STATE_PICKED", new JSObject().put("RedirectAlias", "")));
        web.answer();
        assertEquals(picker.toString(), AppHost.mainUrl(main));

        web.call("Echo", "sendMessage", message("STATE_PICKED", new JSObject().put("RedirectAlias", "pa.sports.example.com")));
        web.answer();
        AppHost.idleMain();
        // A picked site gets wrapperName, wrapperType and wrapperVersion, and no language segment
        // in its path.
        assertEquals("https://pa.sports.example.com/landing?wrapperName=SportsApp&wrapperType=SpinSport_APK"
                + "&wrapperVersion=114.20241203.1", AppHost.mainUrl(main));
    }

    @Test
    public void aRecreatedScreenShowsTheStoredPickerAndOpensThePickedSite() throws Exception {
        AppHost.runStartedService();
        String picker = AppHost.mainUrl(main);
        controller.recreate(); // a rotation: a new instance, the same process
        main = controller.get();
        // The new instance shows the same picker URL without the service being run again.
        assertEquals(picker, AppHost.mainUrl(main));
        WebCaller web = new WebCaller(main);
        // The picker shown after recreation still accepts a pick.
        web.call("Echo", "sendMessage", message("STATE_PICKED", new JSObject().put("RedirectAlias", "mi.sports.example.com")));
        web.answer();
        AppHost.idleMain();
        assertTrue(AppHost.mainUrl(main).startsWith("https://mi.sports.example.com/landing?"));
    }

    @Test
    public void noAnswerShowsTheRetryScreenWhoseRetryResolvesAgain() throws Exception {
        server.stop(); // the entry-point server is down
        try {
            AppHost.runStartedService();
        } finally {
            // Restarted in finally, so later tests still find the shared server even if the
            // service call throws.
            startStandIn();
        }
        Activity retry = AppHost.runStartedActivity(main);
        assertTrue(retry instanceof RetryActivity);

        View openInBrowser = retry.findViewById(ViewIds.openInBrowserButton);
        assertEquals(View.VISIBLE, openInBrowser.getVisibility());
        openInBrowser.performClick();
        Intent browser = shadowOf(retry).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://sports.example.com/en/landing", browser.getDataString());

        retry.findViewById(ViewIds.retryButton).performClick();
        // The retry button finishes with RETRY_RESULT, which the test then hands back to main as
        // an activity result.
        assertEquals(RetryActivity.RETRY_RESULT, shadowOf(retry).getResultCode());
        shadowOf(main).receiveResult(retry.getIntent(), RetryActivity.RETRY_RESULT, shadowOf(retry).getResultIntent());
        // That result makes main start the entry-point service again, still with language en.
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("en", again.getStringExtra("LANGUAGE_PARAM"));
    }

    @Test
    public void theRetryScreenHidesOpenInBrowserWithoutAStartUrl() {
        // An intent without a serverUrl extra leaves no URL to open, so the button is hidden.
        Activity retry = org.robolectric.Robolectric.buildActivity(RetryActivity.class, new Intent()).setup().get();
        assertEquals(View.GONE, retry.findViewById(ViewIds.openInBrowserButton).getVisibility());
    }

    @Test
    public void theSplashTimesOutIntoTheRetryScreen() throws Exception {
        // No entry point comes back: the splash's default timeout, 20 000 ms, opens the retry screen.
        shadowOf(main).clearNextStartedActivities(); // the start's notification permission request
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, Duration.ofSeconds(30));
        assertTrue(AppHost.runStartedActivity(main) instanceof RetryActivity);
    }

    @Test
    public void anOktaPageHidesTheSplashAndPdfLinksOpenOutside() {
        WebView webView = main.getBridge().getWebView();
        assertEquals(View.VISIBLE, loadingView().getVisibility());
        // A finished load of this sign-in URL ends the splash without any message from the page.
        splashClient().onPageFinished(webView, "https://login.okta.example.com/signin");
        AppHost.idleMain();
        assertEquals(View.GONE, loadingView().getVisibility());

        // The upper-case .PDF extension with a query still matches. A true return means the web
        // view does not load the URL and an outside viewer is started instead.
        assertTrue(splashClient().shouldOverrideUrlLoading(webView, mainFrameRequest("https://sports.example.com/rules.PDF?v=1")));
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("https://sports.example.com/rules.PDF?v=1", pdf.getDataString());
    }

    @Test
    public void aChangedLanguageIsUsedByTheNextRequestAndStartUrl() throws Exception {
        WebCaller web = new WebCaller(main);
        // The language is stored before the next service run, so both the request and the start
        // URL use de.
        web.call("Echo", "sendMessage", message("SEND_LANGUAGE_CHANGED", new JSObject().put("LanguageCode", "de")));
        web.answer();
        preCheckResult("US-MI");
        AppHost.runStartedService();
        assertEquals("https://mi.sports.example.com/de/landing?wrapperName=SportsApp", AppHost.mainUrl(main));
    }
}
