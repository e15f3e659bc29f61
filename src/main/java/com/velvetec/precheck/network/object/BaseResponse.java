package com.velvetec.precheck.network.object;

import org.json.JSONException;

/**
 * Base of every answer. A positive error_code marks an error.
 */
public class BaseResponse extends BaseJson {
    public int error_code;
    public String error_message;

    public BaseResponse() {}

    public BaseResponse(String json) throws JSONException {
        super(json);
    }
}
