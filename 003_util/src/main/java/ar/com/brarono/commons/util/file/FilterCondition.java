/*
 * Declares what every filter condition exposes: a filter string, a match code drawn from the
 * constants below, and a case flag that can be read and changed.
 */
package ar.com.brarono.commons.util.file;

public abstract class FilterCondition {
	
	/**
	 * The concrete conditions store any int, so nothing enforces that a match type is one of these
	 * four codes.
	 */
	public final static int MATCH_START = 0;
	public final static int MATCH_END = 1;
	public final static int MATCH_CONTAINS = 2;
	public final static int MATCH_CONTAINS_RE = 3;
	
	public abstract String getFilterString();
	public abstract int getMatchType();

	public abstract boolean getIgnoreCase();
	public abstract void setIgnoreCase(boolean ignoreCase);
}
