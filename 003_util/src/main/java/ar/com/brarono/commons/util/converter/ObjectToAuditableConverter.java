/*
 * Wraps any object so it can be passed on as an Auditable, and unwraps it again. The static
 * helpers go through one shared instance that is created on first use.
 */
package ar.com.brarono.commons.util.converter;

import ar.com.brarono.commons.util.audit.Auditable;

public class ObjectToAuditableConverter implements DataConverter
{

	static ObjectToAuditableConverter	instancia	= null;

	protected static ObjectToAuditableConverter getInstance()
	{
		if (instancia == null)
		{
			instancia = new ObjectToAuditableConverter();
		}

		return instancia;
	}

	public static Auditable convertTo(Object o)
	{
		return (Auditable) getInstance().convertDataTo(o);
	}

	public static Object convertFrom(Auditable o)
	{
		return getInstance().convertFromData(o);
	}

	@Override
	public Object convertDataTo(Object o)
	{
		return (o != null ? new AuditableWrapper(o) : null);
	}

	@Override
	public Object convertFromData(Object o)
	{
		// Only an AuditableWrapper made by convertDataTo can be unwrapped; any other non-null type
		// fails the cast.
		return (o != null ? ((AuditableWrapper) o).getObject() : null);
	}

	class AuditableWrapper implements Auditable
	{
		private Object	object	= null;

		public AuditableWrapper(Object o)
		{
			object = o;
		}

		@Override
		public Object getAuditFieldValue(int fieldId)
		{
			// The field id is ignored, so every field reports the wrapped object's string form.
			return object.toString();
		}

		public Object getObject()
		{
			return object;
		}
	}
}
