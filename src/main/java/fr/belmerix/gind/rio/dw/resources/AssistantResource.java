/*
 * Serves JSON endpoints under a per-app path, delegating both requests to one command assistant
 * built from the configuration: a GET returns tool information and a POST sends a plain-text
 * utterance and returns the assistant's reply.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.governance.ai.command.assistant.service.AICommandAssistantImpl;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.r.iomega.ia.command.agent.dto.ToolsInfo;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.AssistantReply;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("/{app}/api/assistant/")
@Produces(MediaType.APPLICATION_JSON)
public class AssistantResource {
	private AICommandAssistantImpl commandAssistant = null;

	/**
	 * Any exception from building the assistant propagates, so the resource is never created
	 * without one.
	 */
	public AssistantResource(Configuration conf) throws Exception {
		this.commandAssistant = new AICommandAssistantImpl(conf);
	}
	
	public AICommandAssistantImpl getCommandAssistant() {
		return commandAssistant;
	}

	@Path("getToolsInfo")
	@GET
	public ToolsInfo getToolsInfo(@Auth DWUser user) {
		return commandAssistant.getToolsInfo();
	}
	
	@Path("handle")
	@POST
	@Consumes(MediaType.TEXT_PLAIN)
	public AssistantReply handle(@Auth DWUser user, String utterance) {
		return commandAssistant.handle(utterance);
	}
}
