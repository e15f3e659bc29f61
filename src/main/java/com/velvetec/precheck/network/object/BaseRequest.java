package com.velvetec.precheck.network.object;

import org.json.JSONException;

/**
 * Base of every request body sent to the pre-check server.
 */
public class BaseRequest extends BaseJson {
    public BaseRequest() {}

    public BaseRequest(String json) throws JSONException {
        super(json);
    }
}
