package ar.com.brarono.commons.util;

/**
 * Un dato recibido no es valido, por ejemplo un include de XML sin su atributo obligatorio.
 */
public class InvalidArgumentException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String msg) {
		super(msg);
	}

}
