package com.velvetec.precheck.network.object.metric;

import com.velvetec.precheck.network.object.BaseJson;

/**
 * Timings of one check, in milliseconds.
 */
public class PerformanceMetric extends BaseJson {
    public long config_duration;
    public long location_age;
}
