package ar.com.brarono.commons.util;

import java.text.MessageFormat;

/**
 * Base de las excepciones no chequeadas de la libreria. Los mensajes con parametros se arman con
 * MessageFormat, como en {@link AbstractException}.
 */
public abstract class AbstractRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AbstractRuntimeException(String msg) {
		super(msg);
	}

	public AbstractRuntimeException(Throwable detail) {
		super(detail);
	}

	public AbstractRuntimeException(String msg, Throwable detail) {
		super(msg, detail);
	}

	public AbstractRuntimeException(String msg, Object param) {
		super(MessageFormat.format(msg, param));
	}

	public AbstractRuntimeException(String msg, Object param1, Object param2) {
		super(MessageFormat.format(msg, param1, param2));
	}

	/**
	 * Indica si el error es fatal; las subclases lo redefinen.
	 */
	protected boolean getFatal() {
		return true;
	}

	/**
	 * Indica si el error debe registrarse en el log; las subclases lo redefinen.
	 */
	protected boolean getLoggeable() {
		return true;
	}

}
