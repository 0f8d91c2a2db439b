package ar.com.brarono.commons.util;

import java.util.List;
import java.util.Objects;

public class ObjectUtil {

	/**
	 * Dos null son iguales; un null y un valor no lo son.
	 */
	public static boolean safeEquals(Object o1, Object o2) {
		return Objects.equals(o1, o2);
	}

	public static String safeToString(Object o, String defaultValue) {
		return (o == null) ? defaultValue : o.toString();
	}

	/**
	 * Pone el valor en la posicion numerica index, agrandando la lista con null si hace falta. Sin
	 * index, el valor se agrega al final.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void arraySet(List list, String index, Object value) {
		if (StringUtil.isEmpty(index)) {
			list.add(value);
			return;
		}
		int position = Integer.parseInt(index);
		while (list.size() <= position) {
			list.add(null);
		}
		list.set(position, value);
	}

}
