/*
 * Logs JAX-RS client traffic: each request gets a base-36 id from the current time, stored as a
 * request property so that the response filter can reuse it and pair the two logs. A request body
 * is captured by wrapping the entity stream in a stream that copies every byte into memory. Once
 * the body has been written, aroundWriteTo queues those bytes. A response body is read whole,
 * queued and then replaced with an in-memory copy. Both paths call add on the static writer passed
 * to setQueuedLogWriterInstance, so it has to be set before any traffic is filtered.
 */
package ar.com.brarono.commons.rest.log;

import ar.com.brarono.commons.rest.util.RestConnectorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.annotation.Priority;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Filter para JAX-RS Client que permite loggear request y response. Usa un QueuedLogWriter, que
 * debe configurarse programaticamente llamando la funcion setQueuedLogWriterInstance.
 * </p>
 */
@Priority(Integer.MIN_VALUE)
public class ClientFileLoggingFilter implements ClientLoggingFilter{
    private static final Logger log = LogManager.getLogger(ClientFileLoggingFilter.class);

    /**
     * Static, so one writer is shared by every filter instance and every request.
     */
    private static QueuedLogWriter queuedLogWriterInstance;

    /**
     * Property key that carries the wrapping stream from the request filter to aroundWriteTo,
     * which reads it back through the interceptor context.
     */
    private static final String ENTITY_STREAM_PROPERTY = "ClientLoggingFilter.entityStream";

    @Override
    public void filter(ClientRequestContext requestContext) {
        // The id is the current time in milliseconds written in base 36. It is used in the log
        // line and the file name, and is later read back by the response filter.
        String timestamp36 = RestConnectorUtil.getCacheSafeValue();
        requestContext.setProperty("timestamp36", timestamp36);
        String method = (requestContext.getMethod() != null ? requestContext.getMethod() : "N/A");
        String uri = (requestContext.getUri() != null ? requestContext.getUri().toString() : "N/A");
        String headers = RestConnectorUtil.getHeadersStringObject(requestContext.getHeaders());
        String date = RestConnectorUtil.getFormattedDate(new Date());

        String logLine = "[" + date + "][" + timestamp36
                + "]:[RestConnector] clireq - Method [" + method + "]"
                + ", Headers [" + headers + "], URI [" + uri + "]";
        // With no entity the line is logged at once, marked empty. With an entity, logging is put
        // off until the body has been written, because the bytes are not known yet.
        if(requestContext.hasEntity()) {
            OutputStream stream = new LoggingStream(requestContext.getEntityStream(), date,
                    timestamp36,
                    logLine, method, uri);
            requestContext.setEntityStream(stream);
            requestContext.setProperty(ENTITY_STREAM_PROPERTY, stream);
        } else {
            log.info(logLine + "(vacio)");
        }

    }

    /**
     * The body is only written during proceed(), so logStream has to run afterwards to see all of
     * it. If the request had no entity, the property was never set and nothing more is logged.
     */
    public void aroundWriteTo(WriterInterceptorContext context) throws IOException,
    WebApplicationException {
        LoggingStream stream = (LoggingStream)context.getProperty(ENTITY_STREAM_PROPERTY);
        context.proceed();
        if(stream != null) {
            stream.logStream();
        }
    }

    private static class LoggingStream extends FilterOutputStream {
        private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        private final String timestamp36;
        private final String date;
        private final String logLine;
        private final String method;
        private final String uri;

        LoggingStream(final OutputStream out, String date, String timestamp36, String logLine,
                String method, String uri) {
            super(out);
            this.date = date;
            this.timestamp36 = timestamp36;
            this.logLine = logLine;
            this.method = method;
            this.uri = uri;
        }

        void logStream() throws IOException {
            // getLogFile builds the path from the date, id and tag, and may create the directory,
            // throwing IOException if that fails.
            File logFile = RestConnectorUtil.getLogFile(date, timestamp36, "cli", "req",
                    RestConnectorUtil.createTag(method, uri));
            log.info(logLine + ", logFile [" + logFile + "]");
            byte[] bytes = baos.toByteArray();
            queuedLogWriterInstance.add(new QueueLogHolderByteArray(bytes,
                    logFile.getAbsolutePath(), logLine, timestamp36));
        }

        /**
         * Only the single-byte write is overridden. FilterOutputStream sends its array writes
         * through this method one byte at a time, so every byte lands in both the buffer and the
         * real stream.
         */
        @Override
        public void write(final int i) throws IOException {
            baos.write(i);
            out.write(i);
        }
    }


    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext)
            throws IOException {
        // Reads the id stored by the request filter. If it is missing, a new one is made, and the
        // response log will then not match its request.
        String timestamp36 = (String)requestContext.getProperty("timestamp36");
        if (StringUtils.isEmpty(timestamp36)) {
            timestamp36 = RestConnectorUtil.getCacheSafeValue();
            log.warn("No se pudo recuperar el timestamp36, se computa uno nuevo [" + timestamp36
                    + "]");
        }
        Response.StatusType statusInfo = responseContext.getStatusInfo();
        String statusCode = (statusInfo != null ? String.valueOf(statusInfo.getStatusCode())
                : "N/A");
        String method = requestContext.getMethod();
        URI uriObject = requestContext.getUri();
        String uri = (uriObject != null ? uriObject.toString() : "");
        MultivaluedMap<String, String> headersMap = responseContext.getHeaders();
        String headers = RestConnectorUtil.getHeadersStringString(headersMap);
        String date = RestConnectorUtil.getFormattedDate(new Date());

        // Unlike the request line, this line carries no date; the date only goes into the file
        // name.
        String logLine = "[" + timestamp36 + "]:[RestConnector.res][" + method + "],S=["
                + statusCode + "], H=[" + headers + "], URI=[" + uri + "]";

        // Chunked responses are not read; a "(chunked)" marker is queued in place of the body.
        boolean chunked = false;
        if(headersMap != null) {
            String transferEncoding = responseContext.getHeaderString("Transfer-Encoding");
            chunked = transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked");
        }
        File logFile = RestConnectorUtil.getLogFile(date, timestamp36, "cli", "res",
                RestConnectorUtil.createTag(method, uri));
        log.info(logLine + ", logFile [" + logFile + "]");

        byte[] entityStreamResult = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // This reads the whole body into memory and consumes the original stream.
        if(responseContext.hasEntity() && !chunked) {
            // Reads until the end of the stream, so the whole body is held in memory at once.
            entityStreamResult = IOUtils.toByteArray(responseContext.getEntityStream());
            baos.write(entityStreamResult);
        } else {
            if(chunked) {
                baos.write("(chunked)".getBytes(StandardCharsets.UTF_8));
            } else {
                baos.write("(vacio)".getBytes(StandardCharsets.UTF_8));
            }
        }
        baos.close();
        byte[] bytes = baos.toByteArray();
        queuedLogWriterInstance.add(new QueueLogHolderByteArray(bytes, logFile.getAbsolutePath(),
                logLine, timestamp36));
        // The consumed stream is replaced with the same bytes, so the caller can still read the
        // entity.
        if(responseContext.hasEntity() && !chunked && entityStreamResult != null) {
            responseContext.setEntityStream(new ByteArrayInputStream(entityStreamResult));
        }
    }

    /**
     * Replaces the writer for all instances; a request that is logged before this call reaches a
     * null writer.
     */
    public static void setQueuedLogWriterInstance(QueuedLogWriter queuedLogWriterInstance) {
        ClientFileLoggingFilter.queuedLogWriterInstance = queuedLogWriterInstance;
    }
}
