/*
 * Serves the tools info object given at construction as JSON over GET, returning that same
 * instance on every call.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.r.iomega.ia.command.agent.dto.ToolsInfo;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("/api/tools")
@Produces(MediaType.APPLICATION_JSON)
public class ToolsResource {

    private final ToolsInfo snapshot;

    public ToolsResource(ToolsInfo snapshot) {
        this.snapshot = snapshot;
    }

    @GET
    public ToolsInfo get() {
        return snapshot;
    }
}
