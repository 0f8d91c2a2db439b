/*
 * A shared converter that copies the millisecond instant between Date and Timestamp. Null in gives
 * null out, and the static methods cast the generic Object results to the expected type.
 */
package ar.com.brarono.commons.util.converter;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Converter entre java.util.Date y java.sql.Timestamp, conservando el instante.
 */
public class DateToTimestampConverter implements DataConverter
{

	static DateToTimestampConverter	instancia	= null;

	protected static DateToTimestampConverter getInstance()
	{
		if (instancia == null)
		{
			instancia = new DateToTimestampConverter();
		}

		return instancia;
	}

	public static Timestamp convertTo(Date o)
	{
		return (Timestamp) getInstance().convertDataTo(o);
	}

	public static Date convertFrom(Timestamp o)
	{
		return (Date) getInstance().convertFromData(o);
	}

	@Override
	public Object convertDataTo(Object o)
	{
		return (o != null ? new Timestamp(((Date) o).getTime()) : null);
	}

	@Override
	public Object convertFromData(Object o)
	{
		// A Timestamp is a Date, so the cast holds; the result is a plain Date with the same
		// getTime.
		return (o != null ? new Date(((Date) o).getTime()) : null);
	}

}
