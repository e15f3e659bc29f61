/*
 * Options for one connection, kept in package-private fields that only classes in this package can
 * read. The cache flag, chunk length and both timeouts have setters.
 */
package com.velvetec.precheck.network.client;

import java.security.cert.Certificate;

/**
 * Connection options for one call. Timeouts are in milliseconds; -1 keeps the connection's own.
 */
public class ExtraInfo {
    DefaultSslSocketFactory mSSLSocketFactory;
    Certificate mCertificate;
    boolean mIsUseCache;
    /**
     * Stays 0 until setChunkedStreamingMode is called.
     */
    int mChunkLength;
    int mSocketTimeout = -1;
    int mConnectionTimeout = -1;

    public void setIsUseCache(boolean isUseCache) {
        mIsUseCache = isUseCache;
    }

    public void setChunkedStreamingMode(int chunkLength) {
        mChunkLength = chunkLength;
    }

    public void setSocketTimeout(int socketTimeout) {
        mSocketTimeout = socketTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }
}
