package ar.com.brarono.commons.util.converter;

import ar.com.brarono.commons.util.id.NumberId;

/**
 * Caso particular de un converter de Objeto a Id, donde el objeto es un String.
 * Esto es util para los casos donde los IDs de la base de datos son numericos pero esos 
 * numeros estan formateados. Esos "numeros formateados" no podrian ser almacenados en una tabla del tipo:
 * create table nefariosaurio(id number, algo_mas varchar2(20));
 *
 */
public class StringToIdConverter implements DataConverter
{

	static StringToIdConverter	instancia	= null;

	/**
	 * Creates the shared instance on first use; it holds no state.
	 */
	protected static StringToIdConverter getInstance()
	{
		if (instancia == null)
		{
			instancia = new StringToIdConverter();
		}

		return instancia;
	}

	public static NumberId convertTo(String o)
	{
		return (NumberId) getInstance().convertDataTo(o);
	}

	public static String convertFrom(NumberId o)
	{
		return (String) getInstance().convertFromData(o);
	}

	@Override
	public Object convertDataTo(Object o)
	{
		// Non-String input throws ClassCastException instead of returning null.
		return (o != null ? new NumberId((String)o) : null);
	}

	@Override
	public Object convertFromData(Object o)
	{
		// Accepts any object, not only NumberId, and returns its toString().
		return (o != null ? o.toString() : null);
	}

}
