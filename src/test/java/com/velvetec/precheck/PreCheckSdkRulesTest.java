/*
 * Checks three rules of the pre-check SDK under Robolectric: how BaseJson subclasses map JSON to
 * fields and back, how PreCheckClientConfig bounds or defaults integer parameters, and which codes
 * the network services pass to a ServiceListener. The HTTP test runs a PreCheckServer on its fixed
 * port and drives the SDK services against it. It polls an Outcome listener for the result and
 * stops the server in a finally block, so a failed assertion doesn't leave the port bound.
 */
package com.velvetec.precheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.velvetec.precheck.model.PreCheckClientConfig;
import com.velvetec.precheck.model.PreCheckClientConfigParameter;
import com.velvetec.precheck.network.object.BaseJson;
import com.velvetec.precheck.network.object.ConfigurationParams;
import com.velvetec.precheck.network.object.GetConfigurationRequest;
import com.velvetec.precheck.network.object.GetConfigurationResponse;
import com.velvetec.precheck.network.object.GetUserLocationRequest;
import com.velvetec.precheck.network.object.GetUserLocationResponse;
import com.velvetec.precheck.network.object.LocationCoordinates;
import com.velvetec.precheck.network.service.GetConfigurationService;
import com.velvetec.precheck.network.service.GetUserLocationService;
import com.velvetec.precheck.network.service.ServiceListener;

import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.PreCheckServer;

/** The SDK's JSON mapping, configuration bounds and HTTP error rules. */
@RunWith(RobolectricTestRunner.class)
public class PreCheckSdkRulesTest {

    /** A shape that no SDK object has: an array of objects. */
    public static class Track extends BaseJson {
        /**
         * These are fields the SDK objects lack: an array of nested objects, and boxed Float, Long
         * and Double fields that the test fills from whole JSON numbers.
         */
        public LocationCoordinates[] points;
        public String name;
        public Float speed;
        public Long time;
        public Double altitude;

        public Track() {}

        public Track(String json) throws JSONException {
            super(json);
        }
    }

    @Test
    public void jsonMapsNestedObjectsArraysAndNumberTypes() throws Exception {
        // The version is 4294967299, that is 2^32 + 3, so narrowing it to an int keeps the low 32
        // bits and gives 3; error_code arrives quoted, and "unknown" has no field to land in.
        GetConfigurationResponse response = new GetConfigurationResponse("{\"error_code\":\"7\",\"unknown\":1,"
                + "\"settings\":{\"version\":4294967299,\"setting\":{\"android_request_timeout\":36000,\"flag\":true}}}");
        assertEquals(7, response.error_code);            // a quoted number
        assertEquals(3, response.settings.version);      // a long, narrowed
        // Values under setting land in paramsMap as text, numbers and booleans alike.
        assertEquals("36000", response.settings.setting.paramsMap.get("android_request_timeout"));
        assertEquals("true", response.settings.setting.paramsMap.get("flag"));
        GetConfigurationResponse again = new GetConfigurationResponse(response.toJson().toString());
        assertEquals(3, again.settings.version);
        assertEquals(response.settings.setting.paramsMap, again.settings.setting.paramsMap);

        // The middle element of points is the number 5, not an object, and the first accuracy is
        // the quoted "1.5".
        Track track = new Track("{\"name\":null,\"speed\":3,\"time\":5,\"altitude\":7,\"points\":[{\"latitude\":40,\"accuracy\":\"1.5\"},5,{\"accuracy\":2.25}]}");
        assertEquals(3, track.points.length);
        assertEquals(Float.valueOf(3), track.speed);     // whole numbers into boxed fields
        assertEquals(Long.valueOf(5), track.time);
        assertEquals(Double.valueOf(7), track.altitude);
        assertEquals(40.0, track.points[0].latitude, 0);
        assertEquals(1.5f, track.points[0].accuracy, 0);
        // A non-object element becomes a null slot, while the array keeps all three positions.
        assertNull(track.points[1]);
        assertEquals(2.25f, track.points[2].accuracy, 0);
        JSONObject out = track.toJson();
        assertEquals(3, out.getJSONArray("points").length());
        assertEquals(2.25, out.getJSONArray("points").getJSONObject(2).getDouble("accuracy"), 0);
        assertTrue(!out.has("name"));

        // Unparsable text leaves ConfigurationParams with an empty map, whereas
        // GetConfigurationResponse below throws.
        assertEquals(0, new ConfigurationParams("not json").paramsMap.size());
        ConfigurationParams params = new ConfigurationParams("{\"a\":\"1\"}");
        // Parsing b into an object that already holds a leaves one entry, so fromJson does not
        // merge into the existing map.
        params.fromJson(new JSONObject("{\"b\":\"2\"}"));
        assertEquals(1, params.paramsMap.size());
        try {
            new GetConfigurationResponse("not json");
            throw new AssertionError("invalid JSON was accepted");
        } catch (JSONException expected) {
            // the constructor rethrows
        }
    }

    @Test
    public void integerParametersKeepWithinTheirBoundsOrFallBackToTheirDefault() {
        // None of these three values is kept: 0 and 5 lie outside their parameter's range and
        // "three" doesn't parse, so each reads back as 1; the unset timeout gives its default of
        // 1000.
        PreCheckClientConfig config = new PreCheckClientConfig();
        config.setParameter("android_max_location_age", "0");
        config.setParameter("android_no_permission_immediate_return", "5");
        config.setParameter("android_max_retry_attempts", "three");
        assertEquals(1, config.getIntParameter(PreCheckClientConfigParameter.android_max_location_age));
        assertEquals(1, config.getIntParameter(PreCheckClientConfigParameter.android_no_permission_immediate_return));
        assertEquals(1, config.getIntParameter(PreCheckClientConfigParameter.android_max_retry_attempts));
        assertEquals(1000, config.getIntParameter(PreCheckClientConfigParameter.android_request_timeout));
    }

    private static final class Outcome<T> implements ServiceListener<T> {
        volatile Integer error;

        @Override
        public void onSuccess(T response) {
            error = 0;
        }

        @Override
        public void onError(int errorCode) {
            error = errorCode;
        }

        /**
         * Polls up to 250 times at 20 ms, about five seconds, and idles the main looper on each
         * pass so callbacks posted there run. The error field is volatile so that a write from
         * another thread is seen here. If it stays null, unboxing it throws and fails the test.
         */
        int await() throws InterruptedException {
            for (int i = 0; i < 250 && error == null; i++) {
                Thread.sleep(20);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            return error;
        }
    }

    @Test
    public void aNon200AnswerGives603AndTheServersErrorCodeIsPassedOn() throws Exception {
        PreCheckServer server = new PreCheckServer(PreCheckServer.PORT, Path.of("stubs/data/pre-check.json"));
        try {
            String base = "http://localhost:" + PreCheckServer.PORT;
            Outcome<GetConfigurationResponse> notFound = new Outcome<>();
            // The path /missing matches no PreCheckServer route, so the server answers a non-200
            // status with no body, which the service reports as 603.
            new GetConfigurationService(base + "/missing", 1000, notFound).getConfiguration(new GetConfigurationRequest());
            assertEquals(603, notFound.await());

            Outcome<GetUserLocationResponse> noCoordinates = new Outcome<>();
            // A request with no coordinates gets a 200 answer whose body carries error_code 400,
            // and the test expects that code to reach onError unchanged.
            new GetUserLocationService(base, 1000, noCoordinates).getUserLocation(new GetUserLocationRequest());
            assertEquals(400, noCoordinates.await());
        } finally {
            server.stop();
        }
    }
}
