package com.velvetec.precheck.client;

/**
 * Runs a pre-check and reports it to the listener.
 */
public interface IVelveTecPreCheckClient {
    void check(VelveTecPreCheckClientListener listener);
}
