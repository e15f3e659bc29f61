package co.uk.priririo.sports.betway.cap;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EntryPointServer;
import standin.PreCheckServer;

/**
 * The start command (see README.md): starts the stand-in servers (unless -Dstandins=off), launches
 * MainActivity under Robolectric and prints what the app shows. When it shows the state picker,
 * it picks the first state as the picker page would, and prints what the app shows then.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        boolean standIns = !"off".equals(System.getProperty("standins"));
        EntryPointServer entryPoints = null;
        PreCheckServer preCheck = null;
        if (standIns) {
            entryPoints = new EntryPointServer(EntryPointServer.PORT, Path.of("stubs/data/entry-points.json"));
            preCheck = new PreCheckServer(PreCheckServer.PORT, Path.of("stubs/data/pre-check.json"));
        }
        try {
            AppHost.prepare();
            MainActivity main = AppHost.launchMain();
            AppHost.runStartedService();
            Activity top = show(main);
            String url = AppHost.mainUrl(main);
            if (top == null && url != null && url.contains("statePicker")) {
                String data = new String(Base64.decode(Uri.parse(url).getQueryParameter("data"), Base64.DEFAULT));
                JSONArray states = new JSONObject(data).getJSONArray("StatePickerInfo");
                String alias = states.getJSONObject(0).getString("RedirectAlias");
                System.out.println("Picking " + states.getJSONObject(0).getString("Name") + " in the state picker");
                // As the picker page does once its buttons are drawn, and on a tap
                send(main, "HIDE_SPLASH_SCREEN", null);
                send(main, "STATE_PICKED", new JSObject().put("RedirectAlias", alias));
                // The pick reaches the main thread from the plugin's thread: wait for the URL to change.
                AppHost.idleUntil(() -> !url.equals(AppHost.mainUrl(main)), Duration.ofSeconds(10));
                show(main);
            }
            main.hideSplashScreen();
        } finally {
            if (standIns) {
                entryPoints.stop();
                preCheck.stop();
            }
        }
    }

    /** As the web page does: Capacitor.Plugins.Echo.sendMessage({request: ...}) */
    private static void send(MainActivity main, String name, JSObject body) {
        JSObject request = new JSObject().put("Name", name).put("Type", "REQUEST").put("Body", body);
        JSObject message = new JSObject().put("callbackId", name).put("pluginId", "Echo")
                .put("methodName", "sendMessage").put("options", new JSObject().put("request", request));
        new MessageHandler(main.getBridge(), main.getBridge().getWebView(), null).postMessage(message.toString());
    }

    private static Activity show(MainActivity main) {
        Activity top = AppHost.runStartedActivity(main);
        System.out.println("Main WebView: " + AppHost.mainUrl(main));
        System.out.println("Screen on top: " + (top == null ? main : top).getClass().getSimpleName());
        return top;
    }
}
