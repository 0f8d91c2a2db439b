/*
 * Turns a NumberIdPK into Id values, while subclasses still provide the storage through getLongId
 * and setLongId.
 */
package ar.com.brarono.commons.util.id;

import java.math.BigDecimal;

public abstract class IdPK extends NumberIdPK {
	
	private static final long serialVersionUID = -5145736317445510354L;

	public IdPK() { super(); }
	public IdPK(long id) { super(id); }
	public IdPK(Id id) { super(id); }
	public IdPK(Long id) { super(id); }
	public IdPK(BigDecimal id) { super(id); }
	/**
	 * A null argument throws NullPointerException when getId is called on it, before super runs.
	 */
	public IdPK(IdPK id) { super(id.getId()); }
	
	/**
	 * Builds a new Id on every call.
	 */
	public Id getId() {
		return(new Id(getLongId().longValue()));
	}
}
