package com.velvetec.precheck.network.service;

/**
 * Receives the outcome of one service call.
 */
public interface ServiceListener<Response> {
    void onSuccess(Response response);

    void onError(int errorCode);
}
