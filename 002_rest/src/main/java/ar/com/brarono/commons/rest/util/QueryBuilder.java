/*
 * Collects a path and URL-encoded query parameters and joins them into one string. Each add
 * overload skips a null key or value and turns its value into text. appendParam then puts ? before
 * the first kept parameter and & before later ones. build can be called at any time and returns
 * only the path when nothing was added.
 */
package ar.com.brarono.commons.rest.util;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class QueryBuilder {

	private String path;
	private StringBuilder params;
	private boolean firstParam;
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");

	private QueryBuilder() {
		this.path = "";
		this.params = new StringBuilder();
		this.firstParam = true;
	}

	public static QueryBuilder Builder() {
		return new QueryBuilder();
	}

	public QueryBuilder path(String path) {
		if (path != null) {
			this.path = path;
		}
		return this;
	}

	public QueryBuilder add(String key, String value) {
		if (key != null && value != null) {
			appendParam(key, value);
		}
		return this;
	}

	public QueryBuilder add(String key, Number value) {
		if (key != null && value != null) {
			appendParam(key, value.toString());
		}
		return this;
	}

	public QueryBuilder add(String key, List<String> value) {
		if (key != null && value != null) {
			StringBuilder values = new StringBuilder();
			String sep = "";
			// For key ids and values a and b, the value becomes [a,b] and is then encoded as
			// ids=%5Ba%2Cb%5D.
			values.append("[");
			for (String oneValue : value) {
				values.append(sep).append(oneValue);
				sep = ",";
			}
			values.append("]");
			appendParam(key, values.toString());
		}
		return this;
	}

	public QueryBuilder add(String key, Date value) {
		if (key != null && value != null) {
			// Only the date part is kept, formatted in the JVM default time zone, so the time of
			// day is dropped.
			appendParam(key, sdfDate.format(value));							
		}
		return this;
	}

	public String build() {
		return path + params.toString();
	}

	private void appendParam(String key, String value) {
		if (firstParam) {
			params.append("?");
			firstParam = false;
		} else {
			params.append("&");
		}
		try {
			params.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException("Encoding incorrecto en key [" + key + "], value [" + value + "]", e);
		}
	}

}
