/*
 * Answers chat completion requests and Realtime websocket events by word overlap between the
 * user's text and the tool names or listed choices, instead of a language model, so every answer
 * is fixed by its input.
 */
package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the OpenAI model: plain and deterministic. It picks, among the offered tools (or
 * the choices listed in parentheses in the system message), the one with the most of its words
 * among the user's words, and fills each parameter with the user's other words.
 */
final class ModelStandIn {
    private static final String FORMAT_MARK = "You must answer strictly in the following JSON format";

    private ModelStandIn() {
    }

    /** Words split on non-letters and at camelCase. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2").split("[^\\p{L}]+")) {
            if (!w.isEmpty()) words.add(w);
        }
        return words;
    }

    static Set<String> lower(List<String> words) {
        return words.stream().map(w -> w.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
    }

    /** The option with the most of its words among the user's words; null when none has one. */
    static String pick(List<String> options, String userText) {
        Set<String> user = lower(words(userText));
        String best = null;
        long bestCount = 0;
        for (String option : options) {
            long count = lower(words(option)).stream().filter(user::contains).count();
            if (count > bestCount) {
                best = option;
                bestCount = count;
            }
        }
        return best;
    }

    /** The user's words that are not words of the name. */
    static List<String> leftover(String userText, String name) {
        Set<String> nameWords = lower(words(name));
        return words(userText).stream().filter(w -> !nameWords.contains(w.toLowerCase(Locale.ROOT))).toList();
    }

    static JSONObject arguments(String userText, String tool, Iterable<String> params) {
        JSONObject args = new JSONObject();
        String value = String.join(" ", leftover(userText, tool));
        for (String param : params) args.put(param, value);
        return args;
    }

    /** The parameters a tool declares, as in its JSON schema. */
    static JSONObject properties(JSONObject function) {
        JSONObject parameters = function.optJSONObject("parameters", new JSONObject());
        return parameters.optJSONObject("properties", new JSONObject());
    }

    /** Answers one chat completions request. */
    static JSONObject complete(JSONObject request) {
        JSONArray messages = request.getJSONArray("messages");
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        JSONObject message = new JSONObject().put("role", "assistant");
        // A tool result as the last message is returned verbatim as the final answer, unlike
        // OpenAI, where the model writes its own reply from the result.
        if ("tool".equals(last.optString("role"))) {
            return completion(message.put("content", last.optString("content")), "stop");
        }
        String system = "";
        String user = "";
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("system".equals(m.optString("role"))) system = text(m.opt("content"));
            if ("user".equals(m.optString("role"))) user = text(m.opt("content"));
        }
        List<String> fields = new ArrayList<>();
        int mark = user.indexOf(FORMAT_MARK);
        if (mark >= 0) {
            Matcher field = Pattern.compile("\"(\\w+)\": \\(").matcher(user.substring(mark));
            while (field.find()) fields.add(field.group(1));
            user = user.substring(0, mark).strip();
        }

        Map<String, JSONObject> tools = new LinkedHashMap<>();
        JSONArray offered = request.optJSONArray("tools");
        for (int i = 0; offered != null && i < offered.length(); i++) {
            JSONObject function = offered.getJSONObject(i).getJSONObject("function");
            tools.put(function.getString("name"), properties(function));
        }
        List<String> options = !tools.isEmpty() ? new ArrayList<>(tools.keySet()) : choices(system);
        String picked = pick(options, user);

        if (!tools.isEmpty() && picked != null) {
            JSONObject call = new JSONObject().put("id", "call_" + System.nanoTime()).put("type", "function")
                    .put("function", new JSONObject().put("name", picked)
                            .put("arguments", arguments(user, picked, tools.get(picked).keySet()).toString()));
            return completion(message.put("tool_calls", new JSONArray().put(call)), "tool_calls");
        }
        if (fields.isEmpty()) {
            // With no tool picked and no JSON format asked for, the reply is the user's own text
            // echoed back.
            return completion(message.put("content", user), "stop");
        }
        JSONObject json = new JSONObject();
        if (!tools.isEmpty()) {
            json.put(fields.get(0), "UNKNOWN");
        } else if (!options.isEmpty()) {
            String choice = picked != null ? picked : options.get(options.size() - 1);
            List<String> capitalised = leftover(user, choice).stream().filter(w -> Character.isUpperCase(w.charAt(0))).toList();
            json.put(fields.get(0), choice);
            if (fields.size() > 1) json.put(fields.get(1), capitalised.isEmpty() ? JSONObject.NULL : String.join(" ", capitalised));
        } else {
            json.put(fields.get(fields.size() - 1), user);
        }
        return completion(message.put("content", json.toString()), "stop");
    }

    /** The items of the first parenthesised comma list. */
    private static List<String> choices(String system) {
        Matcher list = Pattern.compile("\\(([^()]*,[^()]*)\\)").matcher(system);
        List<String> choices = new ArrayList<>();
        if (list.find()) {
            for (String item : list.group(1).split(",")) choices.add(item.strip());
        }
        return choices;
    }

    /** A message's content: a string, or the text of its parts. */
    private static String text(Object content) {
        if (!(content instanceof JSONArray parts)) return content == null ? "" : content.toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length(); i++) text.append(parts.getJSONObject(i).optString("text"));
        return text.toString();
    }

    private static JSONObject completion(JSONObject message, String finishReason) {
        // Every completion has the same id and zero token usage, unlike OpenAI, which gives each
        // completion its own id and reports real token counts.
        return new JSONObject().put("id", "chatcmpl-standin").put("object", "chat.completion")
                .put("created", System.currentTimeMillis() / 1000).put("model", "stand-in")
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)
                        .put("finish_reason", finishReason)))
                .put("usage", new JSONObject().put("prompt_tokens", 0).put("completion_tokens", 0).put("total_tokens", 0));
    }

    /** One Realtime session: keeps the session's tools and the last user text. */
    @WebSocket
    public static class RealtimeSession {
        private Session session;
        private JSONArray tools = new JSONArray();
        private String userText = "";

        @OnWebSocketConnect
        public void onConnect(Session session) {
            this.session = session;
        }

        @OnWebSocketMessage
        public void onText(String text) throws IOException {
            JSONObject event = new JSONObject(text);
            switch (event.optString("type")) {
            case "session.update" -> {
                JSONObject updated = event.getJSONObject("session");
                tools = updated.optJSONArray("tools", new JSONArray());
                // The client's session object is echoed back as sent, unlike OpenAI, which returns
                // the full session with its defaults filled in.
                send(new JSONObject().put("type", "session.updated").put("session", updated));
            }
            case "conversation.item.create" -> {
                JSONObject item = event.getJSONObject("item");
                // A function call output produces a text response at once, without a
                // response.create, unlike OpenAI, where creating a conversation item never starts
                // a response by itself.
                if ("function_call_output".equals(item.optString("type"))) {
                    send(new JSONObject().put("type", "response.text.done").put("text", item.optString("output")));
                    send(new JSONObject().put("type", "response.done"));
                }
                JSONArray content = item.optJSONArray("content", new JSONArray());
                for (int i = 0; i < content.length(); i++) {
                    if ("input_text".equals(content.getJSONObject(i).optString("type"))) userText = content.getJSONObject(i).optString("text");
                }
            }
            case "response.create" -> respond();
            default -> {
            }
            }
        }

        @OnWebSocketMessage
        public void onBinary(byte[] payload, int offset, int length) throws IOException {
            session.getRemote().sendBytes(ByteBuffer.wrap(payload, offset, length));
        }

        private void respond() throws IOException {
            Map<String, JSONObject> byName = new LinkedHashMap<>();
            for (int i = 0; i < tools.length(); i++) byName.put(tools.getJSONObject(i).getString("name"), tools.getJSONObject(i));
            String picked = pick(new ArrayList<>(byName.keySet()), userText);
            if (picked != null) {
                String args = arguments(userText, picked, properties(byName.get(picked)).keySet()).toString();
                String callId = "call_" + System.nanoTime();
                send(new JSONObject().put("type", "response.function_call_arguments.delta").put("call_id", callId).put("name", picked).put("delta", args));
                send(new JSONObject().put("type", "response.function_call_arguments.done").put("call_id", callId).put("name", picked).put("arguments", args));
            } else {
                send(new JSONObject().put("type", "response.text.done").put("text", userText));
            }
            send(new JSONObject().put("type", "response.done"));
        }

        private void send(JSONObject event) throws IOException {
            session.getRemote().sendString(event.toString());
        }
    }
}
