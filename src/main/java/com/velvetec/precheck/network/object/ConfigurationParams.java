/*
 * Keeps configuration parameters as a flat map from name to string value, replacing the reflective
 * field mapping of BaseJson. fromJson copies every top-level key of a JSON object into the map as
 * text, and toJson writes the map back out, so a number such as 5 comes back as the string "5".
 */
package com.velvetec.precheck.network.object;

import com.velvetec.precheck.util.LogHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache the PreCheckClientConfig parameters.
 */
public class ConfigurationParams extends BaseJson {
    private static final String TAG = "PreCheckSDK.CP";

    public Map<String, String> paramsMap;

    public ConfigurationParams(){
        paramsMap = new HashMap<String, String>();
    }

    @Override
    public void fromJson(JSONObject attrsJSON) {
        Iterator<?> itr = attrsJSON.keys();
        // Cleared first, so keys from a previous load do not survive a new one.
        paramsMap.clear();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            Object value = null;
            try {
                value = attrsJSON.get(key);
            } catch (JSONException ex) {
                LogHelper.e(TAG, ex.getMessage(), ex);
            }

            if (value != null) {
                if (value instanceof String) {
                    paramsMap.put(key, (String)value);
                }
                else {
                    // Numbers, booleans and nested objects are kept as their toString text. A JSON
                    // null arrives as JSONObject.NULL, not Java null, so it is stored as "null".
                    paramsMap.put(key, value.toString());
                }
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        // Values are written back as strings, whatever type they had in the original JSON.
        for (String key: paramsMap.keySet()) {
            try {
                json.put(key, paramsMap.get(key));
            } catch (JSONException ex) {
                LogHelper.e(TAG, ex.getMessage(), ex);
            }
        }

        return json;
    }

    /**
     * Does not chain to BaseJson's string constructor, so the map is created here before parsing.
     * Invalid JSON is printed but not thrown, which leaves the map empty.
     */
    public ConfigurationParams(String jsonString) {
        JSONObject jsonObject;
        paramsMap = new HashMap<String, String>();

        try {
            jsonObject = new JSONObject(jsonString);
            fromJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
