/*
 * Holds the string and integer constants for the HTTP layer: method names, header names and
 * values, URL scheme names used to pick a plain or TLS connection, a key store alias, and default
 * timeouts and limits. JsonHttpClient and PreCheckClientConfigParameter read them; the class has
 * no behaviour of its own.
 */
package com.velvetec.precheck.network;

/**
 * Constants used for Networking.
 */
public class NetConstants {
    public static final String UTF_8 = "UTF-8";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    /**
     * Both content types append the UTF_8 name, giving for example
     * "application/json;charset=UTF-8".
     */
    public static final String XML_CONTENT = "text/xml;charset=" + UTF_8;
    public static final String JSON_CONTENT = "application/json;charset=" + UTF_8;
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String ACCEPT_TYPE = "Accept";
    public static final String REQ_PROP_ACCEPT_CHARSET = "Accept-Charset";
    /**
     * JsonHttpClient sends this header with the value "close" on every connection.
     */
    public static final String REQ_PROP_CONNECTION = "connection";
    public static final String SCHEME_HTTP_NAME = "http";
    public static final String SCHEME_HTTPS_NAME = "https";
    public static final String VERSION = "v1";
    /**
     * Alias under which JsonHttpClient stores a caller-supplied certificate in its in-memory key
     * store.
     */
    public static final String GC_ALIAS = "gc_alias";

    /**
     * All timeouts are in milliseconds. The last four are the defaults of the matching
     * PreCheckClientConfigParameter constants.
     */
    public static final int DEFAULT_GET_CONFIG_TIMEOUT_IN_MILLIS = 5000;
    /**
     * 36000 ms is 36 seconds.
     */
    public static final int DEFAULT_MAX_LOCATION_AGE_IN_MILLIS = 36000;
    public static final int DEFAULT_MAX_SCANNING_DURATION_IN_MILLIS = 1000;
    public static final int DEFAULT_REQUEST_TIMEOUT_IN_MILLIS = 1000;
    /**
     * A count of attempts, not milliseconds.
     */
    public static final int DEFAULT_MAX_RETRY_ATTEMPTS = 1;
}
