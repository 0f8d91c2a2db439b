/*
 * Static helpers for java.util.Date and related types: calendar arithmetic in days, business days,
 * months, years and smaller units; truncation to day, hour, quarter and semester; month and year
 * boundaries; formatting and parsing with dd/MM/yyyy as the default pattern; null-tolerant
 * comparisons; differences and elapsed times; raw-offset time zone shifting; LocalDate
 * conversions; and splitting a range into day batches. Nearly every method builds a fresh Calendar
 * or formatter per call, so results follow the JVM default time zone and locale. The three ISO
 * 8601 formatters are shared static instances. Many methods chain into each other, such as today()
 * through truncDateTime and fixToPeriodoSAP through the month-boundary helpers. Parse failures are
 * mostly logged and turned into null.
 */
package ar.com.brarono.commons.util;

import ar.com.brarono.commons.util.converter.DateToTimestampConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static except parseToLocalDateViaSqlDate, which needs an instance.
 */
public class DateUtil implements Serializable {

	/**
	 * Sentinel bounds. Timestamp.valueOf reads them as wall-clock times in the JVM default time
	 * zone.
	 */
	public static final Timestamp LOWER_TIMESTAMP = Timestamp.valueOf("1900-01-01 00:00:00.0");
	public static final Timestamp UPPER_TIMESTAMP = Timestamp.valueOf("3000-01-01 00:00:00.0");
	public static final String DATE_FORMAT_STRING = "dd/MM/yyyy";
	/**
	 * This mask is the same text as DATE_FORMAT_STRING, so the SQL literal and the Java formatter
	 * agree on the field order.
	 */
	private static final String ORACLE_DATE_FORMAT_STRING = "dd/MM/yyyy";
	private static final String DATE_FORMAT_WITH_WEEKDAY_STRING = "EEEE dd/MM/yyyy";
	private static final String HOUR_FORMAT_STRING = "HH:mm:ss";
	/**
	 * Oracle mask syntax. It is not a SimpleDateFormat pattern, so it only belongs in SQL text.
	 */
	private static final String ORACLE_HOUR_FORMAT_STRING = "HH24:MI:SS";
	public static final String ORACLE_DATEHOUR_FORMAT_STRING = ORACLE_DATE_FORMAT_STRING + " " + ORACLE_HOUR_FORMAT_STRING;
	private static final Logger log = LogManager.getLogger(DateUtil.class);
	/**
	 * Java counterpart of ORACLE_DATEHOUR_FORMAT_STRING: "dd/MM/yyyy HH:mm:ss".
	 */
	public static final String FORMAT_TIMESTAMP = DATE_FORMAT_STRING + " " + HOUR_FORMAT_STRING;
	public static final String FORMAT_TIMESTAMP_NO_SECONDS = DATE_FORMAT_STRING + " HH:mm";
	public static final String FORMAT_TIMESTAMP_NOSPACES = "yyyyMMddHHmmss";
	public static final String FORMAT_DATE_NOSPACES = "yyyyMMdd";

	/**
	 * Keys of the map built by getDiferencia. The *Acum keys hold whole totals, and the others
	 * hold the remainder for that unit after the larger units are taken out.
	 */
	public static final String DIAS_STRING = "dias";
	public static final String HORAS_STRING = "horas";
	public static final String HORASACUM_STRING = "horasAcum";
	public static final String MINUTOS_STRING = "minutos";
	public static final String MINUTOSACUM_STRING = "minutosAcum";
	public static final String SEGUNDOS_STRING = "segundos";
	public static final String SEGUNDOSACUM_STRING = "segundosAcum";
	/**
	 * Shared instance used by both iso8601OnlyMinutesToDate overloads. Its Z letter expects a
	 * numeric offset such as +0000, so those methods rewrite a literal 'Z' before parsing.
	 */
	public static final SimpleDateFormat sdf8601OnlyMinutes = new SynchronizedSimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
	/**
	 * XXX accepts an ISO offset with a colon, such as -03:00, or the letter Z.
	 */
	public static final SimpleDateFormat sdf8601 = new SynchronizedSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	public static final SimpleDateFormat sdf8601NoTZ = new SynchronizedSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * parseJsonDate picks between this pattern and the undashed one by input length alone.
	 */
	private static final String DATE_JSON_FORMAT_STRING = "yyyy-MM-dd";
	private static final String DATE_JSON_FORMAT_STRING_NODASH = "yyyyMMdd";

	// ///////////////////////////////////////////////////////////////////////////////////
	// Templates para campos dinamicos
	public static final String DRT_ISSUE_DATE_RANGE_DAYS_MTD = "01/MM";
	public static final String DRT_ISSUE_DATE_RANGE_DAYS_YTD = "01/YYYY";
	public static final String DRT_ISSUE_DATE_RANGE_DAYS_MONTHS = "M:";
	// ///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Incrementa la fecha d, numDays dias.
	 */
	public static Date incrDateDays(Date d, int numDays) {
		// Calendar.add carries across month and year ends and keeps the time of day. For example,
		// 30/01 plus 3 days gives 02/02 in a non-leap year.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.add(Calendar.DAY_OF_MONTH, numDays);
		return calendar.getTime();
	}

	/**
	 * Incrementa la fecha d, numDays días laborables (1lun-5vie).
	 */
	public static Date incrDateDaysLaV(Date d, int numDays) {
		// Steps one calendar day at a time and counts only the days that land on Monday to Friday.
		// The start day itself is never counted. Friday plus 1 walks through Saturday and Sunday
		// without counting them and returns Monday. numDays 0 returns the same instant.
		Calendar calend = Calendar.getInstance();
		calend.setTime(d);
		// A negative count walks backward. The count is made positive so the loop below can
		// compare it against a rising counter.
		int delta = 1; //adelante o atras?
		if (numDays < 0) {
			delta = -1;
			numDays = -numDays;
		}
		int dayCounter = 0;
		// The loop stops right after a counted weekday, so for any nonzero count the result falls
		// on a weekday.
		while (numDays > dayCounter) {
			calend.add(Calendar.DAY_OF_MONTH, delta);
			if (calend.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && calend.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				dayCounter++;
			}
		}
		return calend.getTime();
	}

	/**
	 * Both arguments arrive as text. The date goes through parseDate, which accepts '.', '-' or
	 * '/' separators and two-digit years. An empty count returns the parsed date unchanged. A
	 * count that is not numeric makes Integer.parseInt throw NumberFormatException.
	 */
	public static Date incrDateDays(String date, String numDays) {
		if (StringUtil.isEmpty(date)) {
			return null;
		}
		Date d = DateUtil.parseDate(date);
		if (StringUtil.isEmpty(numDays)) {
			return d;
		}
		Integer days = Integer.parseInt(numDays);
		return DateUtil.incrDateDays(d, days);
	}

	/**
	 * Mirror of the String incrDateDays. The parsed count is negated, so "3" moves three days back
	 * and "-3" moves three days forward.
	 */
	public static Date subsDateDays(String date, String numDays) {
		if (StringUtil.isEmpty(date)) {
			return null;
		}
		Date d = DateUtil.parseDate(date);
		if (StringUtil.isEmpty(numDays)) {
			return d;
		}
		Integer days = Integer.parseInt(numDays);
		return DateUtil.incrDateDays(d, -days);
	}

	/**
	 * Clears the time fields in the default time zone and returns local midnight. For example,
	 * 15/03 14:25:10.500 becomes 15/03 00:00:00.000. A null input gives null.
	 */
	public static Date truncDateTime(Date d) {
		if (d == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Only the minute, second and millisecond fields are cleared, so 14:25:10 becomes 14:00:00 on
	 * the same day.
	 */
	public static Date truncDateTimeToHour(Date d) {
		if (d == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * The result has milliseconds set to 0, so an instant at 23:59:59.500 on the same day compares
	 * as after it.
	 */
	public static Date lastSecondOf(Date d) {
		if (d == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static Date truncDateTime(Timestamp t) {
		if (t == null) {
			return null;
		}
		// The Timestamp is first converted with DateToTimestampConverter.convertFrom and then
		// handed to the Date overload.
		return DateUtil.truncDateTime(DateToTimestampConverter.convertFrom(t));
	}

	public static Date truncDateToQuarter(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Integer division snaps the zero-based month down to the start of its quarter. August is
		// 7, and 7/3*3 gives 6, which is July. The time of day is not cleared here.
		cal.set(Calendar.MONTH, ((cal.get(Calendar.MONTH) / 3) * 3));
		cal.set(Calendar.DAY_OF_MONTH, 1);

		return cal.getTime();
	}

	public static Date truncDateToSemester(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Same idea with halves of the year. Months 0 to 5 go to January, and months 6 to 11 go to
		// July: 8/6*6 gives 6. The time of day is left as is.
		cal.set(Calendar.MONTH, ((cal.get(Calendar.MONTH) / 6) * 6));
		cal.set(Calendar.DAY_OF_MONTH, 1);

		return cal.getTime();
	}

	/**
	 * Only checks for null. No Date value counts as empty.
	 */
	public static boolean isEmpty(Date o) {
		return o == null;
	}

	public static String getFormat() {
		return DATE_FORMAT_STRING;
	}

	public static String getOracleDateFormat() {
		return ORACLE_DATE_FORMAT_STRING;
	}

	public static String getHourFormat() {
		return HOUR_FORMAT_STRING;
	}

	/**
	 * Oracle mask for SQL text. Passing it to SimpleDateFormat would not give hours, minutes and
	 * seconds.
	 */
	public static String getOracleHourFormat() {
		return ORACLE_HOUR_FORMAT_STRING;
	}

	public static String getDateFormatWithWeekday() {
		return DATE_FORMAT_WITH_WEEKDAY_STRING;
	}

	/**
	 * Overload resolution happens at compile time, so callers holding a java.sql.Date reference
	 * land here. The output is the same dd/MM/yyyy text as the Date overload, and null stays null.
	 */
	public static String dateToString(java.sql.Date d) {
		SynchronizedSimpleDateFormat formatDate = new SynchronizedSimpleDateFormat(DateUtil.DATE_FORMAT_STRING);
		String strDate = null;
		if (d != null) {
			strDate = formatDate.format(d);
		}
		return strDate;
	}

	public static String dateToString(Date d) {
		SynchronizedSimpleDateFormat formatDate = new SynchronizedSimpleDateFormat(DateUtil.DATE_FORMAT_STRING);
		return d != null ? formatDate.format(d) : null;
	}

	public static String dateToString(Date d, String dateFormat) {
		return dateToString(d, dateFormat, null);
	}

	/**
	 * A null locale falls back to the formatter's constructor without a locale, which uses the
	 * default locale for names such as weekdays. A null date returns null without formatting.
	 */
	public static String dateToString(Date d, String dateFormat, Locale locale) {
		SynchronizedSimpleDateFormat df;
		if (locale != null) {
			df = new SynchronizedSimpleDateFormat(dateFormat, locale);
		} else {
			df = new SynchronizedSimpleDateFormat(dateFormat);
		}
		return (d != null) ? df.format(d) : null;
	}

	public static String format(Date date, String format) {
		return dateToString(date, format);
	}

	/**
	 * Uses the default dd/MM/yyyy pattern from getFormat().
	 */
	public static String format(Date date) {
		return dateToString(date, getFormat());
	}

	public static String format(Date date, String format, Locale locale) {
		return dateToString(date, format, locale);
	}

	/**
	 * Lenient entry point for dd/MM/yyyy text. Separators are normalised and a two-digit year is
	 * widened before parsing. A parse failure is logged and returns null instead of throwing. The
	 * result is a java.sql.Date carrying the same millisecond value.
	 */
	public static java.sql.Date parseDate(String strDate) {
		if (StringUtil.isEmpty(strDate)) {
			return null;
		}

		// "05.03.2099" and "05-03-2099" both become "05/03/2099", so one pattern can parse all
		// three spellings.
		strDate = strDate.replace('.', '/').replace('-', '/');
		// The condition holds when exactly two characters follow the last '/'. Those two digits
		// get "20" in front, so "7/1/99" becomes "7/1/2099". Two-digit years are always placed in
		// the 2000s.
		if (strDate.length() - strDate.lastIndexOf('/') == 3) {
			strDate = strDate.substring(0, strDate.lastIndexOf('/')) + "/20" + strDate.substring(strDate.lastIndexOf('/') + 1);
		}
		SynchronizedSimpleDateFormat formatDate = new SynchronizedSimpleDateFormat(DATE_FORMAT_STRING);
		java.sql.Date d = null;
		try {
			Date auxDate = formatDate.parse(strDate);
			d = new java.sql.Date(auxDate.getTime());
		} catch (ParseException pe) {
			// Both catch blocks only log the error, so d stays null for any parse or runtime
			// failure inside the try.
			log.error("parseDate() - ParseException: " + pe.getMessage());
		} catch (Exception e) {
			log.error("parseDate() - Exception: " + e.getMessage());
		}
		return d;
	}

	public static Date parseDate(String strDate, String pattern) {
		return parseDate(strDate, pattern, null);
	}

	/**
	 * A blank string after trimming returns null. An empty pattern falls back to dd/MM/yyyy. Only
	 * ParseException is caught here, unlike the single-argument overload, so other exceptions
	 * reach the caller.
	 */
	public static Date parseDate(String strDate, String pattern, Locale locale) {
		if ((strDate == null) || (strDate.trim().equals(""))) {
			return null;
		}

		if (StringUtil.isEmpty(pattern)) {
			pattern = DateUtil.DATE_FORMAT_STRING;
		}

		Date result = null;
		try {

			// For the "E dd/MM/yyyy" pattern, the text is run through StringUtil.fromToParser with
			// "-10:0", and the result is then parsed with the plain dd/MM/yyyy pattern.
			if (pattern.equals("E " + DateUtil.DATE_FORMAT_STRING)) {
				pattern = DateUtil.DATE_FORMAT_STRING;
				strDate = StringUtil.fromToParser(strDate, "-10:0");
			}

			SynchronizedSimpleDateFormat sdf = null;

			if (locale != null) {
				sdf = new SynchronizedSimpleDateFormat(pattern, locale);
			} else {
				sdf = new SynchronizedSimpleDateFormat(pattern);
			}
			result = sdf.parse(strDate);
		} catch (java.text.ParseException e) {
			log.error("Ha ocurrido un error", e);
		}
		return result;
	}

	public static String toQueryDate(Date d) {
		// d must not be null, because d.getTime() is called before delegating to the java.sql.Date
		// overload.
		return DateUtil.toQueryDate(new java.sql.Date(d.getTime()));
	}

	public static String toQueryDate(java.sql.Date d) {
		// Builds SQL text such as TO_DATE('05/03/2099', 'dd/MM/yyyy'). The day part is formatted
		// with the same mask that is embedded, so the two always match.
		return "TO_DATE('" + DateUtil.dateToString(d) + "', '" + DateUtil.getFormat() + "')";
	}

	/**
	 * Adds calendar days. When either skip flag is set, Saturdays and/or Sundays are stepped over
	 * without being counted. For example, Friday plus 1 with only skipSaturday set passes Saturday
	 * and returns Sunday, while with both flags it returns Monday. The time of day is kept.
	 */
	public static Date add(Date d, int days, boolean skipSaturday, boolean skipSunday) {
		Calendar calend = Calendar.getInstance();
		calend.setTime(d);

		// Si no se pide salteo dom/sab el proceso es sencillo.
		if (!(skipSaturday || skipSunday)) {
			// With no skipping, a single Calendar.add is enough, including for negative counts.
			calend.add(Calendar.DAY_OF_MONTH, days);
		} else {
			int delta = 1;
			if (days < 0) {
				delta = -1;
				days = -days;
			}

			// The count drops only on days that are not skipped, so the loop always ends on a
			// counted day and never on a skipped one.
			while (days > 0) {
				calend.add(Calendar.DAY_OF_MONTH, delta);
				if (!((skipSaturday && calend.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) || (skipSunday && calend
						.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))) {
					days--;
				}
			}
		}

		return calend.getTime();
	}

	public static Date add(Date d, int days, boolean skipWeekends) {
		// One flag drives both Saturday and Sunday skipping.
		return add(d, days, skipWeekends, skipWeekends);
	}

	public static Date add(Date d, int days) {
		return add(d, days, false, false);
	}

	/**
	 * Calendar.add clamps the day of month to the target month's length. For example, 31/01 plus 1
	 * month gives 28/02, or 29/02 in a leap year.
	 */
	public static Date addMonth(Date d, int months) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.add(Calendar.MONTH, months);
		return calendar.getTime();
	}

	/**
	 * A 29/02 start moved to a non-leap year is clamped to 28/02.
	 */
	public static Date addYear(Date d, int years) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.add(Calendar.YEAR, years);
		return calendar.getTime();
	}

	public static Date addHours(Date d, int hours) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.add(Calendar.HOUR_OF_DAY, hours);
		return calendar.getTime();
	}

	public static Date addMinutes(Date d, int minutes) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.add(Calendar.MINUTE, minutes);
		return calendar.getTime();
	}

	public static Date addSeconds(Date d, int seconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.add(Calendar.SECOND, seconds);
		return calendar.getTime();
	}

	/**
	 * Returns d1 minus d2 in whole days, so the result is positive when d1 is later. The long
	 * division truncates toward zero. A gap of plus 36 hours gives 1, and minus 36 hours gives -1.
	 * A null argument throws ApplicationException with both values in the message.
	 */
	public static int daysDiference(Date d1, Date d2) {
		if (d1 == null || d2 == null) {
			throw new ApplicationException("Alguna de las fechas es nula " + "d1=" + d1 + " " + "d2=" + d2);
		}

		long fechaInicialMs = d1.getTime();
		long fechaFinalMs = d2.getTime();
		long diferencia = fechaInicialMs - fechaFinalMs;
		double dias = Math.floor(diferencia / (1000 * 60 * 60 * 24));
		return (int) dias;
	}

	public static int daysBetween(Date d1, Date d2, boolean skipSaturday, boolean skipSunday) {
		// Order is normalised by swapping and negating, so the code below can assume d1 is not
		// after d2.
		if (d1.after(d2)) {
			return -daysBetween(d2, d1, skipSaturday, skipSunday);
		}

		int result = 0;

		// Si no se pide salteo dom/sab el proceso es sencillo.
		if (!(skipSunday || skipSaturday)) {
			// Note the argument order: d2 minus d1, which is non-negative here.
			result = daysDiference(d2, d1);
		} else {
			// Counts add() steps until d1 reaches or passes d2. Each step jumps over skipped days.
			// From Friday 00:00 to Monday 00:00 with both skips, one step lands on Monday, so the
			// result is 1, where the plain branch would give 3. If d2 has a later time of day, the
			// last step can overshoot and is still counted.
			while (d1.before(d2)) {
				d1 = add(d1, 1, skipSaturday, skipSunday);
				result++;
			}
		}
		return result;
	}

	public static int daysBetween(Date d1, Date d2) {
		return daysBetween(d1, d2, false, false);
	}

	/**
	 * Days remaining until d2. It is never negative: when d1 is already past d2 the result is 0.
	 */
	public static int daysDue(Date d1, Date d2) {
		if (d1.after(d2)) {
			return 0;
		} else {
			return daysBetween(d1, d2, false, false);
		}
	}

	/**
	 * Shifts the instant by the difference of the two raw offsets: result = source - (sourceOffset
	 * - targetOffset). Going from a zone at +0 to one at -3 h subtracts 3 h, so 12:00 reads as
	 * 09:00 when formatted in the same zone. getRawOffset ignores daylight saving. Unknown zone
	 * IDs resolve to GMT through TimeZone.getTimeZone.
	 */
	public static Date applyTimeZone(Date source, String sourceTzId, String targetTzId) {
		Calendar sourceCal = Calendar.getInstance(TimeZone.getTimeZone(sourceTzId));
		GregorianCalendar targetCal = new GregorianCalendar(TimeZone.getTimeZone(targetTzId));

		targetCal.setTime(source);
		long offsetDif = sourceCal.getTimeZone().getRawOffset() - targetCal.getTimeZone().getRawOffset();
		targetCal.setTimeInMillis(targetCal.getTimeInMillis() - offsetDif);

		return targetCal.getTime();
	}

	public static String formatByTimeZone(Date source, String sourceTzId, String targetTzId, String pattern) {
		Date result = DateUtil.applyTimeZone(source, sourceTzId, targetTzId);
		return DateUtil.dateToString(result, pattern);
	}

	/**
	 * Round-trips text. It is parsed with pattern, shifted with applyTimeZone, and formatted back
	 * with the same pattern.
	 */
	public static String formatByTimeZone(String source, String sourceTzId, String targetTzId, String pattern) {
		Date result = DateUtil.applyTimeZone(DateUtil.parseDate(source, pattern), sourceTzId, targetTzId);
		return DateUtil.dateToString(result, pattern);
	}

	/**
	 * Order-insensitive: if the first date is earlier, the two are swapped, so every value in the
	 * map is non-negative. Sub-second milliseconds are dropped. For a gap of 90,061,000 ms, the
	 * totals are segundosAcum 90061, minutosAcum 1501 and horasAcum 25, and the remainders are
	 * dias 1, horas 1, minutos 1 and segundos 1. A null argument fails at before().
	 */
	public static Map<String, Long> getDiferencia(Date fechaMayor, Date fechaMenor) {
		Map<String, Long> resultadoMap = new HashMap<String, Long>();
		long dias = 0;

		if (fechaMayor.before(fechaMenor)) {
			Date temp = new Date(fechaMenor.getTime());
			fechaMenor = new Date(fechaMayor.getTime());
			fechaMayor = new Date(temp.getTime());
		}

		long diferenciaMils = fechaMayor.getTime() - fechaMenor.getTime();

		long segundos = diferenciaMils / 1000;
		resultadoMap.put(SEGUNDOSACUM_STRING, segundos);

		long minutos = segundos / 60;
		resultadoMap.put(MINUTOSACUM_STRING, minutos);

		// Hours are taken from the full seconds, not from the rounded minutes, so partial minutes
		// cannot inflate the count.
		long horas = segundos / 3600;
		resultadoMap.put(HORASACUM_STRING, horas);
		// From here on, segundos holds only what is left over after whole hours, which feeds the
		// minute and second remainders.
		segundos -= horas * 3600;

		minutos = segundos / 60;
		segundos -= minutos * 60;

		// Below 24 hours, dias keeps its initial 0 and horas stays as the full hour count.
		if (horas >= 24) {
			dias = (int) Math.floor(horas / 24);
			horas -= dias * 24;
		}

		resultadoMap.put(DIAS_STRING, dias);
		resultadoMap.put(HORAS_STRING, horas);
		resultadoMap.put(MINUTOS_STRING, minutos);
		resultadoMap.put(SEGUNDOS_STRING, segundos);

		return resultadoMap;
	}

	public static Long getDiferenciaMinutos(Date fechaMayor, Date fechaMenor) {
		// Total whole minutes between the two dates, whichever order they are given in.
		return getDiferencia(fechaMayor, fechaMenor).get(MINUTOSACUM_STRING);
	}

	public static Long getDiferenciaSegundos(Date fechaMenor) {
		// Uses the current instant as the other end. Because getDiferencia swaps the dates, a
		// future argument also gives a positive count.
		return getDiferencia(new Date(), fechaMenor).get(SEGUNDOSACUM_STRING);
	}

	public static Long getElapsedMillis(Date fechaReferencia) {
		// Signed, unlike getDiferencia: a reference in the future gives a negative value.
		return now().getTime() - fechaReferencia.getTime();
	}

	public static Long getElapsedSegundos(Date fechaReferencia) {
		return getElapsedMillis(fechaReferencia) / 1000;
	}

	public static Long getElapsedMinutos(Date fechaReferencia) {
		return (getElapsedMillis(fechaReferencia) / 1000) / 60;
	}

	public static Date getPrimerDiaDelMes(Date date) {
		return getPrimerDiaDelMes(date, false);
	}

	/**
	 * Returns the 1st at 00:00. With onlyHabil, a 1st falling on Saturday moves to the 3rd and a
	 * 1st falling on Sunday moves to the 2nd, so the result is a Monday in both cases. Only
	 * weekends are checked.
	 */
	public static Date getPrimerDiaDelMes(Date date, boolean onlyHabil) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		if (onlyHabil) {
			int dow = cal.get(Calendar.DAY_OF_WEEK);
			if (dow == Calendar.SATURDAY) {
				cal.set(Calendar.DATE, 3);
			} else if (dow == Calendar.SUNDAY) {
				cal.set(Calendar.DATE, 2);
			}
		}

		return cal.getTime();
	}

	public static Date getPrimerDiaDelMesPrevio(Date date) {
		return getPrimerDiaDelMesPrevio(date, false);
	}

	public static Date getPrimerDiaDelMesPrevio(Date date, boolean onlyHabil) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);
		// The month is moved back before the day is set. From 31/03 the calendar passes through a
		// clamped February day and then lands on 01/02.
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		if (onlyHabil) {
			int dow = cal.get(Calendar.DAY_OF_WEEK);
			if (dow == Calendar.SATURDAY) {
				cal.set(Calendar.DATE, 3);
			} else if (dow == Calendar.SUNDAY) {
				cal.set(Calendar.DATE, 2);
			}
		}

		return cal.getTime();
	}

	public static Date getPrimerDiaDelMesActual() {
		return getPrimerDiaDelMes(new Date());
	}

	public static Date getPrimerDiaDelMesActual(boolean onlyHabil) {
		return getPrimerDiaDelMes(new Date(), onlyHabil);
	}

	public static Date getPrimerDiaDelMes(int cantMeses) {
		// The offset is counted in months from now: -1 gives the first day of the previous month
		// and 0 gives the current one.
		return getPrimerDiaDelMes(addMonth(new Date(), cantMeses));
	}

	public static Date getPrimerDiaDelMes(int cantMeses, boolean onlyHabil) {
		return getPrimerDiaDelMes(addMonth(new Date(), cantMeses), onlyHabil);
	}

	public static Date getUltimoDiaDelMes(Date date) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);
		// getActualMaximum uses the date's own month, so February gives 28 or 29. The time is
		// cleared to 00:00, so any later instant on that same last day compares as after the
		// result.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date getUltimoDiaDelMesActual() {
		return getUltimoDiaDelMes(new Date());
	}

	public static Date getUltimoDiaDelMes(int cantMeses) {
		return getUltimoDiaDelMes(addMonth(new Date(), cantMeses));
	}

	public static Date getUltimoDiaDelMesPrevio(Date date) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);
		// Moving back a month first means getActualMaximum measures the previous month. From 15/03
		// the result is 28/02 or 29/02 at 00:00.
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date getPrimerDiaDelMesProximo(Date date) {
		return getPrimerDiaDelMesProximo(date, false);
	}

	public static Date getPrimerDiaDelMesProximo(Date date, boolean onlyHabil) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, +1);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Same weekend shift as getPrimerDiaDelMes, applied to the next month's 1st.
		if (onlyHabil) {
			int dow = cal.get(Calendar.DAY_OF_WEEK);
			if (dow == Calendar.SATURDAY) {
				cal.set(Calendar.DATE, 3);
			} else if (dow == Calendar.SUNDAY) {
				cal.set(Calendar.DATE, 2);
			}
		}
		return cal.getTime();
	}

	public static Date getUltimoSegundoDelDia() {
		return getUltimoSegundoDelDia(today());
	}

	/**
	 * Gives the same result as lastSecondOf for a non-null date: 23:59:59.000 of baseDate's day.
	 */
	public static Date getUltimoSegundoDelDia(Date baseDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(baseDate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static Date getUltimoDiaDelMesPrevio() {
		return getUltimoDiaDelMesPrevio(new Date());
	}

	/**
	 * Zero-based month, where January is 0. A null date yields the current month, because
	 * Calendar.getInstance starts at now.
	 */
	public static int getMes(Date date) {
		Calendar cal = Calendar.getInstance();
		if (date != null) {
			cal.setTime(date);
		}
		return cal.get(Calendar.MONTH);
	}

	public static int getMesActual() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.MONTH);
	}

	public static int getYearActual() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR);
	}

	public static Date getPrimerDiaDelAnio(Date date) {
		Calendar cal = GregorianCalendar.getInstance();
		// The time is already cleared by truncDateTime. The day and month are then forced to the
		// 1st of January of the same year.
		cal.setTime(DateUtil.truncDateTime(date));
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date getUltimoDiaDelAnio(Date date) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(DateUtil.truncDateTime(date));
		// 31 December of the date's year at 00:00, not the last second of the year.
		cal.set(Calendar.DATE, 31);
		cal.set(Calendar.MONTH, 11);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date getPrimerDiaDelAnioActual() {
		return getPrimerDiaDelAnio(new Date());
	}

	public static Date getUltimoDiaDelAnioActual() {
		return getUltimoDiaDelAnio(new Date());
	}

	/**
	 * Compara dos fechas; las fechas nulas quedan al final.
	 */
	public static int safeCompareTo(Date d1, Date d2) {
		// A null sorts after any date. Two nulls compare as 0.
		if (d1 == null) {
			return d2 == null ? 0 : 1;
		} else if (d2 == null) {
			return -1;
		} else {
			return d1.compareTo(d2);
		}
	}

	public static boolean between(Date dateToEval, Date dateFrom, Date dateTo) {
		// Strict on both ends. Any null argument gives false, because the helpers return false on
		// null.
		return DateUtil.after(dateToEval, dateFrom) && DateUtil.before(dateToEval, dateTo);
	}

	public static boolean betweenOrEquals(Date dateToEval, Date dateFrom, Date dateTo) {
		// Inclusive bounds. Equality here means the exact same millisecond (Date.equals), not the
		// same day.
		return DateUtil.afterOrEquals(dateToEval, dateFrom) && DateUtil.beforeOrEquals(dateToEval, dateTo);
	}

	public static boolean before(Date fecha1, Date fecha2) {
		boolean result = false;
		if (fecha1 != null && fecha2 != null) {
			result = fecha1.before(fecha2);
		}
		return result;
	}

	public static boolean before(Date fecha1, String fecha2Str) {
		// The string goes through parseDate. If it cannot be parsed, it becomes null and the
		// result is false.
		return before(fecha1, parseDate(fecha2Str));
	}

	public static boolean beforeOrEquals(Date fecha1, Date fecha2) {
		boolean result = false;
		if (fecha1 != null && fecha2 != null) {
			result = fecha1.before(fecha2) || fecha1.equals(fecha2);
		}
		return result;
	}

	public static boolean beforeOrEquals(Date fecha1, String fecha2Str) {
		return beforeOrEquals(fecha1, parseDate(fecha2Str));
	}

	public static boolean equals(Date fecha1, Date fecha2) {
		boolean result = false;
		if (fecha1 != null && fecha2 != null) {
			// Compares calendar days only, ignoring time, through DateUtils.isSameDay. Two nulls
			// still give false.
			result = DateUtils.isSameDay(fecha1, fecha2);
		}
		return result;
	}

	public static boolean after(Date fecha1, Date fecha2) {
		boolean result = false;
		if (fecha1 != null && fecha2 != null) {
			result = fecha1.after(fecha2);
		}
		return result;
	}

	/**
	 * Treats a null fecha2 as earlier than any date: a non-null fecha1 then gives true. A null
	 * fecha1 always gives false.
	 */
	public static boolean afterN(Date fecha1, Date fecha2) {
		boolean result = false;
		if (fecha1 != null && fecha2 != null) {
			result = fecha1.after(fecha2);
		} else if (fecha1 != null) {
			return true;
		}

		return result;
	}

	public static boolean after(Date fecha1, String fecha2Str) {
		return after(fecha1, parseDate(fecha2Str));
	}

	public static boolean afterOrEquals(Date fecha1, Date fecha2) {
		boolean result = false;
		if (fecha1 != null && fecha2 != null) {
			result = fecha1.after(fecha2) || fecha1.equals(fecha2);
		}
		return result;
	}

	public static boolean afterOrEquals(Date fecha1, String fecha2Str) {
		return afterOrEquals(fecha1, parseDate(fecha2Str));
	}

	/**
	 * Null entries are skipped. With no arguments or only nulls, the result is null. On ties the
	 * first instance passed is kept, because the comparison is strict, and that same object is
	 * returned.
	 */
	public static Date menorFecha(Date... fechas) {
		Date menor = null;
		if (fechas != null) {
			for (Date fecha : fechas) {
				if (fecha != null && (menor == null || menor.after(fecha))) {
					menor = fecha;
				}
			}
		}
		return menor;
	}

	public static Date notAfterToday(Date fecha) {
		// Because today() is midnight, a time later today is after it and gets replaced by today
		// 00:00. A null fecha also yields today.
		return menorFecha(fecha, DateUtil.today());
	}

	public static Date notBeforeToday(Date fecha) {
		// The later of fecha and today 00:00. A null fecha yields today, and a time later today is
		// kept as given.
		return mayorFecha(fecha, DateUtil.today());
	}

	public static Date mayorFecha(Date... fechas) {
		Date mayor = null;
		if (fechas != null) {
			for (Date fecha : fechas) {
				if (fecha != null && (mayor == null || mayor.before(fecha))) {
					mayor = fecha;
				}
			}
		}
		return mayor;
	}

	/**
	 * Returns the first non-null argument, or null if every argument is null.
	 */
	public static Date nvl(Date... fechas) {
		if (fechas != null) {
			for (Date fecha : fechas) {
				if (fecha != null) {
					return fecha;
				}
			}
		}
		return null;
	}

	public static String secondsToTime(long seconds) {
		// The long literal keeps the multiplication in 64 bits, so large second counts do not wrap
		// as int.
		return DateUtil.millisecondsToTime(seconds * 1000l);
	}

	/**
	 * Devuelve un formato HH:mm:ss.
	 */
	public static String millisecondsToTime(long milliseconds) {
		SynchronizedSimpleDateFormat sdf = new SynchronizedSimpleDateFormat(HOUR_FORMAT_STRING);

		try {
			// Formats the offset from local midnight of the epoch day as a clock time, so values
			// wrap every 24 hours: 90,000,000 ms (25 h) gives "01:00:00", and -1000 gives
			// "23:59:59".
			Date baseTime = sdf.parse("00:00:00");
			Date time = new Date(baseTime.getTime() + milliseconds);

			return sdf.format(time);
		} catch (ParseException e) {
			return "00:00:00";
		}
	}

	/**
	 * Buckets the absolute gap. Under an hour it shows whole minutes, so 59 min 59 s gives "59
	 * min.". Under a day it shows hours, with "1h." for one and "2 hs." for more. Under a week it
	 * shows days. From a week upward it shows startDate as dd/MM/yyyy, even when startDate is the
	 * later date. All units truncate. A null date gives null.
	 */
	public static String getTimeDifferenceBucket(Date startDate, Date endDate) {
		if (startDate != null && endDate != null) {
			long diffMillis = Math.abs(endDate.getTime() - startDate.getTime());

			if (diffMillis < 3_600_000l) { // una hora
				long mi = TimeUnit.MILLISECONDS.toMinutes(diffMillis); // < 1h -> minutos
				return mi + " min.";
			} else if (diffMillis < 86_400_000l) { // un dia
				long hs = TimeUnit.MILLISECONDS.toHours(diffMillis);
				return hs + (hs == 1 ? "h." : " hs.");
			} else if (diffMillis < 604_800_000l) { // una semana
				long dd = TimeUnit.MILLISECONDS.toDays(diffMillis);
				return dd + (dd == 1 ? " dia" : " dias");
			} else {
				SynchronizedSimpleDateFormat formatDate = new SynchronizedSimpleDateFormat(DateUtil.DATE_FORMAT_STRING);
				return formatDate.format(startDate);
			}
		} else {
			return null;
		}
	}

	public static Date buildDate(int year, int month, int date) {
		Calendar cal = GregorianCalendar.getInstance();
		// The month is zero-based (0 = January).
		cal.set(year, month, date, 0, 0, 0);
		// Calendar.set leaves milliseconds from the current time, so they are cleared here. The
		// calendar is lenient by default, so month 12 rolls into January of year + 1.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Returns 31 December of next year at 00:00.
	 */
	public static Date someFutureDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.DAY_OF_MONTH, 31);
		calendar.set(Calendar.MONTH, 11);
		calendar.add(Calendar.YEAR, +1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Returns 31 December ten years ahead at 00:00.
	 */
	public static Date someFarFutureDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.DAY_OF_MONTH, 31);
		calendar.set(Calendar.MONTH, 11);
		calendar.add(Calendar.YEAR, +10);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Returns 1 January ten years back at 00:00.
	 */
	public static Date someFarPastDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, 0);
		calendar.add(Calendar.YEAR, -10);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static Date dueDateOrNextMonth(Date dueDate) {
		// A due date earlier today is not before today 00:00, so it is kept and truncated. Only a
		// null date or one from a past day is replaced, by today 00:00 plus one month.
		if (dueDate == null || DateUtil.before(dueDate, DateUtil.today())) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(DateUtil.today());
			calendar.add(Calendar.MONTH, +1);
			return calendar.getTime();
		} else {
			return DateUtil.truncDateTime(dueDate);
		}
	}

	public static Date yesterday() {
		// Midnight of the previous day in the default time zone. now(), unlike this, is not
		// truncated.
		return truncDateTime(add(new Date(), -1));
	}

	public static Date today() {
		return truncDateTime(new Date());
	}

	public static Date tomorrow() {
		return truncDateTime(add(new Date(), 1));
	}

	public static Date now() {
		return new Date();
	}

	public static Date parseDateSimple(String date) {
		return parseDateSimple(date, DATE_FORMAT_STRING);
	}

	/**
	 * Unlike parseDate, there is no blank check and no separator normalisation. A ParseException
	 * is logged and null is returned.
	 */
	public static Date parseDateSimple(String date, String format) {
		SynchronizedSimpleDateFormat sdf = new SynchronizedSimpleDateFormat(format);
		Date result = null;

		try {
			result = sdf.parse(date);
		} catch (ParseException e) {
			log.error("Error al parsear la fecha [" + date + "]", e);
		}

		return result;
	}

	public static String formatDateSimple(Date date) {
		return format(date, DATE_FORMAT_STRING);
	}

	public static Date iso8601OnlyMinutesToDate(String iso8601string) throws ParseException {
		// Every 'Z' becomes +0000, so "…T10:30Z" reads as UTC. A ParseException reaches the
		// caller.
		String s = iso8601string.replace("Z", "+0000");
		return sdf8601OnlyMinutes.parse(s);
	}

	public static Date iso8601OnlyMinutesToDate(String iso8601string, String gmtHHshift) throws ParseException {
		// The trailing Z is reinterpreted as the given offset. For example, "-03" becomes "-0300",
		// so the same text is read as three hours behind UTC.
		String s = iso8601string.replace("Z", gmtHHshift + "00");
		return sdf8601OnlyMinutes.parse(s);
	}

	public static boolean isValidDate(String date) {
		return isValidDate(date, DateUtil.DATE_FORMAT_STRING);
	}

	/**
	 * Uses a plain non-lenient SimpleDateFormat, so 31/02/2099 is rejected rather than rolled into
	 * March. DateFormat.parse(String) does not require the whole text to be consumed, so
	 * characters after a valid date still pass.
	 */
	public static boolean isValidDate(String date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setLenient(false);
		try {
			sdf.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	public static Date getValidDate(String date) {
		return getValidDate(date, DateUtil.DATE_FORMAT_STRING);
	}

	/**
	 * Same strict parse as isValidDate, returning the Date or null instead of a boolean.
	 */
	public static Date getValidDate(String date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setLenient(false);
		try {
			return sdf.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Formats as yyyy-MM-dd. A null date gives null.
	 */
	public static String formatJsonDate(Date date) {
		return format(date, DateUtil.DATE_JSON_FORMAT_STRING);
	}

	public static Date parseJsonDate(String date) {
		if (date == null) {
			return null;
		}

		// An 8-character input is read as yyyyMMdd, and any other length as yyyy-MM-dd. A blank or
		// unparseable string ends as null through parseDate.
		if (date.length() == 8) {
			return parseDate(date, DateUtil.DATE_JSON_FORMAT_STRING_NODASH);
		} else {
			return parseDate(date, DateUtil.DATE_JSON_FORMAT_STRING);
		}
	}

	/**
	 * Counts months with the starting month included. 10/01 to 10/03 gives 1 plus 2, which is 3.
	 * 15/01 to 10/03 borrows March's 31 days: 10 + 31 - 15 = 26 > 0, so the -1 is undone and the
	 * total is 2. 31/01 to 01/02 (28 days) gives 1 + 28 - 31 = -2, so the -1 stays and the total
	 * is 0. Time of day is ignored.
	 */
	public static int monthsBetweenDates(Date startDate, Date endDate) {
		Calendar start = Calendar.getInstance();
		start.setTime(startDate);

		Calendar end = Calendar.getInstance();
		end.setTime(endDate);

		int monthsBetween = 0;
		int dateDiff = end.get(Calendar.DAY_OF_MONTH) - start.get(Calendar.DAY_OF_MONTH);

		if (dateDiff < 0) {
			int borrow = end.getActualMaximum(Calendar.DAY_OF_MONTH);
			dateDiff = (end.get(Calendar.DAY_OF_MONTH) + borrow) - start.get(Calendar.DAY_OF_MONTH);
			monthsBetween--;

			if (dateDiff > 0) {
				monthsBetween++;
			}
		} else {
			monthsBetween++;
		}
		monthsBetween += end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
		monthsBetween += (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12;
		return monthsBetween;
	}

	public static int yearsBetweenDates(Date startDate, Date endDate) {
		Calendar start = Calendar.getInstance();
		start.setTime(startDate);

		Calendar end = Calendar.getInstance();
		end.setTime(endDate);

		int diff = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
		// Check if the anniversary has occured or not.
		if ((start.get(Calendar.MONTH) > end.get(Calendar.MONTH))
				|| (start.get(Calendar.MONTH) == end.get(Calendar.MONTH)) && (start.get(Calendar.DAY_OF_MONTH) > end.get(
						Calendar.DAY_OF_MONTH))) {
			// Not yet at the anniversary in the end year. For example, start 15/06 and end 14/06
			// five years on give 4.
			diff--;
		}
		return diff;
	}

	public static LocalDate parseToLocalDate(final Date dateToConvert) {
		// Uses the default zone, so the local date is the one seen on the JVM's wall clock.
		return dateToConvert.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	public LocalDate parseToLocalDateViaSqlDate(final Date dateToConvert) {
		// Goes through java.sql.Date.toLocalDate, which reads the fields in the default zone.
		return new java.sql.Date(dateToConvert.getTime()).toLocalDate();
	}

	public static String formatLocalDate(LocalDate localDate, String pattern) {
		// Pattern letters follow DateTimeFormatter rules, not SimpleDateFormat rules, although
		// dd/MM/yyyy means the same in both.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
		return localDate.format(formatter);
	}

	public static String formatLocalDate(LocalDate localDate) {
		return formatLocalDate(localDate, DATE_FORMAT_STRING);
	}

	public static LocalDateTime toLocalDateTime(final Date dateToConvert) {
		return dateToConvert.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
	}

	public static Date convertLocalDateToDate(LocalDate dateToConvert) {
		// Midnight at the start of the day in the default zone.
		return Date.from(dateToConvert.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Splits from..to into consecutive pairs of batchSizeDays days, where each pair ends at start
	 * + batchSizeDays - 1. With a 10-day gap and batch 4: [D, D+3] and [D+4, D+7], then the
	 * remainder [D+8, D+10]. An 8-day gap ends with a one-day pair [D+8, D+8]. A null or
	 * non-positive batch, a null date, or a gap smaller than the batch yields one pair holding the
	 * inputs.
	 */
	public static List<Pair<Date, Date>> getDateInBatches(Date fromDate, Date toDate, Integer batchSizeDays) {
		List<Pair<Date, Date>> result = new ArrayList<Pair<Date, Date>>();
		if (batchSizeDays == null || batchSizeDays <= 0 || fromDate == null || toDate == null) {
			result.add(new ImmutablePair<Date, Date>(fromDate, toDate));
		} else {
			int daysBetween = daysBetween(fromDate, toDate);
			if (daysBetween >= batchSizeDays) {
				// A copy, so the first pair holds a different object from fromDate.
				// DateUtils.addDays also returns new instances.
				Date startDate = new Date(fromDate.getTime());
				while (daysBetween >= batchSizeDays) {
					result.add(new ImmutablePair<Date, Date>(startDate, DateUtils.addDays(startDate, batchSizeDays - 1)));
					daysBetween -= batchSizeDays;
					startDate = DateUtils.addDays(startDate, batchSizeDays);
				}

				result.add(new ImmutablePair<Date, Date>(startDate, toDate));

			} else {
				result.add(new ImmutablePair<Date, Date>(fromDate, toDate));
			}
		}

		return result;
	}

	public static String getMesComoLetra(Date date) {
		if (date == null) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int month = calendar.get(Calendar.MONTH); // ojo que comienza con January = 0

		// 'A' is character 65, so month 0 gives 'A' and month 11 gives 'L'. A null date gives an
		// empty string.
		return Character.toString((char) (64 + 1 + month));
	}

	public static String getMesComoNumeroYLetra(Date date) {
		if (date == null) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int month = calendar.get(Calendar.MONTH) + 1; // ojo que comienza con January = 0

		// One character per month: 1 to 9 as digits, then 10 as 'A', 11 as 'B' and 12 as 'C'.
		return month <= 9 ? month + "" : Character.toString((char) (64 + 1 + (month - 10)));
	}

	public static boolean nowIsAfter(String time) {
		// Compares only the current wall-clock time. LocalTime.parse expects ISO text such as
		// "18:30" or "18:30:00" and throws on other formats. An empty or null time gives false.
		return !StringUtil.isEmptyNull(time) && LocalTime.now().isAfter(LocalTime.parse(time));
	}

	public static boolean nowIsBefore(String time) {
		return !StringUtil.isEmptyNull(time) && LocalTime.now().isBefore(LocalTime.parse(time));
	}

	/**
	 * Si la fecha pasada es del mes actual (o posterior) devuelve la misma. Si es de antes y esta en periodo abierto devuelve el
	 * ultimo dia del mes previo. Si el mes anterior ya está cerrado devuelve el primer dia del mes actual.
	 *
	 * @param date
	 *            a evaluar
	 * @param useOnlyDiasHabiles
	 *            No se toma en cuenta fines de semana.
	 */
	public static Date fixToPeriodoSAP(Date date, boolean useOnlyDiasHabiles) {
		if (date == null) {
			return null;
		} else {
			// The previous period counts as open while today is on or before the first day, or
			// first business day, of the current month. If the 1st is a Saturday and business days
			// are used, today being the 2nd returns the last day of the previous month at 00:00,
			// and the 4th returns the 3rd.
			Date today = today();
			// Compares month starts, so any day of the current month, or of a later one, passes
			// through untouched with its time.
			if (afterOrEquals(getPrimerDiaDelMes(date), getPrimerDiaDelMesActual())) {
				return date; // si la fecha está en el mes actual, o proximo (escenario presupuestos a futuro) ok
			} else if (beforeOrEquals(today, getPrimerDiaDelMesActual(useOnlyDiasHabiles))) {
				// si la fecha es de un mes anterior y el periodo previo sigue abierto, usar el ultimo dia del mes previo
				return getUltimoDiaDelMesPrevio(new Date());
			} else {
				// si la tabla del mes anterior está cerrada, usar el primer dia del mes actual
				return getPrimerDiaDelMesActual(useOnlyDiasHabiles);
			}
		}
	}

	public static Date fixToMesActual(Date date, boolean useOnlyDiasHabiles) {
		if (date == null) {
			return null;
		} else {
			// The weekend shift moves both values by at most two days within their own month, so
			// the comparison still depends only on the month. An earlier month gives the current
			// month's first day at 00:00. Any other date is returned as passed.
			Date primerDiaMesActual = getPrimerDiaDelMesActual(useOnlyDiasHabiles),
					primerDiaMesFecha = getPrimerDiaDelMes(date, useOnlyDiasHabiles);
			if (before(primerDiaMesFecha, primerDiaMesActual)) {
				return primerDiaMesActual; // si la fecha es de un mes anterior, usar el primer dia del mes actual
			} else {
				return date;
			}
		}
	}

}
