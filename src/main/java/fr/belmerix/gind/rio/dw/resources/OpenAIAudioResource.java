package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.launcher.Configuration;

import jakarta.ws.rs.Path;

/**
 * The audio routes of OpenAI; none is served yet, and the realtime session goes through the
 * websocket proxy.
 */
@Path("/{app}/api/openai/audio/")
public class OpenAIAudioResource {

	/**
	 * The configuration is accepted but not kept.
	 */
	public OpenAIAudioResource(Configuration conf) {
	}
}
