/*
 * Final unchecked exception that can be built with no arguments or with a message.
 */
package app.util;

public final class PluginException extends RuntimeException {

    public PluginException() {

    }

    public PluginException(String str) {
        super(str);
    }

}
