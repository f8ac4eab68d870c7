/*
 * Starts an embedded Neo4j with authentication on and a Bolt listener, sets one user's password in
 * the system database, and runs the bundled schema script followed by any given Cypher files, one
 * statement per transaction. It then waits for indexes before returning. main reads the YAML
 * config from args[0], treats the remaining arguments as Cypher files, uses a fresh temporary
 * store directory and blocks until the JVM exits. Tests call start directly with their own
 * directory, port and credentials.
 */
package fr.belmerix.gind.r.iomega;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;

/**
 * A local Neo4j: the embedded engine with Bolt at the config's neo4j.uri and its user and
 * password, loaded with the shipped schema and then with the Cypher files named after the config.
 */
public class LocalNeo4j {

    public static void main(String[] args) throws Exception {
        // A missing properties section or key yields Jackson's missing node, whose asText is an
        // empty string.
        JsonNode properties = new ObjectMapper(new YAMLFactory()).readTree(new File(args[0])).path("properties");
        List<Path> files = new ArrayList<>();
        for (int i = 1; i < args.length; i++) files.add(Path.of(args[i]));
        DatabaseManagementService neo4j = start(Files.createTempDirectory("neo4j"), URI.create(properties.path("neo4j.uri").asText()),
                properties.path("neo4j.user").asText(), properties.path("neo4j.password").asText(), files);
        // The hook shuts the engine down when the JVM exits, for example on Ctrl-C, so the store
        // and Bolt port are released.
        Runtime.getRuntime().addShutdownHook(new Thread(neo4j::shutdown));
        System.out.println("Neo4j ready on " + properties.path("neo4j.uri").asText());
        // Joining the current thread never returns; it keeps the process alive while the engine
        // serves Bolt.
        Thread.currentThread().join();
    }

    public static DatabaseManagementService start(Path dir, URI uri, String user, String password, List<Path> files) throws Exception {
        DatabaseManagementService neo4j = new DatabaseManagementServiceBuilder(dir)
                .setConfig(GraphDatabaseSettings.auth_enabled, true)
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress(uri.getHost(), uri.getPort()))
                .build();
        // CREATE OR REPLACE lets the named user, including the built-in neo4j user, get the given
        // password on each fresh start; parameters avoid quoting the values.
        neo4j.database("system").executeTransactionally("CREATE OR REPLACE USER $user SET PASSWORD $password CHANGE NOT REQUIRED",
                Map.of("user", user, "password", password));
        GraphDatabaseService db = neo4j.database("neo4j");
        List<String> scripts = new ArrayList<>();
        // The schema resource runs before any data file, so later scripts see its constraints and
        // indexes; it must be on the classpath.
        scripts.add(new String(LocalNeo4j.class.getResourceAsStream("/neo4j/schema.cypher").readAllBytes(), StandardCharsets.UTF_8));
        for (Path file : files) scripts.add(Files.readString(file));
        for (String script : scripts) {
            // Only whole-line // comments are removed before splitting on ';', so scripts must not
            // put a ';' inside a string literal or a // comment after code on the same line.
            for (String statement : script.replaceAll("(?m)^\\s*//.*$", "").split(";")) {
                if (!statement.isBlank()) db.executeTransactionally(statement);
            }
        }
        // Waits up to 300 seconds for index population, so a full-text index is usable as soon as
        // start returns.
        db.executeTransactionally("CALL db.awaitIndexes(300)");
        return neo4j;
    }
}
