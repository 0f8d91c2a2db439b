/*
 * Logs each request and response of the marked server endpoints to log4j, bodies included, without
 * consuming them. A request body is read in full, logged and put back as a new stream. For a
 * response with an entity, the response filter parks the line in a request property, and
 * aroundWriteTo logs it once the body has been written through a tee. Messages without a body are
 * logged at once with the (vacio) marker.
 */
package ar.com.brarono.commons.rest.log;

import ar.com.brarono.commons.rest.util.RestConnectorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Filter para JAX-RS Server que loggea en log4j el request y el response de los endpoints anotados
 * con {@link ServerLogged}. El cuerpo sigue disponible para el endpoint y para el cliente.
 * </p>
 */
@Provider
@ServerLogged
@Priority(Integer.MIN_VALUE)
public class ServerLoggerLoggingFilter implements ContainerRequestFilter, ContainerResponseFilter, WriterInterceptor {
    private static final Logger log = LogManager.getLogger(ServerLoggerLoggingFilter.class);

    private static final String LOG_LINE_PROPERTY = "ServerLoggerLoggingFilter.logLine";

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        String logLine = "[RestConnector] srvreq - Method [" + requestContext.getMethod() + "]"
                + ", Headers [" + RestConnectorUtil.getHeadersStringString(requestContext.getHeaders())
                + "], URI [" + requestContext.getUriInfo().getRequestUri() + "]";
        if (requestContext.hasEntity()) {
            // Reading the entity drains the stream, so a ByteArrayInputStream over the same bytes
            // is put back for the endpoint to read.
            byte[] body = IOUtils.toByteArray(requestContext.getEntityStream());
            requestContext.setEntityStream(new ByteArrayInputStream(body));
            log.info(logLine + ", Body [" + new String(body, StandardCharsets.UTF_8) + "]");
        } else {
            log.info(logLine + "(vacio)");
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        String logLine = "[RestConnector.srvres][" + requestContext.getMethod() + "],S=["
                + responseContext.getStatus() + "], H=["
                + RestConnectorUtil.getHeadersStringObject(responseContext.getHeaders()) + "], URI=["
                + requestContext.getUriInfo().getRequestUri() + "]";
        if (responseContext.hasEntity()) {
            // The body is not serialized yet at this point; aroundWriteTo picks up the line from
            // this property.
            requestContext.setProperty(LOG_LINE_PROPERTY, logLine);
        } else {
            log.info(logLine + "(vacio)");
        }
    }

    @Override
    public void aroundWriteTo(WriterInterceptorContext context) throws IOException {
        // The line is null when the response filter saw no entity or did not run for this call;
        // then nothing is copied or logged.
        Object logLine = context.getProperty(LOG_LINE_PROPERTY);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        if (logLine != null) {
            context.setOutputStream(new TeeOutputStream(context.getOutputStream(), copy));
        }
        // The body reaches the client and the copy during the same write, and it is logged only
        // after the write has ended.
        context.proceed();
        if (logLine != null) {
            log.info(logLine + ", Body [" + copy.toString(StandardCharsets.UTF_8) + "]");
        }
    }
}
