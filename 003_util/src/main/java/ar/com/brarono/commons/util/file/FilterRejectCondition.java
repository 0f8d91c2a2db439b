/*
 * Carries the filter string, match code and case flag for a reject-type condition; it performs no
 * matching itself and only returns, or in the case of ignoreCase overwrites, the values given at
 * construction.
 */
package ar.com.brarono.commons.util.file;

public class FilterRejectCondition extends FilterCondition {
	
	private String filterString;
	private int matchType;
	private boolean ignoreCase = true;
	
	public FilterRejectCondition(String filterString, int matchType, boolean ignoreCase) {
		this.filterString = filterString;
		this.matchType = matchType;
		this.ignoreCase = ignoreCase;
	}
	
	/**
	 * Case is ignored unless the three-argument constructor says otherwise.
	 */
	public FilterRejectCondition(String filterString, int matchType) {
		this(filterString,matchType,true);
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
