package ar.com.brarono.commons.util.converter;

/**
 * Convierte un nombre de tag en nombre de metodo: "start-order-line" da "startOrderLine". Los
 * caracteres '-', '_', '.' y ':' empiezan una palabra nueva con mayuscula.
 */
public class StringToMethodNameConverter implements DataConverter
{

	static StringToMethodNameConverter	instancia	= null;

	protected static StringToMethodNameConverter getInstance()
	{
		if (instancia == null)
		{
			instancia = new StringToMethodNameConverter();
		}

		return instancia;
	}

	public static String convertTo(String o)
	{
		return (String) getInstance().convertDataTo(o);
	}

	@Override
	public Object convertDataTo(Object o)
	{
		if (o == null)
		{
			return null;
		}
		StringBuilder methodName = new StringBuilder();
		boolean newWord = false;
		for (char c : ((String) o).toCharArray())
		{
			if ("-_.:".indexOf(c) >= 0)
			{
				newWord = true;
			}
			else
			{
				methodName.append(newWord ? Character.toUpperCase(c) : c);
				newWord = false;
			}
		}
		return methodName.toString();
	}

	/**
	 * A method name does not tell where the separators were, so it is returned as it is.
	 */
	@Override
	public Object convertFromData(Object o)
	{
		return o;
	}

}
