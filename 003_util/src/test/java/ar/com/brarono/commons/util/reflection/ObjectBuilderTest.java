package ar.com.brarono.commons.util.reflection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ar.com.brarono.commons.util.xml.XMLData;
import ar.com.brarono.commons.util.xml.XMLDataException;
import ar.com.brarono.commons.util.xml.XMLTag;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectBuilderTest {

	public static class Account {
		public final String number;
		public final String holder;

		public Account(String number, String holder) {
			this.number = number;
			this.holder = holder;
		}
	}

	public static class Transfer {
		public final Account account;
		public final int amount;
		public final String note;
		public final Object extra;

		public Transfer(Account account, int amount, String note, Object extra) {
			this.account = account;
			this.amount = amount;
			this.note = note;
			this.extra = extra;
		}
	}

	private static final String PREFIX = "ar.com.brarono.commons.util.reflection.ObjectBuilderTest$";

	private static XMLTag xml(String text) throws XMLDataException {
		XMLData data = new XMLData();
		data.parseFromString(text);
		return data.getRoot();
	}

	@Test
	void buildsNestedObjectsFromTheirXmlDescription() throws Exception {
		ObjectBuilder builder = new ObjectBuilder(xml("<transfer class=\"" + PREFIX + "Transfer\">"
				+ "<argument id=\"2\" type=\"int\" value=\"42\"/>"
				+ "<argument id=\"1\" class=\"" + PREFIX + "Account\">"
				+ "  <argument id=\"1\" type=\"String\" value=\"CTA-${nro,8,N}-${falta}\"/>"
				+ "  <argument id=\"2\" type=\"String\" value=\"${titular:%-5s}|\"/>"
				+ "</argument>"
				+ "<argument id=\"3\" class=\"java.lang.String\" null=\"true\"/>"
				+ "<argument id=\"4\" type=\"Object\" contextValue=\"true\" name=\"extra\"/>"
				+ "</transfer>"));
		Object extra = new Object();
		builder.setContextArgumentValue("extra", extra);
		Map<String, Object> context = Map.of("nro", 1234, "titular", "ana");

		Transfer transfer = (Transfer) builder.createObject(context::get);

		assertEquals("CTA-00001234-${falta}", transfer.account.number);
		assertEquals("ana  |", transfer.account.holder);
		assertEquals(42, transfer.amount);
		assertNull(transfer.note);
		assertSame(extra, transfer.extra);
	}

	@Test
	void argumentsMayComeInsideAnArgumentsTagAndAWrapperTag() throws Exception {
		Object built = new ObjectBuilder(xml("<wrapper><item class=\"" + PREFIX + "Account\"><arguments>"
				+ "<argument type=\"cdata\">0015</argument><argument type=\"String\" value=\"juan\"/>"
				+ "</arguments></item></wrapper>")).createObject();

		assertEquals("0015", ((Account) built).number);
		assertEquals("juan", ((Account) built).holder);
		assertNull(new ObjectBuilder(xml("<x class=\"java.lang.String\" null=\"true\"/>")).createObject());
	}

	@Test
	void unknownClassOrMissingDescriptionFails() throws Exception {
		ObjectBuilderException unknown = assertThrows(ObjectBuilderException.class,
				() -> new ObjectBuilder(xml("<x class=\"no.existe.Clase\"/>")).createObject());
		assertInstanceOf(InstanceCreatorException.class, unknown.getCause());

		assertThrows(ObjectBuilderException.class, () -> new ObjectBuilder(xml("<x/>")));
		assertThrows(ObjectBuilderException.class,
				() -> new ObjectBuilder(xml("<x class=\"" + PREFIX + "Account\"><argument type=\"int\" value=\"1\"/></x>")).createObject());
	}

	@Test
	void instanceCreatorMatchesConstructorsAndRejectsNullPrimitives() throws Exception {
		InstanceCreator creator = new InstanceCreator();
		creator.setInstanceClassName("java.lang.StringBuilder");
		creator.addArgument("String", "abc");
		assertEquals("abc", creator.createInstance().toString());

		creator.reset();
		creator.setInstanceClassName("long");
		creator.addArgument("String", "7");
		assertEquals(7L, creator.createInstance());

		creator.reset();
		creator.setInstanceClassName(PREFIX + "Transfer");
		creator.addArgument(PREFIX + "Account", null);
		creator.addArgument("int", null);
		creator.addArgument("String", null);
		creator.addArgument("Object", null);
		InstanceCreatorException e = assertThrows(InstanceCreatorException.class, creator::createInstance);
		assertEquals("Argumento 2 de tipo primitivo int no puede ser null", e.getCause().getMessage());
		assertThrows(InstanceCreatorException.class, () -> creator.addArgument("double", 1));
	}
}
