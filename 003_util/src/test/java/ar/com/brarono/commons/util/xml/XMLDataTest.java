/*
 * Tests XMLData against XML built from strings and from files in a temporary directory: reading
 * the tree and querying items, round trips through getXMLString with escaped characters, xmli
 * include directives that merge a base file into the including one, and how errors are reported,
 * including the fatal flag. The last two tests drive XMLDataNoTree with an XMLDataHandler, which
 * calls methods on a target object that are named after each tag.
 */
package ar.com.brarono.commons.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.brarono.commons.util.InvalidArgumentException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLDataTest {

	/**
	 * Spliced into each root start tag so that the xmli: elements and attributes are bound to
	 * their namespace.
	 */
	private static final String XMLI = " xmlns:xmli=\"http://brarono.com.ar/xmlinclude/1.0\"";

	@TempDir
	Path dir;

	/**
	 * Writes the file inside the per-test directory and returns its path as a string, the form
	 * parse takes; includes refer to sibling files by bare name.
	 */
	private String write(String name, String xml) throws IOException {
		return Files.writeString(dir.resolve(name), xml).toString();
	}

	/**
	 * Gives each tag as "id=data" in document order; a tag without an id shows as "null=...",
	 * because concatenating a null gives "null".
	 */
	private static List<String> ids(XMLData data, String name) {
		return data.getItems(name).stream().map(tag -> tag.getProperty("id") + "=" + tag.getData()).collect(Collectors.toList());
	}

	@Test
	void parsesAStringAndFindsItems() throws XMLDataException {
		XMLData data = new XMLData();
		data.parseFromString("<banco><cuenta id=\"1\"><saldo>10</saldo></cuenta><cuenta id=\"2\"><saldo>20</saldo></cuenta>"
				+ "<moneda>ARS</moneda></banco>");

		assertEquals("banco", data.getRoot().getName());
		assertEquals(2, data.getItems("cuenta").size());
		assertEquals("10", data.getItemData("saldo"));
		assertEquals("2", data.getItems("cuenta").get(1).getProperty("id"));
		// getItemData found the nested saldo, yet with false getItem returns nothing for it.
		assertNull(data.getItem("saldo", false));
		// Only saldo=10 appears, although the second cuenta holds saldo 20.
		assertEquals(Map.of("saldo", "10"), data.getItemsAsMap("cuenta", true));

		// The entities are decoded on parse, so the second parse succeeds only if getXMLString
		// escapes them again.
		data.parseFromString("<banco><nota de=\"&quot;Ana&quot; &amp; co\">1 &lt; 2</nota></banco>");
		XMLData again = new XMLData();
		again.parseFromString(data.getXMLString());
		assertEquals("1 < 2", again.getItemData("nota"));
		assertEquals("\"Ana\" & co", again.getItem("nota").getProperty("de"));

		Properties attributes = new Properties();
		attributes.setProperty("id", "7");
		assertEquals("7", new XMLTag(new XMLTag("cuenta", attributes)).getProperty("id"));
		assertEquals("7", new XMLTag("cuenta", attributes).deepClone().getProperty("id"));

		// The unclosed cuenta fails the parse, but as a non-fatal error, unlike the include
		// without href below.
		XMLDataException broken = assertThrows(XMLDataException.class, () -> data.parseFromString("<banco><cuenta></banco>"));
		assertFalse(broken.getFatal());
	}

	@Test
	void resolvesIncludesAndWritesTheMergedDocument() throws Exception {
		write("base.xml", "<config><db name=\"main\" url=\"jdbc:a\"/><db name=\"backup\" url=\"jdbc:b\"/>"
				+ "<user id=\"1\">ana</user><user id=\"2\">juan</user><feature code=\"x\"/></config>");
		// Traced: the key matches db by name, so main gets the new url and backup is deleted,
		// leaving one db. match id=2 replaces juan's text with pedro. id=9 matches nothing and is
		// appended with no id. id=3 goes before id=1. "add" keeps both features.
		String main = write("main.xml", "<config" + XMLI + "><xmli:include href=\"base.xml\"/>"
				+ "<xmli:key element=\"db\" attributes=\"name\"/>"
				+ "<db name=\"main\" url=\"jdbc:override\"/>"
				+ "<db name=\"backup\" xmli:override=\"delete\"/>"
				+ "<user xmli:match=\"id=2\">pedro</user>"
				+ "<user xmli:match=\"id=9\">nadie</user>"
				+ "<user id=\"3\" xmli:before=\"id=1\">eva</user>"
				+ "<feature code=\"x\" xmli:override=\"add\"/></config>");

		XMLData data = new XMLData();
		data.parse(main);

		assertEquals(1, data.getItems("db").size());
		assertEquals("jdbc:override", data.getItem("db").getProperty("url"));
		assertEquals(List.of("3=eva", "1=ana", "2=pedro", "null=nadie"), ids(data, "user"));
		assertEquals(2, data.getItems("feature").size());
		// The include directive itself does not survive into the merged tree.
		assertTrue(data.getItems("include").isEmpty());

		String xml = data.getXMLString();
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"), xml);
		// Every xmli directive and attribute is stripped from the output, and reparsing keeps the
		// same user order.
		assertFalse(xml.contains("xmli:") || xml.contains("match=") || xml.contains("override="), xml);
		XMLData again = new XMLData();
		again.parseFromString(xml);
		assertEquals(List.of("3=eva", "1=ana", "2=pedro", "null=nadie"), ids(again, "user"));
	}

	@Test
	void includeErrorsAreReported() throws IOException {
		String noHref = write("nohref.xml", "<config" + XMLI + "><xmli:include/></config>");
		XMLDataException missing = assertThrows(XMLDataException.class, () -> new XMLData().parse(noHref));
		assertInstanceOf(InvalidArgumentException.class, missing.getCause());
		// A missing href is fatal and has InvalidArgumentException as its cause.
		assertTrue(missing.getFatal());

		// The base holds two users with id 1, and the including file adds a third with that id;
		// the parse must fail.
		write("base.xml", "<config><user id=\"1\"/><user id=\"1\"/></config>");
		String ambiguous = write("amb.xml", "<config" + XMLI + "><xmli:include href=\"base.xml\"/><user id=\"1\">x</user></config>");
		assertThrows(XMLDataException.class, () -> new XMLData().parse(ambiguous));

		// The including root is otro while the base root is config, so the merge is refused.
		String otherRoot = write("root.xml", "<otro" + XMLI + "><xmli:include href=\"base.xml\"/></otro>");
		assertThrows(XMLDataException.class, () -> new XMLData().parse(otherRoot));

		XMLData withoutIncludes = new XMLData();
		// A file that does not exist fails even when includes are turned off.
		assertThrows(XMLDataException.class, () -> withoutIncludes.parse(dir.resolve("falta.xml").toString(), false));
	}

	/**
	 * Records callbacks as text. For order-line the handler calls startOrderLine, textOrderLine
	 * and endOrderLine; endOrder throws when nothing was recorded.
	 */
	public static class OrderReader {
		final List<String> events = new ArrayList<>();

		public void startOrderLine(Properties attributes) {
			events.add("start " + attributes.getProperty("id"));
		}

		public void textOrderLine(String text) {
			events.add("text " + text);
		}

		public void endOrderLine() {
			events.add("end");
		}

		public void endOrder() {
			if (events.isEmpty()) {
				throw new IllegalStateException("orden sin lineas");
			}
		}
	}

	@Test
	void handlerCallsTheTargetMethodsNamedAfterEachTag() throws XMLDataException {
		OrderReader reader = new OrderReader();

		new XMLDataNoTree(new XMLDataHandler(reader)).parse(new ByteArrayInputStream(
				"<order>\n <order-line id=\"1\">5</order-line><order-line id=\"2\"/></order>".getBytes(StandardCharsets.UTF_8)));

		// The whitespace inside order and the missing startOrder and textOrder add no events, and
		// the empty second line gets no text event.
		assertEquals(List.of("start 1", "text 5", "end", "start 2", "end"), reader.events);
	}

	@Test
	void anExceptionInTheTargetStopsTheParse() throws IOException {
		String file = write("empty.xml", "<order></order>");

		XMLDataException e = assertThrows(XMLDataException.class, () -> new XMLDataNoTree(new XMLDataHandler(new OrderReader())).parse(file));
		// endOrder throws on the empty order; the error reaches the caller wrapped twice, and it
		// is not fatal.
		assertInstanceOf(IllegalStateException.class, e.getCause().getCause());
		assertFalse(e.getFatal());
	}
}
