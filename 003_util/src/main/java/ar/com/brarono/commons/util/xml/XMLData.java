package ar.com.brarono.commons.util.xml;

import ar.com.brarono.commons.util.InvalidArgumentException;
import ar.com.brarono.commons.util.ObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreeNode;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLData {
	/**
	 * Logger estatico de la clase
	 */
	private static final Logger log = LogManager.getLogger(XMLData.class);
	
	/** Prefijo usado para el namespace <code>xmlinclude</code> */
	private static final String PREFIX_XMLI = "xmli";

	/**
	 * Namespace reservado para uso de XMLData. <br>
	 * 
	 * Define el namespace reservado para ser usado con el prefijo <code>
	 * xmli</code> <br>
	 * cuando se define <code>useNamespaces</code> en <code>true</code>.
	 * 
	 * <p>
	 * Ejemplo de uso: declarar este namespace con el prefijo <code>xmli</code>
	 * en el tag raiz y agregar un tag <code>xmli:include</code> con el
	 * atributo <code>href</code> apuntando al archivo a incluir.
	 */
	private static final String NS_XMLI = "http://brarono.com.ar/xmlinclude/1.0";

	/**
	 * Clase que representa los datos XML contenidos.
	 */
	private XMLTag data = null;

	/** Flag para usar namespaces. */
	private boolean useNamespaces = false;

	/** Carpeta base para recursos de la aplicacion */
	private File resourcesUrl = null;

	/**
	 * Parsea el string recibido y lo vuelca en memoria.
	 */
	public void parseFromString(String data) throws XMLDataException {
		ByteArrayInputStream dataStr = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
		parse(dataStr);
	}

	/**
	 * Parsea el input stream recibido en memoria.
	 */
	private void parse(InputStream inStream) throws XMLDataException {

		// Limpiamos los datos
		this.data = null;

		SAXParserFactory spf;

		// Obtenemos el parser del XML
		try {
			spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// No se resuelven entidades externas
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();

			Reader reader = new Reader();

			// Parseamos.
			try {
				saxParser.parse(inStream, reader);

				// Almacenamos en los datos en nuestra estructura.
				this.data = reader.getTop();
			} catch (SAXException e) {
				// Errors while parsing or reading are raised as non-fatal; only parser creation
				// and configuration failures below are fatal.
				throw new XMLDataException("Error al parsear el stream", e,
						false);
			} catch (IOException e) {
				throw new XMLDataException("Error al leer el stream", e, false);
			}
		} catch (ParserConfigurationException e) {
			throw new XMLDataException("Error de configuracion del parser", e,
					true);
		} catch (SAXException e) {
			throw new XMLDataException("Error al inicializar el parser", e,
					true);
		}
	}

	/**
	 * Parsea el archivo recibido y lo vuelca en memoria.
	 */
	public void parse(String xmlDocument) throws XMLDataException {
		parse(xmlDocument, true, Integer.valueOf(0));
	}

	/**
	 * Parsea el archivo recibido y lo vuelca en memoria.
	 */
	public void parse(String xmlDocument, boolean doIncludes)
			throws XMLDataException {
		parse(xmlDocument, doIncludes, Integer.valueOf(0));
	}

	/**
	 * Parsea el archivo recibido y lo vuelca en memoria.
	 * 
	 * @param xmlDocument
	 *            Path al archivo XML.
	 * @param doIncludes
	 *            Define si se procesan o no los includes.
	 * @param skipLines
	 *            Si es mayor a cero, el archivo se parsea desde un stream.
	 */
	public void parse(String xmlDocument, boolean doIncludes, Integer skipLines)
			throws XMLDataException {

		// Limpiamos los datos
		this.data = null;

		SAXParserFactory spf;
		File parentFile = null;

		// Obtenemos el parser del XML
		try {
			spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// No se resuelven entidades externas
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();

			Reader reader = new Reader();

			// Parseamos.
			try {
				// The parent folder is taken before parsing so that include hrefs resolve against
				// the document's own folder even when parsing fails later.
				File xmlDocumentFile = new File(xmlDocument);
				parentFile = xmlDocumentFile.getParentFile();

				// A positive skipLines only switches to parsing through a stream; null, zero or
				// negative values parse the File directly.
				if (skipLines != null && skipLines.intValue() > 0) {
					try (InputStream is = new FileInputStream(xmlDocumentFile)) {
						saxParser.parse(is, reader);
					}
				} else {
					saxParser.parse(xmlDocumentFile, reader);
				}
			} catch (SAXException e) {
				throw new XMLDataException("Error al parsear el documento ["
						+ xmlDocument + "]", e, false);
			} catch (IOException e) {
				throw new XMLDataException("Error al leer el documento ["
						+ xmlDocument + "]", e, false);
			}

			// Almacenamos en los datos en nuestra estructura.
			this.data = reader.getTop();
		} catch (SAXException ex) {
			throw new XMLDataException(
					"Error al inicializar el parser para el documento ["
							+ xmlDocument + "]", ex, true);
		} catch (ParserConfigurationException ex) {
			throw new XMLDataException(
					"Error de configuracion en el parser para el documento ["
							+ xmlDocument + "]", ex, true);
		}

		if (doIncludes) {
			// Resolvemos los includes.
			try {
				// Include resolution runs after the tree is built and replaces this document's
				// root with the merged model, with xmli tags and attributes removed.
				resolveIncludes(parentFile, true);
			} catch (Exception ex) {
				throw new XMLDataException(
						"Error de resolucion de includes en el parser para el documento ["
								+ xmlDocument + "]", ex, true);
			}
		}
	}

	/**
	 * Hace las inclusiones y modificaciones a incluir necesarias.
	 */
	public void resolveIncludes(File parentFile, boolean doCleanupImportTags)
			throws XMLDataException {
		// The included model becomes the base and this document is applied onto it as a set of
		// edits.
		XMLData model = getIncludedModel(parentFile);

		if (model != null) {
			// Creamos los filtros de match entre nodos.
			Map includeMatchKeys = new HashMap();
			addIncludeKeys(includeMatchKeys, model.getRoot());
			// Keys from this document are added after the model's, so for the same element name
			// they replace the model's key.
			addIncludeKeys(includeMatchKeys, getRoot());

			// Efectivamente aplicamos las ediciones a realizar.
			applyIncludeEdits(includeMatchKeys, model, null, getRoot(), null,
					new HashSet());

			// Cambiamos el raiz del modelo.
			data = model.getRoot();

			if (doCleanupImportTags) {
				// Limpiamos tags con includes
				cleanupImportTags(data);
			}
		}
	}

	/**
	 * Remuevo tags de XML include, de nodos con otros TAGs y de los TAGs.
	 * 
	 * Se iteran todos los nodos del tag recibido en busca de TAGs con include
	 * Una vez terminado de procesar cada nodo, se remueven del padre (XMLTag) 
	 * los TAGs con includes.   
	 * 
	 * @param tag XMLTag del cual queremos remover TAGs y sus propiedades.
	 * 
	 */
	private void cleanupImportTags(XMLTag tag) {
		// Tags are collected first and detached after the walk, because detaching during the
		// breadth-first enumeration would alter the tree being walked.
		List toCleanup = new ArrayList();

		// Obtengo todos los tags del namespace xmlinclude
		for (Enumeration childrenEnum = tag.breadthFirstEnumeration(); childrenEnum.hasMoreElements();) {
			XMLTag childTag = (XMLTag) childrenEnum.nextElement();

			if (childTag.getNsUri() != null && childTag.getNsUri().equals(NS_XMLI)) {
				toCleanup.add(childTag);
			} else {
				// Si no es un include, noto si tiene atributos de include
				// y los remuevo.
				for (Iterator attrs = new ArrayList(childTag.getProperties().keySet()).iterator(); attrs.hasNext();) {
					String attr = (String) attrs.next();

					if (NS_XMLI.equals(childTag.getPropertyNsUri(attr))) {
						childTag.removeProperty(attr);
					}
				}
			}
		}

		// Remuevo todos los Tags de formato xml con includes.
		for (Iterator i = toCleanup.iterator(); i.hasNext();) {
			XMLTag element = (XMLTag) i.next();
			element.removeFromParent();
		}
	}

	/**
	 * Procesamos los elementos <code>key</code> para definir la regla de
	 * comparacion de nodos.
	 */
	private void addIncludeKeys(Map includeKeys, XMLTag tag) {
		String key = getXmliTagNameResolvingNamespaces("key");
		List keys = tag.getItems(NS_XMLI, key, true);

		for (Iterator keysIterator = keys.iterator(); keysIterator.hasNext();) {
			XMLTag keyTag = (XMLTag) keysIterator.next();

			String keyElement = keyTag.getProperty("element");
			String keyAttributes = keyTag.getProperty("attributes");

			if (keyElement == null) {
				throw new InvalidArgumentException(
						"Falta atributo 'element' para comparar tags");
			}

			if (keyAttributes == null) {
				throw new InvalidArgumentException(
						"Falta atributo 'attributes' para comparar tags");
			}

			Set attributesSet = new HashSet();
			// The list is split on commas without trimming, so "id, name" yields the attribute "
			// name" with a leading space.
			String[] attributes = keyAttributes.split(",");

			for (int i = 0; i < attributes.length; i++) {
				attributesSet.add(attributes[i]);
			}

			// A second key for the same element replaces the first.
			includeKeys.put(keyElement, attributesSet);
		}
	}

	private XMLData loadIncludedModel(File parentFile, XMLTag includeTag)
			throws XMLDataException {

		String includeResourceUri = includeTag.getProperty("href");

		if (includeResourceUri == null) {
			throw new InvalidArgumentException(
					"Falta atributo 'href' para incluir modelo");
		}

		XMLData result = new XMLData();
		result.setUseNamespaces(isUseNamespaces());

		// The href is relative to the including document's folder.
		File includedFile = new File(parentFile, includeResourceUri);
		// The included file is parsed without includes and then resolved separately with its own
		// folder, keeping its xmli tags until the outermost document cleans up.
		result.parse(includedFile.getAbsolutePath(), false);

		// Resolvemos subincludes
		result.resolveIncludes(includedFile.getParentFile(), false);

		return result;
	}

	private XMLData getIncludedModel(File parentFile) throws XMLDataException {
		XMLData result = null;

		XMLTag root = getRoot();
		String include = getXmliTagNameResolvingNamespaces("include");
		List includeTags = root.getItems(NS_XMLI, include, true);

		// The first include becomes the base; each later one is appended to the base root as a new
		// include tag and resolved there, so the later file becomes the base and everything merged
		// so far is applied onto it. Later hrefs stay relative to this document's folder.
		while (includeTags != null && !includeTags.isEmpty()) {
			XMLTag includeTag = (XMLTag) includeTags.get(0);

			if (result == null) {
				result = loadIncludedModel(parentFile, includeTag);
			} else {
				XMLTag newInclude = new XMLTag(include, includeTag
						.getProperties());
				newInclude.setNsUri(NS_XMLI);
				result.getRoot().add(newInclude);

				result.resolveIncludes(parentFile, false);
			}

			// Removing the tag from the list ends the loop; removing it from the tree keeps it out
			// of the edits applied later.
			includeTags.remove(includeTag);
			includeTag.removeFromParent();
		}

		return result;
	}

	/**
	 * Returns an attribute only when it belongs to the xmli namespace; a plain "override" or
	 * "match" attribute is treated as absent.
	 */
	private String getIncludeProperty(XMLTag tag, String propertyName) {
		String property = tag.getProperty(propertyName);

		if ((property != null) && !NS_XMLI.equals(tag.getPropertyNsUri(propertyName))) {
			property = null;
		}

		return property;
	}

	/**
	 * Applies one tag of this document onto the model. Override modes: "declared" by default,
	 * "delete" removes every match, "add" always inserts, "duplicate" inserts a clone of a chosen
	 * sibling, "all" clears the matched node's children and becomes the default for all
	 * descendants.
	 */
	private void applyIncludeEdits(Map includeKeys, XMLData model,
			XMLTag modelContext, XMLTag tag, String defaultOverride,
			Set alreadyEdited) throws XMLDataException {
		String tagOverride = getIncludeProperty(tag, "override");

		if (tagOverride == null) {
			tagOverride = ((defaultOverride == null) ? "declared"
					: defaultOverride);
		}

		List editPoints = getIncludeEditPoints(includeKeys, model,
				modelContext, tag, tagOverride, alreadyEdited);

		if (tagOverride.equals("delete")) {
			for (Iterator toDelete = editPoints.iterator(); toDelete.hasNext();) {
				XMLTag deleteTag = (XMLTag) toDelete.next();
				deleteTag.removeFromParent();
			}
		} else {
			// Every mode except "delete" must resolve to at most one model tag, otherwise the edit
			// is ambiguous and the whole include fails.
			if (editPoints.size() > 1) {
				String msg = "Se selecciono mas de un tag para modificar '" 
					+ tag.getNamePath();
				log.error(msg);
				log.error("Verificar en cada archivo incluido que esta clave no esta mas de una vez declarada.");
				log.error(editPoints);
				
				throw new InvalidArgumentException(msg);
			} else if (!editPoints.isEmpty()) {
				XMLTag newContext = (XMLTag) editPoints.get(0);

				if (tagOverride.equals("all")) {
					newContext.removeAllChildren();
					defaultOverride = "all";
				}

				for (Iterator attrs = tag.getProperties().keySet().iterator(); attrs
						.hasNext();) {
					String attr = (String) attrs.next();
					// Attributes overwrite the model's, including xmli ones that cleanup removes
					// later.
					newContext.setProperty(tag.getPropertyNsUri(attr), attr,
							tag.getProperty(attr));
				}

				// Text is replaced, not merged, so a tag without text clears the model tag's text.
				newContext.setData(tag.getData());

				// A fresh set per parent keeps two sibling tags from editing the same model child,
				// while siblings of other parents start empty.
				Set editedChildren = new HashSet();
				for (Enumeration e = tag.children(); e.hasMoreElements();) {
					XMLTag child = (XMLTag) e.nextElement();
					applyIncludeEdits(includeKeys, model, newContext, child,
							defaultOverride, editedChildren);
				}

				// Marked after its children so later siblings in the same parent cannot select it
				// again.
				alreadyEdited.add(newContext);
			}
		}
	}

	private List<XMLTag> getIncludeEditPoints(Map includeKeys, XMLData model,
			XMLTag modelContext, XMLTag tag, String tagOverride,
			Set alreadyEdited) throws XMLDataException {
		List<XMLTag> result = new ArrayList<XMLTag>();

		if (modelContext != null) {
			// "add" skips matching so a new tag is always inserted.
			if (!tagOverride.equals("add")) {
				String forcedMatch = getIncludeProperty(tag, "match");
				List<XMLTag> candidates = modelContext.getItems(tag.getName(), false);

				// With xmli:match only the attr=value criterion decides, ignoring keys.
				if (forcedMatch != null) {
					XMLTag tagToMatch = matchSiblingNode(tag, candidates,
							"match");
					if (tagToMatch != null) {
						result.add(tagToMatch);
					}
				} else {
					for (Iterator<XMLTag> candidatesIter = candidates.iterator(); candidatesIter
							.hasNext();) {
						XMLTag candidate = candidatesIter.next();

						if (matchIncluded(includeKeys, candidate, tag,
								alreadyEdited)) {
							result.add(candidate);
						}
					}
				}
			}

			// Nothing matched: a new model tag is created. Children and text are not copied here;
			// the recursion in applyIncludeEdits fills them.
			if (result.isEmpty() && !tagOverride.equals("delete")) {
				XMLTag clonedTag = null;

				if (tagOverride.equals("duplicate")) {
					List<XMLTag> candidates = modelContext.getItems(tag.getName(), false);
					XMLTag tagToClone = matchSiblingNode(tag, candidates, "duplicate");

					if (tagToClone != null) {
						clonedTag = tagToClone.deepClone();
					}
				}

				if (clonedTag == null) {
					clonedTag = new XMLTag(tag.getName());
					clonedTag.setNsUri(tag.getNsUri());

					for (Iterator attrs = tag.getProperties().keySet()
							.iterator(); attrs.hasNext();) {
						String attr = (String) attrs.next();
						clonedTag.setProperty(tag.getPropertyNsUri(attr), attr,
								tag.getProperty(attr));
					}
				}

				addIncludeEditPoint(modelContext, clonedTag);
				result.add(clonedTag);
			}
		} else {
			// The roots are paired by name only, since there is no context to search.
			if (!tag.getName().equals(model.getRoot().getName())) {
				throw new InvalidArgumentException(
						"El tag raiz del XML incluido debe ser el mismo");
			}

			result.add(model.getRoot());
		}
		return result;
	}

	private void addIncludeEditPoint(XMLTag modelContext, XMLTag tag)
			throws XMLDataException {
		// No existe coincidencia, intentamos insertarlo segun la
		// definicion before

		List mismoNombre = modelContext.getItems(tag.getName(), false);
		XMLTag insertBefore = matchSiblingNode(tag, mismoNombre, "before");

		// Position rule: before the sibling chosen by xmli:before, else after the last same-named
		// sibling, else at the end. Example: same-named siblings at indexes 2 and 5 and no before
		// gives index 6.
		int insertBeforeIndex = ((insertBefore != null)
				? modelContext.getIndex(insertBefore)
				: (!mismoNombre.isEmpty())
						? (modelContext
								.getIndex((XMLTag) mismoNombre.get(mismoNombre.size() - 1)) + 1)
						: -1);

		if (insertBeforeIndex < 0) {
			modelContext.add(tag);
		} else {
			modelContext.insert(tag, insertBeforeIndex);
		}
	}

	private XMLTag matchSiblingNode(XMLTag tag, List mismoNombre,
			String keyProperty) throws XMLDataException {
		XMLTag result = null;

		String keyPropertyValue = getIncludeProperty(tag, keyProperty);

		if (keyPropertyValue != null) {
			// Format is "attr=value,attr=value". String.split drops trailing empty parts, so
			// "attr=" gives one part and is rejected, as is a value containing "=".
			String[] terms = keyPropertyValue.split(",");
			String[][] attrValuePairs = new String[terms.length][];

			for (int i = 0; i < terms.length; i++) {
				attrValuePairs[i] = terms[i].split("=");

				if (attrValuePairs[i].length != 2) {
					throw new XMLDataException("xmli:" + keyProperty
							+ " invalido '" + keyPropertyValue
							+ "', debe ser 'attr=value,attr=value...'", true);
				}
			}

			// All pairs must match; the first sibling in list order wins, and null is returned
			// when the property is absent or nothing matches.
			for (Iterator tags = mismoNombre.iterator(); tags.hasNext()
					&& (result == null);) {
				XMLTag item = (XMLTag) tags.next();

				boolean found = true;
				int i = 0;

				while (found && (i < terms.length)) {
					found = ObjectUtil.safeEquals(item
							.getProperty(attrValuePairs[i][0]),
							attrValuePairs[i][1]);

					i++;
				}

				if (found) {
					result = item;
				}
			}
		}
		return result;
	}

	private boolean matchIncluded(Map includeKeys, XMLTag editCandidate,
			XMLTag tag, Set alreadyEdited) {
		// A model tag edited once by a sibling is never matched again.
		boolean result = !alreadyEdited.contains(editCandidate);

		if (result) {
			Set attrs = (Set) includeKeys.get(tag.getName());

			// Without a declared key every non-xmli attribute of the tag is compared. A tag with
			// no attributes matches any unedited same-named candidate.
			if (attrs == null) {
				attrs = new HashSet(tag.getProperties().keySet());

				for (Iterator i = attrs.iterator(); i.hasNext();) {
					String attr = (String) i.next();

					if (NS_XMLI.equals(tag.getPropertyNsUri(attr))) {
						i.remove();
					}
				}
			}

			for (Iterator i = attrs.iterator(); result && i.hasNext();) {
				String attr = (String) i.next();
				String candidateValue = editCandidate.getProperty(attr);
				String tagValue = tag.getProperty(attr);

				// Both absent counts as equal; absent on one side only does not.
				result = ((candidateValue == null) && (tagValue == null))
						|| (((candidateValue != null) && (tagValue != null))
								&& candidateValue.equals(tagValue));
			}
		}

		return result;
	}

	/**
	 * Devuelve el contenido XML como un InputStream.
	 * 
	 */
	public InputStream toInputStream(boolean header) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.saveToStream(out, header);

		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Devuelve el contenido XML como un InputStream.
	 * 
	 */
	public InputStream toInputStream() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.saveToStream(out);

		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Guarda una estructura XML a un flujo de datos.
	 * 
	 * @param outStream
	 *            Flujo de datos donde se desea guardar la estructura.
	 * @param header
	 *            Define si se desea escribir el header XML.
	 */
	public void saveToStream(OutputStream outStream, boolean header) {

		// A root without child elements counts as empty: nothing is written and the stream is left
		// open.
		if (!this.isEmpty()) {
			final PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));

			if (header) {
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			}

			if (this.data != null) {
				this.data.saveToStream(out);
			}

			out.flush();

			try {
				// cerramos el stream y salimos.
				outStream.close();
			} catch (final IOException e) {
				final Logger log = LogManager.getLogger(this.getClass());
				log.warn("No se pudo cerrar correctamente el stream", e);
			}
		}
	}

	/**
	 * Guarda una estructura XML a un flujo de datos.
	 * 
	 * @param outStream
	 *            Flujo de datos donde se desea guardar la estructura.
	 */
	public void saveToStream(OutputStream outStream) {
		saveToStream(outStream, true);
	}

	/**
	 * Devuelve verdadero si la estructura XML esta vacia o no existe.
	 */
	public boolean isEmpty() {
		return (data == null || data.getChildCount() == 0);
	}

	/**
	 * Devuelve el elemento raiz.
	 */
	public XMLTag getRoot() {
		return (data);
	}

	/**
	 * Obtiene los tags que cumplen con ese criterio, en caso de no haber devuelve vector vacio.
	 * 
	 * Obtiene los tags que cumplen con ese criterio, en caso de no haber 
	 * devuelve vector vacio.
	 * La busqueda se realizara sobre todo el nodo del XML.
	 * 
	 * @param name nombre de los tags a buscar 
	 * 
	 * @return Lista de XMLTag o lista vacia si no se encontro
	 */
	public List<XMLTag> getItems(String name) {
		return getItems(name, true);
	}

	/**
	 * Obtiene los tags que cumplen con ese criterio, en caso de no haber devuelve vector vacio.
	 * 
	 * Obtiene los tags que cumplen con ese criterio, en caso de no haber 
	 * devuelve vector vacio.
	 *  
	 * Puede buscarse solo en un nivel o enumerarlo recursivamente hasta el 
	 * fin del arbol segun el parametro enviado.
	 * 
	 * @param name nombre de los tags a buscar 
	 * @param recursive si es true se busca recursivamente en los hijos, sino
	 * solo se busca en el primer nivel despues de la raiz.
	 * 
	 * @return Lista de XMLTag o lista vacia si no se encontro
	 */
	public List<XMLTag> getItems(String name, boolean recursive) {
		List<XMLTag> ret = null;

		if (data != null) {
			ret = data.getItems(name, recursive);
		} else {
			ret = new ArrayList<XMLTag>();
		}

		return ret;
	}

	/**
	 * Obtiene los TAGs pasados por parametro en forma de HashMap.
	 * 
	 * Lleno un HashMap en el cual se agregan los TAGs encontrados y sus data 
	 * que se encuentren en los hijos del Tag obtenido pero no en forma recursiva.
	 * Es necesario que el XML tenga un tag con el mismo nombre que la variable 'name'
	 * sino se obtiene un nullpointerexception.
	 *	
	 * @param name del TAG padre del cual deseamos obtener los hijos.
	 * @param recursive Define si el TAG padre se busca recursivamente.
	 * 
	 * @return HashMap con los TAGs como key y la data que tiene como valor.
	 */
	public HashMap<String, String> getItemsAsMap(String name, boolean recursive) {
		XMLTag tag = getItem(name, recursive);
		
		HashMap<String, String> tagMap = new HashMap<String, String>();
		
		XMLTag item;
		
		for (Enumeration<TreeNode> childrenEnum = tag.children(); childrenEnum.hasMoreElements();) {
			item = (XMLTag) childrenEnum.nextElement();
			// Children with the same name keep only the last one's text.
			tagMap.put(item.getName(), item.getData());
		}
		
		return tagMap;
	}


	/**
	 * Devuelve el dato del elemento solicitado.
	 * 
	 * Devuelve el dato del elemento solicitado.
	 * La busqueda se hara en todo el arbol del nodo (recursivamente).
	 * 
	 * @param name con el nombre del TAG desde el cual se debe devolver su data.  
	 * 
	 * @return String conteniendo la data del TAG o null si no se encontro.
	 */
	public String getItemData(String name) {
		XMLTag tag = getItem(name);

		return (tag == null) ? null : tag.getData();
	}

	/**
	 * Devuelve la primer instancia del elemento solicitado.
	 * 
	 * Devuelve la primer instancia del elemento solicitado.
	 * La busqueda se realizara sobre todo el nodo del XML.
	 * 
	 * @param name nombre del tag a buscar
	 * 
	 * @return primer XMLTag que cumpla con el nombre o null si no se encontro. 
	 */
	public XMLTag getItem(String name) {
		return getItem(name, true);
	}

	/**
	 * Devuelve la primer instancia del elemento solicitado.
	 * 
	 * Devuelve la primer instancia del elemento solicitado.
	 * Puede buscarse solo en un nivel o enumerarlo recursivamente hasta el 
	 * fin del arbol segun el parametro enviado.
	 * 
	 * @param name nombre del tag a buscar
	 * @param recursive Define si desea buscarse recursivamente en los hijos de 
	 * forma que la busqueda se realice sobre todo el nodo del XML o no recursiva
	 * de forma que muestre todos los hijos que son tags en el primer nivel luego 
	 * del nodo actual
	 * 
	 * @return primer XMLTag que cumpla con el nombre o null si no se encontro.
	 */
	public XMLTag getItem(String name, boolean recursive) {
		List<XMLTag> v = getItems(name, recursive);
		return ((v.size() > 0) ? v.get(0) : null);
	}

	/**
	 * Devuelve el dato del elemento en formato XML.
	 * 
	 * Devuelve el dato del elemento en formato XML.
	 * Para incluir el header (inicio del XML), deberia llamarse a getXMLString(true) 
	 * o utilizarse el getXMLString sin parametros, y para no incluirlo, hacer uso del 
	 * getXMLString(false)
	 * 
	 * @return String con el nodo y sus contenidos en formato XML
	 */
	public String getXMLString() throws XMLDataException {
		return getXMLString(true);
	}

	/**
	 * Devuelve el dato del elemento en formato XML.
	 * 
	 * Devuelve el dato del elemento en formato XML.
	 * Para incluir el header (inicio del XML), deberia llamarse a getXMLString(true) 
	 * o utilizarse el getXMLString sin parametros, y para no incluirlo, hacer uso del 
	 * getXMLString(false)
	 * 
	 * @param header con true para obtener el XML con el header, sino con false
	 * 
	 * @return String con el nodo y sus contenidos en formato XML
	 */
	public String getXMLString(boolean header) throws XMLDataException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		this.saveToStream(outStream, header);

		return (outStream.toString(StandardCharsets.UTF_8));
	}

	/**
	 * Clase encargada de leer los elementos del archivo XML
	 * y almacenarlos en nuestra estructura.
	 */
	public class Reader extends DefaultHandler {
		private XMLTag current = null;

		private List<String> nsDeclarations = new ArrayList<String>();

		public XMLTag getTop() {
			return current;
		}

		public void addNsDeclaration(String prefix, String uri) {
			nsDeclarations.add("\n xmlns:" + prefix + "=\"" + uri + "\" ");
		}

		@Override
		public void startPrefixMapping(String prefix, String uri)
				throws SAXException {
			addNsDeclaration(prefix, uri);
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attrs) {
			boolean useNS = XMLData.this.isUseNamespaces();
			// With namespaces the stored name keeps its prefix, such as "xmli:include", which is
			// why the xmli lookups add the prefix.
			String useName = (useNS) ? name : localName;

			// Creamos el nuevo item segun el archivo XML
			XMLTag item = new XMLTag(useName);
			item.setNsUri(uri);

			// Adicionamos las propiedades seteadas en el XML
			for (int i = 0; i < attrs.getLength(); i++) {
				// Attribute names follow the same prefix rule as the element name.
				item.setProperty(attrs.getURI(i), ((useNS) ? attrs
						.getQName(i) : attrs.getLocalName(i)), attrs.getValue(i));
			}

			// Si tenemos un nodo actual lo agregamos al arbol
			if (current != null) {
				// The first element becomes the root; every later element is attached under the
				// current one.
				current.add(item);
			}

			// seteamos el item actual
			current = item;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			char[] data = new char[length];

			System.arraycopy(ch, start, data, 0, length);

			String itemData = new String(data);

			// SAX may deliver one text node in several chunks, so they are concatenated.
			// Whitespace between elements is kept as text.
			if (itemData.length() > 0) {
				String prevData = current.getData();

				if (prevData != null) {
					current.setData(prevData + itemData);
				} else {
					current.setData(itemData);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			// The root is never left, so getTop returns it after parsing.
			if (current.getParent() != null) {
				current = (XMLTag) current.getParent();

				if (XMLData.this.isUseNamespaces()) {
					// Declarations collected since the last close are attached to the parent of
					// the closing element. When the root closes they are neither attached nor
					// cleared.
					current.getNsDeclarations().addAll(nsDeclarations);
				}

				nsDeclarations.clear();
			}
		}
	}

	// Clase encargada del manejo de errores desde el parser.
	class XMLErrorHandler implements ErrorHandler {
		@Override
		public void error(SAXParseException e) {
			Logger log = LogManager.getLogger(XMLData.class);
			log.error(
					"Error en XML parser en " + e.getPublicId() + " ("
							+ e.getLineNumber() + ", " + e.getColumnNumber()
							+ ")", e);
		}

		@Override
		public void fatalError(SAXParseException e) {
			Logger log = LogManager.getLogger(XMLData.class);
			log.fatal(
					"Error en XML parser en " + e.getPublicId() + " ("
							+ e.getLineNumber() + ", " + e.getColumnNumber()
							+ ")", e);
		}

		@Override
		public void warning(SAXParseException e) {
			Logger log = LogManager.getLogger(XMLData.class);
			log.warn(
					"Error en XML parser en " + e.getPublicId() + " ("
							+ e.getLineNumber() + ", " + e.getColumnNumber()
							+ ")");
		}
	}

	public boolean isUseNamespaces() {
		return useNamespaces;
	}

	public void setUseNamespaces(boolean namespaceAware) {
		this.useNamespaces = namespaceAware;
	}

	public File getResourcesUrl() {
		return resourcesUrl;
	}

	public void setResourcesUrl(File resourcesUrl) {
		this.resourcesUrl = resourcesUrl;
	}

	private String getXmliTagNameResolvingNamespaces(String tagName) {
		// The prefix must be literally "xmli" in the document for these lookups to match when
		// namespaces are used.
		return ((this.isUseNamespaces()) ? PREFIX_XMLI
				+ ":" + tagName : tagName);
	}
}
