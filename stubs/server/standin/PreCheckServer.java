/*
 * STAND-IN for the pre-check server, which can't be had here. From stubs/data/pre-check.json:
 *   POST /pre-check/configuration -> {"settings": ...} as the data file gives it
 *   POST /pre-check/location      -> the user's state and country, from the request's
 *                                    coordinates and the data file's regions, with a fresh
 *                                    transaction id and the request's req_id; a request without
 *                                    coordinates gets error_code 400
 * Run on its own: see README.md.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

public final class PreCheckServer extends JsonStandIn {
    public static final int PORT = 8788;

    public PreCheckServer(int port, Path dataFile) throws IOException {
        super(port, dataFile);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null);
        } else if (path.equals("/pre-check/configuration")) {
            JsonObject answer = new JsonObject();
            answer.add("settings", data.get("settings"));
            send(exchange, 200, answer);
        } else if (path.equals("/pre-check/location")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, 200, locate(GSON.fromJson(body, JsonObject.class)));
        } else {
            send(exchange, 404, null);
        }
    }

    private JsonObject locate(JsonObject request) {
        JsonObject answer = new JsonObject();
        JsonElement coordinates = request.get("coordinates");
        if (coordinates == null || !coordinates.isJsonObject()) {
            answer.addProperty("error_code", 400);
            answer.addProperty("error_message", "coordinates missing");
            return answer;
        }
        double latitude = coordinates.getAsJsonObject().get("latitude").getAsDouble();
        double longitude = coordinates.getAsJsonObject().get("longitude").getAsDouble();
        String country = "";
        String state = "";
        for (JsonElement element : data.getAsJsonArray("regions")) {
            JsonObject region = element.getAsJsonObject();
            if (latitude >= region.get("minLatitude").getAsDouble() && latitude <= region.get("maxLatitude").getAsDouble()
                    && longitude >= region.get("minLongitude").getAsDouble() && longitude <= region.get("maxLongitude").getAsDouble()) {
                country = region.get("country").getAsString();
                state = region.get("state").getAsString();
                break;
            }
        }
        answer.addProperty("transaction_id", UUID.randomUUID().toString());
        answer.add("req_id", request.get("req_id"));
        answer.addProperty("user_state_code", state);
        answer.addProperty("user_country_code", country);
        answer.addProperty("operating_state_code", state);
        answer.addProperty("operating_country_code", country);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new PreCheckServer(port, Path.of(args.length > 1 ? args[1] : "stubs/data/pre-check.json"));
        System.out.println("Pre-check stand-in on http://localhost:" + port);
    }
}
