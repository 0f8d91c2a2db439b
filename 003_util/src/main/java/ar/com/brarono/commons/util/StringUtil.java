package ar.com.brarono.commons.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil {

	public static final String PADD_LEFT = "PADD_LEFT";

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Vacio, o el texto "null" en cualquier combinacion de mayusculas.
	 */
	public static boolean isEmptyNull(String s) {
		return isEmpty(s) || s.equalsIgnoreCase("null");
	}

	public static String nonEmpty(String s, String defaultValue) {
		return isEmpty(s) ? defaultValue : s;
	}

	public static String nonNull(String s) {
		return (s == null) ? "" : s;
	}

	/**
	 * Completa con ceros a la izquierda, despues del signo, hasta tener length digitos: ("15", 4)
	 * da "0015" y ("-12.50", 5) da "-012.50".
	 */
	public static String padNum(String s, int length) {
		String sign = s.startsWith("-") ? "-" : "";
		String number = s.substring(sign.length());
		int digits = number.replaceAll("\\D", "").length();
		return sign + padd(number, number.length() + length - digits, '0', PADD_LEFT);
	}

	/**
	 * Completa con padChar hasta length: a la izquierda con PADD_LEFT, a la derecha con cualquier
	 * otro tipo. Un texto mas largo queda igual.
	 */
	public static String padd(String s, int length, char padChar, String type) {
		StringBuilder padding = new StringBuilder();
		for (int i = s.length(); i < length; i++) {
			padding.append(padChar);
		}
		return PADD_LEFT.equals(type) ? padding + s : s + padding;
	}

	/**
	 * Las partes entre separadores, sin las vacias: ("a=1,,b=2", ",") da [a=1, b=2].
	 */
	public static ArrayList<String> parseString(String text, String separator) {
		ArrayList<String> result = new ArrayList<String>();
		for (String piece : text.split(Pattern.quote(separator))) {
			if (!piece.isEmpty()) {
				result.add(piece);
			}
		}
		return result;
	}

	public static String replace(String text, String from, String to) {
		return text.replace(from, to);
	}

	/**
	 * Cada caracter from[i] se cambia por to[i].
	 */
	public static String replaceChars(String text, char[] from, char[] to) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			for (int j = 0; j < from.length; j++) {
				if (chars[i] == from[j]) {
					chars[i] = to[j];
					break;
				}
			}
		}
		return new String(chars);
	}

	/**
	 * Quita los acentos (a con tilde da a, enie da n); con removeNonASCII tambien quita el resto de
	 * los caracteres que no son ASCII.
	 */
	public static String sanitizeASCII(String text, boolean removeNonASCII) {
		String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return removeNonASCII ? plain.replaceAll("[^\\p{ASCII}]", "") : plain;
	}

	/**
	 * Todas las partes, incluidas las vacias: ("a,,b", ',') da [a, , b].
	 */
	public static String[] split(String text, char separator) {
		return text.split(Pattern.quote(String.valueOf(separator)), -1);
	}

	public static String[] splitNotEmpty(String text, char separator) {
		List<String> result = parseString(text, String.valueOf(separator));
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Quita las apariciones iniciales de c: ("0015", '0') da "15".
	 */
	public static String trimLeading(String text, char c) {
		int start = 0;
		while (start < text.length() && text.charAt(start) == c) {
			start++;
		}
		return text.substring(start);
	}

	/**
	 * Devuelve, sin espacios alrededor, la parte de source que indica parser: una lista separada
	 * por comas cuyo primer elemento elige y cuyos elementos siguientes son textos a quitar de lo
	 * elegido.<br>
	 * "from:to" elige caracteres por posicion (desde 0, to excluido); una posicion negativa cuenta
	 * desde el final y un to vacio o 0 llega hasta el final: "-10:0" sobre "Lunes 12/03/2024" da
	 * "12/03/2024".<br>
	 * "&lt;n&gt;" elige el campo n (desde 0) separado por blancos: "&lt;3&gt;,@,$" sobre
	 * "$12 3.5 7 @pepe$" da "pepe".
	 */
	public static String fromToParser(String source, String parser) {
		String[] items = parser.split(",");
		String picker = items[0].trim();
		String result = source;
		if (picker.matches("<\\d+>")) {
			int field = Integer.parseInt(picker.substring(1, picker.length() - 1));
			String[] fields = source.trim().split("\\s+");
			result = (field < fields.length) ? fields[field] : "";
		} else if (picker.contains(":")) {
			String[] fromTo = picker.split(":", -1);
			int length = source.length();
			int from = fromToPosition(fromTo[0], 0, length);
			int to = fromToPosition(fromTo[1], length, length);
			result = (from < to) ? source.substring(from, to) : "";
		}
		for (int i = 1; i < items.length; i++) {
			result = result.replace(items[i], "");
		}
		return result.trim();
	}

	private static int fromToPosition(String position, int whenEmpty, int length) {
		if (isEmpty(position.trim())) {
			return whenEmpty;
		}
		int value = Integer.parseInt(position.trim());
		if (value < 0) {
			value = length + value;
		} else if (value == 0) {
			value = whenEmpty;
		}
		return Math.max(0, Math.min(value, length));
	}

}
