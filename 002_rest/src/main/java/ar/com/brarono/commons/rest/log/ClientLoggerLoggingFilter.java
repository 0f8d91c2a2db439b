/*
 * Logs each outgoing JAX-RS client call to log4j in up to three steps, which share state through
 * request properties. When the request has a body, the request filter builds the request line,
 * tees the entity stream into a copy and leaves the logging to aroundWriteTo, which runs after the
 * body has been serialized. Without a body, the request filter logs at once. The response filter
 * reads a bounded prefix of the response body, rewinds the stream and hands it back, so the caller
 * still reads it from the start.
 */
package ar.com.brarono.commons.rest.log;

import ar.com.brarono.commons.rest.util.RestConnectorUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Priority;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Filter para JAX-RS Client que loggea request y response en log4j. Del response se loggean a lo
 * sumo RestConnectorUtil.MAX_ENTITY_SIZE bytes, y el que llama lo sigue leyendo entero.
 * </p>
 */
@Priority(Integer.MIN_VALUE)
public class ClientLoggerLoggingFilter implements ClientLoggingFilter {
    private static final Logger log = LogManager.getLogger(ClientLoggerLoggingFilter.class);

    /**
     * These property keys carry the copy and the pending line from filter to aroundWriteTo for the
     * same request.
     */
    private static final String ENTITY_COPY_PROPERTY = "ClientLoggerLoggingFilter.entityCopy";
    private static final String LOG_LINE_PROPERTY = "ClientLoggerLoggingFilter.logLine";

    @Override
    public void filter(ClientRequestContext requestContext) {
        String logLine = "[RestConnector] clireq - Method [" + requestContext.getMethod() + "]"
                + ", Headers [" + RestConnectorUtil.getHeadersStringObject(requestContext.getHeaders())
                + "], URI [" + requestContext.getUri() + "]";
        if (requestContext.hasEntity()) {
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // The tee writes every byte both to the real connection and to the copy, so the whole
            // request body is logged with no size limit.
            requestContext.setEntityStream(new TeeOutputStream(requestContext.getEntityStream(), copy));
            requestContext.setProperty(ENTITY_COPY_PROPERTY, copy);
            requestContext.setProperty(LOG_LINE_PROPERTY, logLine);
        } else {
            log.info(logLine + "(vacio)");
        }
    }

    @Override
    public void aroundWriteTo(WriterInterceptorContext context) throws IOException {
        // proceed runs first because the copy only holds the body once the writer has run.
        context.proceed();
        ByteArrayOutputStream copy = (ByteArrayOutputStream) context.getProperty(ENTITY_COPY_PROPERTY);
        // The copy is null when the request had no entity; that line was already logged by filter.
        if (copy != null) {
            log.info(context.getProperty(LOG_LINE_PROPERTY) + ", Body ["
                    + copy.toString(StandardCharsets.UTF_8) + "]");
        }
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext)
            throws IOException {
        String logLine = "[RestConnector.res][" + requestContext.getMethod() + "],S=["
                + responseContext.getStatus() + "], H=["
                + RestConnectorUtil.getHeadersStringString(responseContext.getHeaders()) + "], URI=["
                + requestContext.getUri() + "]";
        if (!responseContext.hasEntity()) {
            log.info(logLine + "(vacio)");
            return;
        }
        InputStream stream = responseContext.getEntityStream();
        // mark/reset needs a stream that supports it. A BufferedInputStream does, and it holds the
        // bytes read in memory.
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        // The mark limit is one more than the most bytes read next, so reset stays valid. A body
        // shorter than the limit is logged whole; a longer one is logged as its first
        // MAX_ENTITY_SIZE bytes only.
        stream.mark(RestConnectorUtil.MAX_ENTITY_SIZE + 1);
        byte[] body = stream.readNBytes(RestConnectorUtil.MAX_ENTITY_SIZE);
        stream.reset();
        // The possibly wrapped stream must replace the original, or the caller would start reading
        // after the bytes consumed for logging.
        responseContext.setEntityStream(stream);
        log.info(logLine + ", Body [" + new String(body, StandardCharsets.UTF_8) + "]");
    }
}
