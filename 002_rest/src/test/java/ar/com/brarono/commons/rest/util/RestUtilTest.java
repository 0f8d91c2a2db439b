/*
 * Checks QueryBuilder's encoding and null handling, and RestConnectorUtil's basic-auth header and
 * tag builder, each with fixed inputs and exact expected strings.
 */
package ar.com.brarono.commons.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class RestUtilTest {

	@Test
	void queryBuilderEncodesAndDropsNulls() {
		String query = QueryBuilder.Builder().path("/cuentas")
				.add("nombre", "a b&c")
				.add("sin", (String) null)
				.add("monto", 12.5)
				.add("ids", Arrays.asList("1", "2"))
				.add("desde", new GregorianCalendar(2024, Calendar.MARCH, 5, 23, 10).getTime())
				.build();

		// Space becomes +, & becomes %26, the list is written as its text [1,2] and then encoded,
		// the date keeps only yyyy-MM-dd without 23:10, and the pair with a null value is dropped.
		assertEquals("/cuentas?nombre=a+b%26c&monto=12.5&ids=%5B1%2C2%5D&desde=2024-03-05", query);
		assertEquals("/solo", QueryBuilder.Builder().path("/solo").add(null, "x").build());
	}

	@Test
	void basicAuthHeaderAndTag() {
		assertEquals("Basic dXNlcjpwYXNz", RestConnectorUtil.getBasicAuthHeader("user", "pass"));
		assertEquals("Basic Og==", RestConnectorUtil.getBasicAuthHeader(null, null));

		// The method is cut to three upper-case letters, TRACE gives UNK and null gives three
		// blanks; the scheme is dropped and separators become underscores.
		assertEquals("POS_host8080_api_v1_items_id_7", RestConnectorUtil.createTag("post", "http://host:8080/api/v1/items?id=7"));
		assertEquals("UNK_a_b", RestConnectorUtil.createTag("TRACE", "a.b"));
		assertEquals("   _x", RestConnectorUtil.createTag(null, "x"));
	}
}
