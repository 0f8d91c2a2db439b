package ar.com.brarono.commons.util;

public class ExceptionUtil {

	/**
	 * Devuelve la pila del hilo actual como texto, un elemento por linea.
	 */
	public static String dumpStackTace() {
		StringBuilder result = new StringBuilder();
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			result.append(element).append('\n');
		}
		return result.toString();
	}

}
