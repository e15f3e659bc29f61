package co.uk.priririo.sports.betway.cap;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Calls plugin methods as the web page does, through the bridge's message format, and keeps the answers. */
class WebCaller extends MessageHandler {
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    WebCaller(MainActivity activity) {
        super(activity.getBridge(), activity.getBridge().getWebView(), null);
    }

    void call(String pluginId, String method, JSObject options) {
        JSObject message = new JSObject().put("callbackId", "cb").put("pluginId", pluginId)
                .put("methodName", method).put("options", options);
        postMessage(message.toString());
    }

    /** The next answer's data (or error), null when it has none; idles the main looper while waiting. */
    JSONObject answer() throws Exception {
        for (int i = 0; i < 100; i++) {
            AppHost.idleMain();
            String answer = answers.poll(50, TimeUnit.MILLISECONDS);
            if (answer != null) {
                JSONObject message = new JSONObject(answer);
                return message.optJSONObject(message.has("error") ? "error" : "data");
            }
        }
        throw new AssertionError("no answer from the plugin");
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        // As Capacitor's handler wraps it for the web
        PluginResult message = new PluginResult();
        if (errorResult != null) {
            message.put("error", errorResult);
        } else if (successResult != null) {
            message.put("data", successResult);
        }
        answers.add(message.toString());
    }
}
