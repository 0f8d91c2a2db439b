package ar.com.brarono.commons.util;

/**
 * Error de la aplicacion que no se declara en los metodos que lo lanzan.
 */
public class ApplicationException extends AbstractRuntimeException {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String msg) {
		super(msg);
	}

	public ApplicationException(Throwable detail) {
		super(detail);
	}

	public ApplicationException(String msg, Throwable detail) {
		super(msg, detail);
	}

}
