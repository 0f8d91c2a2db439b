package ar.com.brarono.commons.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler SAX que pasa cada evento a los metodos del target: &lt;order-line id="1"&gt;5&lt;/order-line&gt;
 * llama startOrderLine(Properties), textOrderLine("5") y endOrderLine(). Un evento sin metodo en
 * el target se saltea; una excepcion del target corta el parseo.
 */
public class XMLDataHandler extends AbstractHandler {

	private final Object target;

	public XMLDataHandler(Object target) {
		this.target = target;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			startElement(target, uri, localName, qName, attributes);
		} catch (Throwable ex) {
			rethrow(ex);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			endElement(target, uri, localName, qName);
		} catch (Throwable ex) {
			rethrow(ex);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			characters(target, ch, start, length);
		} catch (Throwable ex) {
			rethrow(ex);
		}
	}

	private void rethrow(Throwable ex) throws SAXException {
		if (ex instanceof NoSuchMethodException) {
			return;
		}
		if (ex instanceof SAXException) {
			throw (SAXException) ex;
		}
		if (ex instanceof Exception) {
			throw new SAXException((Exception) ex);
		}
		throw (Error) ex;
	}

}
