/*
 * Writes the body of each request and response of the marked endpoints to its own file, and logs
 * one log4j line per message naming that file. The request filter creates an id, stores it as a
 * request property, reads the whole body and queues it. The response filter either queues an empty
 * marker at once or, when there is an entity, leaves the line and file for aroundWriteTo.
 * aroundWriteTo tees the serialized body into a copy and queues the copy after writing. All
 * queuing goes through the static QueuedLogWriter, so setQueuedLogWriterInstance must run before
 * the first marked request.
 */
package ar.com.brarono.commons.rest.log;

import ar.com.brarono.commons.rest.util.RestConnectorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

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
 * Filter para JAX-RS Server que escribe en archivos el request y el response de los endpoints
 * anotados con {@link ServerFileLogged}. Usa un QueuedLogWriter, que debe configurarse
 * programaticamente llamando la funcion setQueuedLogWriterInstance.
 * </p>
 */
@Provider
@ServerFileLogged
@Priority(Integer.MIN_VALUE)
public class ServerFileLoggingFilter implements ContainerRequestFilter, ContainerResponseFilter, WriterInterceptor {
    private static final Logger log = LogManager.getLogger(ServerFileLoggingFilter.class);

    /**
     * This field is static and shared by every instance of the filter; it stays null until
     * setQueuedLogWriterInstance is called.
     */
    private static QueuedLogWriter queuedLogWriterInstance;

    private static final String TIMESTAMP36_PROPERTY = "ServerFileLoggingFilter.timestamp36";
    private static final String LOG_LINE_PROPERTY = "ServerFileLoggingFilter.logLine";
    private static final String LOG_FILE_PROPERTY = "ServerFileLoggingFilter.logFile";
    /**
     * Written as the file content when a message has no body, so each call still gets both a
     * request file and a response file.
     */
    private static final byte[] EMPTY_BODY = "(vacio)".getBytes(StandardCharsets.UTF_8);

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // The same base-36 id names the request and the response files of one call.
        String timestamp36 = RestConnectorUtil.getCacheSafeValue();
        // Stored on the request so that the response filter and aroundWriteTo can name their files
        // with the same id.
        requestContext.setProperty(TIMESTAMP36_PROPERTY, timestamp36);
        String method = requestContext.getMethod();
        String uri = requestContext.getUriInfo().getRequestUri().toString();
        String logLine = "[" + timestamp36 + "]:[RestConnector] srvreq - Method [" + method + "]"
                + ", Headers [" + RestConnectorUtil.getHeadersStringString(requestContext.getHeaders())
                + "], URI [" + uri + "]";
        // The file is built from the formatted current date, the id, "srv", "req" and a tag made
        // from the method and the URI; the response file uses the same pieces with "res".
        File logFile = RestConnectorUtil.getLogFile(RestConnectorUtil.getFormattedDate(new Date()),
                timestamp36, "srv", "req", RestConnectorUtil.createTag(method, uri));
        log.info(logLine + ", logFile [" + logFile + "]");
        byte[] bytes = EMPTY_BODY;
        if (requestContext.hasEntity()) {
            // The entity stream can be read only once, so the whole body is buffered and a new
            // stream over the same bytes is put back for the endpoint.
            bytes = IOUtils.toByteArray(requestContext.getEntityStream());
            requestContext.setEntityStream(new ByteArrayInputStream(bytes));
        }
        queuedLogWriterInstance.add(new QueueLogHolderByteArray(bytes, logFile.getAbsolutePath(),
                logLine, timestamp36));
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException {
        // The id is read from the property that the request filter set for this same call.
        String timestamp36 = (String) requestContext.getProperty(TIMESTAMP36_PROPERTY);
        String method = requestContext.getMethod();
        String uri = requestContext.getUriInfo().getRequestUri().toString();
        String logLine = "[" + timestamp36 + "]:[RestConnector.srvres][" + method + "],S=["
                + responseContext.getStatus() + "], H=["
                + RestConnectorUtil.getHeadersStringObject(responseContext.getHeaders()) + "], URI=["
                + uri + "]";
        File logFile = RestConnectorUtil.getLogFile(RestConnectorUtil.getFormattedDate(new Date()),
                timestamp36, "srv", "res", RestConnectorUtil.createTag(method, uri));
        log.info(logLine + ", logFile [" + logFile + "]");
        if (responseContext.hasEntity()) {
            // The body is written later, through aroundWriteTo.
            requestContext.setProperty(LOG_LINE_PROPERTY, logLine);
            requestContext.setProperty(LOG_FILE_PROPERTY, logFile);
        } else {
            queuedLogWriterInstance.add(new QueueLogHolderByteArray(EMPTY_BODY,
                    logFile.getAbsolutePath(), logLine, timestamp36));
        }
    }

    @Override
    public void aroundWriteTo(WriterInterceptorContext context) throws IOException {
        // A null file means the response filter expected no body here, so the output is written
        // without a copy.
        File logFile = (File) context.getProperty(LOG_FILE_PROPERTY);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        if (logFile != null) {
            context.setOutputStream(new TeeOutputStream(context.getOutputStream(), copy));
        }
        // The copy is complete only after proceed has serialized the entity through the tee.
        context.proceed();
        if (logFile != null) {
            // The interceptor context sees the properties that were set on the request context of
            // the same call, including the id.
            queuedLogWriterInstance.add(new QueueLogHolderByteArray(copy.toByteArray(),
                    logFile.getAbsolutePath(), (String) context.getProperty(LOG_LINE_PROPERTY),
                    (String) context.getProperty(TIMESTAMP36_PROPERTY)));
        }
    }

    /**
     * Replaces the writer for all instances; each later add reads the field at that moment, so it
     * queues to the new writer.
     */
    public static void setQueuedLogWriterInstance(QueuedLogWriter queuedLogWriterInstance) {
        ServerFileLoggingFilter.queuedLogWriterInstance = queuedLogWriterInstance;
    }
}
