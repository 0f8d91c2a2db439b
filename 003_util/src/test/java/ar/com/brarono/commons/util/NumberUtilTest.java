/*
 * Checks the numeric helpers: double, float and BigDecimal comparisons with a tolerance,
 * BigDecimal arithmetic that rounds to two decimals, Spanish and US parsing and formatting,
 * major.minor version comparison, and parsing that falls back to a default. One test calls the
 * shared number parsers and DateUtil from eight threads with distinct inputs, so any result mixed
 * between threads fails an assertion.
 */
package ar.com.brarono.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.brarono.commons.util.id.Id;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class NumberUtilTest {

	@Test
	void comparesDoublesAndFloatsToTheHundredth() {
		// Double equality works to the hundredth: 1.001 matches 1.0 but 1.01 does not, and 1.125
		// matches 1.13 with either sign.
		assertTrue(NumberUtil.doubleIgual(1.001, 1.0));
		assertFalse(NumberUtil.doubleIgual(1.01, 1.0));
		assertTrue(NumberUtil.doubleIgual(1.125, 1.13));
		assertTrue(NumberUtil.doubleIgual(-1.125, -1.13));
		assertTrue(NumberUtil.floatIgual(2.004f, 2.0f));
		// "Greater" needs a gap of a hundredth or more: 1.004 is not greater than 1.0, while 1.02
		// is.
		assertFalse(NumberUtil.doubleMayor(1.004, 1.0));
		assertTrue(NumberUtil.doubleMayor(1.02, 1.0));
		assertTrue(NumberUtil.doubleMenorOIgual(1.004, 1.0));
		assertTrue(NumberUtil.floatMenor(0.98f, 1.0f));
		// -0.001 lies within the tolerance of zero, so its sign is 0; doubleSignCeroPositive gives
		// 1 for zero.
		assertEquals(0, NumberUtil.doubleSign(-0.001));
		assertEquals(1, NumberUtil.doubleSignCeroPositive(0.0));
		assertTrue(NumberUtil.isZero(0.004));
	}

	@Test
	void comparesBigDecimalsWithTolerance() {
		// The BigDecimal default tolerance is much finer: a gap of 0.000001 is equal, one of
		// 0.00001 is not.
		assertTrue(NumberUtil.bigDecimalIgual(new BigDecimal("1.000001"), BigDecimal.ONE));
		assertFalse(NumberUtil.bigDecimalIgual(new BigDecimal("1.00001"), BigDecimal.ONE));
		// The third argument sets the tolerance, so 1.04 equals 1 within 0.05.
		assertTrue(NumberUtil.bigDecimalIgual(new BigDecimal("1.04"), BigDecimal.ONE, 0.05));
		assertTrue(NumberUtil.isZero(new BigDecimal("0.0000005")));
		assertTrue(NumberUtil.bigDecimalMayor(new BigDecimal("1.1"), BigDecimal.ONE));
		// A gap of 0.0000001 is within the tolerance, so it does not count as greater.
		assertFalse(NumberUtil.bigDecimalMayor(new BigDecimal("1.0000001"), BigDecimal.ONE));
		assertTrue(NumberUtil.bigDecimalMenor(new BigDecimal("0.5"), 1));
		assertEquals(-1, NumberUtil.bigDecimalSign(new BigDecimal("-0.1")));
	}

	@Test
	void bigDecimalArithmeticKeepsItsScales() {
		// Each operand is rounded to two decimals before adding: 0.005 becomes 0.01, and 0.01 +
		// 0.01 = 0.02, not 0.01.
		assertEquals(new BigDecimal("0.02"), NumberUtil.addToBigDecimal(0.005, 0.005));
		// With a double dividend the result has scale 2: 10 / 3 gives 3.33.
		assertEquals(new BigDecimal("3.33"), NumberUtil.divideToBigDecimal(10d, new BigDecimal("3")));
		// With a BigDecimal dividend the result takes that dividend's scale, 0 here, so 10 / 3
		// gives 3.
		assertEquals(new BigDecimal("3"), NumberUtil.divideToBigDecimal(new BigDecimal("10"), 3d));
		assertEquals(new BigDecimal("0.33"), NumberUtil.divideToBigDecimal(1d, 3d));
		// 0.005 is rounded to 0.01 before multiplying, so the result is 1.00 rather than 0.50.
		assertEquals(new BigDecimal("1.00"), NumberUtil.multiplyToBigDecimal(0.005, 100d));
		// The text is rounded half up to two decimals: "1.005" gives 1.01.
		assertEquals(new BigDecimal("1.01"), NumberUtil.newBigDecimal("1.005"));
		assertEquals(new BigDecimal("2.35"), NumberUtil.toBigDecimal(2.345));
		// round works on the binary double, and 2.675 is stored just below 2.675, so it gives
		// 2.67.
		assertEquals(2.67, NumberUtil.round(2.675, 2));
		// trunc drops digits toward zero, so -1.239 becomes -1.23.
		assertEquals(-1.23, NumberUtil.trunc(-1.239, 2));
		assertEquals("00042", NumberUtil.zeroFill(42, 5));
		// The arguments are integer digits and decimals: 12.5 with no decimals rounds to 13, then
		// pads to four digits.
		assertEquals("0013", NumberUtil.formatNumber(12.5, 4, 0));
		assertEquals("00012.50", NumberUtil.formatNumber(12.5, 5, 2));
		// The minus sign sits outside the padded width.
		assertEquals("-00012.50", NumberUtil.formatNumber(-12.5, 5, 2));
		// The part over the total times 100: 50 / 200 × 100 = 25.00.
		assertEquals(new BigDecimal("25.00"), NumberUtil.calculatePercetange(200, 50));
		// (200 − 250) / 200 × 100 = -25.00, measured against the first argument.
		assertEquals(new BigDecimal("-25.00"), NumberUtil.calculateDiffPercetange(200, 250));
		// A zero total throws NumberFormatException.
		assertThrows(NumberFormatException.class, () -> NumberUtil.calculatePercetange(0, 50));
	}

	@Test
	void parsesAndFormatsSpanishAndUsNumbers() throws ParseException {
		// Spanish form uses '.' for thousands and ',' for decimals, and a trailing '-' makes the
		// value negative; the locale code is read ignoring case.
		assertEquals(-1234.5, NumberUtil.parseNumber("1.234,5-", "ES").doubleValue());
		assertEquals(1234.5, NumberUtil.parseNumber("1,234.5", "us").doubleValue());
		// An unknown locale code gives ZERO_SCALED instead of an error.
		assertEquals(NumberUtil.ZERO_SCALED, NumberUtil.parseNumber("1,234.5", "fr"));
		// Text that does not parse gives BigDecimal.ZERO at scale 0, not ZERO_SCALED.
		assertEquals(BigDecimal.ZERO, NumberUtil.parseNumberUS("abc"));

		// The last argument true adds thousands grouping.
		assertEquals("1.234,50", NumberUtil.formatNumber(1234.5, 2, "es", true));
		assertEquals("1234.50", NumberUtil.formatNumber(1234.5, 2, "us"));
		assertEquals("1.23456", NumberUtil.formatNumber(1.23456, 5, "us"));
		// The decimals argument rounds, so 1.23456 with one decimal gives 1.2.
		assertEquals("1.2", NumberUtil.formatNumber(1.23456, 1, "us"));
		// The es-AR locale reads "1.234,567", and the result is rounded to two decimals: 1234.57.
		assertEquals(new BigDecimal("1234.57"), NumberUtil.stringToBigDecimal("1.234,567", new Locale("es", "AR")));
		assertEquals(1234.5, NumberUtil.stringToDouble("1,234.5"));
		// An empty string returns the given default.
		assertEquals(7.0, NumberUtil.stringToDouble("", 7d));
		// A leading non-digit makes the parse fail with ParseException.
		assertThrows(ParseException.class, () -> NumberUtil.stringToDouble("x1"));
	}

	@Test
	void sharedParsersGiveEachThreadItsOwnResult() throws Exception {
		// Eight threads and 4000 tasks with distinct values, so a parser sharing state between
		// threads would return another task's number.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<Boolean>> results = new ArrayList<>();
		for (int i = 0; i < 4000; i++) {
			int n = i;
			// Task n expects n.5 from the Spanish parser and n.25 from the US one, plus a
			// minute-precision ISO date whose day n % 28 + 1 stays within 1 to 28 and whose minute
			// n % 60 stays within 0 to 59.
			results.add(pool.submit(() -> NumberUtil.parseNumberES(n + ",5").doubleValue() == n + 0.5
					&& NumberUtil.parseNumberUS(n + ".25").doubleValue() == n + 0.25
					&& DateUtil.iso8601OnlyMinutesToDate(String.format("2024-03-%02dT10:%02dZ", n % 28 + 1, n % 60)).getTime()
							== Instant.parse(String.format("2024-03-%02dT10:%02d:00Z", n % 28 + 1, n % 60)).toEpochMilli()));
		}
		for (Future<Boolean> result : results) {
			// get() rethrows any exception from a task, so an error counts as a failure too.
			assertTrue(result.get());
		}
		pool.shutdown();
	}

	@Test
	void comparesMajorMinorVersions() {
		// FULL compares the minor part as a number: 10 > 9, so "1.10" is higher than "1.9".
		assertTrue(NumberUtil.compareMajorMinor("1.10", "1.9", "FULL") > 0);
		// Leading zeros in the minor part are ignored, so "05" equals "5".
		assertEquals(0, NumberUtil.compareMajorMinor("1.05", "1.5", "FULL"));
		// INT compares only the major part.
		assertEquals(0, NumberUtil.compareMajorMinor("2.1", "2.9", "INT"));
		assertTrue(NumberUtil.compareMajorMinor("1.9", "2.0", "FULL") < 0);
		// The mode is matched case-sensitively, so "full" throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> NumberUtil.compareMajorMinor("1.0", "1.0", "full"));
	}

	@Test
	void safeParsingFallsBackToDefaults() {
		assertEquals(7, NumberUtil.parseInt("x", 7));
		// The literal text "NULL" is treated as missing and gives the default.
		assertEquals(7, NumberUtil.parseInt("NULL", 7));
		// Trailing characters make the whole value fall back to the default.
		assertEquals(7L, NumberUtil.parseLong("2147483648x", 7L));
		assertEquals(2.5, NumberUtil.parseDouble("2.5", 0));
		// With false, "-120" comes back as "0120"; with true, the negative value is refused.
		assertEquals("0120", NumberUtil.safeLong("-120", false));
		assertThrows(IllegalArgumentException.class, () -> NumberUtil.safeLong("-120", true));
		// A leading space makes the text invalid.
		assertFalse(NumberUtil.isValidInteger(" 1"));
		// The text "null" gives null.
		assertNull(NumberUtil.getValidLong("null"));
		// Longs, numeric strings and the Id built from 3 all become Long values, in list order.
		assertEquals(Arrays.asList(1L, 2L, 3L), NumberUtil.forceLongCollection(List.of(1L, "2", new Id(3))));
		// A non-integral Double is refused with ApplicationException.
		assertThrows(ApplicationException.class, () -> NumberUtil.forceLongCollection(List.of(1.5)));
		// The first argument is the value sought and the rest form the list.
		assertTrue(NumberUtil.isInListOfIntegers(3, 1, 3));
	}
}
