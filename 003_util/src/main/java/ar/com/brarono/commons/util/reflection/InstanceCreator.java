/*
 * Builds an object by reflection from a class name and a list of typed arguments. A caller sets
 * the class with setInstanceClassName, adds arguments in constructor order with addArgument, and
 * then calls createInstance. createInstance takes the first public constructor whose parameters
 * accept the registered argument classes, boxing int, long, double, float and boolean on both
 * sides before comparing. Arguments accumulate until reset, so one creator reused for another
 * object needs reset first.
 */
package ar.com.brarono.commons.util.reflection;

import ar.com.brarono.commons.util.xml.XMLTag;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstanceCreator
{
	private Class        instanceClass;
	/**
	 * Index-aligned with argumentsInstances: matching reads these classes while the constructor
	 * call receives the instances at the same positions.
	 */
	private List         argumentsClasses;
	private List         argumentsInstances;
	/**
	 * Alias table built once by getClassNamesMap and shared by every instance.
	 */
	private static Map<String,Class> classNamesMap = null;
	
	public InstanceCreator()
	{
		reset();	
	}
	
	public void reset()
	{
		instanceClass      = Class.class;
	    argumentsClasses   = new ArrayList<>();
		argumentsInstances = new ArrayList<>();
	}
	
	public void setInstanceClassName(String instanceClassName) throws InstanceCreatorException
	{
		instanceClass = getClassFor(instanceClassName);
	}
	
	/**
	 * The declared class name, not the runtime class of argument, decides matching, so a null
	 * argument still carries a type.
	 */
	public void addArgument(String argumentClassName, Object argument) throws InstanceCreatorException
	{
		argumentsClasses.add(getClassFor(argumentClassName));
		argumentsInstances.add(argument);
	}

	public void addArgument(String argumentClassName, int argument) throws InstanceCreatorException
	{
		addArgument(argumentClassName, Integer.valueOf(argument));
	}

	public Object createInstance() throws InstanceCreatorException
	{
		try
		{
			// Whether arguments exist is judged by the instance list alone; with none, the
			// no-argument constructor is used.
			if (isEmptyArguments()) return instanceClass.newInstance();
	
			Class[]       argumentTypes = argumentsTypes();
			Object[]      argumentValues = arguments();
			Constructor   constructor = getConstructor(argumentTypes);
			
			// Runs before the reflective call, so a null meant for a primitive parameter is
			// reported with its 1-based position.
			checkConstructorArguments(constructor, argumentValues);
			
			return constructor.newInstance(argumentValues);
		}
		catch (Exception ex)
		{
			// Also catches the InstanceCreatorException from getConstructor and
			// checkConstructorArguments, so callers always get it wrapped under a message naming
			// the class.
			throw new InstanceCreatorException("Ocurrio un error al instanciar la Clase "+instanceClass.getName(),ex);
		}
	}
	
	private void checkConstructorArguments(Constructor constructor, Object[] argumentValues) throws InstanceCreatorException
	{
		final Class[] parameters = constructor.getParameterTypes();
		for (int i = 0; i < parameters.length; i++)
		{
			if (parameters[i].isPrimitive() && (argumentValues[i] == null))
			{
				throw new InstanceCreatorException("Argumento "+(i+1)+" de tipo primitivo "+parameters[i].getName()+" no puede ser null");
			}
		}
		
	}

	private Constructor getConstructor(Class[] argumentTypes) throws InstanceCreatorException
	{
		Constructor   matchingConstructor = null;
		// The instance class is folded as well, so the name "int" builds an Integer through
		// Integer's public constructors.
		Constructor[] constructors = (foldPrimitiveClass(instanceClass)).getConstructors();
		// Stops at the first match; getConstructors returns constructors in no specified order, so
		// when two constructors both fit, which one is chosen is not fixed.
		for (int i = 0; (i < constructors.length) && (matchingConstructor == null); i++)
		{
			Constructor element = constructors[i];
			if (matchArguments(element,argumentTypes))
			{
				matchingConstructor = element;
			}
		}
		
		if (matchingConstructor == null)
		{
			throw new InstanceCreatorException("No se encontro constructor adecuado para los argumentos pasados");
		}
				
		return matchingConstructor;
	}

	private boolean matchArguments(Constructor constructor, Class[] argumentTypes)
	{
		final Class[] parameters = constructor.getParameterTypes();
		boolean       matchArguments = parameters.length == argumentTypes.length;
		
		int i = 0;
		while ((i < parameters.length) && matchArguments)
		{
			// Example: parameters (int, Object) with arguments registered as "Integer" and
			// "String" compare Integer with Integer and Object with String; both are assignable,
			// so the constructor matches. char, byte and short stay unfolded.
			matchArguments = (foldPrimitiveClass(parameters[i])).isAssignableFrom(foldPrimitiveClass(argumentTypes[i]));
			i++;
		}
				
		return matchArguments;
	}
	
	private Class foldPrimitiveClass(Class clazz)
	{
		if (clazz.isPrimitive())
		{
			if (clazz.equals(Integer.TYPE)) clazz = Integer.class;
			else if (clazz.equals(Long.TYPE)) clazz = Long.class;
			else if (clazz.equals(Double.TYPE)) clazz = Double.class;
			else if (clazz.equals(Float.TYPE)) clazz = Float.class;
			else if (clazz.equals(Boolean.TYPE)) clazz = Boolean.class;
		}		
		
		return clazz;
	}
	
	private static synchronized Map<String, Class> getClassNamesMap()
	{
		if (classNamesMap == null)
		{
			classNamesMap = new HashMap<>();
			classNamesMap.put("int"    , Integer.TYPE);
			classNamesMap.put("Integer", Integer.class);
			classNamesMap.put("long"   , Long.TYPE);
			classNamesMap.put("Long"   , Long.class);
			classNamesMap.put("string" , String.class);
			classNamesMap.put("String" , String.class);
			classNamesMap.put("boolean", Boolean.TYPE);
			classNamesMap.put("Boolean", Boolean.class);
			classNamesMap.put("Object" , Object.class);
			classNamesMap.put("xml"    , XMLTag.class);
			classNamesMap.put("XMLTag" , XMLTag.class);
		}
		
		return classNamesMap;
	}
	
	private Class getClassFor(String className) throws InstanceCreatorException
	{
		try
		{
			Class mappedClass =  getClassNamesMap().get(className);
			// Example: "long" maps to Long.TYPE and "xml" maps to XMLTag, while
			// "java.util.HashMap" misses the table and is loaded by Class.forName; an unknown name
			// raises InstanceCreatorException.
			return (mappedClass == null)?Class.forName(className):mappedClass;
		}
		catch (ClassNotFoundException ex)
		{
			throw new InstanceCreatorException("No existe la clase "+className,ex);
		}
	}

	private Object[] arguments()
	{
		return argumentsInstances.toArray();
	}

	private Class[] argumentsTypes()
	{
		Class[] arguments = new Class[argumentsClasses.size()];		
		argumentsClasses.toArray(arguments);
		
		return arguments;
	}

	private boolean isEmptyArguments()
	{
		return argumentsInstances.isEmpty();
	}
}
