package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.ai.command.assistant.AiCommandAssistant;
import fr.belmerix.gind.gov.ai.command.assistant.FaultMessage;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbAssistantRequest;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbAssistantResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbGetToolsInfo;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbGetToolsInfoResponse;
import fr.belmerix.gind.governance.ai.command.assistant.client.AiCommandAssistantClient;
import fr.belmerix.gind.launcher.Configuration;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * The {app} path segment is matched but never read by these methods.
 */
@Path("/{app}/api/assistant/")
@Produces(MediaType.APPLICATION_JSON)
public class AssistantResource {
	private AiCommandAssistant commandAssistant = null;

	public AssistantResource(Configuration conf) throws Exception {
		// The assistant endpoint URL is derived from the "governance" property by replacing "/gov"
		// with "/GovAICommandAssistant", so a governance URL of ".../gov" yields
		// ".../GovAICommandAssistant". A missing property makes the replace call throw, failing
		// construction.
		this.commandAssistant = AiCommandAssistantClient.createClient(((String) conf.getProperties().get("governance")).replace("/gov", "/GovAICommandAssistant"));
	}
	
	public AiCommandAssistant getCommandAssistant() {
		return commandAssistant;
	}

	@Path("getToolsInfo")
	@GET
	public GJaxbGetToolsInfoResponse getToolsInfo(@Auth DWUser user, GJaxbGetToolsInfo req) throws FaultMessage {
		return commandAssistant.getToolsInfo(req);
	}
	
	@Path("handle")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public GJaxbAssistantResponse handle(@Auth DWUser user, GJaxbAssistantRequest req) throws FaultMessage {
		return commandAssistant.handle(req);
	}
}
