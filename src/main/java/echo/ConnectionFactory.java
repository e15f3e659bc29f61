/*
 * Opens a URL connection and casts it to HttpURLConnection; AppUpdater gets its connections only
 * through this class.
 */
package echo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionFactory {
    public HttpURLConnection openConnection(String url) throws IOException {
        URL u = new URL(url);
        return (HttpURLConnection)u.openConnection();
    }
}
