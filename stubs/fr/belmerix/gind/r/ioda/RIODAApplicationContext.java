package fr.belmerix.gind.r.ioda;

import fr.belmerix.gind.generic.application.DWApplicationService;

import org.json.JSONObject;

/**
 * Stand-in for the RIODA application context: describes the service it belongs to.
 */
public class RIODAApplicationContext {
    private final DWApplicationService applicationService;

    public RIODAApplicationContext(DWApplicationService applicationService) {
        this.applicationService = applicationService;
    }

    public JSONObject toJSON() throws Exception {
        return new JSONObject().put("name", applicationService.getName())
                .put("redirection", applicationService.getRedirection());
    }
}
