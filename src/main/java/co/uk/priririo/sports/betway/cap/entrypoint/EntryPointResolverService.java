/*
 * Resolves, on IntentService's worker thread, the URL the main screen should load. It builds a
 * request URL from string resources, intent extras and the device's Android ID, fetches it with
 * OkHttp and parses the JSON reply with Gson. The reply's StatePickerInfo is re-wrapped and stored
 * in the view model that MainActivity holds statically, and its EntryPointUrl is posted through
 * postValue; any failure posts an empty string instead.
 */
package co.uk.priririo.sports.betway.cap.entrypoint;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import co.uk.priririo.sports.betway.cap.MainActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.res.AppStrings;

public class EntryPointResolverService extends IntentService {

    public EntryPointResolverService() {
        super("EntryPointResolverService");
    }


    private String buildEntryPointUrl(String intentLocationCode, String languageParam, Intent intent) {
        // A null code becomes empty, so an alias such as "abc_x" with no code yields "abc_x_".
        String locationCode = intentLocationCode == null ? "" : intentLocationCode;
        String syndicateId = getResources().getString(AppStrings.wrapperAlias);

        // The location code is only appended when the configured alias already contains an underscore
        String wrapperAlias = syndicateId.contains("_") ? syndicateId + "_" + locationCode : syndicateId;

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("ENTRYPOINT", "DeviceId: " + deviceId);

        // The path runs base, wapi, ResolveNativeEntryPoint, language, configured entry path;
        // Uri.Builder encodes each segment and query value.
        Uri.Builder uri = Uri.parse(getResources().getString(AppStrings.baseUrl)).buildUpon()
                .appendPath("wapi")
                .appendPath("ResolveNativeEntryPoint")
                .appendPath(languageParam)
                .appendPath(getResources().getString(AppStrings.entryPointPath))
                .appendQueryParameter("wrapperName", getResources().getString(AppStrings.wrapperName))
                .appendQueryParameter("wrapperType", "SpinSport_Android")
                .appendQueryParameter("wrapperVersion", "114.20241203.1")
                .appendQueryParameter("wrapperAlias", wrapperAlias)
                .appendQueryParameter("deviceId", deviceId);

        String queryParams = getResources().getString(AppStrings.extraQueryParams);

        String entryPointUrl = uri.build().toString();

        // Extra parameters are joined raw, so they must already be encoded; "&" fits because the
        // built URL always carries a query.
        return TextUtils.isEmpty(queryParams) ? entryPointUrl : entryPointUrl + "&" + queryParams;
    }

    /**
     * Keeps only the StatePickerInfo member of the reply, nested under the same key.
     */
    private String buildStatePickerBody(Gson gson, JsonObject jsonResponse) {
        JsonObject statePickerInfo = new JsonObject();
        statePickerInfo.add("StatePickerInfo", jsonResponse.get("StatePickerInfo"));

        return gson.toJson(statePickerInfo);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        OkHttpClient httpClient = new OkHttpClient();
        String locationCode = intent.getStringExtra("LOCATION_CODE");
        // Stays "en" unless the intent carries LANGUAGE_PARAM.
        String languageParam = "en";

        if (intent.hasExtra("LANGUAGE_PARAM")) {
            languageParam = intent.getStringExtra("LANGUAGE_PARAM");
        }

        String entryPointUrl = buildEntryPointUrl(locationCode, languageParam, intent);

        Request request = new Request.Builder()
                .url(entryPointUrl)
                .build();

        // A blocking execute is fine here because this runs off the main thread;
        // try-with-resources closes the response, and the HTTP status is not checked before
        // parsing.
        try (Response response = httpClient.newCall(request).execute()) {
            Gson gson = new Gson();
            JsonObject jsonResponse = gson.fromJson(response.body().string(), JsonObject.class);
            // The picker info is stored before the URL is posted, so code reacting to the URL can
            // already read it.
            MainActivity.viewModel.setStatePickerInfo(buildStatePickerBody(gson, jsonResponse));
            MainActivity.viewModel.getEntryPointUrl().postValue(jsonResponse.get("EntryPointUrl").getAsString());
        } catch (Exception e) {
            // An empty string marks failure, including a reply without EntryPointUrl, whose null
            // lookup throws into this block.
            MainActivity.viewModel.getEntryPointUrl().postValue("");
            Log.d("Entry point resolver", "Error while trying to resolve entry point "+ e.getMessage());
        }
    }
}
