/*
 * Jetty WebSocket servlet that builds a new `RealtimeProxyEndpoint` for each upgrade, all sharing
 * the assistant resource given at construction; the endpoint handler builder is called first.
 */
package fr.belmerix.gind.r.iomega.websocket;

import fr.belmerix.gind.generic.application.websocket.pubsub.EndpointHandler;
import fr.belmerix.gind.rio.dw.resources.AssistantResource;

import java.time.Duration;

import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;

public class RealtimeProxyServlet extends JettyWebSocketServlet {

	private static final long serialVersionUID = 1L;
	private AssistantResource assistantResource = null;

	public RealtimeProxyServlet(AssistantResource assistantResource) {
		EndpointHandler.EndpointHandlerBuilder.buildEndpointHandler();
		this.assistantResource = assistantResource;
	}

	@Override
	protected void configure(JettyWebSocketServletFactory factory) {
		factory.setIdleTimeout(Duration.ZERO); // pas de timeout d'inactivité
		// A failing endpoint constructor, such as a missing tool, is rethrown as a
		// RuntimeException, so that upgrade fails instead of getting an endpoint.
		factory.setCreator((req, resp) -> {
			try {
				return new RealtimeProxyEndpoint(assistantResource);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		});
	}
}
