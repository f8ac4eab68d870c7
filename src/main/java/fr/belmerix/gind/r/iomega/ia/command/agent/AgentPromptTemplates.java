/*
 * Holds the routing system prompt. MapAgent fills its three double-brace placeholders as
 * LangChain4j template variables, and ToolIntrospector fills them by plain string replacement.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent;

public final class AgentPromptTemplates {
    private AgentPromptTemplates() {}
    public static final String SYSTEM_MESSAGE_TEMPLATE = """
You are a routing agent. Your job is to call exactly ONE relevant tool or return UNKNOWN.

AVAILABLE TOOLS (name, signature, description):
{{tools_definition}}

Semantic hints (typical user phrasings):
{{tools_semantic}}

Rules:
{{tools_rules}}
""";
}
