package com.velvetec.precheck.network.object;

/**
 * A configuration version and its parameters.
 */
public class GetConfigurationResponseSettings extends BaseJson {
    public int version;
    public ConfigurationParams setting;
}
