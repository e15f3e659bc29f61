/*
 * WebView client for the main view that bounds loading with a timer and reports failures.
 * startSplashTimer schedules timeoutAction after the configured duration, and main-frame network
 * or HTTP errors run it at once. cancelSplashTimer stops a pending run. The client also notifies a
 * listener when a page on a matching host finishes, and sends PDF links to an external app.
 */
package co.uk.priririo.sports.betway.cap;

import app.res.ObjectUtils;
import app.threading.MainThread;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SplashWebViewClient extends BridgeWebViewClient {
    public interface PageLoadListener {
        void onLoginPageLoaded();
    }

    private Timer timer;
    private final int defaultDuration = 20_000;
    private final int duration;
    private final Runnable timeoutAction;
    private PageLoadListener pageLoadListener;

    public SplashWebViewClient(Bridge bridge, Runnable timeoutAction) {
        super(bridge);
        int configuredDuration = bridge.getConfig()
                .getPluginConfiguration("SplashScreen")
                .getInt("launchShowDuration", defaultDuration);
        // A configured 0 falls back to the default, just like a missing key. For example,
        // launchShowDuration 0 gives 20000 ms.
        duration = configuredDuration != 0 ? configuredDuration : defaultDuration;
        this.timeoutAction = timeoutAction;
    }

    private void onSplashTimeout() {
        // Runs the action immediately on the calling thread, then cancels any pending timer so the
        // action does not run a second time.
        timeoutAction.run();
        cancelSplashTimer();
    }

    private void reportError(WebResourceRequest request, WebResourceError error) {
        Map<String, String> params = new HashMap<>();
        // Error code and description need API 23. Older versions report only the URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            params.put("error code",  String.valueOf(error.getErrorCode()));
            params.put("description", error.getDescription().toString());
        }
        params.put("url", request.getUrl().toString());
        Crashes.trackError(new Throwable("WebView Error"), params, null);
    }

    public void setPageLoadListener(PageLoadListener listener) {
        pageLoadListener = listener;
    }

    protected void startSplashTimer() {
        // A cancelled Timer cannot be scheduled again, so a new one is created each time.
        // Cancelling first leaves at most one pending.
        cancelSplashTimer();

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so the action is posted to the
                // main thread.
                MainThread.post(timeoutAction);
            }
        }, duration);
    }

    protected void cancelSplashTimer() {
        if (timer == null) {
            return;
        }
        timer.cancel();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // getHost can return null, so an empty default makes such URLs never match.
        String host = ObjectUtils.orDefault(uri.getHost(), "");
        if (host.contains("okta") && pageLoadListener != null) {
            pageLoadListener.onLoginPageLoaded();
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        reportError(request, error);
        // Only main-frame failures end the splash early. Subresource errors are reported but
        // otherwise ignored.
        if (request.isForMainFrame()) {
            onSplashTimeout();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // HTTP error responses trigger the timeout path for the main frame but are not sent to
        // crash reporting.
        if (request.isForMainFrame()) {
            onSplashTimeout();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        // The match is case-insensitive and looks at the path only. For example, "/doc.PDF?x=1"
        // matches because the query is not part of the path.
        if (path != null && path.toLowerCase().endsWith(".pdf")) {
            // Do not open PDF files inside the WebView
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }
}
