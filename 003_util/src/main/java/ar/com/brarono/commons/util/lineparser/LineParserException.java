/*
 * Serves as the exception LineParser.parse declares; each constructor passes its message, cause or
 * parameters to AbstractException, packing one or two parameters into an Object array.
 */
package ar.com.brarono.commons.util.lineparser;

import ar.com.brarono.commons.util.AbstractException;

public class LineParserException extends AbstractException {

	private static final long serialVersionUID = 3053716210285876235L;

	public LineParserException(Throwable ex) {
		super(ex);
	}
	
	public LineParserException(String msg) {
		super(msg);
	}

	public LineParserException(String msg, Throwable ex) {
		super(msg, ex);
	}

	public LineParserException(String msg, Object param) {
		super(msg, new Object[] { param });
	}

	public LineParserException(String msg, Object param1, Object param2) {
		super(msg, new Object[] { param1, param2 });
	}

}
