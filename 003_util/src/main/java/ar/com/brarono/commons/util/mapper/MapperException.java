/*
 * Signals a mapping failure with a fatal flag that the base application exception reads through
 * getFatal; constructors without a flag mark it fatal, and getLoggeable always returns true.
 */
package ar.com.brarono.commons.util.mapper;

import javax.ejb.ApplicationException;

@ApplicationException
public class MapperException extends ar.com.brarono.commons.util.ApplicationException {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only in the constructors and never changed after, so getFatal returns what the caller
	 * chose.
	 */
	private boolean fatal;
	
	public MapperException(String msg, boolean fatal) {
		super(msg);
		this.fatal = fatal;
	}
	
	public MapperException(String msg) {
		super(msg);
		this.fatal = true;
	}
	
	public MapperException(String msg, Throwable ex) {
		super(msg, ex);
		this.fatal = true;
	}

	public MapperException(String msg, Throwable detail, boolean fatal) {
		super(msg, detail);
		this.fatal = fatal;
	}    

	@Override
	protected boolean getFatal() {
		return fatal;
	}

	@Override
	protected boolean getLoggeable() {
		return true;
	}

}
