/*
 * Adds natural ordering to NumberId; parsing and null checks happen in the NumberId constructors.
 */
package ar.com.brarono.commons.util.id;

public class Id extends NumberId implements Comparable<Id> {

	private static final long serialVersionUID = 7024910719883945694L;

	public Id(String id) {
		super(id);
	}
	
	public Id(Long id) {
		super(id);
	}
	
	public Id(long id) {
		super(id);
	}

	/**
	 * Ordering is numeric, so Id(2) sorts before Id(10); a null other throws NullPointerException.
	 */
	@Override
	public int compareTo(Id other) {
		return(getLong().compareTo(other.getLong()));
	}

}
