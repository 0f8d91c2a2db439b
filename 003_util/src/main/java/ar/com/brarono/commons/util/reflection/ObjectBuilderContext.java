/*
 * Supplies values by key for ObjectBuilder.contextReplace placeholders.
 */
package ar.com.brarono.commons.util.reflection;

public interface ObjectBuilderContext
{
	public Object getContextValue(String key);
}
