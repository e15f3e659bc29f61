/*
 * Points the base service at the location endpoint. Each getUserLocation call runs one POST
 * through a JSON client, and that client parses the body into GetUserLocationResponse. A body that
 * cannot be parsed becomes null rather than an exception.
 */
package com.velvetec.precheck.network.service;

import com.velvetec.precheck.network.client.BaseHttpClient;
import com.velvetec.precheck.network.client.JsonHttpClient;
import com.velvetec.precheck.network.object.GetUserLocationRequest;
import com.velvetec.precheck.network.object.GetUserLocationResponse;

import java.util.Observer;

import org.json.JSONException;

public class GetUserLocationService extends BaseService<GetUserLocationRequest, GetUserLocationResponse> {

    /**
     * Joined to the base URL, so a base of "X" gives "X/pre-check/location".
     */
    private static final String END_POINT = "/pre-check/location";

    public GetUserLocationService(String baseUrl, int requestTimeoutInMillis, ServiceListener<GetUserLocationResponse> listener) {
        super(baseUrl, requestTimeoutInMillis, listener);
    }

    @Override
    String getEndPoint() {
        return END_POINT;
    }

    @Override
    BaseHttpClient<GetUserLocationRequest, GetUserLocationResponse> createHttpClient(Observer observer) {
        BaseHttpClient<GetUserLocationRequest, GetUserLocationResponse> httpClient =
                new JsonHttpClient<GetUserLocationRequest, GetUserLocationResponse>(observer) {

            @Override
            public GetUserLocationResponse createResponse(String json) {
                try {
                    return new GetUserLocationResponse(json);
                } catch (JSONException e) {
                    // Invalid JSON gives null here instead of propagating JSONException.
                    return null;
                }
            }
        };

        return httpClient;
    }

    /**
     * Call the endpoint to retrieve the user location.
     *
     * @param request  {@link GetUserLocationRequest} the location request object that will be passed to the endpoint.
     */
    public void getUserLocation(GetUserLocationRequest request) {
        // The location result comes back only through the listener passed to the constructor.
        this.execute(request);
    }
}
