/*
 * Wraps a primitive long identifier that can be built from text, a boxed Long or a long, with
 * equality and hashing based only on the numeric value.
 */
package ar.com.brarono.commons.util.id;

import java.io.Serializable;

public class NumberId implements Serializable {

	private static final long serialVersionUID = 3666355064160613242L;
	protected long value ;
	
	/**
	 * Input such as "12a" or null makes parseLong fail; the failure is reported as
	 * IllegalArgumentException naming the runtime class and the input.
	 */
	public NumberId(String id) {
		try {
			this.value = Long.parseLong(id);
		}
		catch(NumberFormatException ex) {
			throw(new IllegalArgumentException("No se puede construir un "+this.getClass().getName()+" a partir de ["+id+"]"));
		}
		catch(NullPointerException ex) {
			throw(new IllegalArgumentException("No se puede construir un "+this.getClass().getName()+" a partir de ["+id+"]"));
		}
	}
	
	/**
	 * A null Long is rethrown as IllegalArgumentException instead of letting the unboxing
	 * NullPointerException escape.
	 */
	public NumberId(Long id) {
		try {
			this.value = id.longValue();
		}
		catch(NullPointerException ex) {
			throw(new IllegalArgumentException("No se puede construir un "+this.getClass().getName()+" a partir de ["+id+"]"));
		}
	}
	
	public NumberId(long id) {
		this.value = id;
	}
	
	@Override
	public String toString() {
		return(String.valueOf(value));
	}
	
	@Override
	public boolean equals(Object id) {		
		// Any NumberId subclass with the same value is equal, so Id(5) equals a plain NumberId(5).
		return(id != null && id instanceof NumberId && value == ((NumberId)id).value);
	}
	
	@Override
	public int hashCode() {
		return(Long.valueOf(value).hashCode());
	}
	
	public long longValue() {
		return(value);
	}
	
	/**
	 * Boxes on each call; Id.compareTo orders through this.
	 */
	public Long getLong() {
		return(Long.valueOf(value));
	}
	
	public long getValue() {
		return(this.value);
	}
}
