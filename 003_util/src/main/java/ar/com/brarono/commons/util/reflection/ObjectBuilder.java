/*
 * Turns an XMLTag configuration tree into objects. The constructor parses each tag into a node. A
 * tag with a type attribute becomes a value built from a single String, XMLTag or HashMap
 * argument; otherwise the class attribute names a class whose argument child tags become nested
 * builders. createObject walks this tree depth first and creates every argument before it passes
 * their declared classes and values to InstanceCreator. A given context map is handed by reference
 * to every nested builder. Context nodes return what setContextArgumentValue stored for their
 * name, and an ObjectBuilderContext fills ${...} placeholders in string values.
 */
package ar.com.brarono.commons.util.reflection;

import ar.com.brarono.commons.util.ObjectUtil;
import ar.com.brarono.commons.util.StringUtil;
import ar.com.brarono.commons.util.xml.XMLTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectBuilder
{
	// Logger de la clase
	private static Logger log = LogManager.getLogger(ObjectBuilder.class);

	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_TYPE = "type";
	public static final String TAG_CLASS = "class";
	public static final String TAG_NULL = "null";
	public static final String TAG_VALUE = "value";
	public static final String TAG_CONTEXTVALUE = "contextValue";
	public static final String TAG_ARGUMENTS = "arguments";
	public static final String TAG_ARGUMENT = "argument";

	public static final String TYPE_STRING = "String";
	public static final String TYPE_DATE = "Date";
	public static final String TYPE_COMPANY_EBF_API = "CompanyEbfApi";
	public static final String TYPE_BANK_EBF_API = "BankEbfApi";
	public static final String TYPE_BIG_DECIMAL = "BigDecimal";
	public static final String TYPE_DOUBLE_PRIMITIVE = "double";
	public static final String TYPE_MAP = "java.util.HashMap";

	private String name;
	private String id;
	private String objectClassName;
	private Object value;
	private boolean contextValue;
	private boolean isObjectValue;
	private boolean nullValue;
	private HashMap contextMap;

	private ArrayList<ObjectBuilder> arguments = null;

	public ObjectBuilder(XMLTag configuration) throws ObjectBuilderException
	{
		// A null argument resolves to the more specific HashMap overload, so the builder starts
		// without a context map.
		this(configuration, null);
	}

	public ObjectBuilder(XMLTag configuration, Map contextMap) throws ObjectBuilderException
	{
		// Copies the caller's map, so later changes on either side stay apart; a null map throws
		// NullPointerException in the HashMap copy.
		this(configuration, new HashMap(contextMap));
	}

	public ObjectBuilder(XMLTag configuration, HashMap contextMap) throws ObjectBuilderException
	{
		// si no describe AnyValue, puede contener un 'item' (xml estructurado) con el valor del argument
		if (!ObjectBuilder.describesAnyValue(configuration))
		{
			// A wrapper tag with none of class, type or null="true" is replaced by its first
			// child; if it has no child, the build fails.
			configuration = configuration.getFirstLevelChild();
			if (configuration == null) throw new ObjectBuilderException("ObjectBuilder: configuracion no describe AnyValue, y contenido null");
		}

		setContextMap(contextMap);
		setId(configuration.getProperty(ObjectBuilder.TAG_ID));
		setName(configuration.getProperty(ObjectBuilder.TAG_NAME));
		setContextValue(getBooleanAttribute(configuration, ObjectBuilder.TAG_CONTEXTVALUE, false));
		setNullValue(getBooleanAttribute(configuration, ObjectBuilder.TAG_NULL, false));

		// Only the type attribute decides the kind. A tag with both type and class is treated as a
		// primitive, and a tag with only null="true" takes the object path with a null class name.
		isObjectValue = !ObjectBuilder.describesPrimitiveValue(configuration);
		if (isObjectValue) initializeObject(configuration);
		else initializePrimitive(configuration);
	}

	/**
	 * Determina si el tag describe un primitivo
	 * 
	 * @param argumentTag
	 *            Tag a evaluar
	 * @return boolean
	 */
	public static boolean describesPrimitiveValue(XMLTag argumentTag)
	{
		return (argumentTag.getProperty(ObjectBuilder.TAG_TYPE) != null);
	}
	
	/**
	 * Determina si el tag describe un objeto
	 * 
	 * @param argumentTag
	 *            Tag a evaluar
	 * @return boolean
	 */
	public static boolean describesObjectValue(XMLTag argumentTag)
	{
		return (argumentTag.getProperty(ObjectBuilder.TAG_CLASS) != null);
	}

	/**
	 * Determina si el tag describe un objeto null
	 * 
	 * @param argumentTag
	 *            Tag a evaluar
	 * @return boolean
	 */
	public static boolean describesNullObjectValue(XMLTag argumentTag)
	{
		return ObjectBuilder.getBooleanAttribute(argumentTag, ObjectBuilder.TAG_NULL, false);
	}
	
	/**
	 * Determina si el tag describe un objeto, un primitivo o un objeto null
	 * 
	 * @param argumentTag
	 *            Tag a evaluar
	 * @return boolean
	 */
	public static boolean describesAnyValue(XMLTag argumentTag)
	{
		return describesObjectValue(argumentTag) ||
			   describesPrimitiveValue(argumentTag) ||
			   describesNullObjectValue(argumentTag);
	}

	/**
	 * Devuelve el valor booleano del atributo a partir del tag pasado
	 * 
	 * @param tag
	 *            Tag de donde se obtiene el atributo
	 * @param attrName
	 *            Nombre del atributo a obtener
	 * @param defaultValue
	 *            Valor del atributo si no existe o es null
	 * @return boolean
	 */
	private static boolean getBooleanAttribute(XMLTag tag, String attrName, boolean defaultValue)
	{
		String boolString = tag.getProperty(attrName);
		if (boolString != null)
			return Boolean.valueOf(boolString);
		else
			return defaultValue;
	}

	private void initializePrimitive(XMLTag argumentTag) throws ObjectBuilderException
	{
		setObjectClassName(argumentTag.getProperty(ObjectBuilder.TAG_TYPE));
		if (getObjectClassName().equals("xml") || getObjectClassName().equals("XMLTag") || getObjectClassName().equals(XMLTag.class.getName()))
		{
			setValue(argumentTag);
		}
		else if (getObjectClassName().equalsIgnoreCase("cdata"))
		{
			// Example: type="cdata" with element text "abc" is later built as a String from "abc";
			// no value attribute is read.
			setObjectClassName("String");
			setValue(argumentTag.getData());
		}
		else if (getObjectClassName().equalsIgnoreCase("context"))
		{
			// The value is this builder's own context map, which creation passes to HashMap's Map
			// constructor to get a copy.
			setObjectClassName("java.util.HashMap");
			setValue(getContextMap());
		}
		else
		{
			// For other types the value attribute is the text for a one-String constructor. For
			// example, type="int" value="5" is folded to Integer and calls its String constructor.
			setValue(argumentTag.getProperty(ObjectBuilder.TAG_VALUE));
		}
	}

	private void initializeObject(XMLTag argumentTag) throws ObjectBuilderException
	{
		setObjectClassName(argumentTag.getProperty(ObjectBuilder.TAG_CLASS));
		if (!isNullValue()) initializeObjectArguments(argumentTag);
	}

	private void initializeObjectArguments(XMLTag argumentsTag) throws ObjectBuilderException
	{
		arguments = new ArrayList<>();
		
		if (argumentsTag != null)
		{
			// Arguments are the argument children of the tag itself or, only when there are none,
			// those inside an arguments child; the two layouts are never combined.
			List<XMLTag> argumentTags = argumentsTag.getItems("argument", false);
			if (argumentTags == null || argumentTags.isEmpty())
			{
				argumentsTag = argumentsTag.getItem(ObjectBuilder.TAG_ARGUMENTS);
				if (argumentsTag != null)
				{
					argumentTags = argumentsTag.getItems("argument", false);
				}		
			}

			if (argumentTags != null)
			{
				arguments.ensureCapacity(argumentTags.size());
				
				for (XMLTag argumentTag : argumentTags)
				{
					try 
					{
						ObjectBuilder argument = new ObjectBuilder(argumentTag, getContextMap());
						// Stored through ObjectUtil.arraySet keyed by the argument id instead of
						// appended; creation and setContextArgumentValue skip null slots.
						ObjectUtil.arraySet(arguments, argument.getId(), argument);
					}
					catch (Exception e)
					{
						// A failing argument stops the build, so no constructor is matched against
						// fewer arguments.
						log.error("Ha ocurrido un error", e);
						throw new ObjectBuilderException("Ocurrio una excepcion al crear un argumento de " + getObjectClassName(), e);
					}
				}
			}
		}
	}

	public Object createObject() throws ObjectBuilderException
	{
		return createObject(null);
	}

	public Object createObject(ObjectBuilderContext context) throws ObjectBuilderException
	{
		// Tested first, so a node marked null returns null even if it is also a context node.
		if (isNullValue())
		{
			return null;
		}
		else if (isContextValue())
		{
			// Skips reflection and returns the stored value as is: the parsed value for a type
			// tag, or null for a class tag until setContextArgumentValue supplies one.
			return getValue();
		}
		else
		{
			try
			{
				final InstanceCreator instanciator = new InstanceCreator();
				instanciator.setInstanceClassName(getObjectClassName());
	
				if (isObjectValue())
					setInstanciatorObjectArgs(instanciator, context);
				else
					setInstanciatorPrimitiveArgs(instanciator, context);
	
				return instanciator.createInstance();
			}
			catch (Exception ex)
			{
				throw new ObjectBuilderException("Ocurrio una excepcion al crear la instancia de " + getObjectClassName(), ex);
			}
		}
	}

	private void setInstanciatorPrimitiveArgs(InstanceCreator instanciator, ObjectBuilderContext context) throws InstanceCreatorException
	{
		// The label sets the matched parameter type. XMLTag and HashMap values keep their class,
		// and anything else is declared as String, so the type needs a constructor taking one
		// String or one of its supertypes.
		if (getValue() instanceof XMLTag)
		{
			instanciator.addArgument(XMLTag.class.getName(), getValue());
		}
		else if (getValue() instanceof HashMap)
		{
			instanciator.addArgument(HashMap.class.getName(), getValue());
		}
		else
		{
			String theValue = (String) getValue();
			// Without a context, "${...}" text reaches the constructor unchanged.
			if (context != null) theValue = contextReplace(context, theValue);
			instanciator.addArgument(ObjectBuilder.TYPE_STRING, theValue);
		}
	}

	/**
	 * Reemplaza todas las secuencias '${...}' de theValue por el valor encontrado en context bajo key '...'.<br>
	 * <b>Nota:</b> secuencias '${...}' no hallables en context quedan intactas.<br>
	 * <b>Nota:</b> Para formatear un valor:
	 * 
	 * <pre>
	 * ${key:%4.2D} 
	 * </pre>
	 * 
	 * se reemplaza el valor hallado por
	 * 
	 * <pre>
	 * String.format("%4.2d",value)
	 * </pre>
	 *
	 * @param context
	 *            Contexto donde buscar los valores
	 * @param theValue
	 *            valor original
	 * @return theValue con sus secuencias ${..} reemplazadas
	 */
	public static String contextReplace(ObjectBuilderContext context, String theValue)
	{
		int substFrom = 0;
		// Each pass finds the next "${" from substFrom and the first "}" after it, so placeholders
		// cannot nest.
		while ((substFrom = theValue.indexOf("${", substFrom)) >= 0)
		{
			int substTo = theValue.indexOf("}", substFrom);
			String tag = theValue.substring(substFrom + 2, substTo);

			String key = tag;
			boolean padd 			= false;
			int 	lengthPadd 		= 0;
			String 	typePadd 		= null;
			char 	charPadd 		= ' ';

			// A comma means padding. "${n,5,N}" gives key "n", length 5, PADD_LEFT and fill '0';
			// any third field other than N gives PADD_RIGHT with a space. The split runs before
			// the colon test, so a format goes before the comma, as in "${n:%s,5,N}".
			if (key.indexOf(",")>0)
			{
				padd 			= true;
				String[] params = key.split("[,]"); 
				String value 	= params[0];
				lengthPadd 		= Integer.parseInt(params[1]);
				typePadd 		= (params[2].equalsIgnoreCase("N"))?"PADD_LEFT":"PADD_RIGHT";
				charPadd 		= (params[2].equalsIgnoreCase("N"))?'0':' ';
				key 			= value;
			}
			
			String substFmt = null;
			if (key.indexOf(":") > 0)
			{
				int fmtPos = key.indexOf(":");
				// Everything after the first colon is the format, applied with String.format to
				// the looked-up text before any padding.
				substFmt = key.substring(fmtPos + 1);
				key = key.substring(0, fmtPos);
			}

			boolean keyFounded = true;
			String value = ObjectUtil.safeToString(context.getContextValue(key), null);
			if (value == null)
			{
				// A missing key puts back the whole original placeholder, including its format and
				// padding fields.
				value = "${" + tag + "}";
				keyFounded = false;
			}
			else
			{
				if (substFmt != null) value = String.format(substFmt, value);
				
				if (padd)
				{
					value = StringUtil.padd(value, lengthPadd, charPadd, typePadd);
				}
			}

			theValue = theValue.substring(0, substFrom) + value + theValue.substring(substTo + 1);
			// After a miss the search steps one character past the kept "${"; after a hit it
			// restarts at the inserted text, so a value containing "${...}" is expanded in turn.
			if (!keyFounded)
				substFrom = substFrom + 1;
		}

		return theValue;
	}

	private void setInstanciatorObjectArgs(InstanceCreator instanciator, ObjectBuilderContext context) throws ObjectBuilderException
	{
		try
		{
			Iterator<ObjectBuilder> it = arguments.iterator();
			while (it.hasNext())
			{
				ObjectBuilder argument = it.next();
				if (argument != null)
				{
					// Each argument is created recursively with the same context and labelled by
					// its declared class name, not by the class of the result. For a cdata node
					// that name is "String".
					instanciator.addArgument(argument.getObjectClassName(), argument.createObject(context));
				}
			}
		}
		catch (InstanceCreatorException ex)
		{
			throw new ObjectBuilderException("Error al definir agrumentos al crear una instancia de " + getObjectClassName(), ex);
		}
	}

	public void setContextArgumentValue(String name, Object value)
	{
		// Keeps recursing after a match, so every context node in this subtree with that name
		// receives the value.
		if (isContextValue() && getName().equals(name)) setValue(value);
		
		if (arguments != null)
		{
			for (ObjectBuilder argument : arguments)
			{
				if (argument != null) argument.setContextArgumentValue(name, value);
			}
		}
	}	

	public ArrayList<ObjectBuilder> getArguments()
	{
		return arguments;
	}

	public void setArguments(ArrayList<ObjectBuilder> arguments)
	{
		this.arguments = arguments;
	}

	public String getObjectClassName()
	{
		return objectClassName;
	}

	public void setObjectClassName(String objectClassName)
	{
		this.objectClassName = objectClassName;
	}

	public boolean isContextValue()
	{
		return contextValue;
	}

	public void setContextValue(boolean contextValue)
	{
		this.contextValue = contextValue;
	}

	public boolean isObjectValue()
	{
		return isObjectValue;
	}

	public void setObjectValue(boolean isObjectValue)
	{
		this.isObjectValue = isObjectValue;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * @return the nullValue
	 */
	public boolean isNullValue()
	{
		return nullValue;
	}

	/**
	 * @param nullValue
	 *            the nullValue to set
	 */
	public void setNullValue(boolean nullValue)
	{
		this.nullValue = nullValue;
	}

	public void setContextMap(Map contextMap)
	{
		this.contextMap = new HashMap();
		this.contextMap.putAll(contextMap);
	}
	
	public void setContextMap(HashMap contextMap)
	{
		this.contextMap = contextMap;
	}

	/**
	 * With no map set, each call returns a new empty map, so writes into it are lost.
	 */
	public HashMap getContextMap()
	{
		if (contextMap != null)
			return contextMap;
		else
			return new HashMap();
	}
}
