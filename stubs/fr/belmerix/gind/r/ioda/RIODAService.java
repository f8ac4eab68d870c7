package fr.belmerix.gind.r.ioda;

import fr.belmerix.gind.generic.application.DWApplicationService;

import java.util.Map;

/**
 * Stand-in for the RIODA service that r-iomega extends, which can't be had here; it adds nothing
 * to DWApplicationService.
 */
public abstract class RIODAService extends DWApplicationService {

    public RIODAService(Map<String, Object> context) {
    }
}
