/*
 * Keeps the latest configuration response as JSON text in the app's private preferences and turns
 * it into a client config object. storeConfigurations writes the response's JSON, and
 * loadConfigurations reads it back, parses it and converts it. clearConfigurations blanks the
 * stored text. Each method gets its Context from WeakContext, and each does nothing or returns
 * null when that Context is gone.
 */
package com.velvetec.precheck.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velvetec.precheck.model.PreCheckClientConfig;
import com.velvetec.precheck.network.object.GetConfigurationResponse;
import com.velvetec.precheck.network.object.GetConfigurationResponseSettings;

import org.json.JSONException;

public class ConfigurationUtils {

    protected static final String PREF_PRECHECK = "com.velvetec.precheck.PREF_PRECHECK";
    /**
     * Key of the stored JSON inside the preferences file named PREF_PRECHECK.
     */
    protected static final String PREF_CONFIG = PREF_PRECHECK + ".CONFIG";

    public static void clearConfigurations() {
        Context context = WeakContext.getContext();

        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_PRECHECK,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Writes an empty string rather than removing the key; loadConfigurations treats empty
            // as nothing stored, and apply() saves in the background.
            editor.putString(PREF_CONFIG, "");
            editor.apply();
        }
    }

    /**
     * Returns null unless settings exist, have a version above zero and hold a setting object, so
     * a version of 0 counts as no config.
     */
    public static PreCheckClientConfig convert(GetConfigurationResponse get_configuration_response) {
        GetConfigurationResponseSettings settings = get_configuration_response.settings;
        if (settings != null &&
                settings.version > 0 &&
                settings.setting != null) {

            PreCheckClientConfig config = new PreCheckClientConfig();

            config.setVersion(get_configuration_response.settings.version);

            // Copies each entry of paramsMap as a config parameter; an empty map gives a config
            // that has only a version.
            for (String key : get_configuration_response.settings.setting.paramsMap.keySet()) {
                config.setParameter(key, get_configuration_response.settings.setting.paramsMap.get(key));
            }

            return config;
        } else {
            return null;
        }
    }

    public static PreCheckClientConfig loadConfigurations() {
        Context context = WeakContext.getContext();

        if (context == null) {
            return null;
        }

        SharedPreferences pref = context.getSharedPreferences(PREF_PRECHECK, Context.MODE_PRIVATE);
        String config = pref.getString(PREF_CONFIG, "");
        // A missing key and the blank written by clearConfigurations both lead to null.
        if (!TextUtils.isEmpty(config)) {
            try {
                GetConfigurationResponse get_response = new GetConfigurationResponse(config);
                return convert(get_response);

            } catch (JSONException e) {
                // Stored text that no longer parses is handled like nothing stored.
                return null;
            }
        } else {
            return null;
        }
    }

    public static void storeConfigurations(GetConfigurationResponse get_configuration_response) {
        Context context = WeakContext.getContext();

        if (context == null) {
            return;
        }

        if (get_configuration_response == null) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(PREF_PRECHECK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Overwrites any earlier config; what toJson emits is exactly what loadConfigurations
        // later parses.
        editor.putString(PREF_CONFIG, get_configuration_response.toJson().toString());
        editor.apply();
    }
}
