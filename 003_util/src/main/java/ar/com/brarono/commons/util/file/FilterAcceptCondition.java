/*
 * Stores the filter string, one of the FilterCondition match codes and a case flag for an
 * accept-type condition; each override simply returns or updates these fields, and the match code
 * is taken as given without any check.
 */
package ar.com.brarono.commons.util.file;

public class FilterAcceptCondition extends FilterCondition {
	
	private String filterString;
	private int matchType;
	private boolean ignoreCase = true;

	public FilterAcceptCondition(String filterString, int matchType, boolean ignoreCase) {
		this.filterString = filterString;
		this.matchType = matchType;
		this.ignoreCase = ignoreCase;
	}

	/**
	 * The two-argument form defaults ignoreCase to true.
	 */
	public FilterAcceptCondition(String filterString, int matchType) {
		this(filterString, matchType, true);
	}
	
	@Override
	public String getFilterString() {
		return(filterString);
	}

	@Override
	public int getMatchType() {
		return(matchType);
	}

	@Override
	public boolean getIgnoreCase() {
		return(ignoreCase);
	}

	@Override
	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

}
