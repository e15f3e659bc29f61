/*
 * Carries the fields of a user-location request that BaseJson serialises by name: device details,
 * keys, a performance metric, coordinates, region codes and names, a config version and a request
 * id. The field names are the JSON keys.
 */
package com.velvetec.precheck.network.object;

import com.velvetec.precheck.network.object.metric.PerformanceMetric;

import org.json.JSONException;

public class GetUserLocationRequest extends BaseRequest {
    public String os;
    public String mac_address;
    public String device_uuid;
    public String skey;
    public String akey;
    public PerformanceMetric metrics;
    public LocationCoordinates coordinates;
    public String state_code;
    public String state_name;
    public String country_code;
    public String country_name;
    /**
     * fromJson fills this int field from an Integer, a Long, cut to 32 bits, or a numeric string.
     */
    public int config_ver;
    public String req_id;

    //Construct an empty request
    public GetUserLocationRequest(){}

    /**
     * These fields have no initialisers, so values that the superclass constructor sets from the
     * JSON are kept.
     */
    public GetUserLocationRequest(String json) throws JSONException {
        super(json);
    }
}
