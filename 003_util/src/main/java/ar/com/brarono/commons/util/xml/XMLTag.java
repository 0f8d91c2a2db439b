/*
 * Models one XML element as a Swing tree node: parent, children and depth come from
 * DefaultMutableTreeNode, and this class adds a name, namespace URI, text data, attributes and raw
 * namespace declarations. Attributes live in one Properties map, and a second map holds each
 * attribute's namespace URI under the same key; setProperty and removeProperty keep the two in
 * step. Trees are searched by element name, copied deeply and written back as indented XML into a
 * StringBuilder or to a stream. The traversals cast each child node, so every child must be an
 * XMLTag.
 */
package ar.com.brarono.commons.util.xml;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class XMLTag extends DefaultMutableTreeNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nsUri = null;

	private String name = null;

	private String data = null;

	/**
	 * Written verbatim after the attributes when serializing, with no separator added, so each
	 * entry carries its own leading space.
	 */
	private List<String> nsDeclarations = new ArrayList<>();

	private Properties properties = new Properties();

	/**
	 * Namespace URI per attribute name, parallel to properties; an attribute missing here reads
	 * back as the empty string.
	 */
	private Properties propertiesNsUri = new Properties();

	public XMLTag(final String name) {
		this(name, new Properties(), null);
	}

	public XMLTag(final String name, final Properties properties) {
		this(name, properties, null);
	}

	public XMLTag(final String name, final String data) {
		this(name, new Properties(), data);
	}

	public XMLTag(final String name, final Properties properties, final String data) {
		this.setName(name);
		this.setProperties(properties);
		this.setData(data);
	}

	/**
	 * Copies the name, namespace URI, data and each attribute with its namespace URI, then
	 * recursively copies every child, so the new tree shares no nodes with the source and has no
	 * parent.
	 */
	public XMLTag(final XMLTag copyFrom) {
		this(copyFrom.getName());
		this.setNsUri(copyFrom.getNsUri());
		this.setData(copyFrom.getData());
		final Iterator attrs = copyFrom.getProperties().keySet().iterator();
		while (attrs.hasNext()) {
			final String attr = (String) attrs.next();
			this.setProperty(copyFrom.getPropertyNsUri(attr), attr, copyFrom.getProperty(attr));
		}
		final Enumeration<TreeNode> children = copyFrom.children();
		while (children.hasMoreElements()) {
			final XMLTag child = (XMLTag) children.nextElement();
			final XMLTag clonedChild = new XMLTag(child);
			this.add(clonedChild);
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Properties getProperties() {
		return this.properties;
	}

	/**
	 * Replacing the attribute map also discards every recorded attribute namespace, which must
	 * then be set again through setProperty(nsUri, name, value).
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
		this.propertiesNsUri = new Properties();
	}

	public String getProperty(final String name) {
		return this.properties.getProperty(name);
	}

	public String getProperty(final String name, final String def) {
		return this.properties.getProperty(name, def);
	}

	/**
	 * An attribute without a recorded namespace URI gives the empty string, as setProperty(name,
	 * value) records.
	 */
	public String getPropertyNsUri(final String name) {
		return this.propertiesNsUri.getProperty(name, "");
	}

	public void setProperty(final String name, final String value) {
		this.setProperty("", name, value);
	}

	public void setProperty(final String nsUri, final String name, final String value) {
		this.properties.setProperty(name, value);
		this.propertiesNsUri.setProperty(name, nsUri);
	}

	public void removeProperty(final String name) {
		this.properties.remove(name);
		this.propertiesNsUri.remove(name);
	}

	/**
	 * Falls back to dflt when data is null or empty; for example, data "" with dflt "x" gives "x".
	 */
	public String getData(final String dflt) {
		return (data != null) && !"".equals(data) ? data : dflt;
	}

	public String getData() {
		return this.data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Treats null data as nothing, so the first call simply stores moreData and later calls
	 * concatenate.
	 */
	public void appendToData(final String moreData) {
		if (data != null) {
			data += moreData;
		} else {
			data = moreData;
		}
	}

	public void saveToStringBuilder(final StringBuilder builder) {
		// Indents one tab per level below the first, so the root (level 0) and its children (level
		// 1) get no indent and a level 3 tag gets two tabs.
		String tabs = StringUtils.repeat("\t", Math.max(0, this.getLevel() - 1));
		builder.append(tabs).append("<").append(this.getName());
		if (this.getProperties().size() > 0) {
			final Enumeration<Object> names = this.getProperties().keys();
			while (names.hasMoreElements()) {
				final String name = (String) names.nextElement();
				// Values are escaped for XML 1.0; names are written as is, with a space before the
				// equals sign, in the map's key order.
				builder.append(" ").append(name).append(" =\"").append(StringEscapeUtils.escapeXml10(this.getProperty(name))).append("\"");
			}
		}
		for (String ns : nsDeclarations) {
			builder.append(ns);
		}
		// A tag with children writes them nested and leaves out its own data; a childless tag
		// writes its escaped data inline, or self-closes when data is null or empty.
		if (this.getChildCount() > 0) {
			builder.append(">\n");
			final Enumeration<TreeNode> childs = this.children();
			while (childs.hasMoreElements()) {
				final XMLTag tag = (XMLTag) childs.nextElement();
				tag.saveToStringBuilder(builder);
			}
			builder.append(tabs).append("</").append(this.getName()).append(">\n");
		} else if (StringUtils.isNotEmpty(this.getData())) {
			builder.append(">").append(StringEscapeUtils.escapeXml10(this.getData())).append("</").append(this.getName()).append(">\n");
		} else {
			builder.append("/>\n");
		}
	}

	/**
	 * Flushes the wrapping PrintWriter so the buffered text reaches out; the stream itself stays
	 * open.
	 */
	public void saveToStream(final PrintStream out) {
		final PrintWriter writer = new PrintWriter(out);
		this.saveToStream(writer);
		writer.flush();
	}

	public void saveToStream(final PrintWriter out) {
		// Unlike saveToStringBuilder, indents one tab per full level, so the root has no indent
		// and its children get one tab.
		String tabs = "";
		for (int i = 0; i < this.getLevel(); i++) {
			tabs += "\t";
		}
		out.print(tabs + "<" + this.getName());
		if (this.getProperties().size() > 0) {
			final Enumeration names = this.getProperties().keys();
			while (names.hasMoreElements()) {
				final String name = (String) names.nextElement();
				out.print(" " + name + "=\"" + StringEscapeUtils.escapeXml10(this.getProperty(name)) + "\"");
			}
		}
		for (String ns : nsDeclarations) {
			out.print(ns);
		}
		if (this.getChildCount() > 0) {
			out.println(">");
			final Enumeration<TreeNode> childs = this.children();
			while (childs.hasMoreElements()) {
				final XMLTag tag = (XMLTag) childs.nextElement();
				tag.saveToStream(out);
			}
			out.println(tabs + "</" + this.getName() + ">");
		} else if ((this.getData() != null) && (this.getData().length() > 0)) {
			out.println(">" + StringEscapeUtils.escapeXml10(this.getData()) + "</" + this.getName() + ">");
		} else {
			out.println("/>");
		}
	}

	/**
	 * Searches the whole subtree and returns the first match in depth-first order, or null when
	 * nothing matches.
	 */
	public XMLTag getItem(String name) {
		final ArrayList<XMLTag> v = this.getItems(name, true);
		return v.size() > 0 ? v.get(0) : null;
	}

	public XMLTag getItem(final String name, boolean recursive) {
		final ArrayList<XMLTag> v = this.getItems(name, recursive);
		return v.size() > 0 ? v.get(0) : null;
	}

	public XMLTag getOptionalItem(String name) {
		final ArrayList<XMLTag> v = this.getItems(name);
		return v != null && v.size() > 0 ? v.get(0) : null;
	}

	/**
	 * Looks only at direct children; a null name matches every child, and names compare ignoring
	 * case.
	 */
	public ArrayList<XMLTag> getFirstLevelItems(final String name) {
		final ArrayList<XMLTag> items = new ArrayList<>();
		if (this.getChildCount() > 0) {
			final Enumeration<TreeNode> childs = this.children();
			while (childs.hasMoreElements()) {
				final XMLTag tag = (XMLTag) childs.nextElement();
				if (name == null || tag.getName().equalsIgnoreCase(name)) {
					items.add(tag);
				}
			}
		}
		return items;
	}

	public ArrayList<XMLTag> getItems(final String name) {
		return this.getItems(name, true);
	}

	public ArrayList<XMLTag> getItems(final String name, boolean recursive) {
		return this.getItems(null, name, recursive);
	}

	/**
	 * Adds each child whose name matches ignoring case and, when nsUri is given, whose namespace
	 * URI equals it exactly; then, if recursive, adds that child's own matches, so a match
	 * precedes those below it. A null nsUri accepts any namespace, including none, and name must
	 * not be null. The tag itself is never included.
	 */
	public ArrayList<XMLTag> getItems(final String nsUri, final String name, boolean recursive) {
		final ArrayList<XMLTag> items = new ArrayList<>();
		if (this.getChildCount() > 0) {
			final Enumeration<TreeNode> childs = this.children();
			while (childs.hasMoreElements()) {
				final XMLTag tag = (XMLTag) childs.nextElement();
				if (name.equalsIgnoreCase(tag.getName())) {
					if (nsUri == null || (tag.getNsUri() != null && tag.getNsUri().equals(nsUri))) {
						items.add(tag);
					}
				}
				if (recursive) {
					items.addAll(tag.getItems(nsUri, name, recursive));
				}
			}
		}
		return items;
	}

	public List<XMLTag> getFirstLevelChildren() {
		final List<XMLTag> result = new ArrayList<>();
		final Enumeration<TreeNode> childs = this.children();
		if (childs != null) {
			while (childs.hasMoreElements()) {
				final XMLTag tag = (XMLTag) childs.nextElement();
				result.add(tag);
			}
		}
		return result;
	}

	public XMLTag getFirstLevelChild() {
		XMLTag result = null;
		final Enumeration<TreeNode> childs = this.children();
		if (childs != null && childs.hasMoreElements()) {
			result = (XMLTag) childs.nextElement();
		}
		return result;
	}

	/**
	 * Returns null for a root, or when the parent node is not an XMLTag.
	 */
	public XMLTag getParentTag() {
		return this.getParent() != null && this.getParent() instanceof XMLTag ? (XMLTag) this.getParent() : null;
	}

	/**
	 * Builds the path from the root down, each step being a name followed by its attributes in
	 * brackets; for example, an item with id=3 under a root without attributes gives
	 * root[]/item[id=3;]. Attribute order follows the map's key order.
	 */
	public String getNamePath() {
		String namePath = this.getName() + "[";
		for (Object key : this.getProperties().keySet()) {
			namePath += (String) key + "=" + this.getProperty((String) key) + ";";
		}
		namePath += "]";
		XMLTag parentTag = this.getParentTag();
		if (parentTag != null) {
			namePath = parentTag.getNamePath() + "/" + namePath;
		}
		return namePath;
	}

	@Override
	public String toString() {
		return this.toString('\n');
	}

	/**
	 * Shows this tag alone: sep separates the name and the attributes, children are not shown, and
	 * null data prints as the text null.
	 */
	public String toString(final char sep) {
		StringBuilder retr = new StringBuilder();
		retr.append("<").append(this.getName()).append(sep);
		final Enumeration<Object> keys = this.getProperties().keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			retr.append(key).append("=").append(this.getProperty(key)).append(sep);
		}
		retr.append(">\n");
		retr.append(this.getData()).append("\n");
		retr.append("</").append(this.getName()).append(">");
		return retr.toString();
	}

	public String getNsUri() {
		return nsUri;
	}

	public void setNsUri(String nsUri) {
		this.nsUri = nsUri;
	}

	public XMLTag deepClone() {
		XMLTag result = new XMLTag(this.getName());
		result.setNsUri(this.getNsUri());
		result.setData(this.getData());
		final Iterator attrs = this.getProperties().keySet().iterator();
		while (attrs.hasNext()) {
			final String attr = (String) attrs.next();
			result.setProperty(this.getPropertyNsUri(attr), attr, this.getProperty(attr));
		}
		final Enumeration<TreeNode> children = this.children();
		while (children.hasMoreElements()) {
			final XMLTag child = (XMLTag) children.nextElement();
			final XMLTag clonedChild = child.deepClone();
			result.add(clonedChild);
		}
		return result;
	}

	/**
	 * Compares only this node's own name, namespace, data, attributes, attribute namespaces and
	 * declarations; children and parent are ignored, so tags with different subtrees can be equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		XMLTag other = (XMLTag) obj;
		if (data == null) {
			if (other.data != null) {
				return false;
			}
		} else if (!data.equals(other.data)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (nsDeclarations == null) {
			if (other.nsDeclarations != null) {
				return false;
			}
		} else if (!nsDeclarations.equals(other.nsDeclarations)) {
			return false;
		}
		if (nsUri == null) {
			if (other.nsUri != null) {
				return false;
			}
		} else if (!nsUri.equals(other.nsUri)) {
			return false;
		}
		if (properties == null) {
			if (other.properties != null) {
				return false;
			}
		} else if (!properties.equals(other.properties)) {
			return false;
		}
		if (propertiesNsUri == null) {
			if (other.propertiesNsUri != null) {
				return false;
			}
		} else if (!propertiesNsUri.equals(other.propertiesNsUri)) {
			return false;
		}
		return true;
	}

	/**
	 * Hashes the same fields that equals compares; they are mutable, so the hash changes when data
	 * or attributes change.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((nsDeclarations == null) ? 0 : nsDeclarations.hashCode());
		result = prime * result + ((nsUri == null) ? 0 : nsUri.hashCode());
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		result = prime * result + ((propertiesNsUri == null) ? 0 : propertiesNsUri.hashCode());
		return result;
	}

	/**
	 * Returns the live list, so entries that callers add show up in later serialization and in
	 * equals.
	 */
	public List<String> getNsDeclarations() {
		return nsDeclarations;
	}
}
