package com.velvetec.precheck.network.object;

/**
 * Field names are the JSON keys.
 */
public class GetConfigurationRequest extends BaseRequest {
    public String os;
    public String akey;
    public String skey;
}
