package ar.com.brarono.commons.util;

import java.text.MessageFormat;

/**
 * Base de las excepciones chequeadas de la libreria. Los mensajes con parametros se arman con
 * MessageFormat: "Linea {0}" con 5 da "Linea 5".
 */
public abstract class AbstractException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbstractException(String msg) {
		super(msg);
	}

	public AbstractException(Throwable detail) {
		super(detail);
	}

	public AbstractException(String msg, Throwable detail) {
		super(msg, detail);
	}

	public AbstractException(String msg, Object[] params) {
		super(MessageFormat.format(msg, params));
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
