package ar.com.brarono.commons.util.lineparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LineParserTest {

	@Test
	void csvLineKeepsEmptyFieldsAndTrims() throws LineParserException {
		CSVLineParser parser = new CSVLineParser(new String[] { "Nro Cuenta", "fecha_alta", "Saldo" });
		parser.setSeparators(";TAB");

		parser.parse(" 0015 ;\t12,50");
		assertEquals("0015", parser.getFieldValue("nro-cuenta"));
		assertNull(parser.getFieldValue(1));
		assertEquals("12,50", parser.getFieldValue("Saldo"));

		parser.parse("a;b;c;d");
		assertEquals("c", parser.getFieldValue(2));
		parser.parse("x");
		assertEquals("x", parser.getFieldValue(0));
		assertNull(parser.getFieldValue(2));
		parser.parse(null);
		assertNull(parser.getFieldValue(0));
		assertEquals(-1, parser.getFieldIndex("otro"));
		assertEquals("fechaalta", parser.getFieldName(1));
	}

	@Test
	void fixedLineCutsAtOffsets() throws LineParserException {
		FixedLineParser parser = new FixedLineParser(new String[] { "codigo", "nombre", "monto" }, 20, new int[] { 0, 5, 12 });

		parser.parse("00015Pepe   0001250 ");
		assertEquals("00015", parser.getFieldValue("codigo"));
		assertEquals("Pepe", parser.getFieldValue(1));
		assertEquals("0001250", parser.getFieldValue("MONTO"));
		assertEquals(12, parser.getFieldOffset("monto"));
		assertThrows(StringIndexOutOfBoundsException.class, () -> parser.parse("corta"));
		assertThrows(RuntimeException.class, () -> new FixedLineParser(new String[] { "a" }, 5, new int[] { 0, 2 }));
	}
}
