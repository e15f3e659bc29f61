package co.uk.priririo.sports.betway.cap;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric has no WebView provider behind ServiceWorkerController, so this
 * controller keeps the client that the app sets, as a device's WebView would.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final HostController INSTANCE = new HostController();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    public static ServiceWorkerClient getClient() {
        return INSTANCE.client;
    }

    private static final class HostController extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException("no service worker settings under the host");
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
