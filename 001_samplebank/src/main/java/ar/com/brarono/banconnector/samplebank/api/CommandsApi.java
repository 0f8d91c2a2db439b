/*
 * Accepts JSON commands posted to /commands, logs each one, and answers success without acting on
 * it.
 */
package ar.com.brarono.banconnector.samplebank.api;

import ar.com.brarono.banconnector.samplebank.model.Command;

import javax.ws.rs.Consumes;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;

@Path("/commands")
public class CommandsApi  {

    private static final Logger log = Logger.getLogger(CommandsApi.class);

    @POST
    @Consumes({ "application/json" })
    public Response postCommand(Command body, @Context SecurityContext securityContext) throws NotFoundException {
        // The command is written to the log through its string form.
        log.info("[COMMANDS-API]"+ body);
        // Replies 200 OK with an empty body whatever the command holds.
        return Response.ok().build();
    }
}
