/*
 * Wraps a java.util.Properties object that is filled from, and written back to, the text format of
 * Properties.load and Properties.store, and adds typed lookups on top. The instance field prop is
 * the state that the instance methods read or change. setProperty reserializes after each change,
 * while merge and edits made through getProps do not. The static helpers work on a separate
 * comma-and-equals string format and on newline escaping, and touch no instance state.
 */
package ar.com.brarono.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertiesUtil {
	private static final Logger log = LogManager.getLogger(PropertiesUtil.class);

	public static final String DEFAULT_SEPARATOR = "\r\n";

	/**
	 * Both constructors create this object, so instance methods can use it without a null check.
	 * isEmpty and keys still test it for null.
	 */
	Properties prop = null;

	public PropertiesUtil() {
		prop = new Properties();
	}

	public PropertiesUtil(String serializedProperties) {
		prop = new Properties();
		readProperties(serializedProperties);
	}

	public String getProperty(String name) {
		return prop.getProperty(name);
	}
	
	public String getStringProperty(String name) {
		return getProperty(name);
	}
	
	public boolean getBooleanProperty(String name) {
		String value = getProperty(name);
		// Matches "true" or "verdadero" in any case, or exactly "1". Null, empty and any other
		// text, such as "yes", give false.
		return !StringUtil.isEmpty(value) && (value.equalsIgnoreCase("true")
				|| value.equals("1") || value.equalsIgnoreCase("verdadero"));
	}
	
	public boolean getBooleanProperty(String name, boolean defaultIfUndefined) {
		String value = getProperty(name);
		// Only a value that StringUtil.isEmptyNull flags gets the default. A defined but
		// unrecognized value such as "no" or "2" returns false, not the default.
		if(StringUtil.isEmptyNull(value)) {
			return defaultIfUndefined;
		}
		return (value.equalsIgnoreCase("true")
				|| value.equals("1") || value.equalsIgnoreCase("verdadero"));
	}

	public void setProperty(String name, String value) {
		prop.setProperty(name, value);
		storeProperties();
	}

	public void readProperties(String serializedProperties) {
		// Null or empty input leaves the current properties unchanged. Otherwise load adds the
		// parsed keys, overwrites duplicates and keeps keys already present.
		if (serializedProperties == null || serializedProperties.equals("")) {
			return;
		}
		// load(Reader) reads the characters as they are, so accented values are kept.
		try {
			prop.load(new StringReader(serializedProperties));
		} catch (IOException ex) {
			log.debug("EXCEP  ---- PropertiesUtil.getProperties: IOException");
			throw new ApplicationException(ex);
		}
	}

	public String storeProperties() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// store writes header comment lines ahead of the key=value entries. On failure the
			// error is logged and whatever text was written so far is returned.
			prop.store(baos, "");
		} catch (Exception e) {
			log.error("Ocurrio un error al intentar convertir las properties en un string", e);
		}
		String result = baos.toString();
		try {
			baos.close();
		} catch (IOException e) {
			log.error("Error al cerrar el stream", e);
		}
		return result;
	}

	/** Formato de propiedades:
	 * prop1=value,prop2=value...  
	 */
	public static String getProperty(String properties, String propertyKey) {
		// Given "a=1,b=2" and "b", the second pair splits into [b, 2] and "2" is returned. The
		// first matching key that has a value wins, and null means no match.
		Collection<String> propertiesVec = StringUtil.parseString(properties, ",");
		for (String prop : propertiesVec) {
			ArrayList<String> components = StringUtil.parseString(prop, "=");
			String key = components.get(0);
			if (key.equals(propertyKey) && components.size() > 1) {
				return components.get(1);
			}
		}
		return null;
	}

	/** Formato de propiedades:
	 * prop1=value,prop2=value...  
	 */
	public static Collection<String> getPropertiesName(String properties) {
		Collection<String> propertiesName = new ArrayList<String>();
		Collection<String> propertiesVec = StringUtil.parseString(properties, ",");
		for (String prop : propertiesVec) {
			Collection<String> components = StringUtil.parseString(prop, "=");
			// Keeps only the first component of each pair, in the order the pairs appear.
			propertiesName.add((String) components.toArray()[0]);
		}
		return propertiesName;
	}

	public boolean isEmpty() {
		return (prop == null || prop.isEmpty());
	}

	public Collection<String> keys() {
		final ArrayList<String> ret = new ArrayList<String>();
		if (prop != null) {
			final Enumeration<Object> e = prop.keys();
			while (e.hasMoreElements()) {
				// Keys come from the Hashtable enumeration, so their order is unspecified, and
				// each one is cast to String.
				final String value = (String) e.nextElement();
				ret.add(value);
			}
		}
		return ret;
	}

	public void merge(Properties propToMerge) {
		Enumeration<Object> keys = propToMerge.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Keys already present are overwritten. Unlike setProperty, this does not call
			// storeProperties.
			prop.setProperty(key, propToMerge.getProperty(key));
		}
	}

	public static String encodeEnters(String propertyValue) {
		if (StringUtil.isEmptyNull(propertyValue)) {
			return propertyValue;
		}
		// Each LF becomes the _ESCPENTER_ marker and each CR is dropped. For example, "a\r\nb"
		// becomes "a_ESCPENTER_b", which decodeEnters turns back into "a\nb" without the CR.
		return propertyValue.replaceAll("\\n", "_ESCPENTER_").replaceAll("\\r", "");
	}

	public static String decodeEnters(String propertyValue) {
		if (StringUtil.isEmptyNull(propertyValue)) {
			return propertyValue;
		}
		return propertyValue.replaceAll("_ESCPENTER_", "\n");
	}
	
	public Properties getProps() {
		// Returns the live Properties object, so changes made through it skip storeProperties.
		return prop;
	}

}
