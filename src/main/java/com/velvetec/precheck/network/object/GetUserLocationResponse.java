/*
 * The location verdict. The client passes its six string fields to the listener's onFinish in the
 * order they are declared, and the error fields come from BaseResponse.
 */
package com.velvetec.precheck.network.object;

import org.json.JSONException;

/**
 * Field names are the JSON keys.
 */
public class GetUserLocationResponse extends BaseResponse {
    public String transaction_id;
    public String req_id;
    public String user_state_code;
    public String user_country_code;
    public String operating_state_code;
    public String operating_country_code;

    public GetUserLocationResponse() {}

    public GetUserLocationResponse(String json) throws JSONException {
        super(json);
    }
}
