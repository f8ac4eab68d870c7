/*
 * Runs a Jetty server on localhost where one HttpStandIn instance answers both HTTP paths, its
 * gazetteer read once at construction, and each Realtime WebSocket connection gets a new
 * ModelStandIn.RealtimeSession.
 */
package standin;

import ch.qos.logback.classic.Level;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for OpenAI (chat completions and Realtime, under /v1) and for Nominatim's search
 * (/search), which can't be reached here: one small server on localhost at the port given as
 * argument. The model's answers come from ModelStandIn; places come from gazetteer.csv.
 */
public class StandInServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0])).join();
    }

    public static Server start(int port) throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder http = new ServletHolder(new HttpStandIn());
        context.addServlet(http, "/v1/chat/completions");
        context.addServlet(http, "/search");
        context.addServlet(new ServletHolder(new RealtimeStandIn()), "/v1/realtime");
        JettyWebSocketServletContainerInitializer.configure(context, null);
        server.setHandler(context);
        server.start();
        return server;
    }

    /** POST: a chat completion; GET: a Nominatim search. */
    static class HttpStandIn extends HttpServlet {
        private final List<String[]> gazetteer;

        HttpStandIn() throws IOException {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    StandInServer.class.getResourceAsStream("gazetteer.csv"), StandardCharsets.UTF_8))) {
                gazetteer = in.lines().skip(1).map(line -> line.split(",")).toList();
            }
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The OpenAI API requires an API key, but this stub never checks one.
            JSONObject request = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            send(resp, ModelStandIn.complete(request).toString());
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String q = req.getParameter("q");
            int limit = req.getParameter("limit") != null ? Integer.parseInt(req.getParameter("limit")) : 10;
            Set<String> queryWords = ModelStandIn.lower(ModelStandIn.words(q == null ? "" : q));
            JSONArray places = new JSONArray();
            for (String[] place : gazetteer) {
                // Nominatim ranks matches from its own database, but here a place matches only
                // when the query holds every word of its name, in gazetteer order, with only name,
                // lat and lon returned.
                if (places.length() < limit && queryWords.containsAll(ModelStandIn.lower(ModelStandIn.words(place[0])))) {
                    places.put(new JSONObject().put("name", place[0]).put("lat", place[1]).put("lon", place[2]));
                }
            }
            send(resp, places.toString());
        }

        private static void send(HttpServletResponse resp, String json) throws IOException {
            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            resp.getWriter().write(json);
        }
    }

    static class RealtimeStandIn extends JettyWebSocketServlet {
        @Override
        protected void configure(JettyWebSocketServletFactory factory) {
            factory.setCreator((req, resp) -> new ModelStandIn.RealtimeSession());
        }
    }
}
