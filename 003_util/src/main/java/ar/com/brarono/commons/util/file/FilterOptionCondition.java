/*
 * Holds the filter string, match code and case flag of an option-type condition; the getters hand
 * back the stored values unchanged, and setIgnoreCase is the only member that changes state after
 * construction.
 */
package ar.com.brarono.commons.util.file;

public class FilterOptionCondition extends FilterCondition {

	private String filterString;
	private int matchType;
	private boolean ignoreCase = true;
	
	public FilterOptionCondition(String filterString, int matchType, boolean ignoreCase) {
		this.filterString = filterString;
		this.matchType = matchType;
		this.ignoreCase = ignoreCase;
	}
	
	/**
	 * Without the third argument, matching ignores case.
	 */
	public FilterOptionCondition(String filterString, int matchType) {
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
