package ar.com.brarono.commons.util;

import ar.com.brarono.commons.util.id.Id;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

@SuppressWarnings("javadoc")
public class NumberUtil {

	/**
	 * Default tolerance for the BigDecimal comparisons and for bigDecimalZero. Any change here
	 * affects every call that does not pass an explicit tolerance.
	 */
	public static double CASI_CERO = 0.000001d;
	
	public static final int BIGDECIMAL_SCALE = 2;
	public static final int BIGDECIMAL_SCALETC = 5;
	
	/**
	 * BigDecimal.equals also compares scale, so these constants equal only values with the same
	 * scale. compareTo ignores scale.
	 */
	public static final BigDecimal ZERO_SCALED = BigDecimal.ZERO.setScale(BIGDECIMAL_SCALE);
	public static final BigDecimal ZERO_SCALEDTC = BigDecimal.ZERO.setScale(BIGDECIMAL_SCALETC);
	public static final BigDecimal ONE_SCALED = BigDecimal.ONE.setScale(BIGDECIMAL_SCALE);
	public static final BigDecimal ONE_SCALEDTC = BigDecimal.ONE.setScale(BIGDECIMAL_SCALETC);
	public static final BigDecimal MINUS_ONE_SCALED = BigDecimal.ONE.setScale(BIGDECIMAL_SCALE).negate();

	/**
	 * This is 100.00, built through newBigDecimal, which rounds to BIGDECIMAL_SCALE.
	 */
	public static final BigDecimal CIEN_SCALED = newBigDecimal("100");

	/**
	 * Metodo que permite consultar si dos float son iguales
	 * 
	 * @param a c
	 * @param b c
	 * @return boolean
	 */
	public static boolean floatIgual(float a, float b) {
		// An exact match returns early. Otherwise the answer comes from comparing the two
		// NumberParser values built with 100. Every float and double comparison helper in this
		// class depends on this check.
		if (a == b) return true;
		NumberParser npa = new NumberParser(a, 100);
		NumberParser npb = new NumberParser(b, 100);
		return npa.equals(npb);
	}

	/**
	 * Metodo que permite consultar si el primer float es mayor que el segundo
	 * 
	 * @param a c
	 * @param b c
	 * @return boolean
	 */
	public static boolean floatMayor(float a, float b) {
		// Equality is tested first, so values that doubleIgual/floatIgual treat as equal are never
		// reported as greater, even when a > b by a tiny amount. The same ordering holds for every
		// Mayor/Menor helper below.
		return !floatIgual(a, b) && a > b;
	}

	/**
	 * Metodo que permite consultar si el primer float es mayor o igual que el segundo a nivel scale 2
	 * 
	 * @param a c
	 * @param b c
	 * @return boolean
	 */
	public static boolean floatMayorOIgual(float a, float b) {
		return floatIgual(a, b) || a > b;
	}

	/**
	 * Metodo que permite consultar si el primer float es menor que el segundo
	 * 
	 * @param a c
	 * @param b c
	 * @return boolean
	 */
	public static boolean floatMenor(float a, float b) {
		return !floatIgual(a, b) && a < b;
	}

	/**
	 * Metodo que permite consultar si el primer float es menor o igual que el segundo
	 * 
	 * @param a c
	 * @param b c
	 * @return boolean
	 */
	public static boolean floatMenorOIgual(float a, float b) {
		return floatIgual(a, b) || a < b;
	}

	/**
	 * Metodo que permite consultar si dos doubles son iguales (scale=2)
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean doubleIgual(double a, double b) {
		if (a == b) return true;
		NumberParser npa = new NumberParser(a, 100);
		NumberParser npb = new NumberParser(b, 100);
		return npa.equals(npb);
	}

	
	/**
	 * Metodo que permite consultar si dos doubles son distintos (scale=2)
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean doubleDistinto(double a, double b) {
		return !doubleIgual(a, b);
	}

	/**
	 * Metodo que permite consultar si el numero es cero
	 * 
	 * @param a 2
	 * @return boolean
	 */
	public static boolean isZero(double a) {
		return doubleIgual(a, 0d);
	}

	/**
	 * Metodo que permite consultar si el numero es no-cero
	 * 
	 * @param a 2
	 * @return boolean
	 */
	public static boolean isNotZero(double a) {
		return !doubleIgual(a, 0d);
	}

	/**
	 * Metodo que permite consultar si el primer double es mayor que el segundo
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean doubleMayor(double a, double b) {
		return !doubleIgual(a, b) && a > b;
	}

	/**
	 * Metodo que permite consultar si el primer double es mayor o igual que el segundo
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean doubleMayorOIgual(double a, double b) {
		return doubleIgual(a, b) || a > b;
	}

	/**
	 * Metodo que permite consultar si el primer double es menor que el segundo
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean doubleMenor(double a, double b) {
		return !doubleIgual(a, b) && a < b;
	}

	/**
	 * Metodo que permite consultar si el primer double es menor o igual que el segundo
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean doubleMenorOIgual(double a, double b) {
		return doubleIgual(a, b) || a < b;
	}
	
	/**
	 * Devuelve el signo de un double (+,- o 0) (scale=2)
	 * 
	 * @param a num
	 * @return int
	 */
	public static int doubleSign(double a) {
		// Values that doubleIgual considers equal to 0 give a sign of 0, even if they are slightly
		// positive or negative.
		if (doubleIgual(a, 0d)) return 0;
		if (a > 0) return 1;
		return -1;
	}

	/**
	 * Devuelve el signo de un double (+ o -), considerando el 0 como positivo (scale=2)
	 * 
	 * @param a num
	 * @return int
	 */
	public static int doubleSignCeroPositive(double a) {
		int sign = doubleSign(a);
		if (sign == 0) return 1;
		return sign;
	}

	/**
	 * Metodo que permite consultar si dos BigDecimals son iguales (tolerancia CASI_CERO)
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean bigDecimalIgual(BigDecimal a, BigDecimal b) {
		return bigDecimalIgual(a, b, CASI_CERO);
	}
	
	public static boolean bigDecimalIgual(BigDecimal a, BigDecimal b, double tolerance) {
		// The tolerance bound is inclusive. 1.000001 vs 1.0 differs by exactly CASI_CERO and
		// counts as equal. A null argument throws NullPointerException.
		return a.subtract(b).abs().doubleValue() <= tolerance;
	}
	
	/**
	 * Metodo que permite consultar si el numero es cero
	 * 
	 * @param a 2
	 * @return boolean
	 */
	public static boolean isZero(BigDecimal a) {
		// Because of the tolerance, the scale of a does not matter, and 0.0000005 is treated as
		// zero.
		return bigDecimalIgual(a, ZERO_SCALED);
	}

	/**
	 * Metodo que permite consultar si el numero es no-cero
	 * 
	 * @param a 2
	 * @return boolean
	 */
	public static boolean isNotZero(BigDecimal a) {
		return !isZero(a);
	}

	/**
	 * Metodo que permite consultar si el BigDecimal es igual a 0 (tolerancia CASI_CERO)
	 * 
	 * @param a 1
	 * @return boolean
	 */
	public static boolean bigDecimalZero(BigDecimal a) {
		return a.abs().doubleValue() <= CASI_CERO;
	}

	/**
	 * Metodo que permite consultar si el primer BigDecimal es mayor que el segundo (tolerancia CASI_CERO)
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean bigDecimalMayor(BigDecimal a, BigDecimal b) {
		return !bigDecimalIgual(a, b) && a.compareTo(b) > 0;
	}

	public static boolean bigDecimalMayor(BigDecimal a, BigDecimal b, double tolerance) {
		return !bigDecimalIgual(a, b, tolerance) && a.compareTo(b) > 0;
	}

	/**
	 * Metodo que permite consultar si el primer BigDecimal es mayor o igual que el segundo
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean bigDecimalMayorOIgual(BigDecimal a, BigDecimal b) {
		return bigDecimalIgual(a, b) || a.compareTo(b) > 0;
	}

	public static boolean bigDecimalMayorOIgual(BigDecimal a, BigDecimal b, double tolerance) {
		return bigDecimalIgual(a, b, tolerance) || a.compareTo(b) > 0;
	}

	/**
	 * Metodo que permite consultar si el primer BigDecimal es menor que el segundo
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean bigDecimalMenor(BigDecimal a, BigDecimal b) {
		return !bigDecimalIgual(a, b) && a.compareTo(b) < 0;
	}

	public static boolean bigDecimalMenor(BigDecimal a, BigDecimal b, double tolerance) {
		return !bigDecimalIgual(a, b, tolerance) && a.compareTo(b) < 0;
	}

	/**
	 * Metodo que permite consultar si el primer BigDecimal es menor que el segundo
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean bigDecimalMenor(BigDecimal a, Integer b) {
		// A null b throws NullPointerException when it is unboxed.
		return bigDecimalMenor(a, new BigDecimal(b));
	}
	
	/**
	 * Metodo que permite consultar si el primer BigDecimal es menor o igual que el segundo
	 * 
	 * @param a 1
	 * @param b 2
	 * @return boolean
	 */
	public static boolean bigDecimalMenorOIgual(BigDecimal a, BigDecimal b) {
		return bigDecimalIgual(a, b) || a.compareTo(b) < 0;
	}

	public static boolean bigDecimalMenorOIgual(BigDecimal a, BigDecimal b, double tolerance) {
		return bigDecimalIgual(a, b, tolerance) || a.compareTo(b) < 0;
	}

	/**
	 * Devuelve el signo de un BigDecimal
	 * 
	 * @param a num
	 * @return int
	 */
	public static int bigDecimalSign(BigDecimal a) {
		// Values within CASI_CERO of zero give 0, whatever their scale.
		if (bigDecimalIgual(a, BigDecimal.ZERO)) return 0;
		if (a.compareTo(BigDecimal.ZERO) > 0) return 1;
		return -1;
	}
	
	/**
	 * Devuelve el numero como un string, llenado por 0 a izquierda hasta length
	 * 
	 * @param value v
	 * @param length l
	 * @return s
	 */
	public static String zeroFill(long value, int length) {
		// A value already at or beyond length is returned unchanged. For example, zeroFill(42, 5)
		// gives "00042".
		StringBuilder result = new StringBuilder(value + "");
		while (result.length() < length) {
			result.insert(0, "0");
		}
		return result.toString();
	}

	/**
	 * Devuelve un String con 2 decimales. El scale por default es 2
	 * 
	 * @param a val
	 * @return String
	 */
	public static String toString(double a) {
		return toBigDecimal(a).toString();
	}

	/**
	 * Retorna un bigdecimal con valor 0 y scale 2
	 * @return bd
	 */
	public static BigDecimal newBigDecimal() {
		return newBigDecimal(BIGDECIMAL_SCALE);
	}
	
	/**
	 * Retorna un bigdecimal con valor 0 y scale s
	 * @param scale s
	 * @return bd
	 */
	public static BigDecimal newBigDecimal(int scale) {
		return newBigDecimal("0", scale);
	}
	
	/**
	 * Retorna un BigDecimal con scale 2
	 * @param value v
	 * @return bd
	 */
	public static BigDecimal newBigDecimal(String value) {
		return newBigDecimal(value, BIGDECIMAL_SCALE);
	}
	
	/**
	 * Retorna un BigDecimal con scale 2
	 * @param value v
	 * @return bd
	 */
	public static BigDecimal newBigDecimal(BigDecimal value) {
		// A null value throws NullPointerException at toString.
		return newBigDecimal(value.toString(), BIGDECIMAL_SCALE);
	}

	/**
	 * Retorna un BigDecimal con scale
	 * @param value v
	 * @param s s
	 * @return nbd
	 */
	public static BigDecimal newBigDecimal(String value, int s) {
		if (value == null) return null;
		// A null value returns null. Non-numeric text throws NumberFormatException. HALF_UP
		// applies, so "1.005" becomes 1.01.
		return new BigDecimal(value).setScale(s, RoundingMode.HALF_UP);
	}

	/**
	 * Transforma un double en BigDecimal con RoundingMode.HALF_UP y escala 2
	 * 
	 * @param a double
	 * @return BigDecimal
	 */
	public static BigDecimal toBigDecimal(double a) {
		return toBigDecimal(a, BIGDECIMAL_SCALE);
	}
	
	public static BigDecimal toBigDecimalTC(double a) {
		return toBigDecimal(a, BIGDECIMAL_SCALETC);
	}
	
	public static BigDecimal toBigDecimal(double a, int scale) {
		// Going through Double.toString rounds the text the user sees, not the binary expansion.
		// For example, 2.345 becomes 2.35 here, and 0.1 becomes 0.10 rather than
		// 0.1000000000000000055.... NaN and infinity produce text that BigDecimal rejects with
		// NumberFormatException.
		return new BigDecimal(Double.toString(a)).setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * Formatea un numero para devolverlo como string redondeandolo (con RoundingMode.HALF_UP)
	 * 
	 * @param number c
	 * @param scale s
	 * @return String
	 */
	public static String formatNumber(double number, int scale) {
		return toBigDecimal(number, scale).toString();
	}

	/**
	 * Devuelve un numero formateado y con los caracteres de relleno necesarios desde la izquierda
	 * 
	 * @param number number
	 * @param integerSize iS
	 * @param scale scale
	 * @return String
	 */
	public static String formatNumber(double number, int integerSize, int scale) {
		return StringUtil.padNum(formatNumber(number, scale), integerSize + scale);
	}
	
	public static String formatNumber(double number, int scale, String formatES_US) {
		return formatNumber(number, scale, formatES_US, false);
	}

	public static String formatNumber(double number, int scale, String formatES_US, boolean useGrouping) {
		BigDecimal scaled = toBigDecimal(number, scale);
		Locale locale;
		// Only "es" selects the Argentine locale. Any other code falls back to US. The match here
		// is case-sensitive, unlike parseNumber, and a null code throws NullPointerException.
		if (formatES_US.equals("es")) {
			locale = new Locale("es", "AR");
		} else if (formatES_US.equals("us")) {
			locale = Locale.US;
		} else {
			locale = Locale.US;
		}
	    NumberFormat numberFormat = NumberFormat.getInstance(locale);
	    numberFormat.setMinimumFractionDigits(scale);
	    numberFormat.setMaximumFractionDigits(scale);
		numberFormat.setGroupingUsed(useGrouping);
		return numberFormat.format(scaled);
	}


	/**
	 * Redondea un double a la cantidad especificada de decimales. Utiliza RoundingMode.HALF_EVEN
	 * 
	 * @param number n
	 * @param numDec d
	 * @return double
	 */
	public static double round(double number, int numDec) {
		// new BigDecimal(double) takes the exact binary value, not the decimal text, so
		// round(2.675, 2) gives 2.67 because 2.675 is stored slightly below it. HALF_EVEN only
		// shows on exact binary ties: round(0.125, 2) gives 0.12. NaN or infinity throws
		// NumberFormatException.
		BigDecimal bd = new BigDecimal(number);

		return bd.setScale(numDec, RoundingMode.HALF_EVEN).doubleValue();
	}

	/**
	 * Trunca un double a la cantidad específicada de decimales. Utiliza el truncate de RoundingMode.DOWN
	 * 
	 * @param number n
	 * @param numDec d
	 * @return double
	 */
	public static double trunc(double number, int numDec) {
		BigDecimal bd = new BigDecimal(number);

		// Truncation also works on the exact binary value: trunc(0.29, 2) gives 0.28, since 0.29
		// is stored as 0.28999.... Negative numbers move toward zero: trunc(-1.239, 2) gives
		// -1.23.
		return bd.setScale(numDec, RoundingMode.DOWN).doubleValue();
	}

	/**
	 * Safely forces your input candidate to be a valid long. Implement this in
	 * situations where your input data may not be trusted as numeric but you
	 * don't care exactly what the actual value is, as long as it is a numeric value.
	 * <p>
	 * Parameter <strong>failOnNonNumeric</strong> controls whether this function throws
	 * an exception upon encountering malformed data within the supplied
	 * longCandidate String. If set to false, all non-digit characters found in the
	 * candidate will be replaced with zeros.
	 *
	 * @param longCandidate
	 *            String representation of a long value. If null or empty
	 *            is supplied, then "0" is returned.
	 *
	 * @param failOnNonNumeric
	 *            If true, then any non-numeric characters within
	 *            <strong>longCandidate</strong> will cause an
	 *            IllegalArgumentException to be thrown. If false, then any
	 *            non-numeric characters will be converted to zeros.
	 *
	 * @return String guaranteed to only contain numeric characters.
	 * @throws IllegalArgumentException
	 *             if your input String contains any non-numeric characters, and
	 *             <strong>failOnNonNumeric</strong> is set to true.
	 */
	public static String safeLong(final String longCandidate, final boolean failOnNonNumeric) {

		// Null and empty input both yield "0", whatever failOnNonNumeric is.
		if (StringUtil.isEmpty(longCandidate))
			return "0";

		final char[] digits = longCandidate.toCharArray();
		for (int i = 0; i < digits.length; i++) {
			// Character.isDigit also accepts non-ASCII Unicode digits. A minus sign counts as
			// non-digit: "-12" becomes "012" or throws. The result is never range-checked as a
			// long.
			if (!Character.isDigit(digits[i]))
				if (failOnNonNumeric)
					throw new IllegalArgumentException("El caracter '"
							+ digits[i] + "' no es un digito valido");
				else
					digits[i] = '0';
		}

		return new String(digits);

	}

    /**
     * Convierte string a número utilizando valor por defecto si el string es
     * null o vacío o bien no se puede convertir.
     *
     * @param inputValue input value
     * @param defaultValue default value
     * @return parsed int
     */
    public static int parseInt(final String inputValue, final int defaultValue) {
    	int retorno;
    	if (StringUtil.isEmptyNull(inputValue)) return defaultValue;
    	try {
    		// Out-of-range text such as "2147483648" also falls back to defaultValue.
    		retorno = Integer.parseInt(inputValue);
    	} catch (Exception e) {
    		retorno = defaultValue;
    	}
    	return retorno;
    }

    /**
     * Convierte string a número utilizando valor por defecto si el string es
     * null o vacío o bien no se puede convertir.
     *
     * @param inputValue input value
     * @param defaultValue default value
     * @return parsed long
     */
    public static long parseLong(final String inputValue, final long defaultValue) {
    	long retorno;
    	if (StringUtil.isEmptyNull(inputValue)) return defaultValue;
    	try {
    		retorno = Long.parseLong(inputValue);
    	} catch (Exception e) {
    		retorno = defaultValue;
    	}
    	return retorno;
	}

    /**
     * Convierte string a número utilizando valor por defecto si el string es
     * null o vacío o bien no se puede convertir.
     *
     * @param inputValue input value
     * @param defaultValue default value
     * @return parsed double
     */
    public static double parseDouble(final String inputValue, final double defaultValue) {
    	double retorno;
    	if (StringUtil.isEmptyNull(inputValue)) return defaultValue;
    	try {
    		retorno = Double.parseDouble(inputValue);
    	} catch (Exception e) {
    		retorno = defaultValue;
    	}
    	return retorno;
	}

	/**
	 * These are built on first use by the parse methods and then reused for every later call.
	 */
	private static DecimalFormat dfES = null;
	private static DecimalFormat dfUS = null;

	/**
	 * Convierte un string formateado a numero. En caso de no poder convertir devuelve un BigDecimal con valor 0
	 * 
	 * @param text t
	 * @param formatES_US formato
	 * @return BigDecimal
	 */
	public static BigDecimal parseNumber(String text, String formatES_US) {
		// Codes match case-insensitively. An unknown or null code returns 0.00 without attempting
		// to parse.
		if ("es".equalsIgnoreCase(formatES_US)) {
			return parseNumberES(text);
		} else if ("us".equalsIgnoreCase(formatES_US)) {
			return parseNumberUS(text);
		}
		return ZERO_SCALED;
	}

	/**
	 * Convierte un string formateado a numero. En caso de no poder convertir devuelve un BigDecimal con valor 0
	 * 
	 * @param text t
	 * @return BigDecimal
	 */
	public static synchronized BigDecimal parseNumberES(String text) {
		int sign = 1;
		// Any '-' anywhere marks the number as negative and is stripped before parsing, so
		// "1.234,5-" gives -1234.5. A null text throws NullPointerException here.
		if (text.contains("-")) {
			sign = -1;
			text = StringUtil.replace(text, "-", "");
		}
		if (dfES == null) {
			dfES = new DecimalFormat();
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator(',');
			symbols.setGroupingSeparator('.');
			dfES.setDecimalFormatSymbols(symbols);
		}
		try {
			// The parsed double goes through new BigDecimal(double), so "0,1" yields the full
			// binary expansion of 0.1 with no fixed scale. Callers that need scale 2 must call
			// setScale themselves.
			return new BigDecimal(dfES.parse(text).doubleValue() * sign);
		} catch (Exception e) {
			// On failure the result is BigDecimal.ZERO with scale 0, not ZERO_SCALED.
			// DecimalFormat.parse reads only the leading number, so "12abc" returns 12 rather than
			// failing.
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Convierte un string formateado a numero. En caso de no poder convertir devuelve un BigDecimal con valor 0
	 * 
	 * @param text t
	 * @return BigDecimal
	 */
	public static synchronized BigDecimal parseNumberUS(String text) {
		int sign = 1;
		// Same sign handling as parseNumberES: any '-' makes the result negative.
		if (text.contains("-")) {
			sign = -1;
			text = StringUtil.replace(text, "-", "");
		}
		if (dfUS == null) {
			dfUS = new DecimalFormat();
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			symbols.setGroupingSeparator(',');
			dfUS.setDecimalFormatSymbols(symbols);
		}
		try {
			return new BigDecimal(dfUS.parse(text).doubleValue() * sign);
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	public static double safeDoubleValue(Double value, double defaultValue) {
		if (value != null) {
			return value.doubleValue();
		}
		return defaultValue;
	}
	
	public static double safeDoubleValue(BigDecimal value, double defaultValue) {
		if (value != null) {
			return value.doubleValue();
		}
		return defaultValue;
	}
	
	public static BigDecimal addToBigDecimal(double n1, double n2) {
		// Each operand is rounded to scale 2 before adding, so 0.005 + 0.005 gives 0.01 + 0.01 =
		// 0.02.
		return toBigDecimal(n1).add(toBigDecimal(n2));
	}
	
	public static BigDecimal addToBigDecimal(double n1, BigDecimal n2) {
		return addToBigDecimal(n1, n2, BIGDECIMAL_SCALE);
	}
	
	public static BigDecimal addToBigDecimal(double n1, BigDecimal n2, int scale) {
		// The result's scale is the larger of scale and n2's scale.
		return toBigDecimal(n1, scale).add(n2);
	}
	
	public static BigDecimal subToBigDecimal(double n1, BigDecimal n2) {
		return subToBigDecimal(n1, n2, BIGDECIMAL_SCALE);
	}
	
	public static BigDecimal subToBigDecimal(double n1, BigDecimal n2, int scale) {
		return toBigDecimal(n1, scale).subtract(n2);
	}

	public static BigDecimal subToBigDecimal(double n1, double n2) {
		return toBigDecimal(n1).subtract(toBigDecimal(n2));
	}
	
	public static BigDecimal divideToBigDecimal(double n1, BigDecimal n2) {
		return divideToBigDecimal(n1, n2, BIGDECIMAL_SCALE);
	}
	
	public static BigDecimal divideToBigDecimal(double n1, BigDecimal n2, int scale) {
		// A zero divisor throws ArithmeticException. The result keeps the dividend's scale: 10 / 3
		// at scale 2 gives 3.33.
		return toBigDecimal(n1, scale).divide(n2, RoundingMode.HALF_UP);
	}
	
	public static BigDecimal divideToBigDecimal(BigDecimal n1, double n2) {
		return divideToBigDecimal(n1, n2, BIGDECIMAL_SCALE);
	}

	public static BigDecimal divideToBigDecimal(BigDecimal n1, double n2, int scale) {
		// The scale argument applies only to n2's conversion. The result keeps n1's scale, so 10
		// (scale 0) / 3 gives 3.
		return n1.divide(toBigDecimal(n2, scale), RoundingMode.HALF_UP);
	}
	
	public static BigDecimal divideToBigDecimal(BigDecimal n1, BigDecimal n2) {
		// The result keeps n1's scale.
		return n1.divide(n2, RoundingMode.HALF_UP);
	}

	/**
	 * Divide por defecto en escala 2
	 * @param n1 n1
	 * @param n2 n2
	 * @return d
	 */
	public static BigDecimal divideToBigDecimal(double n1, double n2) {
		return divideToBigDecimal(n1, n2, BIGDECIMAL_SCALE);
	}

	/**
	 * Divide por defecto en la escala recibida
	 * @param n1 n1
	 * @param n2 n2
	 * @param scale s
	 * @return d
	 */
	public static BigDecimal divideToBigDecimal(double n1, double n2, int scale) {
		// Both operands take the given scale, so the quotient has it too: 1 / 3 at scale 2 gives
		// 0.33.
		return toBigDecimal(n1, scale).divide(toBigDecimal(n2, scale), RoundingMode.HALF_UP);
	}

	/**
	 * Multiplica por defecto en scale 2
	 * @param n1 n1
	 * @param n2 n2
	 * @return bd
	 */
	public static BigDecimal multiplyToBigDecimal(double n1, BigDecimal n2) {
		return multiplyToBigDecimal(n1, n2, BIGDECIMAL_SCALE);
	}

	public static BigDecimal multiplyToBigDecimal(double n1, BigDecimal n2, int scale) {
		return toBigDecimal(n1, scale).multiply(n2).setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * Multiplica en el scale recibido
	 * @param n1 n1
	 * @param n2 n2
	 * @param scale scale
	 * @return bd
	 */
	public static BigDecimal multiplyToBigDecimal(BigDecimal n1, BigDecimal n2, int scale) {
		return n1.multiply(n2).setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * Multiplica por defecto en scale 2
	 * @param n1 n1
	 * @param n2 n2
	 * @return bd
	 */
	public static BigDecimal multiplyToBigDecimal(BigDecimal n1, BigDecimal n2) {
		return n1.multiply(n2).setScale(BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
	}

	public static BigDecimal multiplyToBigDecimal(double n1, double n2) {
		// Operands are rounded before multiplying, so 0.005 * 100 gives 0.01 * 100.00 = 1.00, not
		// 0.50.
		return toBigDecimal(n1).multiply(toBigDecimal(n2)).setScale(BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
	}
	
	public static double addToDouble(double n1, BigDecimal n2) {
		return addToDouble(n1, n2, BIGDECIMAL_SCALE);
	}
	
	public static double addToDouble(double n1, BigDecimal n2, int scale) {
		return addToBigDecimal(n1, n2, scale).doubleValue();
	}
	
	public static double subToDouble(double n1, BigDecimal n2) {
		return subToBigDecimal(n1, n2).doubleValue();
	}
	
	public static Double nvl(Double valor, Double valorDefault) {
		return valor != null ? valor : valorDefault;
	}
	
	public static BigDecimal nvl(Double valor, BigDecimal valorDefault) {
		// A non-null valor is rounded to scale 2. valorDefault is returned as given.
		return valor != null ? toBigDecimal(valor) : valorDefault;
	}

	public static Long nvl(Long valor, Long valorDefault) {
		return valor != null ? valor : valorDefault;
	}

	/**
	 * Comparar un major y minor a partir de dos cadenas en formato [ENTERO].[DEC]
	 * 
	 * @param version1 version inicial
	 * @param version2 version actual
	 * @param modo si es "FULL" compara mayor y menor, si es "INT" compara solo la parte entera.
	 * @return int, resultado de la comparacion: negativo si version1 &lt; version2, 0 si son iguales,
	 *         positivo si version1 &gt; version2
	 */
	public static int compareMajorMinor(String version1, String version2, String modo) {
		// Both versions must contain a '.'. Without one, indexOf returns -1 and substring throws.
		// The part after the dot is compared as an integer, so "1.10" is greater than "1.9", and
		// "1.05" equals "1.5". Both strings are parsed before modo is checked.
		Integer intPart1 = Integer.valueOf(version1.substring(0, version1.indexOf('.')));
		Integer decPart1 = Integer.valueOf(version1.substring(version1.indexOf('.') + 1));

		Integer intPart2 = Integer.valueOf(version2.substring(0, version2.indexOf('.')));
		Integer decPart2 = Integer.valueOf(version2.substring(version2.indexOf('.') + 1));

		if (modo.equals("FULL")) {
			// Recursing with "INT" parses both strings a second time. Only when the integer parts
			// tie does the decimal part decide.
			int comparedIntPart = compareMajorMinor(version1, version2, "INT");

			if (comparedIntPart == 0) {
				return decPart1.compareTo(decPart2);
			}
			return comparedIntPart;
		}

		if (modo.equals("INT")) {
			return intPart1.compareTo(intPart2);
		}

		// modo is matched case-sensitively, and a null modo throws NullPointerException at the
		// FULL check.
		throw new IllegalArgumentException("modo [" + modo + "] no valido");

	}

	/**
	 * Metodo safe para verificar igualdad de longs
	 * @param l1 l1
	 * @param l2 l2
	 * @return boolean
	 */
	public static boolean safeEquals(Long l1, Long l2) {
		// Two nulls are equal. A null and a non-null are not.
		if (l1 == null) return l2 == null;
		return l1.equals(l2);
	}

	public static boolean safeIntegerEquals(Integer l1, Integer l2) {
		if (l1 == null) return l2 == null;
		return l1.equals(l2);
	}
	
	public static Collection<Long> forceLongCollection(Collection<?> collection) {
		// A null collection returns null, not an empty list.
		if (collection == null) return null;
		Collection<Long> result = new ArrayList<Long>();
		// Order is preserved. String elements go through Long.valueOf and may throw
		// NumberFormatException. A null element matches no branch and throws ApplicationException.
		for (Object o : collection) {
			if (o instanceof Long) {
				result.add((Long) o);
			} else if (o instanceof String) {
				result.add(Long.valueOf((String) o));
			} else if (o instanceof Id) {
				result.add(((Id) o).longValue());
			} else {
				throw new ApplicationException("No vino un tipo valido en la collection [" + o + "]");
			}
		}
		return result;
	}

	/**
	 * Verifica que un string pueda convertirse a entero
	 * @param number number
	 * @return boolean
	 */
	public static boolean isValidInteger(String number) {
		if (StringUtil.isEmptyNull(number)) return false;
		try {
			// A leading '+' is accepted, but surrounding spaces are rejected.
			Integer.parseInt(number);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Verifica y retorna un entero, null si es inválido.
	 * @param number number
	 * @return Integer
	 */
	public static Integer getValidInteger(String number) {
		if (StringUtil.isEmptyNull(number)) return null;
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Verifica que un string pueda convertirse a double
	 * @param number number
	 * @return boolean
	 */
	public static boolean isValidDouble(String number) {
		if (StringUtil.isEmptyNull(number)) return false;
		try {
			// Double.parseDouble also accepts forms like "NaN", "1e3", and "1d", and it ignores
			// surrounding whitespace.
			Double.parseDouble(number);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Verifica que un string pueda convertirse a long
	 * @param number number
	 * @return boolean
	 */
	public static boolean isValidLong(String number) {
		if (StringUtil.isEmptyNull(number)) return false;
		try {
			Long.parseLong(number);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Verifica y retorna un long, null si es inválido.
	 * @param number number
	 * @return Long
	 */
	public static Long getValidLong(String number) {
		if (StringUtil.isEmptyNull(number)) return null;
		try {
			return Long.parseLong(number);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static boolean emptySafeEquals(Integer i1, Integer i2) {
		if (i1 == null) return i2 == null;
		return i1.equals(i2);
	}

	public static BigDecimal stringToBigDecimal(String number, Locale locale) throws ParseException {
		NumberFormat numberFormat = NumberFormat.getInstance(locale);
		Number numberFormatted = numberFormat.parse(number);
		// Parsing stops at the first character that does not fit, and the result is rounded
		// HALF_UP to scale 2.
		return NumberUtil.newBigDecimal(numberFormatted.toString(), BIGDECIMAL_SCALE);
	}

	/**
	 * Convierte un string a double usando los separadores por default del locale inglés:
	 * ',' separa miles y '.' separa los decimales. Esto es lo
	 * contrario que para el locale ES. Si el string pasado es vacío devuelve 0
	 * @param number number
	 * @return double
	 * @throws ParseException
	 */
	public static double stringToDouble(String number) throws ParseException {
		// Locale.ENGLISH reads "1,234.5" as 1234.5.
		return stringToDouble(number, Locale.ENGLISH);
	}
	/**
	 * Convierte un string a double usando los separadores por default del locale inglés:
	 * ',' separa miles y '.' separa los decimales. Esto es lo
	 * contrario que para el locale ES. Si el string pasado es vacío devuelve el valor recibido por default
	 * @param number number
	 * @param defaultValue defaultValue
	 * @return double
	 * @throws ParseException
	 */
	public static double stringToDouble(String number, Double defaultValue) throws ParseException {
		return stringToDouble(number, defaultValue, Locale.ENGLISH);
	}

	public static double stringToDouble(String number, Locale locale) throws ParseException {
		return stringToDouble(number, null, locale);
	}

	/**
	 * Empty or null text returns defaultValue, or 0 when that is null. Non-empty text that does
	 * not start with a number throws ParseException.
	 */
	public static double stringToDouble(String number, Double defaultValue, Locale locale) throws ParseException {
		NumberFormat numberFormater = NumberFormat.getNumberInstance(locale);
		if (!StringUtil.isEmptyNull(number))  {
			return numberFormater.parse(number).doubleValue();
		} else if (defaultValue != null) {
			return defaultValue;
		}
		return 0;
	}

	/**
	 * Indica si item esta entre los items recibidos
	 * @param item i
	 * @param items l
	 * @return b
	 */
	@SuppressWarnings("boxing")
	public static boolean isInListOfIntegers(int item, Integer... items) {
		// The list contains boxed values. A null array, from an explicit null argument, returns
		// false.
		return items != null && Arrays.asList(items).contains(item);
	}

	/**
	 * Indica si item esta entre los items recibidos
	 * @param item i
	 * @param items l
	 * @return b
	 */
	@SuppressWarnings("boxing")
	public static boolean isInListOfLongs(long item, Long... items) {
		return items != null && Arrays.asList(items).contains(item);
	}

	/**
	 * Indica si item esta entre los items recibidos
	 * @param item i
	 * @param items l
	 * @return b
	 */
	@SuppressWarnings("boxing")
	public static boolean isInListOfDoubles(double item, Double... items) {
		// The match uses Double.equals with no tolerance: NaN matches NaN, and 0.0 does not match
		// -0.0.
		return items != null && Arrays.asList(items).contains(item);
	}

    /**
     * Devuelve el porcentaje que representa secondNumber dentro del total.
     *
     * @param total total
     * @param secondNumber secondNumber
     * @return porcentaje con scale 2
     */
    public static BigDecimal calculatePercetange(double total, double secondNumber) {
        // For example, total 200 and secondNumber 50 give 25.00. A total of 0 yields infinity or
        // NaN, which the conversion rejects with NumberFormatException.
        return toBigDecimal(secondNumber * 100d / total);
    }
    
    /**
     * Devuelve el porcentaje en que total y secondNumber difieren
     * 
     * @param total total
     * @param secondNumber secondNumber
     * @return porcentaje con scale 2
     */
    public static BigDecimal calculateDiffPercetange(double total, double secondNumber) {
    	// For example, total 200 and secondNumber 150 give 25.00. The result is negative when
    	// secondNumber exceeds total, and a total of 0 throws as in calculatePercetange.
    	return toBigDecimal((total - secondNumber) * 100d / total);
    }

}
