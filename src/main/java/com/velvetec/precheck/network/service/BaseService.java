/*
 * Sends one typed JSON request per call to a fixed URL and passes the parsed result to a listener.
 * Subclasses supply the endpoint path and an HTTP client that turns response text into the
 * response type. execute gathers headers, query parameters, method and timeouts from overridable
 * hooks. It then hands the client an observer that routes the result to onSuccess or onError.
 */
package com.velvetec.precheck.network.service;

import com.velvetec.precheck.network.client.BaseHttpClient;
import com.velvetec.precheck.network.client.ExtraInfo;
import com.velvetec.precheck.network.object.BaseRequest;
import com.velvetec.precheck.network.object.BaseResponse;
import com.velvetec.precheck.util.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public abstract class BaseService<Request extends BaseRequest, Response extends BaseResponse> {
	private final static String TAG = "PreCheckSDK.BService";

	String mUrl;

	int mRequestTimeoutInMillis;

	ServiceListener<Response> mServiceListener;
	String mAKey;
	String mSecretKey;

	Request mCurrentRequest;

	BaseService(String baseUrl, int requestTimeoutInMillis, ServiceListener<Response> listener) {
		// getEndPoint is called from this constructor, before any subclass fields are set, so an
		// override must not depend on them.
		this.mUrl = baseUrl + getEndPoint();
		this.mRequestTimeoutInMillis = requestTimeoutInMillis;
		this.mServiceListener = listener;
	}

	Map<String, String> buildHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json;charset=UTF-8");
		headers.put("Accept", "application/json;charset=UTF-8");
		return headers;
	}

	Map<String, String> buildQueryParams() {
		return null;
	}

	abstract String getEndPoint();

	abstract BaseHttpClient<Request, Response> createHttpClient(Observer observer);

	ExtraInfo buildExtraInfo() {
		ExtraInfo extraInfo = new ExtraInfo();
		extraInfo.setIsUseCache(false);
		extraInfo.setChunkedStreamingMode(0);
		// The one timeout value is used for both reading from the socket and connecting.
		extraInfo.setSocketTimeout(mRequestTimeoutInMillis);
		extraInfo.setConnectionTimeout(mRequestTimeoutInMillis);
		return extraInfo;
	}

	void execute(Request request) {

		this.mCurrentRequest = request;

		// Each call builds a new client with its own observer, and mCurrentRequest is replaced by
		// the newest request.
		BaseHttpClient<Request, Response> httpClient = createHttpClient(createObserver());

		httpClient.execute(mUrl, buildHeaders(), buildQueryParams(), request, getMethod(), buildExtraInfo());
	}

	String getMethod() {
		return "POST";
	}

	Observer createObserver() {
		return new Observer() {
			@Override
			public void update(Observable o, Object arg) {

				if(mServiceListener != null) {
					try {
						Response response = (Response) arg;

						// An error_code above zero goes to onError; a null argument is passed to
						// onSuccess as null.
						if (response != null && response.error_code > 0) {
							mServiceListener.onError(response.error_code);
						} else {
							mServiceListener.onSuccess(response);
						}
					} catch (ClassCastException e) {
						LogHelper.e(TAG, e.getMessage(), e);
						// A result of the wrong type is reported as error code 600.
						mServiceListener.onError(600);
					}
				}
			}
		};
	}
}
