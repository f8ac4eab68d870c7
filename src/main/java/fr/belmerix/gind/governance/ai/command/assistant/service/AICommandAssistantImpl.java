/*
 * Builds one chat model, registers four tool objects under string keys, and builds both the
 * ToolsInfo prompt parts and a MapAgent proxy from one tool list that also holds a GeocoderTools,
 * so getToolsMap exposes four of the five tools the agent can call. The same chat model backs the
 * two business AI services, the agent and the fallback in handle. handle depends on every field
 * being set by the constructor; nothing is rebuilt later.
 */
package fr.belmerix.gind.governance.ai.command.assistant.service;

import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.service.AiServices;

import fr.belmerix.gind.governance.ai.command.assistant.agent.tools.UserTools;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.r.iomega.ia.command.agent.AgentPromptTemplates;
import fr.belmerix.gind.r.iomega.ia.command.agent.MapAgent;
import fr.belmerix.gind.r.iomega.ia.command.agent.ToolIntrospector;
import fr.belmerix.gind.r.iomega.ia.command.agent.dto.ToolsInfo;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.AssistantReply;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;
import fr.belmerix.gind.r.iomega.ia.command.agent.tools.BusinessTools;
import fr.belmerix.gind.r.iomega.ia.command.agent.tools.GeocoderTools;
import fr.belmerix.gind.r.iomega.ia.command.agent.tools.MapUiTools;
import fr.belmerix.gind.r.iomega.ia.command.agent.tools.PeopleTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-process command assistant: one chat model (key from OPENAI_CHATGPT_API_KEY, address
 * from OPENAI_BASE_URL when set), the tools, their ToolsInfo and the MapAgent that routes over them.
 */
public class AICommandAssistantImpl {
    private final OpenAiChatModel chatModel;
    /**
     * A LinkedHashMap keeps insertion order, so values() and the tool list built from it follow
     * the order of the put calls below.
     */
    private final Map<String, Object> toolsMap = new LinkedHashMap<>();
    private final ToolsInfo toolsInfo;
    private final MapAgent mapAgent;

    public AICommandAssistantImpl(Configuration conf) {
        this.chatModel = OpenAiChatModel.builder()
                .apiKey(System.getenv("OPENAI_CHATGPT_API_KEY"))
                .baseUrl(System.getenv("OPENAI_BASE_URL"))
                .build();
        Map<String, String> properties = conf.getProperties();
        toolsMap.put("userTools", new UserTools());
        toolsMap.put("mapUiTools", new MapUiTools());
        // The Neo4j connection settings come from the configuration's properties map; a missing
        // key is passed on as null.
        toolsMap.put("peopleTools", new PeopleTools(properties.get("neo4j.uri"),
                properties.get("neo4j.user"), properties.get("neo4j.password")));
        // Two AiServices proxies over the shared chat model are handed to BusinessTools, so its
        // model calls use the same key and base URL as the agent.
        toolsMap.put("businessTools", new BusinessTools(
                AiServices.create(BusinessTools.SolutionService.class, chatModel),
                AiServices.create(BusinessTools.ProcessService.class, chatModel)));

        List<Object> tools = new ArrayList<>(toolsMap.values());
        // The geocoder goes only into this list, not into toolsMap, and is built with a null
        // argument.
        tools.add(new GeocoderTools(null));
        // The introspection covers all five tools, so the definitions, semantics and rules passed
        // to route at each handle call describe every tool the agent holds.
        this.toolsInfo = ToolIntrospector.buildInfo(AgentPromptTemplates.SYSTEM_MESSAGE_TEMPLATE, tools.toArray());
        // The agent gets the same tool instances, so a tool call chosen during route runs on these
        // objects.
        this.mapAgent = AiServices.builder(MapAgent.class).chatLanguageModel(chatModel).tools(tools).build();
    }

    public Map<String, Object> getToolsMap() {
        return toolsMap;
    }

    public ToolsInfo getToolsInfo() {
        return toolsInfo;
    }

    public MapAgent getMapAgent() {
        return mapAgent;
    }

    /**
     * A routed event becomes a command; UNKNOWN becomes the chat model's free answer.
     */
    public AssistantReply handle(String utterance) {
        MapEvent event = mapAgent.route(toolsInfo.toolsDefinition, toolsInfo.toolsSemantic, toolsInfo.toolsRules, utterance);
        // With the constant first, a null event name does not throw; it is not UNKNOWN and is
        // reported as a command.
        if ("UNKNOWN".equals(event.event)) {
            // This is a second, tool-less model call, so an utterance that matches no tool costs
            // two model requests.
            return AssistantReply.answer(chatModel.generate(utterance));
        }
        // For example, a HIDE_MAP event gives the message "Command detected: HIDE_MAP".
        return AssistantReply.command(event, "Command detected: " + event.event);
    }
}
