/*
 * Exposes a JSON POST endpoint that takes a plain-text command and passes it to the agent's route
 * method, together with the tool definitions, semantics and rules from the injected tools info,
 * returning the resulting event.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.r.iomega.ia.command.agent.MapAgent;
import fr.belmerix.gind.r.iomega.ia.command.agent.dto.ToolsInfo;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("/api/agent")
@Produces(MediaType.APPLICATION_JSON)
public class AgentResource {

    private final MapAgent agent;
    private final ToolsInfo info;

    public AgentResource(MapAgent agent, ToolsInfo info) {
        this.agent = agent;
        this.info = info;
    }

    @POST
    @Consumes({MediaType.TEXT_PLAIN})
    public MapEvent route(String command) {
        // A null body reaches the agent as an empty string.
        return agent.route(info.toolsDefinition, info.toolsSemantic, info.toolsRules, command != null ? command : "");
    }
}
