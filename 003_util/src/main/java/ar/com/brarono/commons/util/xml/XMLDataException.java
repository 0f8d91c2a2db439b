/*
 * Exception for XML parsing and include failures, with a fatal flag set when it is built: XMLData
 * passes true for parser setup and include errors, false for read or parse errors.
 */
package ar.com.brarono.commons.util.xml;

import ar.com.brarono.commons.util.AbstractException;

public class XMLDataException extends AbstractException {

	private static final long serialVersionUID = -8631654160660859797L;

	private boolean fatal;

	public XMLDataException(String msg, boolean fatal) {
		super(msg);
		this.fatal = fatal;
	}

	public XMLDataException(String msg, Throwable detail, boolean fatal) {
		super(msg, detail);
		this.fatal = fatal;
	}

	@Override
	protected boolean getFatal() {
		return fatal;
	}

	@Override
	protected boolean getLoggeable() {
		// Every instance reports itself loggable, whatever its fatal flag.
		return true;
	}

}
