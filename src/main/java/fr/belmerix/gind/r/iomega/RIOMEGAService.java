/*
 * Starts the Dropwizard service and adds, on top of the base service's setup, audio, assistant,
 * agent, tool and command REST resources plus a WebSocket servlet for realtime audio. The
 * assistant resource is the shared piece: the agent and tools resources and the servlet all read
 * its command assistant, so it must be built before them. `main` runs an instance built with an
 * empty context map.
 */
package fr.belmerix.gind.r.iomega;

import fr.belmerix.gind.generic.application.utils.RestResourceManager;
import fr.belmerix.gind.r.ioda.RIODAService;
import fr.belmerix.gind.r.iomega.websocket.RealtimeProxyServlet;
import fr.belmerix.gind.rio.dw.resources.AgentResource;
import fr.belmerix.gind.rio.dw.resources.AssistantResource;
import fr.belmerix.gind.rio.dw.resources.IAAgentCommandControllerResource;
import fr.belmerix.gind.rio.dw.resources.OpenAIAudioResource;
import fr.belmerix.gind.rio.dw.resources.ToolsResource;

import io.dropwizard.core.Configuration;
import io.dropwizard.core.setup.Environment;

import jakarta.servlet.ServletRegistration;

import java.util.HashMap;
import java.util.Map;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RIOMEGAService extends RIODAService {

	private static Logger LOG = LoggerFactory.getLogger(RIOMEGAService.class.getName());

	private OpenAIAudioResource openAISTT_TTSResource = null;
	private AssistantResource assistantResource = null;

	public RIOMEGAService() throws Exception {
		// Passes a fresh, empty mutable map as the context.
		this(new HashMap<>());
	}

	public RIOMEGAService(Map<String, Object> context) throws Exception {
		super(context);
	}

	public static void main(String[] args) throws Exception {
		new RIOMEGAService().run(args);
	}

	@Override
	public String getName() {
		return "r-iomega";
	}

	@Override
	public String getRedirection() {
		return "/riomega";
	}

	@Override
	public RIOMEGAApplicationContext createApplicationContext() throws Exception {
		return new RIOMEGAApplicationContext(this);
	}

	@Override
	public void doRun(Configuration configuration, Environment environment, RestResourceManager resourcesManager) throws Exception {
		// The base service's resources are set up before the additions below.
		super.doRun(configuration, environment, resourcesManager);

		openAISTT_TTSResource = new OpenAIAudioResource(conf);
		resourcesManager.addResource(openAISTT_TTSResource);
		
		assistantResource = new AssistantResource(conf);
		resourcesManager.addResource(assistantResource);
		// The agent and tools resources share the same map agent and tools info from the assistant
		// built just above, so moving them before it would fail.
		resourcesManager.addResource(new AgentResource(assistantResource.getCommandAssistant().getMapAgent(), assistantResource.getCommandAssistant().getToolsInfo()));
		resourcesManager.addResource(new ToolsResource(assistantResource.getCommandAssistant().getToolsInfo()));
		// Jersey needs this feature to read multipart request bodies.
		environment.jersey().register(MultiPartFeature.class);
		resourcesManager.addResource(new IAAgentCommandControllerResource(conf));
		
		// The servlet keeps this same assistant resource, and every endpoint it creates takes its
		// tool objects from it.
		ServletRegistration.Dynamic websocket = environment.servlets().addServlet("openai-ws", new RealtimeProxyServlet(assistantResource));
		websocket.setAsyncSupported(true);
		// Only this single path reaches the realtime proxy.
		websocket.addMapping("/ws/openai/audio/realtime");

	}

	@Override
	public void stop() throws Exception {
		super.stop();
		
	}
}
