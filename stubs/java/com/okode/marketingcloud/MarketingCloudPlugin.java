/*
 * STAND-IN: the MarketingCloud Capacitor plugin, which no registry serves. The marketing-cloud
 * push service behind it is not rebuilt: this plugin only keeps what the app hands it.
 */
package com.okode.marketingcloud;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MarketingCloud")
public class MarketingCloudPlugin extends Plugin {
    private boolean debug;
    private String pushToken;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
