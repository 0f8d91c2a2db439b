/*
 * Checked exception that InstanceCreator raises when a class name does not resolve, no public
 * constructor fits, a primitive parameter would receive null, or instantiation fails; each
 * constructor delegates straight to Exception.
 */
package ar.com.brarono.commons.util.reflection;

public class InstanceCreatorException extends Exception
{
	private static final long serialVersionUID = -6391219504563270553L;

	public InstanceCreatorException()
	{
		super();
	}

	public InstanceCreatorException(String message)
	{
		super(message);
	}

	public InstanceCreatorException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InstanceCreatorException(Throwable cause)
	{
		super(cause);
	}

	public InstanceCreatorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
