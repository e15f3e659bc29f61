/*
 * Points the base service at the configuration endpoint. Each getConfiguration call runs one POST
 * through a JSON client, and that client parses the response text into GetConfigurationResponse.
 * createResponse returns null instead of throwing when the text is not valid JSON.
 */
package com.velvetec.precheck.network.service;

import com.velvetec.precheck.network.client.BaseHttpClient;
import com.velvetec.precheck.network.client.JsonHttpClient;
import com.velvetec.precheck.network.object.GetConfigurationRequest;
import com.velvetec.precheck.network.object.GetConfigurationResponse;

import java.util.Observer;

import org.json.JSONException;

public class GetConfigurationService extends BaseService<GetConfigurationRequest, GetConfigurationResponse> {

    /**
     * Appended to the base URL in the base constructor, so a base of "X" sends requests to
     * "X/pre-check/configuration".
     */
    private static final String END_POINT = "/pre-check/configuration";

    public GetConfigurationService(String baseUrl, int requestTimeoutInMillis, ServiceListener<GetConfigurationResponse> listener) {
        super(baseUrl, requestTimeoutInMillis, listener);
    }

    @Override
    String getEndPoint() {
        return END_POINT;
    }

    @Override
    BaseHttpClient<GetConfigurationRequest, GetConfigurationResponse> createHttpClient(Observer observer) {
        BaseHttpClient<GetConfigurationRequest, GetConfigurationResponse> httpClient =
                new JsonHttpClient<GetConfigurationRequest, GetConfigurationResponse>(observer) {

            @Override
            public GetConfigurationResponse createResponse(String json) {
                try {
                    return new GetConfigurationResponse(json);
                } catch (JSONException e) {
                    // Malformed JSON yields null rather than an exception, so code that calls
                    // createResponse must handle null.
                    return null;
                }
            }
        };

        return httpClient;
    }

    /**
     * Call the endpoint to retrieve configuration info.
     *
     * @param request  {@link GetConfigurationRequest} the config request object that will be passed to the endpoint.
     */
    public void getConfiguration(GetConfigurationRequest request) {
        // Nothing is returned here; the outcome is delivered through the listener given to the
        // constructor.
        this.execute(request);
    }
}
