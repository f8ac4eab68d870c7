/*
 * Runs the whole service in-process on OS-chosen ports and drives it over HTTP, plain sockets and
 * websockets. A server from StandInServer is started once for all tests on the port of
 * NOMINATIM_URL and stopped after them. The tests cover the tool listing and its Basic-auth gate,
 * the multipart interpret route, routing by the agent, the assistant's command-or-answer reply,
 * the realtime proxy's session rewrite and tool calls, and the closing of the upstream socket when
 * the browser drops its socket. The websocket tests share the helpers next, say, upstreams and
 * await.
 */
package fr.belmerix.gind.r.iomega;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.r.iomega.ia.command.agent.CommandResult;
import fr.belmerix.gind.r.iomega.ia.command.agent.dto.ToolsInfo;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.AssistantReply;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import jakarta.ws.rs.client.Entity;

import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.server.JettyWebSocketServerContainer;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.StandInServer;

/**
 * The service started on config.yml, with the OpenAI and Nominatim stand-in that the settings
 * of the build point at.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class RIOMEGAServiceTest {
    /**
     * The eight tool method names that both tool listings must include; containsAll lets the
     * listings hold extra tools without failing.
     */
    private static final List<String> TOOLS = List.of("showMap", "hideMap", "zoomToCity", "geocodeCity",
            "findPersonLocation", "solveProblem", "deduceProcess", "detectUser");
    /**
     * A Basic header for user ada; the test relies on the configured authenticator accepting these
     * credentials.
     */
    private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("ada:any".getBytes());

    /**
     * Port 0 on both connectors lets the OS choose free ports; url reads the chosen application
     * port back.
     */
    static final DropwizardAppExtension<Configuration> APP = new DropwizardAppExtension<>(RIOMEGAService.class, "config.yml",
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"));

    private static Server standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Only the port is taken from the URL; NOMINATIM_URL must be set, since URI.create throws
        // on null.
        standIn = StandInServer.start(URI.create(System.getenv("NOMINATIM_URL")).getPort());
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.stop();
    }

    private String url(String path) {
        return "http://localhost:" + APP.getLocalPort() + path;
    }

    private static List<String> methods(ToolsInfo info) {
        return info.tools.stream().map(t -> t.methodName).toList();
    }

    @Test
    void toolsAreListedAndTheAssistantAsksForCredentials() {
        ToolsInfo tools = APP.client().target(url("/api/tools")).request().get(ToolsInfo.class);
        assertTrue(methods(tools).containsAll(TOOLS), methods(tools).toString());
        // The rendered prompt must list each tool signature in the Class.method(Type name) form,
        // and no {{ placeholder may be left unfilled.
        assertTrue(tools.prompt.contains("- MapUiTools.zoomToCity(String city)"), tools.prompt);
        assertFalse(tools.prompt.contains("{{"), tools.prompt);

        String assistant = url("/riomega/api/assistant/getToolsInfo");
        // Without an Authorization header the assistant route answers 401, while /api/tools above
        // needs none.
        assertEquals(401, APP.client().target(assistant).request().get().getStatus());
        ToolsInfo assistantTools = APP.client().target(assistant).request()
                .header("Authorization", BASIC).get(ToolsInfo.class);
        assertTrue(methods(assistantTools).containsAll(TOOLS), methods(assistantTools).toString());
    }

    @Test
    void interpretExtractsIntentAndCity() {
        FormDataMultiPart form = new FormDataMultiPart().field("command", "zoom to Paris");
        // MultiPartFeature must be registered on the client to send a FormDataMultiPart body.
        CommandResult result = APP.client().register(MultiPartFeature.class).target(url("/riomega/langchain/ia/command/interpret"))
                .request().post(Entity.entity(form, form.getMediaType()), CommandResult.class);
        assertEquals("zoom", result.intent);
        assertEquals("Paris", result.entity);
    }

    private MapEvent agent(String utterance) {
        // The agent route takes the utterance as a plain-text body, needs no credentials and
        // returns the MapEvent itself.
        return APP.client().target(url("/api/agent")).request().post(Entity.text(utterance), MapEvent.class);
    }

    @Test
    void agentRoutesToOneTool() {
        assertEquals("SHOW_MAP", agent("show the map").event);

        MapEvent zoom = agent("zoom to Paris");
        assertEquals("ZOOM", zoom.event);
        assertEquals("Paris", zoom.city);

        // geocodeCity reports a ZOOM event; the exact double comparisons need the geocoder server
        // to return exactly these coordinates.
        MapEvent madrid = agent("geocode Madrid");
        assertEquals("ZOOM", madrid.event);
        assertEquals(40.4167047, madrid.lat);
        assertEquals(-3.7035825, madrid.lng);
    }

    private AssistantReply handle(String utterance) {
        return APP.client().target(url("/riomega/api/assistant/handle")).request()
                .header("Authorization", BASIC).post(Entity.text(utterance), AssistantReply.class);
    }

    @Test
    void assistantRepliesWithACommandOrAnAnswer() {
        AssistantReply hide = handle("hide the map");
        assertTrue(hide.commandDetected);
        assertEquals("HIDE_MAP", hide.event.event);
        assertNotNull(hide.message);

        // detectUser passes the name through, so "detect user Ada" gives personName Ada.
        AssistantReply user = handle("detect user Ada");
        assertEquals("USER_DETECTED", user.event.event);
        assertEquals("Ada", user.event.personName);

        // No tool matches, so the assistant falls back to a free answer; the test expects the
        // model server to echo the utterance.
        AssistantReply answer = handle("how are you today");
        assertFalse(answer.commandDetected);
        assertEquals("how are you today", answer.answer);
    }

    /**
     * Each poll waits up to 20 seconds and events of other types are skipped, so the failure comes
     * only after a 20-second gap with no event at all, not after 20 seconds in total.
     */
    private static JSONObject next(BlockingQueue<JSONObject> events, String type) throws InterruptedException {
        for (JSONObject event = events.poll(20, TimeUnit.SECONDS); event != null; event = events.poll(20, TimeUnit.SECONDS)) {
            if (type.equals(event.optString("type"))) return event;
        }
        throw new AssertionError("no " + type + " event");
    }

    /**
     * The text is put into the JSON without escaping, so it must hold no quote or backslash; the
     * test expects the final response text to be the tool's event as JSON.
     */
    private static JSONObject say(WebSocket socket, BlockingQueue<JSONObject> events, String text) throws InterruptedException {
        socket.send("{\"type\":\"conversation.item.create\",\"item\":{\"type\":\"message\",\"role\":\"user\","
                + "\"content\":[{\"type\":\"input_text\",\"text\":\"" + text + "\"}]}}");
        socket.send("{\"type\":\"response.create\"}");
        return new JSONObject(next(events, "response.text.done").getString("text"));
    }

    @Test
    void realtimeProxyInjectsToolsAndRunsTheirCalls() throws Exception {
        BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        // OkHttp delivers frames on its own thread, so a blocking queue hands each parsed event to
        // the test thread.
        WebSocket socket = new OkHttpClient().newWebSocket(
                new Request.Builder().url("ws://localhost:" + APP.getLocalPort() + "/ws/openai/audio/realtime").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        events.add(new JSONObject(text));
                    }
                });
        try {
            // The client sends only a voice; the session.updated it gets back shows the
            // instructions and tools that the proxy added before forwarding.
            socket.send("{\"type\":\"session.update\",\"session\":{\"voice\":\"alloy\"}}");
            JSONObject session = next(events, "session.updated").getJSONObject("session");
            String instructions = session.getString("instructions");
            assertTrue(instructions.contains("- MapUiTools.showMap()"), instructions);
            // The instructions must carry the reply format, here checked by its commandDetected
            // field.
            assertTrue(instructions.contains("\"commandDetected\":true"), instructions);
            assertFalse(instructions.contains("{{"), instructions);
            assertTrue(session.getJSONArray("tools").toString().contains("\"name\":\"zoomToCity\""));

            assertEquals("SHOW_MAP", say(socket, events, "show the map").getString("event"));
            JSONObject zoom = say(socket, events, "zoom to Paris");
            assertEquals("ZOOM", zoom.getString("event"));
            assertEquals("Paris", zoom.getString("city"));
        } finally {
            // Closes with the normal status 1000 even when an assertion fails, so the proxy's
            // upstream connection is not left open.
            socket.close(1000, null);
        }
    }

    /**
     * Returns a copy of the open sessions of the websocket container on StandInServer's servlet
     * context, so later changes don't alter a snapshot; the server's handler must be a
     * ServletContextHandler.
     */
    private static Set<org.eclipse.jetty.websocket.api.Session> upstreams() {
        return new HashSet<>(JettyWebSocketServerContainer.getContainer(((ServletContextHandler) standIn.getHandler())
                .getServletContext()).getOpenSessions());
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Checks the condition every 50 ms and fails once 10 seconds have passed without it
        // holding.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
        }
    }

    @Test
    void realtimeUpstreamClosesWhenTheBrowserClosesWithoutAStatus() throws Exception {
        // The snapshot taken first lets the test tell this connection's upstream sessions from
        // those of other tests.
        Set<org.eclipse.jetty.websocket.api.Session> before = upstreams();
        try (Socket browser = new Socket("localhost", APP.getLocalPort())) {
            // The upgrade request is written by hand so the test controls the exact close frame;
            // the handshake response is never read.
            browser.getOutputStream().write(("GET /ws/openai/audio/realtime HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            await(() -> upstreams().stream().anyMatch(s -> !before.contains(s)), "no upstream session");
            Set<org.eclipse.jetty.websocket.api.Session> opened = upstreams();
            opened.removeAll(before);
            // a masked close frame with no status code
            browser.getOutputStream().write(new byte[] {(byte) 0x88, (byte) 0x80, 1, 2, 3, 4});
            // The browser socket stays open inside the try, so the upstream sessions must close in
            // response to the close frame itself, not to the TCP connection ending.
            await(() -> opened.stream().noneMatch(org.eclipse.jetty.websocket.api.Session::isOpen), "upstream left open");
        }
    }
}
