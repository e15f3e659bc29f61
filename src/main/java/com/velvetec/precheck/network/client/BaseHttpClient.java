package com.velvetec.precheck.network.client;

import com.velvetec.precheck.network.object.BaseRequest;
import com.velvetec.precheck.network.object.BaseResponse;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Runs one HTTP call and hands the parsed response to its observer.
 */
public abstract class BaseHttpClient<Request extends BaseRequest, Response extends BaseResponse>
        extends Observable {

    public BaseHttpClient() {}

    public BaseHttpClient(Observer observer) {
        addObserver(observer);
    }

    public abstract void execute(String url, Map<String, String> reqProps, Map<String, String> queryParams,
            Request req, String method, ExtraInfo info);

    /** Null when the body is not a valid answer. */
    public abstract Response createResponse(String json);

    protected void notifyResult(Response response) {
        setChanged();
        notifyObservers(response);
    }
}
