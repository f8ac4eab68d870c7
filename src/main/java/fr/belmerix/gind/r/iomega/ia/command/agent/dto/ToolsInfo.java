/*
 * Mutable result of ToolIntrospector.buildInfo. It holds the filled prompt, its three section
 * texts, and one ToolDef per @Tool method, each with its parameters and its stripped, non-blank
 * ToolDoc semantics and rules.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent.dto;

import java.util.List;

public class ToolsInfo {
    public String prompt;
    public String toolsDefinition;
    public String toolsSemantic;
    public String toolsRules;
    public List<ToolDef> tools;

    public static class ToolDef {
        public String className;
        public String methodName;
        public String description;
        public String returnType;
        public List<ToolParam> params;
        public List<String> semantics;
        public List<String> rules;
    }

    public static class ToolParam {
        public String type;
        public String name;
    }
}
