package ar.com.brarono.commons.rest.core;

import javax.ws.rs.client.Invocation;

/**
 * Interface para implementar el encargado de definir la seguridad necesaria para cada REST call.
 * Agrega headers para encabezado de seguridad, y redefine métodos base. 
 * Es llamado desde {@link RestConnector}.
 */
public interface RestSecurityManager {

	/**
	 * Agrega los encabezados necesarios al request.
	 * 
	 */
	Invocation.Builder addHeaders(Invocation.Builder invocationBuilder) throws RestConnectorException;

	/**
	 * Devuelve true si hay que reintentar el request ante una respuesta de no autorizado.
	 * 
	 */
	boolean retryOnUnauthorized();

	/**
	 * Devuelve true si hay evitar el error por certificado de seguridad.
	 */
	boolean getDisableHTTPSErrors();

}
