/*
 * A Capacitor plugin registered as "Echo" that forwards JavaScript calls to one shared Echo
 * instance. Each plugin method reads its arguments from the PluginCall, delegates to that instance
 * and resolves the call, usually under a "value" key. isJailbroken, sendMessage and getPlacemark
 * each start a new thread and resolve the call from it. The public setters without @PluginMethod
 * are for native code and pass context, listeners, analytics and settings into the same instance.
 */
package co.uk.priririo.plugins.echo;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import echo.Echo;
import echo.LocationPageListener;
import echo.ReturnUrl;
import echo.WrapperSettings;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(
        name = "Echo"
)
public class EchoPlugin extends Plugin {
    /**
     * This is built when the plugin is constructed, and FirebaseApp.getInstance() throws if the
     * default Firebase app has not been initialised by then.
     */
    private final Echo implementation = new Echo(FirebaseApp.getInstance());

    @PluginMethod
    public void echo(PluginCall call) {
        // getString gives null when "value" is absent, and that null is passed straight to
        // logMessage.
        String value = call.getString("value");
        JSObject ret = new JSObject();
        ret.put("value", this.implementation.logMessage(value));
        call.resolve(ret);
    }

    @PluginMethod
    public void requestDownloadInAppUpdate(PluginCall call){
        JSObject ret = new JSObject();
        String url = call.getString("url");
        this.implementation.startDownload(url);
        // The call resolves with "success" as soon as startDownload returns, with no report of how
        // the download went.
        ret.put("value", "success");
        call.resolve(ret);
    }

    @PluginMethod
    public void requestInstallInAppUpdate(PluginCall call){
        JSObject ret = new JSObject();
        this.implementation.startInstall();
        ret.put("value", "success");
        call.resolve(ret);
    }

    @PluginMethod
    public void requestTrackingAuthorization(PluginCall call){
        // Nothing is requested here, and the call always resolves with "success".
        JSObject ret = new JSObject();
        ret.put("value", "success");
        call.resolve(ret);
    }

    @PluginMethod
    public void showPage(PluginCall call){
        String pageName = call.getString("pageName");
        this.implementation.handleWebEvent(pageName);
        call.resolve();
    }

    @PluginMethod
    public void showStatePicker(PluginCall call){
        this.implementation.showStatePicker();
        call.resolve();
    }

    @PluginMethod
    public void isOutOfStore(PluginCall call){
        JSObject ret = new JSObject();
        ret.put("value", this.implementation.isOutOfStore());
        call.resolve(ret);
    }

    @PluginMethod
    public void isJailbroken(PluginCall call){
        // The check runs off the calling thread, and the call is resolved from the worker thread.
        new Thread(() -> {
            JSObject ret = new JSObject();
            ret.put("value", this.implementation.isJailbroken());
            call.resolve(ret);
        }).start();
    }

    @PluginMethod
    public void sendMessage(PluginCall call){
        // The request is read before the thread starts, so the worker uses only the captured
        // reference.
        JSObject object = call.getObject("request");
        new Thread(() -> {
            JSObject ret = new JSObject();
            ret.put("response", this.implementation.handleMessage(object));
            call.resolve(ret);
        }).start();
    }

    @PluginMethod
    public void getPlacemark(PluginCall call){
        new Thread(()-> {
            // Both values are read inside the worker and are passed as latitude first, then
            // longitude, which may be null if a key is missing.
            Double longitude = call.getDouble("longitude");
            Double latitude = call.getDouble("latitude");
            JSObject ret = this.implementation.reverseGeocode(latitude,longitude);
            call.resolve(ret);
        }).start();
    }

    /**
     * Each setter only forwards to the shared implementation.
     */
    public void setReturnUrl(ReturnUrl returnUrl) {
        this.implementation.setReturnUrl(returnUrl);
    }

    public void setContext(Context context) {
        this.implementation.setContext(context);
    }

    public void setPageDelegate(LocationPageListener listener){
        this.implementation.setListener(listener);
    }

    public void setFirebaseAnalyticsInstance(FirebaseAnalytics instance){
        this.implementation.setAnalytics(instance);
    }

    public void setBridgeDelegate(WrapperSettings delegate){
        this.implementation.setSettings(delegate);
        // This passes whatever bridge the plugin holds at the moment of the call.
        this.implementation.setBridge(this.bridge);
    }
}
