/*
 * Parses an XML document with SAX, from either an open stream or a file path, and sends every
 * parse event to the XMLDataHandler given at construction, so results end up in that handler
 * rather than being returned. Each call builds a fresh parser with external general and parameter
 * entities switched off. Each failure is wrapped in XMLDataException: parser setup and
 * configuration failures are flagged true, while errors during the parse or read itself are
 * flagged false.
 */
package ar.com.brarono.commons.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLDataNoTree {

	/**
	 * Both parse methods use this field, so the same handler instance receives the events of every
	 * document parsed through this object.
	 */
	private XMLDataHandler xmlDataHandler;

	public XMLDataNoTree(XMLDataHandler xmlDataHandler) {
		this.xmlDataHandler = xmlDataHandler;
	}

	public void parse(InputStream xmlDocument) throws XMLDataException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// External entities are not resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();
			// The inner try catches failures during parsing (SAXException, IOException) apart from
			// the outer ones raised while building the parser, so each gets its own message and
			// flag.
			try {
				saxParser.parse(xmlDocument, xmlDataHandler);
			} catch (SAXException ex) {
				throw new XMLDataException("Error al parsear el documento [" + xmlDocument + "]", ex, false);
			} catch (IOException ex) {
				throw new XMLDataException("Error al leer el documento [" + xmlDocument + "]", ex, false);
			}
		} catch (SAXException ex) {
			throw new XMLDataException("Error al inicializar el parser para el documento [" + xmlDocument + "]", ex, true);
		} catch (ParserConfigurationException ex) {
			throw new XMLDataException("Error de configuracion en el parser para el documento [" + xmlDocument + "]", ex, true);
		}
	}

	public void parse(String xmlDocument) throws XMLDataException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// External entities are not resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();
			try {
				// The string is taken as a file system path, not as XML text.
				saxParser.parse(new File(xmlDocument), xmlDataHandler);
			} catch (SAXException ex) {
				throw new XMLDataException("Error al parsear el documento [" + xmlDocument + "]", ex, false);
			} catch (IOException ex) {
				throw new XMLDataException("Error al leer el documento [" + xmlDocument + "]", ex, false);
			}
		} catch (SAXException ex) {
			throw new XMLDataException("Error al inicializar el parser para el documento [" + xmlDocument + "]", ex, true);
		} catch (ParserConfigurationException ex) {
			throw new XMLDataException("Error de configuracion en el parser para el documento [" + xmlDocument + "]", ex, true);
		}
	}

	/**
	 * Logs each SAX problem at the matching level (error, fatal, warn) with the public identifier,
	 * line and column; only warning leaves out the exception itself.
	 */
	class XMLErrorHandler implements ErrorHandler {

		@Override
		public void error(SAXParseException e) {
			Logger log = LogManager.getLogger(XMLDataNoTree.class);
			log.error("Error en XML parser en " + e.getPublicId() + " (" + e.getLineNumber() + ", " + e.getColumnNumber() + ")", e);
		}

		@Override
		public void fatalError(SAXParseException e) {
			Logger log = LogManager.getLogger(XMLDataNoTree.class);
			log.fatal("Error en XML parser en " + e.getPublicId() + " (" + e.getLineNumber() + ", " + e.getColumnNumber() + ")", e);
		}

		@Override
		public void warning(SAXParseException e) {
			Logger log = LogManager.getLogger(XMLDataNoTree.class);
			log.warn("Error en XML parser en " + e.getPublicId() + " (" + e.getLineNumber() + ", " + e.getColumnNumber() + ")");
		}
	}

}
