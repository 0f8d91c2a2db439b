package ar.com.brarono.commons.rest.log;

import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.ext.WriterInterceptor;

/**
 * Filter que RestConnector registra en cada target para loggear el request, su cuerpo y el response.
 */
public interface ClientLoggingFilter extends ClientRequestFilter, ClientResponseFilter, WriterInterceptor {

}
