package ar.com.brarono.commons.util;

/**
 * As an EJB application exception it reaches the client unwrapped, not as EJBException. With the
 * default rollback=false, the container does not mark the transaction for rollback.
 */
@javax.ejb.ApplicationException
public class ValidationFailException extends AbstractRuntimeException {
	private static final long serialVersionUID = 1L;

	public ValidationFailException(Throwable e) {
		super(e);
	}

	/**
	 * Crea la instancia de la excepci&oacute;n de validaci&oacute;n con el mensaje
	 * del parametro.
	 * 
	 * @param msg Mensaje de error.
	 */
	public ValidationFailException(String msg) {
		super(msg);
	}

	/**
	 * Crea la instancia de la excepci&oacute;n de validaci&oacute;n con el mensaje
	 * del parametro.
	 * 
	 * @param msg Mensaje de error.
	 */
	public ValidationFailException(String msg, Throwable e) {
		super(msg, e);
	}

	/**
	 * Crea la instancia de la excepci&oacute;n de validaci&oacute;n con el mensaje
	 * del parametro.
	 * 
	 * @param msg Mensaje de error.
	 */
	public ValidationFailException(String msg, Object param) {
		super(msg, param);
	}

	/**
	 * Crea la instancia de la excepci&oacute;n de validaci&oacute;n con el mensaje
	 * del parametro.
	 * 
	 * @param msg Mensaje de error.
	 */
	public ValidationFailException(String msg, Object param1, Object param2) {
		super(msg, param1, param2);
	}

}
