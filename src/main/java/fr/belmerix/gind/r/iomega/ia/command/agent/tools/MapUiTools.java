/*
 * Three stateless tools that only build the MapEvent the UI reacts to: SHOW_MAP, HIDE_MAP, or ZOOM
 * with a city name. Because they hold no state, one instance can serve every request.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent.tools;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.r.iomega.ia.command.agent.annotation.ToolDoc;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;

public class MapUiTools {

    @Tool("Show the map.")
    @ToolDoc(
            semantics = {
                    "\"show the map\"", "\"display the map\"", "\"open the map\"", "\"show the plan\""
            },
            rules = "If the utterance contains show/display/open + map/plan → showMap()."
    )
    public MapEvent showMap() { return MapEvent.event("SHOW_MAP"); }

    @Tool("Hide the map.")
    @ToolDoc(
            semantics = {
                    "\"hide the map\"", "\"close the map\"", "\"mask the map\""
            },
            rules = "If the utterance contains hide/close/mask + map/plan → hideMap()."
    )
    public MapEvent hideMap() { return MapEvent.event("HIDE_MAP"); }

    @Tool("Zoom to a city (already normalized, e.g., 'paris').")
    @ToolDoc(
            semantics = {
                    "\"zoom to [city]\"", "\"center on [city]\"", "\"go to [city]\"", "\"show [city] on the map\""
            },
            rules = "If the city is explicitly mentioned → zoomToCity(<city>)."
    )
    public MapEvent zoomToCity(String city) {
        // Only city is set here; lat, lng and zoom stay null. The ZOOM from geocodeCity, by
        // contrast, carries coordinates and zoom 12.
        MapEvent e = MapEvent.event("ZOOM");
        e.city = city;
        return e;
    }
}
