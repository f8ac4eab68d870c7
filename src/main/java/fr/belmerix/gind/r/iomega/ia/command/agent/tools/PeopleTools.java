/*
 * Looks up a person's coordinates in a Neo4j graph and returns a MapEvent. A lookup turns the name
 * into a cache key, tries a full-text index query, then falls back to a case-insensitive substring
 * match on Person nodes; each query is capped at five rows. Zero rows give UNKNOWN, several give
 * AMBIGUOUS_PERSON with their names, and one gives PERSON_LOCATED when it has both coordinates.
 * The driver opened in the constructor serves all calls and is released by close().
 */
package fr.belmerix.gind.r.iomega.ia.command.agent.tools;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.r.iomega.ia.command.agent.annotation.ToolDoc;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.neo4j.driver.Values;
import org.neo4j.driver.exceptions.ClientException;

public class PeopleTools implements AutoCloseable {
    /**
     * Created once. Each lookup opens and closes its own session on it.
     */
    private final Driver driver;

    // petit cache LRU threads-safe
    private final Map<String, MapEvent> cache =
            Collections.synchronizedMap(new LruCache<>(256));

    public PeopleTools(String uri, String user, String password) {
        this.driver = GraphDatabase.driver(uri, AuthTokens.basic(user, password));
    }

    @Tool("Lookup a person's geolocation in Neo4j.")
    @ToolDoc(
            semantics = {
                    "\"where is {Name}?\"",
                    "\"locate {Name}\"",
                    "\"find {Name}'s location\""
            },
            rules = {
                    "Pass the full perceived name; the tool handles normalization and ambiguity.",
                    "Returns PERSON_LOCATED (lat/lng) or AMBIGUOUS_PERSON (candidates) or UNKNOWN."
            }
    )
    public MapEvent findPersonLocation(String rawName) {
        // The cache key ignores case and surrounding spaces, so " ALICE " and "alice" share one
        // entry. The queries still receive the raw name.
        String key = rawName == null ? "" : rawName.trim().toLowerCase(Locale.ROOT);
        // A null, empty or whitespace-only name returns UNKNOWN without touching Neo4j or the
        // cache.
        if (key.isBlank()) return unknown();
        // Results are cached forever, UNKNOWN included but not failures, until evicted at 256
        // entries; returned events are shared objects.
        MapEvent cached = cache.get(key);
        if (cached != null) return cached;

        try (Session session = driver.session(SessionConfig.defaultConfig())) {
            // Variante A : si tu as un FULLTEXT INDEX 'person_name_ft' :
            String cypherFt = """
  CALL db.index.fulltext.queryNodes('person_name_ft', $q)
  YIELD node, score
  WITH node, score,
       coalesce(node.lat, node.latitude, node.y, node.latDeg) AS lat,
       coalesce(node.lng, node.lon, node.longitude, node.x, node.lngDeg, node.lonDeg) AS lng
  RETURN node.name AS name, lat AS lat, lng AS lng, score
  ORDER BY score DESC
  LIMIT 5
""";

            // Full-text search comes first; if the index is missing the call fails and the
            // substring fallback runs instead.
            List<org.neo4j.driver.Record> rows;
            try {
                // Gets the untrimmed raw name. Rows come back best score first, at most five.
                rows = session.readTransaction(tx ->
                        tx.run(cypherFt, Values.parameters("q", rawName)).list()
                );
            } catch (ClientException noFullTextIndex) {
                // Only ClientException is treated as a missing index. An index that returns no
                // hits also leads to the fallback below.
                rows = List.of();
            }

            if (rows.isEmpty()) {
                String cypherContains = """
  MATCH (p:Person)
  WHERE toLower(p.name) CONTAINS toLower($name)
  WITH p,
       coalesce(p.lat, p.latitude, p.y, p.latDeg) AS lat,
       coalesce(p.lng, p.lon, p.longitude, p.x, p.lngDeg, p.lonDeg) AS lng
  RETURN p.name AS name, lat AS lat, lng AS lng
  LIMIT 5
""";
                // The substring test lowers both sides, so "ali" matches both "Alice" and
                // "Natalie". There is no ORDER BY, so rows come in whatever order Neo4j returns
                // them.
                rows = session.readTransaction(tx ->
                        tx.run(cypherContains, Values.parameters("name", rawName)).list()
                );
            }

            if (rows.isEmpty()) {
                return cacheAndReturn(key, unknown());
            }
            // Two to five rows always count as ambiguous, even when one full-text hit scores far
            // above the others.
            if (rows.size() > 1) {
                MapEvent amb = MapEvent.event("AMBIGUOUS_PERSON");
                amb.personName = rawName;
                amb.candidates = new ArrayList<>();
                // Candidate names keep row order, which is score order on the full-text path.
                for (var r : rows) amb.candidates.add(r.get("name").asString());
                return cacheAndReturn(key, amb);
            }

            var r = rows.get(0);
            // A single match without both coordinates is treated like no match. The coalesce in
            // each query has already tried the other property names; for example, a node with only
            // latitude and lon still yields both values.
            if (r.get("lat").isNull() || r.get("lng").isNull()) {
                return cacheAndReturn(key, unknown());
            }

            MapEvent ok = MapEvent.event("PERSON_LOCATED");
            ok.personName = r.get("name").asString();
            ok.lat = r.get("lat").asDouble();
            ok.lng = r.get("lng").asDouble();
            ok.zoom = 16;
            return cacheAndReturn(key, ok);

        } catch (Exception e) {
            // A failure, transient ones included, answers UNKNOWN without caching it, so the next
            // lookup asks Neo4j again.
            return unknown();
        }
    }

    /**
     * Used by every found and not-found branch. get and put are separate calls on the synchronized
     * map, so two concurrent lookups of one key may both query Neo4j, and the later put wins.
     */
    private MapEvent cacheAndReturn(String key, MapEvent e) {
        cache.put(key, e);
        return e;
    }

    private MapEvent unknown() { return MapEvent.event("UNKNOWN"); }

    /**
     * Only the driver is released. The cache is kept, so keys already cached still answer after
     * close.
     */
    @Override public void close() { if (driver != null) driver.close(); }

    // simple LRU
    static final class LruCache<K,V> extends LinkedHashMap<K,V> {
        private final int maxSize;
        /**
         * The third argument true switches LinkedHashMap to access order: each get moves its entry
         * to the end, so the eldest entry is the least recently used.
         */
        LruCache(int maxSize) { super(16, 0.75f, true); this.maxSize = maxSize; }
        /**
         * Checked after each insertion. With a limit of 256, the 257th distinct key evicts the
         * least recently used entry, so the size never stays above 256.
         */
        @Override protected boolean removeEldestEntry(Map.Entry<K,V> eldest) { return size() > maxSize; }
    }
}
