/*
 * Runs the SQL that QueryBuilder and RangeExpresion produce against an in-memory H2 database in
 * Oracle mode, with one four-row table built once for the class. Tests build a query, let
 * createQuery bind its parameters, and compare the rows as "|"-joined strings, usually just the
 * ids ordered by id. The rows include a NULL holder, a NULL currency, a '%' and an '_', so
 * escaping and NULL handling show in the results.
 */
package ar.com.brarono.commons.util.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The db package writes Oracle SQL; here it runs in H2 in Oracle mode.
 */
class OracleSqlInH2Test {

	/**
	 * One connection serves all tests; they only read, so the order in which they run does not
	 * matter.
	 */
	private static Connection conn;

	@BeforeAll
	static void fillTable() throws SQLException {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database for the JVM's lifetime, and MODE=Oracle
		// accepts Oracle types such as VARCHAR2 and NUMBER.
		conn = DriverManager.getConnection("jdbc:h2:mem:cuentas;MODE=Oracle;DB_CLOSE_DELAY=-1");
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE cuentas (id NUMBER, nro VARCHAR2(10), titular VARCHAR2(30), alta DATE, modif TIMESTAMP,"
					+ " monto NUMBER(10,2), moneda VARCHAR2(3))");
			st.execute("INSERT INTO cuentas VALUES (1, '0015', 'Ana Perez', DATE '2024-03-01', TIMESTAMP '2024-03-01 10:00:00', 100, 'ARS')");
			st.execute("INSERT INTO cuentas VALUES (2, '0123', 'Juan 50%', DATE '2024-03-05', TIMESTAMP '2024-03-05 12:30:00', 250.5, 'USD')");
			st.execute("INSERT INTO cuentas VALUES (3, '0200', NULL, DATE '2024-03-10', TIMESTAMP '2024-03-10 08:00:00', 75.25, 'ARS')");
			st.execute("INSERT INTO cuentas VALUES (4, '0099', 'ana_lopez', DATE '2024-04-01', TIMESTAMP '2024-04-01 00:00:00', 10, NULL)");
		}
	}

	@AfterAll
	static void close() throws SQLException {
		conn.close();
	}

	/**
	 * Joins each row's columns with '|', printing SQL NULL as "null", and closes the statement
	 * after reading.
	 */
	private static List<String> rows(PreparedStatement stmt) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (ResultSet rs = stmt.executeQuery()) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= columns; i++) {
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		stmt.close();
		return rows;
	}

	/**
	 * Appends ORDER BY id so the expected lists have a fixed order.
	 */
	private static List<String> ids(QueryBuilder query) throws SQLException {
		return rows(query.orderBy("id").createQuery(conn));
	}

	private static QueryBuilder cuentas() {
		return new QueryBuilder().select("id").from("cuentas", "c");
	}

	@Test
	void selectsWithBoundConditions() throws SQLException {
		QueryBuilder query = new QueryBuilder().optimizerHint("FIRST_ROWS").select("id").select("titular", "el titular")
				.from("cuentas").andEquals("moneda", "ARS").andCondition("monto > ?", 80).orderBy("id");

		assertEquals("SELECT /*+FIRST_ROWS */id, titular AS el_titular FROM cuentas WHERE (moneda = ?) AND (monto > ?) ORDER BY id",
				query.toString());
		assertEquals(List.of("1|Ana Perez"), rows(query.createQuery(conn)));
		// By default andLike treats '%' and '_' in the value literally, so "Juan 50%" matches only
		// the row that contains it.
		assertEquals(List.of("2"), ids(cuentas().andLike("titular", "Juan 50%")));
		assertEquals(List.of(), ids(cuentas().andLike("titular", "Juan 5_%")));
		// With false the wildcards are active, so "5_%" matches again.
		assertEquals(List.of("2"), ids(cuentas().andLike("titular", "Juan 5_%", false)));
		assertEquals(List.of("1"), rows(new QueryBuilder().select("1").createQuery(conn)));
	}

	@Test
	void inListsWithTheNullMarker() throws SQLException {
		// STRCONST_NULL in the list adds the rows whose currency is NULL: USD gives 2 and the NULL
		// currency gives 4.
		assertEquals(List.of("2", "4"), ids(cuentas().andIn("moneda", new ArrayList<>(Arrays.asList("USD", QueryBuilder.STRCONST_NULL)))));
		assertEquals(List.of("1", "3"), ids(cuentas().andIn("moneda", new ArrayList<>(List.of("ARS")))));
		// Plain NOT IN leaves out the NULL row as well, as SQL compares NULL with nothing.
		assertEquals(List.of("2"), ids(cuentas().andNotIn("moneda", new ArrayList<>(List.of("ARS")))));
		// With the marker in a NOT IN list, the NULL row 4 comes back along with row 2.
		assertEquals(List.of("2", "4"), ids(cuentas().andNotIn("moneda", new ArrayList<>(List.of("ARS", QueryBuilder.STRCONST_NULL)))));
		assertEquals(List.of("1", "3", "4"), ids(cuentas().andNullOrIn("moneda", List.of("ARS"))));
		// An empty list matches only the row with a NULL currency.
		assertEquals(List.of("4"), ids(cuentas().andIn("moneda", new ArrayList<>())));
		// "*" in the list drops the filter, so every row is returned.
		assertEquals(List.of("1", "2", "3", "4"), ids(cuentas().andIn("moneda", new ArrayList<>(List.of("*", "ARS")))));
		// andFilterIn with an empty list adds no condition.
		assertEquals(List.of("1", "2", "3", "4"), ids(cuentas().andFilterIn("moneda", List.of())));
		assertEquals(List.of("1", "3"), ids(cuentas().andCondition(QueryBuilder.conditionAndIn("moneda", false, List.of("ARS", "EUR"), false))));
		// 1800 values exceed the 1000 Oracle allows in one IN list; id 1 sits in the first
		// thousand and id 4 beyond it, and both rows are excluded.
		String[] manyIds = new String[1800];
		Arrays.setAll(manyIds, i -> String.valueOf(1000 + i));
		manyIds[0] = "1";
		manyIds[1000] = "4";
		assertEquals(List.of("2", "3"), ids(cuentas().andCondition(QueryBuilder.queryNotINCollection(manyIds, "id"))));
		// A null in the collection matches the row whose holder is NULL; the same values are
		// passed again as bind parameters in order.
		assertEquals(List.of("1", "3"), ids(cuentas().andCondition(QueryBuilder.queryOrCollection(Arrays.asList("Ana Perez", null), "titular"), "Ana Perez", null)));
	}

	@Test
	void dateAndTimestampRanges() throws SQLException, ParseException {
		// Bounds are accepted as "dd/MM/yyyy" or "dd-MM-yy" and both are inclusive, so 5 March and
		// 10 March fall inside.
		assertEquals(List.of("2", "3"), ids(cuentas().andFilterDateRange("alta", "02/03/2024", "10-03-24")));
		// The month in GregorianCalendar counts from 0, so 2 is March; a null upper bound leaves
		// the range open.
		assertEquals(List.of("3", "4"), ids(cuentas().andFilterDateRange("alta", new GregorianCalendar(2024, 2, 6).getTime(), null)));
		// The 12:30 and 08:00 stamps fall between 12:00 on 5 March and 09:00 on 10 March.
		assertEquals(List.of("2", "3"), ids(cuentas().andFilterTimestampRange("modif", "05/03/2024 12:00:00", "10/03/2024 09:00:00")));
		// Date-only bounds cover the whole last day, so the 08:00 stamp on 10 March is included.
		assertEquals(List.of("1", "2", "3"), ids(cuentas().andFilterTimestampRangeAsDate("modif", "01/03/2024", "10/03/2024")));
		// The expected rows fit moving the from date back 2 days, to 1 March, and the to date
		// forward 1 day, to 5 March.
		assertEquals(List.of("1", "2"), ids(cuentas().andFilterDateRange("alta", "03/03/2024", 2, "04/03/2024", 1)));
		// A date that does not parse throws ParseException while the query is being built.
		assertThrows(ParseException.class, () -> cuentas().andFilterDateRange("alta", "sin fecha", null));
	}

	@Test
	void subQueriesUnionsAndGroups() throws SQLException {
		QueryBuilder pesos = new QueryBuilder().select("id").select("monto").from("cuentas").andEquals("moneda", "ARS");
		// A builder used in FROM becomes an aliased subquery, and both its bound "ARS" and the
		// outer 90 are bound.
		assertEquals(List.of("3"), rows(new QueryBuilder().select("id").from(pesos, "p").andCondition("monto < ?", 90).createQuery(conn)));

		QueryBuilder union = new QueryBuilder().addUnion(new QueryBuilder().select("id").from("cuentas").andEquals("moneda", "USD"))
				.addUnion(new QueryBuilder().select("id").from("cuentas").andEquals("id", 4)).orderBy("1 desc");
		assertEquals(List.of("4", "2"), rows(union.createQuery(conn)));
		// Parameters from both parts of the union are gathered: one each.
		assertEquals(2, union.getParameters().size());

		// Only ARS has more than one row, so HAVING keeps a single group.
		QueryBuilder groups = new QueryBuilder().select("moneda").select("count(*)").from("cuentas").groupBy("moneda")
				.having("count(*) > 1").orderBy("moneda");
		assertEquals(List.of("ARS|2"), rows(groups.createQuery(conn)));
	}

	@Test
	void summarizesRowsUpToThePivotDate() throws SQLException, ParseException {
		QueryBuilder query = new QueryBuilder().select("moneda", "moneda").select("nro", "nro").select("titular", "titular")
				.select("sum(monto)", "total").from("cuentas").andCondition("monto > ?", 5).groupBy("moneda, nro, titular").orderBy("total");
		// "FIX_STRING:VARIOS" sets a fixed text for summarized rows, a column name keeps that
		// column, and "FIX_INTEGER:0" covers a key that is not selected.
		Map<String, Object> aggregates = new LinkedHashMap<>();
		aggregates.put("nro", "FIX_STRING:VARIOS");
		aggregates.put("titular", "titular");
		aggregates.put("falta", "FIX_INTEGER:0");

		// Rows dated on or before 5 March are summed per currency with "VARIOS" as the number;
		// later rows stay as they are, and everything is ordered by total.
		QueryBuilder summarized = query.transformSumarizeOnPivotDate("moneda", "alta", "05/03/2024", aggregates);

		assertEquals(List.of("null|0099|ana_lopez|10", "ARS|0200|null|75.25", "ARS|VARIOS|Ana Perez|100", "USD|VARIOS|Juan 50%|250.5"), rows(summarized.createQuery(conn)));
		// An empty pivot date returns a query equal to the original.
		assertEquals(query, query.transformSumarizeOnPivotDate("moneda", "alta", "", aggregates));
	}

	@Test
	void filterLikeUsesRangeExpressions() throws SQLException {
		// The value is trimmed and matched as a case-insensitive substring, so both holders
		// containing "ana" match.
		assertEquals(List.of("1", "4"), ids(cuentas().andFilterLike("titular", " ana ")));
		// '!' negates the match, and the NULL holder is not returned.
		assertEquals(List.of("2"), ids(cuentas().andFilterLike("titular", "!ana")));
		assertEquals(List.of("2", "3"), ids(cuentas().andFilterLike("nro", "/0100-0200")));
		// '=' asks for an exact match ignoring case, with '%' taken literally, and '|' separates
		// alternatives.
		assertEquals(List.of("2"), ids(cuentas().andFilterLike("titular", "=juan 50%|")));
		// NOT LIKE leaves out the NULL holder as well.
		assertEquals(List.of("2"), ids(cuentas().andFilterNotLike("titular", "ana")));
		// A comma list becomes an IN of quoted literals, with the embedded quote doubled.
		assertEquals("(moneda in ( 'A','B''C'))", QueryBuilder.queryExpresionFilter("A,B'C", "moneda"));
	}

	/**
	 * Appends the expression's filter on "nro" to a base query, binds its values from index 1 and
	 * returns the matching ids.
	 */
	private static List<String> range(String expression) throws SQLException {
		RangeExpresion range = new RangeExpresion(expression);
		StringBuilder sql = range.appendToQuery(new StringBuilder("SELECT id FROM cuentas WHERE 1=1"), "nro").append(" ORDER BY id");
		List<Pair<String, Class<?>>> debug = new ArrayList<>();
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		// appendParams returns the next free index: 1 plus the number of bound values.
		assertEquals(1 + range.getSQLValues().size(), range.appendParams(stmt, 1, true, debug));
		return rows(stmt);
	}

	@Test
	void rangeExpressionsParseEachFormAndBindTheirValues() throws SQLException {
		// Plain text means "contains": "01" appears in 0015 and in 0123.
		assertEquals(List.of("1", "2"), range("01"));
		assertEquals(List.of("3"), range("/02"));
		assertEquals(List.of("2"), range("\\23"));
		assertEquals(List.of("1", "2", "3"), range("/0100-0200"));
		assertEquals(List.of("3", "4"), range("/016-"));
		assertEquals(List.of("2"), range("/-0123"));
		// ';' separates alternatives joined with OR: "15" is found in 0015 and "20" in 0200.
		assertEquals(List.of("1", "3"), range("15;20"));
		assertEquals(List.of("1", "3"), range("=0015|200"));
		// A leading '!' negates the whole list of alternatives.
		assertEquals(List.of("2", "4"), range("!15;20"));
		assertEquals(List.of("2", "3", "4"), range("!!001"));
		// An empty expression adds no filter.
		assertEquals(List.of("1", "2", "3", "4"), range(""));

		RangeExpresion equals = new RangeExpresion("=0015|0200");
		PreparedStatement stmt = conn.prepareStatement(equals.appendToQuery(new StringBuilder("SELECT id FROM cuentas WHERE 1=1"), "nro").toString());
		// The StringBuilder overload writes the values as debug text, and two values still give
		// next index 3.
		assertEquals(3, equals.appendParams(stmt, 1, false, new StringBuilder()));
		assertEquals(List.of("1", "3"), rows(stmt));
		RangeExpresion fromTo = new RangeExpresion("/0015-0123");
		assertEquals(RangeExpresion.RANGE_FROMTO, fromTo.rangeFormat);
		// getSQLFilter writes the bounds as quoted literals and applies UPPER to the column.
		assertEquals("(UPPER(nro) between '0015' AND '0123')", fromTo.getSQLFilter("nro"));
		// With the values written in, the bounds lose their zeros as the column does.
		assertEquals(List.of("1", "2", "3"), rows(conn.prepareStatement(new RangeExpresion("/0100-0200")
				.appendToQueryWithValues(new StringBuilder("SELECT id FROM cuentas WHERE 1=1"), "nro").append(" ORDER BY id").toString())));
		assertEquals(RangeExpresion.RANGE_NONE, new RangeExpresion("!").rangeFormat);
		// A lone '!' is RANGE_NONE and filters only for non-NULL values.
		assertEquals("( NOT nro IS NULL )", new RangeExpresion("!").getSQLFilter("nro"));
		// The literal form upper-cases the value, wraps it in '%' for "contains", escapes '_' with
		// '!' and declares '!' as the escape character.
		assertEquals(" AND (UPPER(nro) like '%A!_B%' escape '!')", new RangeExpresion("a_b").appendToQueryWithValues(new StringBuilder(), "nro").toString());
		// Surrounding spaces are trimmed and the ';' alternatives are ORed inside one group.
		assertEquals(" AND ( (UPPER(nro) like '%A!_B%' escape '!') OR  (UPPER(nro) like '%C%' escape '!') )",
				new RangeExpresion(" a_b ;c").appendToQueryWithValues(new StringBuilder(), "nro").toString());
		// Without '=', '|' is not split out, and joining the list with ';' gives back the input.
		assertEquals(List.of("A;B|C"), Arrays.asList(String.join(";", new RangeExpresion("A;B|C").rangeList)));
	}
}
