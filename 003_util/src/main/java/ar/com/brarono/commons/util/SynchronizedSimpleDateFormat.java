package ar.com.brarono.commons.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpleDateFormat que formatea y parsea de a un hilo por vez, para poder compartir la instancia.
 */
public class SynchronizedSimpleDateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	public SynchronizedSimpleDateFormat(String pattern) {
		super(pattern);
	}

	public SynchronizedSimpleDateFormat(String pattern, Locale locale) {
		super(pattern, locale);
	}

	@Override
	public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		return super.format(date, toAppendTo, pos);
	}

	@Override
	public synchronized Date parse(String text, ParsePosition pos) {
		return super.parse(text, pos);
	}

}
