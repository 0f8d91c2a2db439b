package ar.com.brarono.commons.util.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MappersTest {

	@Test
	void groovyMapperRunsTheExampleOfItsJavadoc() {
		GroovyMapper mapper = new GroovyMapper("i1=<0>,$;d1=<1>;l1=<2>;s1=<3>,@,$;expresion= (i1*d1+l1)%3==0?s1+\" ok\":s1+\" mal\"");

		assertEquals("pepe mal", mapper.map("$12 3.5 7 @pepe$"));
		assertEquals("ana ok", mapper.map("$1 2 1 @ana$"));
	}

	@Test
	void groovyMapperTypesVariablesByTheirFirstLetter() {
		assertEquals("-12.5", new GroovyMapper("d1=0:5;exp=d1").map("12.5-"));
		assertEquals("10", new GroovyMapper("l1=3:5;i1=:2;exp=l1+i1").map("07X03"));
		assertEquals("2024", new GroovyMapper("s1=-4:;exp=s1").map("Fecha 12/03/2024"));
		assertNull(new GroovyMapper("sin igual").map("x"));
	}

	@Test
	void replaceMapperChainsPatternsInOrder() {
		ReplaceMapper mapper = new ReplaceMapper("a|b;b|c;x");

		assertEquals("ccy", mapper.map("abxy"));
		assertNull(mapper.map(null));
		assertEquals("a;bxc", ReplaceMapper.map("[" + ReplaceMapper.ESCAPE_PIPE + "]|" + ReplaceMapper.ESCAPE_SEMICOLON + ";[.]|x", "a|b.c"));
	}

	@Test
	void replaceMapperFirstMatchModeStopsAtTheFirstMatchOrGivesNull() {
		ReplaceMapper mapper = new ReplaceMapper("=^0(\\d+)$|$1;^(\\d+)$|N$1");

		assertEquals("15", mapper.map("015"));
		assertEquals("N15", mapper.map("15"));
		assertNull(mapper.map("abc"));
		assertEquals("abc", ReplaceMapper.map(ReplaceMapper.ECHO, "abc"));
		assertEquals("abc", ReplaceMapper.map("=x|y;" + ReplaceMapper.ECHO.substring(1), "abc"));
	}
}
