package ar.com.brarono.commons.rest.core;

import javax.ws.rs.client.Invocation;

/**
 * Interface para implementar el encargado de definir la seguridad necesaria para cada REST call.
 * Agrega headers para encabezado de seguridad, y redefine métodos base. 
 * Es llamado desde {@link RestConnector}.
 */
public interface RestSignSecurityManager extends RestSecurityManager {

	/**
	 * Agrega los encabezados necesarios al request.
	 * 
	 */
	Invocation.Builder addHeaders(Invocation.Builder invocationBuilder, String bodyStr)
			throws RestConnectorException;

}
