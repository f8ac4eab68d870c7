package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.r.iomega.ia.command.agent.annotation.ToolDoc;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;

/**
 * User tools simply emit events; the UI acts on them.
 */
public class UserTools {

    /**
     * The name is passed through unchanged as personName.
     */
    @Tool("Detect the user from the name they give.")
    @ToolDoc(
            semantics = {
                    "\"I am [name]\"", "\"my name is [name]\"", "\"detect user [name]\""
            },
            rules = "If the user gives their own name → detectUser(<name>)."
    )
    public MapEvent detectUser(String userName) {
        MapEvent e = MapEvent.event("USER_DETECTED");
        // The name is copied as given, with no trim or check, so a null or blank userName gives an
        // event with that same personName.
        e.personName = userName;
        return e;
    }
}
