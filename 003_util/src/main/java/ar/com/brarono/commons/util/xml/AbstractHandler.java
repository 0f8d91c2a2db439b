package ar.com.brarono.commons.util.xml;

import ar.com.brarono.commons.util.converter.StringToMethodNameConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractHandler extends DefaultHandler {

	/**
	 * Logger de la clase.
	 */
	private static final Logger log = LogManager.getLogger(AbstractHandler.class);
	
	/**
	 * Creates an empty <code>LinkedList</code> for the <code>currentElement</code> member.
	 */
	@Override
	public void startDocument() throws SAXException {
		currentElement = new LinkedList();
	}
	
	/**
	 * Adds the element name (localName, or qName when localName is blank) to
	 * <code>currentElement</code> and invokes on <code>target</code> the method named
	 * after "start-" + element name, passing the attributes as <code>Properties</code>.
	 * If the method cannot be found a {@link NoSuchMethodException} is thrown.
	 */
	public Object startElement(Object target, String uri, String localName, String qName, Attributes attributes) throws Throwable {
		
		String tagName=getElementName(localName, qName);
		currentElement.addLast(tagName);
		String methodName = toMethodName("start-" + tagName);
		try {
			Method method = target.getClass().getMethod(methodName, new Class[]{Properties.class});
			Properties prop = attributesToProperties(attributes);
			return method.invoke(target, new Object[]{prop});			
		} catch (InvocationTargetException ex) {
						
			throw ex.getTargetException();
			
		} catch (IllegalAccessException ex) {
			//normally there shouldn't occur
			throw new SAXException("No esta permitido invocar el metodo "+methodName+" sobre el handler", ex);
			
		} catch (NoSuchMethodException ex) {
			
			throw ex;
			
		}
	}
	
	/**
	 * Invokes on <code>target</code> the method named after "end-" + element name
	 * and always removes the last element from <code>currentElement</code>.
	 * If the method cannot be found a {@link NoSuchMethodException} is thrown.
	 */
	public Object endElement(Object target, String uri, String localName, String qName) throws Throwable {
		
		String methodName = toMethodName("end-"+getElementName(localName, qName));
		try {
			Method method = target.getClass().getMethod(methodName, new Class[]{});
			return method.invoke(target,new Object[]{});			
		} catch (InvocationTargetException ex) {
						
			throw ex.getTargetException();
			
		} catch (IllegalAccessException ex) {
			//normally there shouldn't occur
			throw new SAXException("No esta permitido invocar el metodo "+methodName+" sobre el handler", ex);
			
		} catch (NoSuchMethodException ex) {
			
			throw ex;
			
		} finally {
			
			//regardless of any further processing, should remove the element
			currentElement.removeLast();
			
		}
		
	}
	
	/**
	 * Invokes the method named after "text-" + current element name with a
	 * <code>String</code> holding the given characters.
	 * 
	 * @return the value returned by the invoked method
	 * @throws Throwable if the invoked method fails or cannot be found
	 */
	public Object characters(Object target, char[] chars, int start, int length) throws Throwable {

		String localName = (String)currentElement.getLast();
		String text = new String(chars, start, length);
		String methodName = toMethodName("text-"+localName);
		try {
			Method method = target.getClass().getMethod(methodName, new Class[]{String.class});
			return method.invoke(target,new Object[]{text});			
		} catch (InvocationTargetException ex) {
						
			throw ex.getTargetException();
			
		} catch (IllegalAccessException ex) {
			//normally there shouldn't occur
			throw new SAXException("No esta permitido invocar el metodo "+methodName+" sobre el handler", ex);
			
		} catch (NoSuchMethodException ex) {
			
			throw ex;
			
		}

	}
	
    public void warning (SAXParseException exception)
        throws SAXException {
    	
    	log.warn("", exception);
    	
    }
    
    /**
     * Se invoca en caso de detectar un error en el XML.<br/>
     * 
     */
    public void error(SAXParseException exception) throws SAXException {

    	error("", exception);
    	
    }
	
	/**
	 * Invokes the {@link AbstractHandler#fatalError(String, Throwable)} and rethrows
	 * the <code>exception</code> parameter.
	 * 
	 * @param exception
	 * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	public void fatalError(SAXParseException exception) throws SAXException {

		fatalError("", exception);

		throw exception;
		
	}
	
	protected void warning(String msg) {
		log.warn(msg);
	}
	
	/**
	 * Log error recibido con el mensaje 
	 * 
	 * @param string
	 * @param ex
	 */
	protected void error(String string, Throwable ex) {
		log.error(string, ex);
	}
	
	protected void fatalError(String msg, Throwable ex) {
		log.fatal(msg, ex);
	}

	protected String toMethodName(String t) {
			return StringToMethodNameConverter.convertTo(t);
	}
	

	/**
	 *  Returns the localName if its trimmed length>0 otherwise returns the qName parameter
	 * 
	 * @param localName the string returned from call to getLocalName() method 
	 *        of <code>org.xml.sax.Attributes</code> interface.
	 * @param qName the string returned from call to getQName() method 
	 *        of <code>org.xml.sax.Attributes</code> interface.
	 */
	protected String getElementName(String localName, String qName) {
		return (localName.trim().length()>0)?localName:qName;
	}
	
	/**
	 * Copies the attributes into a <code>Properties</code>, keyed by attribute name.
	 */
	protected Properties attributesToProperties(Attributes att){

		int count=att.getLength(); 
		String name;
		String value;
		Properties prop=new Properties();
		
		
		for(int i=0; i<count; i++){
			
			name = getElementName(att.getLocalName(i), att.getQName(i));
			value=att.getValue(i);
			prop.setProperty(name, value) ;
			
		}
				
		return prop;
		
	}
	
	protected LinkedList currentElement;
	

}
