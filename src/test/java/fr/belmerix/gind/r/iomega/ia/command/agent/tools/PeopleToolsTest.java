/*
 * Starts an embedded Neo4j through LocalNeo4j.start on a free port, with the bundled schema and
 * four Person nodes, and checks PeopleTools lookups. It covers a partial name, both coordinate
 * property namings, an ambiguous surname, no match, blank input, recovery after a failed sign-in,
 * and the lookup once the full-text index is dropped.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.r.iomega.LocalNeo4j;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.dbms.api.DatabaseManagementService;

/** Lookups in the real Neo4j engine, started as the local Neo4j is, with the shipped schema. */
class PeopleToolsTest {

    @Test
    void findsOneAmbiguousOrNoPerson(@TempDir Path dir) throws Exception {
        int port;
        // Binding port 0 asks the OS for a free port; the socket is closed before Neo4j binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Bruno uses latitude and longitude keys instead of lat and lng, and the two Rossi rows
        // give the ambiguous case.
        Path people = Files.writeString(dir.resolve("people.cypher"), """
                CREATE (:Person {name: 'Alice Martin', lat: 48.8566, lng: 2.3522});
                CREATE (:Person {name: 'Bruno Keller', latitude: 45.764, longitude: 4.8357});
                CREATE (:Person {name: 'Carla Rossi', lat: 41.9, lng: 12.5});
                CREATE (:Person {name: 'Dario Rossi', lat: 45.46, lng: 9.19});
                """);
        URI uri = URI.create("bolt://localhost:" + port);
        // The bundled schema runs first and must create the person_name_ft index that is dropped
        // below.
        DatabaseManagementService neo4j = LocalNeo4j.start(dir.resolve("db"), uri, "neo4j", "people-test", List.of(people));
        try (PeopleTools tools = new PeopleTools(uri.toString(), "neo4j", "people-test")) {
            MapEvent alice = tools.findPersonLocation("Alice");
            assertEquals("PERSON_LOCATED", alice.event);
            assertEquals("Alice Martin", alice.personName);
            assertEquals(48.8566, alice.lat);
            assertEquals(2.3522, alice.lng);
            // A located person is shown at zoom 16.
            assertEquals(16, alice.zoom);

            MapEvent bruno = tools.findPersonLocation("Bruno Keller");
            assertEquals("PERSON_LOCATED", bruno.event);
            assertEquals(45.764, bruno.lat);
            assertEquals(4.8357, bruno.lng);

            MapEvent rossi = tools.findPersonLocation("Rossi");
            assertEquals("AMBIGUOUS_PERSON", rossi.event);
            // Candidate order is not fixed, so the names are sorted before comparing.
            assertEquals(List.of("Carla Rossi", "Dario Rossi"), rossi.candidates.stream().sorted().toList());

            assertEquals("UNKNOWN", tools.findPersonLocation("Zorro").event);
            assertEquals("UNKNOWN", tools.findPersonLocation("  ").event);

            // A failed lookup (here a user that can't sign in yet) is not kept.
            try (PeopleTools reader = new PeopleTools(uri.toString(), "reader", "reader-pass")) {
                assertEquals("UNKNOWN", reader.findPersonLocation("Carla").event);
                // The user is created only after the first lookup has failed; the same PeopleTools
                // instance then succeeds without being rebuilt.
                neo4j.database("system").executeTransactionally("CREATE USER reader SET PASSWORD 'reader-pass' CHANGE NOT REQUIRED");
                assertEquals("Carla Rossi", reader.findPersonLocation("Carla").personName);
            }

            // Without the full-text index the substring lookup answers.
            neo4j.database("neo4j").executeTransactionally("DROP INDEX person_name_ft");
            assertEquals("Bruno Keller", tools.findPersonLocation("Bruno").personName);
        } finally {
            // Shutting down in finally releases the store and the Bolt port even when an assertion
            // fails.
            neo4j.shutdown();
        }
    }
}
