/*
 * Lists the client configuration parameters, each carrying its lookup name, a default value, a
 * value type and, for integer parameters, min and max bounds. Every constant here uses the integer
 * constructor, so each has type Integer, and four of them take their defaults from NetConstants.
 * The setters change fields of an enum constant, which is one shared instance per process, so a
 * change is seen by every user of that constant.
 */
package com.velvetec.precheck.model;

import com.velvetec.precheck.network.NetConstants;

/**
 * Defines all PreCheck configuration parameters.
 */
public enum PreCheckClientConfigParameter {
    /**
     * Default 0 with min 0 and max 1, so the value works as an on/off flag.
     */
    android_no_permission_immediate_return(
            "android_no_permission_immediate_return", 0, 0, 1
    ),
    android_max_location_age(
            "android_max_location_age", NetConstants.DEFAULT_MAX_LOCATION_AGE_IN_MILLIS, 1, Integer.MAX_VALUE
    ),
    android_max_scanning_duration(
            "android_max_scanning_duration", NetConstants.DEFAULT_MAX_SCANNING_DURATION_IN_MILLIS, 1, Integer.MAX_VALUE
    ),
    android_request_timeout(
            "android_request_timeout", NetConstants.DEFAULT_REQUEST_TIMEOUT_IN_MILLIS, 1, Integer.MAX_VALUE
    ),
    android_max_retry_attempts(
            "android_max_retry_attempts", NetConstants.DEFAULT_MAX_RETRY_ATTEMPTS, 0, Integer.MAX_VALUE
    );

    /**
     * Each type carries a numeric code in value: 0 for Integer, 1 for Text.
     */
    public enum Type {
        Integer(0),
        Text(1);

        int value;
        Type(int pValue) { value = pValue; }
    }

    private String name;
    private Object defaultValue;
    private Type type;
    private int min;
    private int max;

    /**
     * Leaves min and max at 0; none of the constants above uses this constructor.
     */
    private PreCheckClientConfigParameter(String pName, String pDefaultValue) {
        this.type = Type.Text;
        this.name = pName;
        this.defaultValue = pDefaultValue;
    }

    private PreCheckClientConfigParameter(String pName, int pDefaultValue, int pMin, int pMax) {
        this.type = Type.Integer;
        this.name = pName;
        this.defaultValue = pDefaultValue;
        this.min = pMin;
        this.max = pMax;
    }

    public Object getDefaultValue() { return this.defaultValue; }
    public int getMax() { return this.max; }
    public int getMin() { return this.min; }
    public String getName() { return this.name; }
    public Type getType() { return this.type; }

    /**
     * Each setter mutates the shared enum constant, not a copy.
     */
    public void setDefaultValue(Object x) { this.defaultValue = x; }
    public void setMax(int x) { this.max = x; }
    public void setMin(int x) { this.min = x; }
    public void setName(String x) { this.name = x; }
    public void setType(Type x) { this.type = x; }
}
