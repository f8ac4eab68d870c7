/*
 * Turns a free-text place query into a ZOOM event: it calls a search endpoint with OkHttp and
 * reads the first JSON result with Jackson. A non-success response, a missing body, an empty or
 * non-array result, or an I/O failure yields UNKNOWN instead of an exception. One client and one
 * mapper per instance are reused for every call.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.r.iomega.ia.command.agent.annotation.ToolDoc;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Geocodes through the Nominatim search API at NOMINATIM_URL (the public one when unset), taking
 * only the best match.
 */
public class GeocoderTools {
    private final OkHttpClient client = new OkHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();
    private final String userAgent;
    /**
     * Read when the instance is built; each request URL is this value followed directly by
     * /search.
     */
    private final String baseUrl = System.getenv().getOrDefault("NOMINATIM_URL", "https://nominatim.openstreetmap.org");

    public GeocoderTools(String userAgent) {
        // Falls back to a fixed agent string when none is given, so the User-Agent header is
        // always sent.
        this.userAgent = userAgent != null ? userAgent : "MapAgent/1.0";
    }

    @Tool("Geocode a city from a textual query (paraphrase or approximate name).")
    @ToolDoc(
            semantics = {
                    "\"spanish capital\"", "\"downtown of [X]\"", "\"the city of Madrid\""
            },
            rules = "If the city is implicit/approximate → geocodeCity(<query>), then use the returned lat/lng for a ZOOM."
    )
    public MapEvent geocodeCity(String query) {
        try {
            // Spaces and accents become URL-safe; for example, "São Paulo" is sent as
            // S%C3%A3o+Paulo.
            String q = URLEncoder.encode(query, StandardCharsets.UTF_8);
            Request req = new Request.Builder()
                    .url(baseUrl + "/search?q=" + q + "&format=json&limit=1")
                    .header("User-Agent", userAgent)
                    .build();
            // try-with-resources closes the response and its body on every path, the early return
            // included.
            try (Response res = client.newCall(req).execute()) {
                if (!res.isSuccessful() || res.body() == null) return unknown();
                JsonNode arr = mapper.readTree(res.body().byteStream());
                // limit=1 asks for at most one match. For example, [{"lat":"48.85","lon":"2.35"}]
                // gives lat 48.85 and lng 2.35, because asDouble parses numeric strings.
                if (arr.isArray() && arr.size() > 0) {
                    JsonNode obj = arr.get(0);
                    MapEvent e = MapEvent.event("ZOOM");
                    // city repeats the user's query, not the matched place name.
                    e.city = query;
                    // A missing coordinate field leaves lat or lng null instead of failing.
                    if (obj.has("lat")) e.lat = obj.get("lat").asDouble();
                    if (obj.has("lon")) e.lng = obj.get("lon").asDouble();
                    e.zoom = 12;
                    return e;
                }
            }
        } catch (IOException ignored) {}
        // Reached after a caught I/O error or when the result is empty or not an array. Other
        // exceptions are not caught here.
        return unknown();
    }

    private MapEvent unknown() { return MapEvent.event("UNKNOWN"); }
}
