/*
 * Builds the routing prompt by reflecting over tool objects. Each public method carrying @Tool
 * adds a signature line, its @ToolDoc semantics and rules, and a ToolDef record. Three builders
 * grow in step across all tools; fixed generic rules are then appended, and the three texts
 * replace the placeholders in the given template. The result holds the filled prompt, each section
 * text and the ToolDef list, so a caller can send the prompt as is or pass the sections as
 * template variables.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.r.iomega.ia.command.agent.annotation.ToolDoc;
import fr.belmerix.gind.r.iomega.ia.command.agent.dto.ToolsInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

public final class ToolIntrospector {
    private ToolIntrospector() {
    }

    /**
     * The order of toolInstances sets the order of the sections. With no instances, the definition
     * and semantic texts are empty and the rules hold only the generic lines.
     */
    public static ToolsInfo buildInfo(String promptTemplate, Object... toolInstances) {
        ToolsInfo info = new ToolsInfo();

        List<ToolsInfo.ToolDef> defs = new ArrayList<>();

        StringBuilder definition = new StringBuilder();
        StringBuilder semantic = new StringBuilder();
        StringBuilder rules = new StringBuilder();

        // Parcourt les classes d’outils
        for (Object tool : toolInstances) {
            Class<?> c = tool.getClass();
            // getMethods lists public methods, inherited ones included, in no guaranteed order, so
            // the order of tools within one class may vary between runs.
            for (Method m : c.getMethods()) {
                if (!m.isAnnotationPresent(Tool.class)) continue;

                Tool toolAnn = m.getAnnotation(Tool.class);
                ToolDoc docAnn = m.getAnnotation(ToolDoc.class);
                // Only the first string of the @Tool value is used. For example, zoomToCity yields
                // "- MapUiTools.zoomToCity(String city) — Zoom to a city (already normalized,
                // e.g., 'paris')." when parameter names are present, and "String arg0" otherwise.
                String desc = (toolAnn.value() == null) ? "" : toolAnn.value()[0];

                // Signature lisible
                definition.append("- ").append(c.getSimpleName()).append(".").append(m.getName())
                        .append(formatParamsReadable(m))
                        .append(" — ").append(desc.isBlank() ? "No description" : desc)
                        .append("\n");

                // DTO def
                ToolsInfo.ToolDef def = new ToolsInfo.ToolDef();
                def.className = c.getSimpleName();
                def.methodName = m.getName();
                def.description = desc;
                // Types are simple names, so packages and generics are dropped; for example,
                // List<String> shows as List.
                def.returnType = m.getReturnType().getSimpleName();
                def.params = new ArrayList<>();

                int idx = 0;
                for (Parameter p : m.getParameters()) {
                    ToolsInfo.ToolParam tp = new ToolsInfo.ToolParam();
                    tp.type = p.getType().getSimpleName();
                    // Fallback names count only the unnamed parameters, the same rule
                    // formatParamsReadable uses, so the DTO and the prompt line agree.
                    tp.name = p.isNamePresent() ? p.getName() : "arg" + (idx++);
                    def.params.add(tp);
                }

                // Depuis @ToolDoc (si présent)
                List<String> semList = (docAnn != null)
                        ? Arrays.stream(docAnn.semantics()).map(String::strip).filter(s -> !s.isBlank()).toList()
                        : List.of();
                // Entries are stripped and blank ones dropped. Without @ToolDoc both lists are
                // empty, and the tool adds nothing to the semantic and rule sections.
                List<String> rulList = (docAnn != null)
                        ? Arrays.stream(docAnn.rules()).map(String::strip).filter(s -> !s.isBlank()).toList()
                        : List.of();

                def.semantics = semList;
                def.rules = rulList;

                // Semantic and rule lines carry no tool label, so the model reads one flat list
                // across all tools, in tool order.
                for (String s : semList) {
                    semantic.append("- ").append(s).append('\n');
                }
                for (String r : rulList) {
                    rules.append("- ").append(r).append('\n');
                }

                defs.add(def);
            }
        }

        // Règles génériques
        rules.append("- Call exactly ONE relevant tool per request; otherwise return UNKNOWN.\n")
                .append("- Pass minimal yet sufficient arguments (use the raw user utterance when helpful).\n")
                .append("- If no clear match with any tool → UNKNOWN.\n");

        // The generic rules come after every tool-specific rule, so the rules section is never
        // empty and always ends with them.
        info.toolsDefinition = definition.toString();
        info.toolsSemantic = semantic.toString();
        info.toolsRules = rules.toString();


        // String.replace swaps every literal occurrence without regex, so tool text containing $
        // or backslashes is inserted unchanged.
        info.prompt = promptTemplate
                .replace("{{tools_definition}}", info.toolsDefinition)
                .replace("{{tools_semantic}}", info.toolsSemantic)
                .replace("{{tools_rules}}", info.toolsRules);

        info.tools = defs;
        return info;
    }

    private static String formatParamsReadable(Method m) {
        Parameter[] ps = m.getParameters();
        // Gives the same text the joiner would give for no elements; for example, showMap prints
        // "()".
        if (ps.length == 0) return "()";
        // The joiner adds the parentheses, so two named parameters give "(String a, int b)".
        StringJoiner j = new StringJoiner(", ", "(", ")");
        int i = 0;
        for (Parameter p : ps) {
            String name = p.isNamePresent() ? p.getName() : "arg" + (i++);
            j.add(p.getType().getSimpleName() + " " + name);
        }
        return j.toString();
    }

}
