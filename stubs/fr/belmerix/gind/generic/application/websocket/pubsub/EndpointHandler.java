package fr.belmerix.gind.generic.application.websocket.pubsub;

/**
 * Stand-in for the platform's publish/subscribe endpoint handler, which can't be had here: it
 * only lets its builder be called.
 */
public class EndpointHandler {

    public static class EndpointHandlerBuilder {
        public static EndpointHandler buildEndpointHandler() {
            return new EndpointHandler();
        }
    }
}
