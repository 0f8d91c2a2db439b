/*
 * Provides an abstract numeric key whose storage lives in subclasses: the constructors write
 * through setLongId, and hashing, equality, text and BigDecimal forms all read through getLongId,
 * so they reflect whatever the subclass stores.
 */
package ar.com.brarono.commons.util.id;

import java.io.Serializable;
import java.math.BigDecimal;

public abstract class NumberIdPK implements Serializable {
	
	private static final long serialVersionUID = 9118737011361309243L;

	public abstract Long getLongId();
	public abstract void setLongId(long id);
	public abstract void setLongId(Long id);
	
	/**
	 * Leaves the value to the subclass; if getLongId then returns null, hashCode, toString and
	 * getBigDecimal throw NullPointerException.
	 */
	public NumberIdPK() {}
	
	/**
	 * The overridable setter runs inside this constructor, before subclass field initializers, so
	 * an initializer on the subclass field would replace the value set here.
	 */
	public NumberIdPK(long id) {
		setLongId(id);
	}
	
	public NumberIdPK(NumberId id) {
		if(id != null) {
			setLongId(id.longValue());
		}
		else {
			throw(new IllegalArgumentException("No se puede construir una "+this.getClass().getName()+" a partir de ["+id+"]"));
		}
	}
	
	public NumberIdPK(Long id) {
		if(id != null) {
			setLongId(id.longValue());
		}
		else {
			throw(new IllegalArgumentException("No se puede construir una "+this.getClass().getName()+" a partir de ["+id+"]"));
		}
	}
	
	/**
	 * BigDecimal.longValue discards the fraction and keeps only the low 64 bits, so 12.9 becomes
	 * 12.
	 */
	public NumberIdPK(BigDecimal id) {
		if(id != null) {
			setLongId(id.longValue());
		}
		else {
			throw(new IllegalArgumentException("No se puede construir una "+this.getClass().getName()+" a partir de ["+id+"]"));
		}
	}
	
	
	public Long getLong() {
		return(getLongId());
	}
	
	public BigDecimal getBigDecimal() {
		return(new BigDecimal(getLongId().longValue()));
	}
	
	@Override
	public int hashCode() {
		return(getLongId().hashCode());
	}
	
	@Override
	public boolean equals(Object obj) {
		// Keys of different subclasses holding the same value compare equal.
		boolean eq = (obj != null && obj instanceof NumberIdPK && getLongId().equals(((NumberIdPK)obj).getLongId()));
		return(eq);
	}
	
	@Override
	public String toString() {
		return(String.valueOf(getLongId().longValue()));
	}
}
