package com.velvetec.precheck.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration version and its parameters, kept as the strings the server sent.
 */
public class PreCheckClientConfig {
    private int version;
    private final Map<String, String> parameters = new HashMap<>();

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * The parameter's value kept within its min and max. A missing or non-numeric value gives the
     * parameter's default.
     */
    public int getIntParameter(PreCheckClientConfigParameter parameter) {
        int value;
        try {
            value = Integer.parseInt(parameters.get(parameter.getName()).trim());
        } catch (RuntimeException e) {
            value = (Integer) parameter.getDefaultValue();
        }
        return Math.max(parameter.getMin(), Math.min(parameter.getMax(), value));
    }
}
