/*
 * STAND-IN for the site operator's entry-point server, which can't be had here. It answers
 * GET /wapi/ResolveNativeEntryPoint/{lang}/{entryPointPath}?...&wrapperAlias=...&... from the
 * aliases in stubs/data/entry-points.json:
 *   alias_CODE (a known location code)  -> that site's URL in the request's language
 *   alias_ or alias (no location code)   -> an empty EntryPointUrl and the StatePickerInfo list
 *   alias_CODE (a barred location)       -> a URL that carries wrapperLocationAccessRestricted
 *   anything else                        -> 404
 * Run on its own: see README.md.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class EntryPointServer extends JsonStandIn {
    public static final int PORT = 8787;
    private static final String PREFIX = "/wapi/ResolveNativeEntryPoint/";

    public EntryPointServer(int port, Path dataFile) throws IOException {
        super(port, dataFile);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/") : new String[0];
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String alias = query.get("wrapperAlias");
        JsonObject answer = parts.length == 2 && alias != null ? resolve(alias, parts[0], query.get("wrapperName")) : null;
        send(exchange, answer == null ? 404 : 200, answer);
    }

    /** Null for an unknown alias or location code. */
    private JsonObject resolve(String alias, String language, String wrapperName) {
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            String known = entry.getKey();
            if (!alias.equals(known) && !alias.startsWith(known + "_")) {
                continue;
            }
            String code = alias.length() > known.length() ? alias.substring(known.length() + 1) : "";
            JsonObject site = entry.getValue().getAsJsonObject();
            JsonObject answer = new JsonObject();
            if (code.isEmpty()) {
                JsonArray states = new JsonArray();
                for (JsonElement state : site.getAsJsonArray("states")) {
                    JsonObject choice = new JsonObject();
                    choice.add("Name", state.getAsJsonObject().get("Name"));
                    choice.add("RedirectAlias", state.getAsJsonObject().get("RedirectAlias"));
                    states.add(choice);
                }
                answer.addProperty("EntryPointUrl", "");
                answer.add("StatePickerInfo", states);
                return answer;
            }
            for (JsonElement state : site.getAsJsonArray("states")) {
                if (code.equals(state.getAsJsonObject().get("Code").getAsString())) {
                    answer.addProperty("EntryPointUrl", "https://" + state.getAsJsonObject().get("RedirectAlias").getAsString()
                            + "/" + language + "/landing?wrapperName=" + wrapperName);
                    return answer;
                }
            }
            for (JsonElement barred : site.getAsJsonArray("barred")) {
                if (code.equals(barred.getAsString())) {
                    answer.addProperty("EntryPointUrl", "https://" + site.get("host").getAsString()
                            + "/" + language + "/landing?wrapperLocationAccessRestricted=true");
                    return answer;
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new EntryPointServer(port, Path.of(args.length > 1 ? args[1] : "stubs/data/entry-points.json"));
        System.out.println("Entry-point stand-in on http://localhost:" + port);
    }
}
