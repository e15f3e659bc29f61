/*
 * The configuration answer: the error fields inherited from BaseResponse plus a settings block
 * holding a version and its parameters.
 */
package com.velvetec.precheck.network.object;

import org.json.JSONException;

public class GetConfigurationResponse extends BaseResponse {
    public GetConfigurationResponseSettings settings;

    public GetConfigurationResponse() {}

    public GetConfigurationResponse(String json) throws JSONException {
        super(json);
    }
}
