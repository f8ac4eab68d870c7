/*
 * Relays one client WebSocket connection to the OpenAI Realtime WebSocket and runs the model's
 * function calls locally. The constructor pulls four tool objects from the assistant, builds the
 * system instructions and the function definitions once. `onConnect` opens the upstream socket;
 * client text and binary frames go upstream, with `session.update` frames rewritten to carry those
 * instructions and tools. Upstream text events are parsed: function-call events collect argument
 * fragments per call id in two maps, and at the matching done event the tool runs and its output
 * is sent back upstream. Most other events go to the client, and a close or failure on one side
 * closes the other.
 */
package fr.belmerix.gind.r.iomega.websocket;

import fr.belmerix.gind.governance.ai.command.assistant.agent.tools.UserTools;
import fr.belmerix.gind.governance.ai.command.assistant.service.AICommandAssistantImpl;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.r.iomega.ia.command.agent.ToolIntrospector;
import fr.belmerix.gind.r.iomega.ia.command.agent.dto.ToolsInfo;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.AssistantReply;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;
import fr.belmerix.gind.r.iomega.ia.command.agent.tools.BusinessTools;
import fr.belmerix.gind.r.iomega.ia.command.agent.tools.MapUiTools;
import fr.belmerix.gind.r.iomega.ia.command.agent.tools.PeopleTools;
import fr.belmerix.gind.rio.dw.resources.AssistantResource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.ByteString;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

@WebSocket
public class RealtimeProxyEndpoint {
	/**
	 * One client per endpoint; the 15-second ping keeps the upstream socket checked while idle.
	 */
	private final OkHttpClient http;
	private final String apiKey;
	private final String model = "gpt-realtime";
	/**
	 * Set in `onConnect` before the upstream socket opens, so upstream callbacks can relay to it.
	 */
	private Session downstream; // client s2s
	/**
	 * Set in `onConnect` and reset to null on client close or error, after which client frames are
	 * no longer sent upstream.
	 */
	private okhttp3.WebSocket upstream; // connexion OpenAI
	private final AssistantResource assistantResource;
	/**
	 * Built once in the constructor and injected into every `session.update`.
	 */
	private String instructions = null;

	/**
	 * Function definitions in the Realtime `tools` format, built once from the introspected tools.
	 */
	private JSONArray toolsArray = null;

	private UserTools userTools = null;
	private MapUiTools mapUiTools = null;
	private PeopleTools peopleTools = null;
	private BusinessTools businessTools = null;

	// --- tracking appels de fonctions en cours: buffer d’arguments par call_id

	private final Map<String, StringBuilder> toolArgsBuf = new ConcurrentHashMap<>();
	/**
	 * Tool name per call id; both maps are written from OkHttp listener callbacks, hence the
	 * concurrent maps.
	 */
	private final Map<String, String> toolNameById = new ConcurrentHashMap<>();

	public RealtimeProxyEndpoint(AssistantResource assistantResource) throws Exception {
		this.assistantResource = assistantResource;

		this.http = new OkHttpClient.Builder().pingInterval(Duration.ofSeconds(15)).build();

		AICommandAssistantImpl assistantImpl = this.assistantResource.getCommandAssistant();

		// Each tool is looked up by key and must exist; a missing one throws, so the servlet's
		// creator fails and no endpoint is made.
		this.userTools = (UserTools) assistantImpl.getToolsMap().get("userTools");
		if (userTools == null) {
			throw new Exception("userTools not available");
		}
		this.mapUiTools = (MapUiTools) assistantImpl.getToolsMap().get("mapUiTools");
		if (mapUiTools == null) {
			throw new Exception("mapUiTools not available");
		}		
		this.peopleTools = (PeopleTools) assistantImpl.getToolsMap().get("peopleTools");
		if (peopleTools == null) {
			throw new Exception("peopleTools not available");
		}
		this.businessTools = (BusinessTools) assistantImpl.getToolsMap().get("businessTools");
		if (businessTools == null) {
			throw new Exception("businessTools not available");
		}

		this.apiKey = System.getenv("OPENAI_CHATGPT_API_KEY");

		// Every object in the tools map is introspected, not only the four tools fetched above.
		List<Object> tools = new ArrayList<>(assistantImpl.getToolsMap().values());

		ToolsInfo toolsInfo = ToolIntrospector.buildInfo("You are an agent named 'Méga' or 'IoMéga' capable of accurately detecting specific user commands recognized by the system.\n" +
			"Your task is to identify these commands and invoke the corresponding and appropriate tools.\n" +
			"If one or more commands are detected, call each tool and provide responses in the TEXT channel,\n" +
			"following the JSON schema provided below. Then, create a general confirmation message (globalAcknowledgmentMessage)\n" +
			"to indicate that you have understood the user's request(s) (if available, you can summarize the confirmation messages of the individual commands, which are usually found in the commandLocalAcknowledgmentMessage variable of each command).\n" +
			"If no command is detected, this means the question is open-ended, and you must provide an appropriate answer. The text of this open-ended answer should be in the answerIfNoneToolsAreDetected variable.\n" +
			"If the user speaks French, respond in French.\n" +
			"Important:\n" +
			"1) You may call tools when helpful.\n" +
			"2) AUDIO modality is a brief summary for the user; TEXT modality is for tool calls or structured content.\n" +
			"AVAILABLE TOOLS (name, signature, description):\n" +
			"{{tools_definition}}\n\n" +
			"Semantic hints (typical user phrasings):\n" +
			"{{tools_semantic}}\n\n" +
			"Rules:\n" +
			"{{tools_rules}}\n\n" +
			"OUTPUT FORMAT IN JSON (JSON SCHEMA):\n" +
			"{{tools_json_schema}}\n", tools.toArray(new Object[tools.size()]));

		// A sample command reply around an empty MapEvent; marshalled to JSON it becomes the
		// example output schema in the prompt.
		AssistantReply replySample = AssistantReply.command(new MapEvent(), null);

		// Only the schema placeholder is filled here; the result is the text sent as
		// `instructions`.
		this.instructions = toolsInfo.prompt.replace("{{tools_json_schema}}", JSONJAXBContext.getInstance().marshallAnyElement(replySample));

		// BUILD AN ARRAY OF TOOL_DEF
		this.toolsArray = new JSONArray();
		// Each tool becomes a `function` entry. Example: a tool `zoomToCity` with one String
		// parameter `city` yields parameters `{type:object,
		// properties:{city:{type:"string",description:""}}, required:["city"],
		// additionalProperties:false}`.
		for (ToolsInfo.ToolDef tool : toolsInfo.tools) {
			JSONObject openaiTool = new JSONObject();
			openaiTool.put("type", "function");
			openaiTool.put("name", tool.methodName);
			openaiTool.put("description", tool.description);

			// Tools with no parameters get no `parameters` key at all.
			if (!tool.params.isEmpty()) {
				JSONObject parameters = new JSONObject();
				openaiTool.put("parameters", parameters);
				parameters.put("type", "object");

				JSONObject properties = new JSONObject();
				JSONArray required = new JSONArray();
				for (ToolsInfo.ToolParam param : tool.params) {
					JSONObject property = new JSONObject();
					// Parameter types are lowercased, so a type named `String` becomes `string`.
					property.put("type", param.type.toLowerCase());
					property.put("description", "");
					properties.put(param.name, property);
					// Every parameter is listed as required.
					required.put(param.name);
				}
				parameters.put("properties", properties);
				parameters.put("required", required);

				parameters.put("additionalProperties", false);
			}

			this.toolsArray.put(openaiTool);
		}

		System.out.println("initialized !!!");
	}

	// --- cycle de vie ---
	@OnWebSocketConnect
	public void onConnect(Session session) {
		// A new connection replaces the stored session; the upstream URL is the base from the
		// environment, or the default, plus the model name.
		this.downstream = session;
		
		// Connexion OpenAI Realtime (header OpenAI-Beta)
		Request req = new Request.Builder().url(System.getenv().getOrDefault("OPENAI_BASE_URL", "https://api.openai.com/v1") + "/realtime?model=" + model).addHeader("Authorization", "Bearer " + apiKey).addHeader("OpenAI-Beta", "realtime=v1").build();
		
		// Returns at once; the upstream handshake completes asynchronously and its events arrive
		// on OkHttp threads through this listener.
		this.upstream = http.newWebSocket(req, new okhttp3.WebSocketListener() {
			@Override
			public void onOpen(okhttp3.WebSocket ws, Response resp) {
				System.out.println("******* REALTIME : OPENAI Connection opened");
			}

			@Override
			public void onMessage(okhttp3.WebSocket ws, String text) {
				handleUpstreamText(ws, text);
			}

			@Override
			public void onMessage(okhttp3.WebSocket ws, ByteString bytes) {
				// OpenAI PEUT envoyer des messages binaires (ex: audio delta) -> relais binaire
				// vers le client
				if (downstream != null && downstream.isOpen()) {
					try {
						// Upstream binary frames are copied and relayed unchanged; they are
						// dropped if the client is gone.
						downstream.getRemote().sendBytes(java.nio.ByteBuffer.wrap(bytes.toByteArray()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				System.out.println("******* OPENAI EVENT (bytes) len=" + bytes.size());
			}

			@Override
			public void onClosing(okhttp3.WebSocket ws, int code, String reason) {
				// Mirrors the upstream close code and reason to the client, then answers the
				// upstream close handshake with the same code.
				tryCloseDownstream(code, reason);
				ws.close(code, reason);
				System.out.println("******* REALTIME : OPENAI onClosing");
			}

			@Override
			public void onClosed(okhttp3.WebSocket ws, int code, String reason) {
				// May run after `onClosing` has already closed the client; the open check in
				// `tryCloseDownstream` makes the second call a no-op.
				tryCloseDownstream(code, reason);
				System.out.println("******* REALTIME : OPENAI onClosed");
			}

			@Override
			public void onFailure(okhttp3.WebSocket ws, Throwable t, Response resp) {
				// Any upstream failure closes the client with a server-error code and the failure
				// message.
				tryCloseDownstream(StatusCode.SERVER_ERROR, "Upstream failure: " + t.getMessage());
				System.out.println("******* REALTIME : OPENAI Failure => " + t.getMessage());
			}
		});
	}

	// === Données du client vers OpenAI ===
	@OnWebSocketMessage
	public void onText(Session session, String message) {

		// Frames that arrive before the upstream socket exists or after it has been closed are
		// only logged.
		if (this.upstream != null) {

			// The match is on the exact compact text, so a `session.update` written with spaces
			// around the colon is passed through unchanged.
			if (message.contains("\"type\":\"session.update\"")) {
				// Injecter prompt + tools + flags modaux
				JSONObject openaiRequest = new JSONObject(message);

				JSONObject openaiSession = openaiRequest.getJSONObject("session");

				// Whatever instructions, tools and modalities the client sent are overwritten;
				// with no instructions built, an empty string is sent.
				String baseInstr =
					 (this.instructions != null ? this.instructions + "\n\n" : "");

				openaiSession.put("instructions", baseInstr);
				openaiSession.put("tools", this.toolsArray);
				// modalities: text+audio
				openaiSession.put("modalities", new JSONArray().put("text").put("audio"));

				message = openaiRequest.toString();

				System.out.println("new message: " + message);
			}

			// Client -> OpenAI
			this.upstream.send(message);
		}
		// Logs the frame as it was sent, after any rewrite.
		System.out.println("******* REALTIME (USER MSG REQUEST (text)) : " + message);
	}

	@OnWebSocketMessage
	public void onBinary(Session session, byte[] payload, int offset, int len) {
		// Only the `offset`..`offset+len` slice of the buffer is copied and sent upstream.
		if (upstream != null)
			upstream.send(ByteString.of(payload, offset, len));
		System.out.println("******* REALTIME (USER MSG REQUEST (bytes)) len=" + len);
	}

	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		if (this.upstream != null) {
			try {
				// Reserved codes (1005 no status, 1006 abnormal closure) may not be sent: upstream then gets a normal close.
				this.upstream.close(StatusCode.isTransmittable(statusCode) ? statusCode : StatusCode.NORMAL, reason);
			} catch (Exception ignored) {
			}
			// Cleared so later client frames are not sent to a closed socket.
			this.upstream = null;
		}
		System.out.println("******* REALTIME : downstream onClose");
	}

	@OnWebSocketError
	public void onError(Throwable cause) {
		// A client-side error closes both sides with a server-error code.
		tryCloseDownstream(StatusCode.SERVER_ERROR, "Proxy error: " + cause.getMessage());
		if (this.upstream != null) {
			try {
				this.upstream.close(StatusCode.SERVER_ERROR, "Proxy error");
			} catch (Exception ignored) {
			}
			this.upstream = null;
		}
		System.out.println("******* REALTIME : downstream onError " + cause.getMessage());
	}

	/**
	 * Guards on null and open state and swallows close errors, so listener callbacks that call it
	 * never throw.
	 */
	private void tryCloseDownstream(int code, String reason) {
		if (this.downstream != null && this.downstream.isOpen()) {
			try {
				this.downstream.close(code, reason);
			} catch (Exception ignored) {
			}
		}
	}

	// OPENAI TO GIND AND FUNCION_CALL MANAGEMENT

	private void handleUpstreamText(okhttp3.WebSocket ws, String text) {
		// A missing `type` becomes the empty string and falls to the default forward; any
		// exception here, including non-JSON text, sends the raw text to the client.
		try {
			JSONObject ev = new JSONObject(text);
			String type = ev.optString("type", "");
			System.out.println("******* OPENAI EVENT: " + type);

			switch (type) {
			// These explicit cases only forward, exactly as the default does.
			case "response.created":
				forwardDownstream(text);
				break;

			case "response.completed":
				forwardDownstream(text);
				break;

			case "error":
				// Important pour debug (ex: missing max_response_output_tokens, invalid params,
				// etc.)
				forwardDownstream(text);
				break;

			// ---- Function calling (tools) ----
			case "response.function_call.created": {
				// Starts an empty argument buffer under the call id and records the tool name when
				// the event carries one.
				JSONObject fc = ev.optJSONObject("function_call");
				if (fc != null) {
					String callId = fc.optString("id", null);
					String name = fc.optString("name", null);
					if (callId != null) {
						toolArgsBuf.put(callId, new StringBuilder());
						if (name != null)
							toolNameById.put(callId, name);
					}
				}
				// on peut forward l'évènement au client si tu veux le logger
				forwardDownstream(text);
				break;
			}

			case "response.function_call_arguments.delta":
			case "response.tool_call_arguments.delta": {
				// Fragments are appended in arrival order, with a buffer created if no created
				// event was seen. Example: deltas `{"city":` then `"Lyon"}` give
				// `{"city":"Lyon"}`.
				String callId = ev.optString("call_id", null);
				String delta = ev.optString("delta", "");
				if (callId != null) {
					String maybeName = ev.optString("name", null);
					if (maybeName != null && !maybeName.isEmpty())
						toolNameById.put(callId, maybeName);

					toolArgsBuf.computeIfAbsent(callId, k -> new StringBuilder()).append(delta);
				}
				forwardDownstream(text);
				break;
			}

			case "response.function_call_arguments.done":
			case "response.tool_call_arguments.done": {
				String callId = ev.optString("call_id", null);
				// The name stored earlier wins; the done event's own name is the fallback.
				String toolName = toolNameById.get(callId);
				if (toolName == null || toolName.isEmpty()) {
					toolName = ev.optString("name", null);
					if (toolName != null)
						toolNameById.put(callId, toolName);
				}

				// No buffered fragments gives an empty string, which is parsed below as an empty
				// object.
				String argsStr = toolArgsBuf.getOrDefault(callId, new StringBuilder()).toString();

				if (callId != null) {
					// 1) Parser JSON des arguments
					JSONObject argsJson;
					try {
						// On a parse error the tool does not run; an error output carrying the raw
						// arguments goes upstream and handling of this event stops there.
						argsJson = argsStr.isEmpty() ? new JSONObject() : new JSONObject(argsStr);
					} catch (Exception parseErr) {
						String errOut = new JSONObject().put("status", "error").put("message", "Invalid tool arguments JSON").put("data", new JSONObject().put("raw", argsStr)).toString();

						// Renvoyer le function_call_output
						sendToolOutput(callId, errOut, this.upstream);
						return;
					}

					// 2) Exécuter ton outil "réel"
					String resultJsonStr;
					try {
						// A throwing tool, or a null command, becomes a `status:error` output; an
						// unknown name comes back from `executeTool` as an `ok:false` object.
						JSONObject result = executeTool(toolName, argsJson);
						resultJsonStr = result.toString();
					} catch (Exception toolErr) {
						resultJsonStr = new JSONObject().put("status", "error").put("message", toolErr.getMessage()).toString();
					}

					// 3) Renvoyer le output de l’outil à OpenAI
					sendToolOutput(callId, resultJsonStr, this.upstream);

					// 4) Cleanup
					toolArgsBuf.remove(callId);
					toolNameById.remove(callId);

				} else {
					// pas de call_id -> on forward pour debug
					forwardDownstream(text);
				}
				break;
			}

			default:
				// Par défaut, forward
				forwardDownstream(text);
			}
		} catch (Exception e) {
			// Si le payload n'est pas JSON, forward brut
			forwardDownstream(text);
		}
	}

	/** Envoie l’évènement texte au client s’il est ouvert. */
	private void forwardDownstream(String text) {
		// Events are dropped when the client is closed; send errors are printed and not rethrown.
		if (downstream != null && downstream.isOpen()) {
			try {
				downstream.getRemote().sendString(text);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Renvoie la sortie d’un tool à OpenAI (conversation.item.create de type
	 * function_call_output).
	 */
	private void sendToolOutput(String callId, String resultJsonStr, okhttp3.WebSocket ws) {
		try {
			// The tool's JSON is embedded as a string in `output`, giving e.g.
			// `{"type":"conversation.item.create","item":{"type":"function_call_output","call_id":"c1","output":"{\"ok\":false}"}}`.
			JSONObject toolOut = new JSONObject().put("type", "conversation.item.create").put("item", new JSONObject().put("type", "function_call_output").put("call_id", callId).put("output", resultJsonStr)); // doit être du texte

			ws.send(toolOut.toString());
			System.out.println("******* SENT: function_call_output call_id=" + callId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Execute une fonction déclarée dans la session.update{tools:[...]} et
	 * renvoie la commande produite sous forme JSON.
	 */
	private JSONObject executeTool(String functionName, JSONObject args) throws Exception {
		MapEvent command = null;
		// Each name maps to one tool method with at most one string argument read by `optString`,
		// so a missing argument is passed as an empty string.
		switch (functionName) {
		case "detectUser":
			command = userTools.detectUser(args.optString("userName"));
			break;
		case "showMap":
			command = mapUiTools.showMap();
			break;
		case "hideMap":
			command = mapUiTools.hideMap();
			break;
		case "zoomToCity":
			command = mapUiTools.zoomToCity(args.optString("city"));
			break;
		case "findPersonLocation":
			command = peopleTools.findPersonLocation(args.optString("rawName"));
			break;
		case "solveProblem":
			command = businessTools.solveProblem(args.optString("request"));
			break;
		case "deduceProcess":
			command = businessTools.deduceProcess(args.optString("spec"));
			break;
		default:
			// Si tu veux supporter plusieurs tools, ajoute des cases ici
			return new JSONObject().put("ok", false).put("error", "Unknown tool: " + functionName);
		}

		// Turned into an exception so the caller reports it upstream as a tool error.
		if (command == null) {
			throw new Exception("Command not created for function: " + functionName);
		}

		// The command is marshalled through the shared JAXB JSON context and parsed back into a
		// JSONObject.
		JSONObject res = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(command));
		System.out.println("\n\n\n\nTool executed: " + functionName + 
				" with args: " + args.toString() + 
				" => result: \n" + res.toString() + "\n\n\n\n");
		return res;
	}

}
