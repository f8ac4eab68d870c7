/*
 * Starts a server on the port of NOMINATIM_URL and checks that a found city gives a ZOOM event
 * with its coordinates, zoom 12 and the caller's full text as city, while an unknown name gives
 * UNKNOWN; the server stops in finally so later tests can bind the same port.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;

import java.net.URI;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Geocoding against the Nominatim replacement that NOMINATIM_URL points at. */
class GeocoderToolsTest {

    @Test
    void geocodesGazetteerCitiesOnly() throws Exception {
        Server nominatim = StandInServer.start(URI.create(System.getenv("NOMINATIM_URL")).getPort());
        try {
            GeocoderTools geocoder = new GeocoderTools(null);
            MapEvent paris = geocoder.geocodeCity("the city of Paris");
            assertEquals("ZOOM", paris.event);
            // The city keeps the whole input, not a shorter matched name.
            assertEquals("the city of Paris", paris.city);
            assertEquals(48.8534951, paris.lat);
            assertEquals(2.3483915, paris.lng);
            assertEquals(12, paris.zoom);

            assertEquals("UNKNOWN", geocoder.geocodeCity("Atlantis").event);
        } finally {
            nominatim.stop();
        }
    }
}
