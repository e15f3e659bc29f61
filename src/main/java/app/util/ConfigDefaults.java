/*
 * A singleton holder whose static factory builds a new ConfigValues from the fixed arguments 2, 0
 * and 10 on every call.
 */
package app.util;

final class ConfigDefaults {

    public static final ConfigDefaults instance = new ConfigDefaults();

    private ConfigDefaults() {
    }

    public static final ConfigValues createDefaultConfig() {
        return new ConfigValues(2, 0, 10);
    }

}
