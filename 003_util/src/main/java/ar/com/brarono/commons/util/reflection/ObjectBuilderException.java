package ar.com.brarono.commons.util.reflection;

/**
 * Raised when the XML description cannot be read or the object it describes cannot be built.
 */
public class ObjectBuilderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ObjectBuilderException(String message)
	{
		super(message);
	}

	public ObjectBuilderException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
