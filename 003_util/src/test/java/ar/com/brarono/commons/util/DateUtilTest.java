/*
 * Exercises DateUtil's parsing, formatting, business-day arithmetic, differences, period
 * boundaries, time-zone shifts, batching and null-tolerant comparisons. The inputs are dates in
 * the default time zone, built with 1-based months. Every assertion pairs a fixed input with its
 * exact expected output, so each line documents one case.
 */
package ar.com.brarono.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class DateUtilTest {

	private static Date date(int year, int month, int day) {
		// GregorianCalendar months start at 0, so date(2024, 3, 5) is 5 March 2024 at midnight.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	private static Date dateTime(int year, int month, int day, int hour, int minute, int second) {
		return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
	}

	private static String text(Date date) {
		// Compares two dates through their formatted timestamp text.
		return DateUtil.format(date, DateUtil.FORMAT_TIMESTAMP);
	}

	@Test
	void parsesAndFormatsDates() {
		assertEquals(date(2024, 3, 5), DateUtil.parseDate("05/03/2024"));
		// Two-digit years and dot separators are accepted; unreadable or empty text gives null,
		// not an exception.
		assertEquals(date(2024, 3, 5), DateUtil.parseDate("05-03-24"));
		assertEquals(date(2024, 3, 5), DateUtil.parseDate("05.03.2024"));
		assertNull(DateUtil.parseDate("sin fecha"));
		assertNull(DateUtil.parseDate(""));

		assertEquals(date(2024, 3, 12), DateUtil.parseDate("Lunes 12/03/2024", "E dd/MM/yyyy"));
		assertEquals(date(2024, 3, 12), DateUtil.parseDate("martes 12/03/2024", "E dd/MM/yyyy", new Locale("es")));
		assertEquals(dateTime(2024, 3, 5, 13, 45, 0), DateUtil.parseDate("2024-03-05 13:45", "yyyy-MM-dd HH:mm"));
		assertEquals(date(2024, 3, 5), DateUtil.parseJsonDate("20240305"));
		assertEquals(date(2024, 3, 5), DateUtil.parseJsonDate("2024-03-05"));
		// buildDate takes a 0-based month, so 2 means March.
		assertEquals(date(2024, 3, 5), DateUtil.buildDate(2024, 2, 5));

		assertEquals("05/03/2024", DateUtil.dateToString(date(2024, 3, 5)));
		assertEquals("martes 05/03/2024", DateUtil.format(date(2024, 3, 5), DateUtil.getDateFormatWithWeekday(), new Locale("es")));
		assertEquals("2024-03-05", DateUtil.formatJsonDate(date(2024, 3, 5)));
		assertEquals("TO_DATE('05/03/2024', 'dd/MM/yyyy')", DateUtil.toQueryDate(date(2024, 3, 5)));
		// 90061 s is 25 h 1 min 1 s; the result shows 01:01:01, so the hours wrap past a day.
		assertEquals("01:01:01", DateUtil.secondsToTime(90061));
		assertEquals(date(2024, 3, 5), DateUtil.truncDateTime(new Timestamp(dateTime(2024, 3, 5, 10, 20, 30).getTime())));
	}

	@Test
	void validatesDatesStrictly() {
		// 2024 is a leap year; 31 February is rejected rather than rolled into March.
		assertTrue(DateUtil.isValidDate("29/02/2024"));
		assertFalse(DateUtil.isValidDate("31/02/2024"));
		assertNull(DateUtil.getValidDate("2024/02/31", "yyyy/MM/dd"));
		assertEquals(date(2024, 2, 29), DateUtil.getValidDate("29/02/2024"));
	}

	@Test
	void countsAndAddsBusinessDays() {
		// 15 March 2024 is a Friday and 18 March 2024 is a Monday.
		Date friday = date(2024, 3, 15);
		Date monday = date(2024, 3, 18);

		// One business day from Friday skips the weekend to Monday, and back again.
		assertEquals(monday, DateUtil.incrDateDaysLaV(friday, 1));
		assertEquals(friday, DateUtil.incrDateDaysLaV(monday, -1));
		assertEquals(date(2024, 3, 18), DateUtil.add(friday, 2, true, false));
		// Three business days from Friday are Monday, Tuesday and Wednesday the 20th.
		assertEquals(date(2024, 3, 20), DateUtil.add(friday, 3, true));
		// One business day but three calendar days apart; reversing the order gives -1.
		assertEquals(1, DateUtil.daysBetween(friday, monday, true, true));
		assertEquals(3, DateUtil.daysBetween(friday, monday));
		assertEquals(-1, DateUtil.daysBetween(monday, friday, true, true));
		assertEquals(0, DateUtil.daysDue(monday, friday));
		assertEquals(date(2024, 3, 25), DateUtil.incrDateDays("18/03/2024", "7"));
		assertEquals(date(2024, 3, 11), DateUtil.subsDateDays("18/03/2024", "7"));
	}

	@Test
	void measuresDifferences() {
		// One and a half days counts as 1, so a partial day is dropped; a null date throws
		// ApplicationException.
		assertEquals(1, DateUtil.daysDiference(dateTime(2024, 3, 2, 12, 0, 0), date(2024, 3, 1)));
		assertThrows(ApplicationException.class, () -> DateUtil.daysDiference(null, new Date()));

		// The gap is 1 day 1 h 1 min 1 s: 25 accumulated hours and 25 × 60 + 1 = 1501 minutes.
		Map<String, Long> diff = DateUtil.getDiferencia(date(2024, 3, 1), dateTime(2024, 3, 2, 1, 1, 1));
		assertEquals(1L, diff.get(DateUtil.DIAS_STRING));
		assertEquals(1L, diff.get(DateUtil.HORAS_STRING));
		assertEquals(1L, diff.get(DateUtil.MINUTOS_STRING));
		assertEquals(1L, diff.get(DateUtil.SEGUNDOS_STRING));
		assertEquals(25L, diff.get(DateUtil.HORASACUM_STRING));
		assertEquals(1501L, DateUtil.getDiferenciaMinutos(date(2024, 3, 1), dateTime(2024, 3, 2, 1, 1, 1)));

		// Counting from 15 January gives 3 when the end day reaches the 15th and 2 when it stops
		// at the 10th; a year one day short counts as 1.
		assertEquals(3, DateUtil.monthsBetweenDates(date(2024, 1, 15), date(2024, 3, 15)));
		assertEquals(2, DateUtil.monthsBetweenDates(date(2024, 1, 15), date(2024, 3, 10)));
		assertEquals(1, DateUtil.yearsBetweenDates(date(2022, 3, 10), date(2024, 3, 9)));
		// Under an hour is reported in minutes; the 3-day gap gives the same text with the dates
		// in reverse order.
		assertEquals("45 min.", DateUtil.getTimeDifferenceBucket(date(2024, 3, 1), dateTime(2024, 3, 1, 0, 45, 0)));
		assertEquals("3 dias", DateUtil.getTimeDifferenceBucket(date(2024, 3, 4), date(2024, 3, 1)));
	}

	@Test
	void findsMonthQuarterAndYearBoundaries() {
		Date midday = dateTime(2024, 8, 17, 13, 30, 0);

		assertEquals(date(2024, 8, 1), DateUtil.getPrimerDiaDelMes(midday));
		// With true, the result moves to the first business day: 1 June 2024 is a Saturday, so 3
		// June; likewise 1 September is a Sunday, so 2 September.
		assertEquals(date(2024, 6, 3), DateUtil.getPrimerDiaDelMes(date(2024, 6, 20), true));
		assertEquals(date(2024, 8, 31), DateUtil.getUltimoDiaDelMes(midday));
		assertEquals(date(2024, 2, 29), DateUtil.getUltimoDiaDelMesPrevio(date(2024, 3, 31)));
		assertEquals(date(2024, 7, 1), DateUtil.getPrimerDiaDelMesPrevio(midday));
		assertEquals(date(2024, 9, 2), DateUtil.getPrimerDiaDelMesProximo(midday, true));
		// August truncates to 1 July for both the quarter and the semester, and the time of day
		// 13:30 is kept.
		assertEquals(dateTime(2024, 7, 1, 13, 30, 0), DateUtil.truncDateToQuarter(midday));
		assertEquals(dateTime(2024, 7, 1, 13, 30, 0), DateUtil.truncDateToSemester(midday));
		assertEquals(date(2024, 1, 1), DateUtil.getPrimerDiaDelAnio(midday));
		assertEquals(date(2024, 12, 31), DateUtil.getUltimoDiaDelAnio(midday));
		assertEquals(dateTime(2024, 8, 17, 23, 59, 59), DateUtil.getUltimoSegundoDelDia(midday));
		assertEquals(DateUtil.lastSecondOf(midday), DateUtil.getUltimoSegundoDelDia(midday));
		// August, the eighth month, gives H, the eighth letter.
		assertEquals("H", DateUtil.getMesComoLetra(midday));
		assertEquals("A", DateUtil.getMesComoNumeroYLetra(date(2024, 10, 1)));
	}

	@Test
	void shiftsBetweenTimeZonesByRawOffset() {
		Date noon = dateTime(2024, 3, 5, 12, 0, 0);

		// Noon in UTC becomes 09:00 in Buenos Aires, three hours behind; the reverse shift adds
		// three hours.
		assertEquals(dateTime(2024, 3, 5, 9, 0, 0), DateUtil.applyTimeZone(noon, "UTC", "America/Argentina/Buenos_Aires"));
		assertEquals("05/03/2024 15:00", DateUtil.formatByTimeZone("05/03/2024 12:00", "America/Argentina/Buenos_Aires", "UTC",
				DateUtil.FORMAT_TIMESTAMP_NO_SECONDS));
	}

	@Test
	void splitsARangeIntoBatchesOfDays() {
		// 1–11 March in 4-day batches gives [1,4], [5,8] and [9,11]; a null size gives one batch
		// for the whole range.
		List<Pair<Date, Date>> batches = DateUtil.getDateInBatches(date(2024, 3, 1), date(2024, 3, 11), 4);

		assertEquals(3, batches.size());
		assertEquals(date(2024, 3, 1), batches.get(0).getLeft());
		assertEquals(date(2024, 3, 4), batches.get(0).getRight());
		assertEquals(date(2024, 3, 5), batches.get(1).getLeft());
		assertEquals(date(2024, 3, 9), batches.get(2).getLeft());
		assertEquals(date(2024, 3, 11), batches.get(2).getRight());
		assertEquals(1, DateUtil.getDateInBatches(date(2024, 3, 1), date(2024, 3, 11), null).size());

		// 1–9 March ends with a one-day batch [9,9], and 1–5 March splits into two.
		List<Pair<Date, Date>> exact = DateUtil.getDateInBatches(date(2024, 3, 1), date(2024, 3, 9), 4);
		assertEquals(3, exact.size());
		assertEquals(date(2024, 3, 8), exact.get(1).getRight());
		assertEquals(date(2024, 3, 9), exact.get(2).getLeft());
		assertEquals(2, DateUtil.getDateInBatches(date(2024, 3, 1), date(2024, 3, 5), 4).size());
	}

	@Test
	void comparesWithNulls() {
		Date d1 = date(2024, 3, 1);
		Date d2 = date(2024, 3, 2);

		// equals ignores the time of day; between excludes the ends and betweenOrEquals includes
		// them; null sorts after a date; menorFecha skips nulls; nvl returns the first non-null.
		assertTrue(DateUtil.equals(d1, dateTime(2024, 3, 1, 18, 0, 0)));
		assertFalse(DateUtil.between(d1, d1, d2));
		assertTrue(DateUtil.betweenOrEquals(d1, d1, d2));
		assertEquals(1, DateUtil.safeCompareTo(null, d1));
		assertEquals(d1, DateUtil.menorFecha(d2, null, d1));
		assertEquals(d2, DateUtil.mayorFecha(d1, d2));
		assertEquals(d2, DateUtil.nvl(null, d2, d1));
		assertEquals(text(d1), text(DateUtil.truncDateTime(dateTime(2024, 3, 1, 10, 0, 0))));
	}
}
