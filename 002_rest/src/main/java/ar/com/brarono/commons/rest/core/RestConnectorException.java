package ar.com.brarono.commons.rest.core;

import javax.ws.rs.core.Response;

/**
 * Error de una llamada de {@link RestConnector}. Cuando hubo respuesta HTTP guarda su status y el
 * cuerpo de error; sin respuesta el status es 0.
 */
public class RestConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;
	private final Response.StatusType statusInfo;
	private final Object entity;

	public RestConnectorException(String msg) {
		this(msg, null);
	}

	public RestConnectorException(String msg, Throwable cause) {
		super(msg, cause);
		this.status = 0;
		this.statusInfo = null;
		this.entity = null;
	}

	public RestConnectorException(String msg, int status, Response.StatusType statusInfo, Object entity) {
		super(msg);
		this.status = status;
		this.statusInfo = statusInfo;
		this.entity = entity;
	}

	public int getStatus() {
		return status;
	}

	public Response.StatusType getStatusInfo() {
		return statusInfo;
	}

	/**
	 * El cuerpo de la respuesta de error, leido como el tipo de error pedido cuando se pudo, o como texto.
	 */
	public Object getEntity() {
		return entity;
	}

}
