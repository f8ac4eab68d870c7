/*
 * Declares a LangChain4j service. Its French system prompt asks the model for an intent (zoom,
 * show_map, hide_map or unknown) and an optional city, which are mapped into a CommandResult.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

public interface CommandInterpreter {
    @SystemMessage("Tu es un assistant qui extrait l'intention et l'entité (ville) d'une commande utilisateur. Retourne l'intention (zoom, show_map, hide_map, unknown) et la ville si mentionnée.")
    CommandResult interpret(@UserMessage String command);
}
