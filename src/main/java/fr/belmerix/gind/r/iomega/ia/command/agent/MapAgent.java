/*
 * Declares a LangChain4j service for the routing prompt. The three @V arguments fill the
 * template's placeholders, the user message is sent as is, and the model's reply is mapped into a
 * MapEvent.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;

public interface MapAgent {
    @SystemMessage(AgentPromptTemplates.SYSTEM_MESSAGE_TEMPLATE)
    MapEvent route(@V("tools_definition") String toolsDefinition,
                    @V("tools_semantic") String toolsSemantic,
                    @V("tools_rules") String toolsRules,
                    @UserMessage String userMessage);

}
