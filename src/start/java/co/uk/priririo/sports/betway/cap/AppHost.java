package co.uk.priririo.sports.betway.cap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import co.uk.priririo.sports.betway.cap.entrypoint.EntryPointResolverService;

import androidx.core.content.FileProvider;

import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of running the app under Robolectric, for the start command and the tests: an
 * installed WebView, the manifest's FirebaseInitProvider, a new process's state, and running the
 * service and the activities that the app starts. The app's own code does the rest.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Call first in each run: what a device and a new process give the app. */
    public static void prepare() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.210";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "co.uk.priririo.sports.betway.cap.firebaseinitprovider");
        // Robolectric keeps static fields from run to run, and gives each run its own directories:
        // a new process starts without a model and without FileProvider paths of old directories.
        MainActivity.viewModel = null;
        try {
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MainActivity launchMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the entry-point service for every intent that the app started, oldest first, as a
     * device's IntentService handles its queue, and the main looper after each.
     */
    public static void runStartedService() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            Robolectric.buildIntentService(EntryPointResolverService.class, intent).create().handleIntent().destroy();
            idleMain();
        }
    }

    /** Creates and shows the activity that the given one started last; null when it started none. */
    public static Activity runStartedActivity(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity(); // the most recent
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper every 20 ms until done holds, for at most the given time; done's last answer. */
    public static boolean idleUntil(BooleanSupplier done, Duration bound) throws InterruptedException {
        for (long i = bound.toMillis() / 20; i > 0 && !done.getAsBoolean(); i--) {
            Thread.sleep(20);
            idleMain();
        }
        return done.getAsBoolean();
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The URL that the main WebView was told to load last. */
    public static String mainUrl(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }
}
