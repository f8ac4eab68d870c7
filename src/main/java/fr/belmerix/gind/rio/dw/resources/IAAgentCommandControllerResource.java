/*
 * Accepts a multipart form POST under a path that starts with an application segment, reads the
 * form's command field and returns the command service's result as JSON. The service is built from
 * the launcher configuration when the resource is constructed.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.r.iomega.ia.command.agent.CommandResult;
import fr.belmerix.gind.r.iomega.ia.command.agent.CommandService;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/{app}/langchain/ia/command")
@Produces(MediaType.APPLICATION_JSON)
public class IAAgentCommandControllerResource {

    private CommandService service;

    /**
     * Each resource instance builds and holds its own service from the configuration it receives,
     * and no other code shown here sets the field.
     */
    public IAAgentCommandControllerResource(Configuration conf) {
        service = new CommandService(conf);
    }

    @POST
    @Path("/interpret")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public CommandResult interpret(@RequestBody @FormDataParam("command") String command) {
        // The command is the "command" field of the multipart form.
        return service.processCommand(command);
    }
}
