package com.velvetec.precheck.client;

/**
 * The outcome of a pre-check: onFinish with the server's answer, or onError with a code.
 */
public interface VelveTecPreCheckClientListener {
    void onError(int errorCode);

    void onFinish(String transactionID, String requestID, String userStateCode, String userCountryCode,
            String operatingStateCode, String operatingCountryCode);
}
