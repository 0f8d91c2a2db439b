/*
 * Collects the parts of a SQL SELECT (hints, select list, from, where, group by, having, order by)
 * along with the values for its ? placeholders. toString renders the parts and createQuery binds
 * the values. Each fluent method appends text to one clause, and wherever it writes a ?, it pushes
 * the matching value onto the shared parameter list, so placeholder order and list order must stay
 * in step. A builder that has unions renders only its children joined by union all, and binds each
 * child's own parameters in turn. Static helpers build stand-alone condition text, escape literals
 * and LIKE patterns, and inline debug values into SQL for logging.
 */
package ar.com.brarono.commons.util.db;

import ar.com.brarono.commons.util.ApplicationException;
import ar.com.brarono.commons.util.DateUtil;
import ar.com.brarono.commons.util.StringUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.criterion.MatchMode;

@SuppressWarnings({"unchecked", "rawtypes"})
public class QueryBuilder implements Serializable {

	private static final long serialVersionUID = 5873238615031399220L;

	// Shared by all instances; toString writes every rendered query to it at trace level.
	static Logger log = LogManager.getLogger(QueryBuilder.class);

	// Threshold for the collection helpers. Below 50 elements they write and bind one ? per
	// element; at 50 or more they fall back to inline literals and bind nothing.
	private final static int MAX_PARAMETERS = 50;
	// Chunk size for the literal IN lists. The counter reaches it on the 900th element, which
	// opens a new group, so the first group holds 899 values and each later full group holds 900.
	private final static int MAX_IN_ARGUMENTS = 900;

	// Raw list so any type can be stored; createQuery binds it by position with setObject, so its
	// order must match the order of ? in the rendered text.
	private ArrayList parameters = null; // Collection of values for the parameters

	private ArrayList<String> optimizerHints = null;
	// Parallel to selectPartAlias: select always adds to both, so index i of one list belongs to
	// index i of the other.
	private ArrayList<String> selectPartExpr = null;
	private ArrayList<String> selectPartAlias = null;
	private StringBuilder fromPart = null;
	private StringBuilder wherePart = null;
	private StringBuilder groupByPart = null;
	private StringBuilder havingPart = null;
	private StringBuilder orderByPart = null;
	// When non-empty, this builder renders only these children plus its own ORDER BY, and its own
	// select, from, where, group by and having parts are not rendered.
	private ArrayList<QueryBuilder> unions = null;

	// Marker that andIn and andNotIn remove from the caller's collection and turn into an extra
	// "is null or" branch.
	public static final String STRCONST_NULL = "$$NULL";

	public QueryBuilder() {
		reset();
	}

	// Replaces every part with a new empty container rather than clearing it, so a list handed out
	// earlier by getParameters keeps its old values.
	public void reset() {
		parameters = new ArrayList();
		optimizerHints = new ArrayList();
		selectPartExpr = new ArrayList<String>();
		selectPartAlias = new ArrayList<String>();
		fromPart = new StringBuilder();
		wherePart = new StringBuilder();
		groupByPart = new StringBuilder();
		orderByPart = new StringBuilder();
		havingPart = new StringBuilder();
		unions = new ArrayList<QueryBuilder>();
	}

	// Clears only the ORDER BY text; the parameters and the other clauses stay as they are.
	public void resetOrderBy() {
		orderByPart = new StringBuilder();
	}

	// Appends the child's current parameters to this list as well. createQuery does not bind this
	// copy when unions exist, but toStringWithParameters prints it; values added to the child
	// afterwards are not copied here.
	public QueryBuilder addUnion(QueryBuilder union) {
		this.unions.add(union);
		this.parameters.addAll(union.parameters);

		return this;
	}

	// A Collection argument is flattened into one parameter per element, matching helpers that
	// write one ? per element.
	public QueryBuilder addParameter(Object parameter) {
		if (parameter instanceof Collection)
			parameters.addAll((Collection) parameter);
		else
			parameters.add(parameter);
		return this;
	}

	// The condition text goes in first, then each argument in order, so the caller must write one
	// ? per value (per element for a collection argument). A null varargs array adds no
	// parameters.
	public QueryBuilder andCondition(String condition, Object... parameters) {
		andCondition(condition);

		if (parameters != null)
			for (Object parameter : parameters)
				addParameter(parameter);

		return this;
	}

	// Each condition is wrapped in parentheses so an OR inside it stays local: conditions a=1 and
	// b=2 OR c=3 give (a=1) AND (b=2 OR c=3).
	public QueryBuilder andCondition(String condition) {
		if (wherePart.length() > 0)
			wherePart.append(" AND ");
		this.wherePart.append("(" + condition + ")");
		return this;
	}

	// RangeExpresion supplies both the filter text for the field and the values for its
	// placeholders; they are appended back to back so they line up.
	public QueryBuilder andCondition(String field, RangeExpresion rangeExpresion) {
		andCondition(rangeExpresion.getSQLFilter(field, false));
		addParameters(rangeExpresion.getSQLValues());
		return this;
	}

	public QueryBuilder andEquals(String expression, Object value) {

		return andCondition(expression + " = ?", value);
	}

	public QueryBuilder andLike(String expression, Object value) {
		return andLike(expression, value, true);
	}

	// With escaping on, any !, % and _ in the value are prefixed with ! and ESCAPE '!' is
	// declared, so the value matches literally. No % is added around it, so ab_c matches only
	// ab_c. With escaping off, the string is bound as is and its wildcards stay active. value must
	// be non-null.
	public QueryBuilder andLike(String expression, Object value, boolean escapeSpecialChars) {
		if (escapeSpecialChars)
			return andCondition(expression + " LIKE ? ESCAPE '!'", getEscapedLike(value.toString()));
		else
			return andCondition(expression + " LIKE ? ", value.toString());
	}

	/**
	 * andIn con valores nullOrIN, Collection values no puede contener el valor
	 * STRCONST_NULL
	 */
	public QueryBuilder andNullOrIn(String expression, Collection values) {
		// Unlike andIn, the collection is passed through unchanged and the is-null branch is
		// always on.
		return andIn(expression, false, values, true);
	}

	// Removing the marker changes the caller's collection, and its presence is what turns on the
	// is-null branch. values must be non-null for the private overload, which copies it into an
	// ArrayList.
	public QueryBuilder andIn(String expression, Collection values) {
		boolean orNull = false;
		if (values != null)
			orNull = values.remove(STRCONST_NULL);
		return andIn(expression, false, values, orNull);
	}

	// Same marker handling as andIn. Because the is-null branch is ORed in, rows with a null
	// expression pass this NOT IN filter when the marker was present.
	public QueryBuilder andNotIn(String expression, Collection values) {
		boolean orNull = false;
		if (values != null)
			orNull = values.remove(STRCONST_NULL);

		return andIn(expression, true, values, orNull);
	}

	// Static counterpart of the private andIn that embeds each value as a quoted literal instead
	// of a ?, returning text with nothing to bind. Empty input gives "expr is null " and any "*"
	// element gives an empty string. One value gives = or !=, and more give IN or NOT IN. Example:
	// expression x, values [O'Hara], orNull true gives (x is null or x='O''Hara').
	public static String conditionAndIn(String expression, boolean not, Collection values, boolean orNull) {
		ArrayList valuesArrayList = new ArrayList(values);
		StringBuilder condition = new StringBuilder();
		if (valuesArrayList.size() == 0) {
			condition.append(expression);
			condition.append(" is null ");
		} else if (valuesArrayList.contains("*")) {
			// No Hacemos Nada
		} else {
			if (valuesArrayList.size() == 1) {
				condition.append("(");
				if (orNull) {
					condition.append(expression);
					condition.append(" is null or ");
				}
				condition.append(expression);
				condition.append(not ? "!=" : "=");
				condition.append("'" + getEscapedString(String.valueOf(valuesArrayList.get(0))) + "'");
				condition.append(")");

			} else {
				condition.append("(");
				if (orNull) {
					condition.append(expression);
					condition.append(" is null or ");
				}
				condition.append(expression);
				condition.append(not ? " NOT " : "");
				condition.append(" IN (");
				Iterator valuesIterator = valuesArrayList.iterator();
				String separator = "";
				while (valuesIterator.hasNext()) {
					Object value = valuesIterator.next();
					condition.append(separator).append("'" + getEscapedString(String.valueOf(value)) + "'");
					separator = ",";
				}
				condition.append(")");
				condition.append(")");
			}
		}
		return condition.toString();
	}

	/**
	 * andIn con valores nullOrIN, Collection values no puede contener el valor
	 * STRCONST_NULL
	 */
	private QueryBuilder andIn(String expression, boolean not, Collection values, boolean orNull) {
		// Empty values add "expr is null" as a condition of its own, ignoring not and orNull. A
		// "*" element means no filter at all, so nothing is added and no parameter is consumed.
		// One value uses = or != with a single ?, while more values use IN or NOT IN with one ?
		// each.
		ArrayList valuesArrayList = new ArrayList(values);
		if (valuesArrayList.size() == 0) {
			StringBuilder condition = new StringBuilder();
			condition.append(expression);
			condition.append(" is null ");
			andCondition(condition.toString());
		} else if (valuesArrayList.contains("*")) {
			// No Hacemos Nada
		} else {
			if (valuesArrayList.size() == 1) {
				StringBuilder condition = new StringBuilder();
				condition.append("(");
				if (orNull) {
					condition.append(expression);
					condition.append(" is null or ");
				}
				condition.append(expression);
				condition.append(not ? "!=" : "=");
				condition.append("?");
				condition.append(")");
				andCondition(condition.toString(), valuesArrayList.get(0));

			} else {
				StringBuilder condition = new StringBuilder();
				condition.append("(");
				if (orNull) {
					condition.append(expression);
					condition.append(" is null or ");
				}
				condition.append(expression);
				condition.append(not ? " NOT " : "");
				condition.append(" IN (");
				Iterator valuesIterator = valuesArrayList.iterator();
				String separator = "";
				while (valuesIterator.hasNext()) {
					Object value = valuesIterator.next();
					condition.append(separator).append("?");
					// Each value is added as its ? is written, so parameter order follows the
					// collection's iteration order.
					addParameter(value);
					separator = ",";
				}
				condition.append(")");
				condition.append(")");
				// Called without values because the loop above has already pushed them one by one.
				andCondition(condition.toString());
			}
		}
		return this;
	}

	// Each non-empty bound becomes its own ANDed condition. getDateExpression both returns the
	// TO_DATE(?) text and adds the value as a parameter, so it runs right before that condition is
	// appended. With withNull, each bound becomes (field >= TO_DATE(?, fmt) OR field is null), so
	// rows without a date pass.
	private QueryBuilder andFilterDateRange(String dateField, String optionalDateFrom, String optionalDateTo, boolean withNull)
	        throws ParseException {
		if (!StringUtil.isEmpty(optionalDateFrom)) {
			String cond = dateField + " >= " + getDateExpression(optionalDateFrom);
			if (withNull)
				cond = "(" + cond + " OR " + dateField + " is null)";
			andCondition(cond);
		}
		if (!StringUtil.isEmpty(optionalDateTo)) {
			String cond = dateField + " <= " + getDateExpression(optionalDateTo);
			if (withNull)
				cond = "(" + cond + " OR " + dateField + " is null)";
			andCondition(cond);
		}
		return this;
	}

	public QueryBuilder andFilterDateRange(String dateField, String optionalDateFrom, String optionalDateTo) throws ParseException {
		return andFilterDateRange(dateField, optionalDateFrom, optionalDateTo, false);
	}

	public QueryBuilder andFilterDateRangeWithNull(String dateField, String optionalDateFrom, String optionalDateTo) throws ParseException {
		return andFilterDateRange(dateField, optionalDateFrom, optionalDateTo, true);
	}

	// The dd/MM/yyyy format drops the time of day before the text goes through the string path.
	public QueryBuilder andFilterDateRange(String dateField, Date optionalDateFrom, Date optionalDateTo) throws ParseException {
		String dateFrom = (optionalDateFrom != null) ? DateUtil.dateToString(optionalDateFrom, "dd/MM/yyyy") : null;
		String dateTo = (optionalDateTo != null) ? DateUtil.dateToString(optionalDateTo, "dd/MM/yyyy") : null;

		return andFilterDateRange(dateField, dateFrom, dateTo, false);
	}

	public QueryBuilder andFilterDateRangeWithNull(String dateField, Date optionalDateFrom, Date optionalDateTo) throws ParseException {
		String dateFrom = (optionalDateFrom != null) ? DateUtil.dateToString(optionalDateFrom, "dd/MM/yyyy") : null;
		String dateTo = (optionalDateTo != null) ? DateUtil.dateToString(optionalDateTo, "dd/MM/yyyy") : null;

		return andFilterDateRange(dateField, dateFrom, dateTo, true);
	}

	// Uses inline TO_DATE literals, so no parameter is added, and the deltas are written as plain
	// day offsets. From value D with deltaFrom 2 gives field >= TO_DATE('D', fmt) - 2, which
	// widens the range; a negative delta narrows it.
	public QueryBuilder andFilterDateRange(String dateField, String optionalDateFrom, int deltaFrom, String optionalDateTo, int deltaTo)
	        throws ParseException {
		if (!StringUtil.isEmpty(optionalDateFrom)) {
			andCondition(dateField + " >= " + getLiteralDateExpression(optionalDateFrom) + " - " + deltaFrom);
		}
		if (!StringUtil.isEmpty(optionalDateTo)) {
			andCondition(dateField + " <= " + getLiteralDateExpression(optionalDateTo) + " + " + deltaTo);
		}
		return this;
	}

	// Same pattern as the date version, but it parses with dd/MM/yyyy HH:mm:ss and always binds
	// the value, writing TO_TIMESTAMP(?, 'dd/MM/yyyy HH24:MI:SS').
	private QueryBuilder andFilterTimestampRange(String timestampField, String optionalTimestampFrom, String optionalTimestampTo,
	        boolean withNull) throws ParseException {
		if (!StringUtil.isEmpty(optionalTimestampFrom)) {
			String cond = timestampField + " >= " + getTimestampExpression(optionalTimestampFrom, false);
			if (withNull)
				cond = "(" + cond + " OR " + timestampField + " is null)";
			andCondition(cond);
		}
		if (!StringUtil.isEmpty(optionalTimestampTo)) {
			String cond = timestampField + " <= " + getTimestampExpression(optionalTimestampTo, false);
			if (withNull)
				cond = "(" + cond + " OR " + timestampField + " is null)";
			andCondition(cond);
		}
		return this;
	}

	public QueryBuilder andFilterTimestampRange(String timestampField, String optionalTimestampFrom, String optionalTimestampTo)
	        throws ParseException {
		return andFilterTimestampRange(timestampField, optionalTimestampFrom, optionalTimestampTo, false);
	}

	public QueryBuilder andFilterTimestampRangeWithNull(String timestampField, String optionalTimestampFrom, String optionalTimestampTo)
	        throws ParseException {
		return andFilterTimestampRange(timestampField, optionalTimestampFrom, optionalTimestampTo, true);
	}

	// Here a null or empty collection means no filter, whereas andIn turns an empty collection
	// into "expr is null".
	public QueryBuilder andFilterIn(String expression, Collection values) {
		if (values != null && values.size() > 0) {
			andIn(expression, values);
		}
		return this;
	}

	public QueryBuilder andFilterNotIn(String expression, Collection values) {
		if (values != null && values.size() > 0) {
			andNotIn(expression, values);
		}
		return this;
	}

	// Treats the bounds as whole days, using inline literals and adding no parameters. The upper
	// bound gets +1 so every time on the last day is included, which also takes rows at exactly
	// midnight of the next day. When both bounds are given they go into BETWEEN, which includes
	// both ends.
	public QueryBuilder andFilterTimestampRangeAsDate(String dateField, String optionalDateFrom, String optionalDateTo)
	        throws ParseException {
		if (!StringUtil.isEmpty(optionalDateFrom)) {
			if (!StringUtil.isEmpty(optionalDateTo))
				andCondition(
				        dateField + " BETWEEN " + getLiteralDateExpression(optionalDateFrom) + " AND " + getLiteralDateExpression(optionalDateTo) + "+1");
			else
				andCondition(dateField + " >= " + getLiteralDateExpression(optionalDateFrom));
		} else {
			if (!StringUtil.isEmpty(optionalDateTo))
				andCondition(dateField + " <= " + getLiteralDateExpression(optionalDateTo) + "+1");
		}
		return this;
	}

	// The trimmed text goes to RangeExpresion, which decides the SQL and the values; no escaping
	// or upper-casing is done here, unlike andFilterNotLike.
	public QueryBuilder andFilterLike(String textField, String optionalText) {
		if (!StringUtil.isEmpty(optionalText)) {
			RangeExpresion reField = new RangeExpresion(optionalText.trim());
			andCondition(textField, reField);
		}
		return this;
	}

	// Compares case-insensitively by upper-casing both sides. The text is upper-cased, trimmed and
	// escaped before being wrapped in %, so a_b becomes %A!_B% and excludes rows containing A_B
	// anywhere.
	public QueryBuilder andFilterNotLike(String textField, String optionalText) {
		if (!StringUtil.isEmpty(optionalText)) {
			optionalText = "%" + getEscapedLike(optionalText.toUpperCase().trim()) + "%";
			andCondition("UPPER(" + textField + ") NOT like ? ESCAPE '!'", optionalText);
		}
		return this;
	}

	public QueryBuilder andFilterEquals(String textField, String optionalText) {
		if (!StringUtil.isEmptyNull(optionalText)) {
			andEquals(textField, optionalText);
		}
		return this;
	}

	// The text is bound as the only parameter, so fieldExpresion must contain exactly one ?.
	public QueryBuilder andFilterCondition(String fieldExpresion, String optionalText) {
		if (!StringUtil.isEmpty(optionalText)) {
			andCondition(fieldExpresion, optionalText);
		}
		return this;
	}

	public QueryBuilder optimizerHint(String hint) {
		optimizerHints.add(hint);
		return this;
	}

	// Spaces in the alias become underscores, so Total Amount renders as AS Total_Amount. A null
	// alias goes through StringUtil.nonNull first, and toString writes AS only when the stored
	// alias is not empty.
	public QueryBuilder select(String exprList, String alias) {
		selectPartExpr.add(exprList);
		selectPartAlias.add(StringUtil.nonNull(alias).replace(' ', '_'));
		return this;
	}

	public QueryBuilder select(String exprList) {
		return select(exprList, null);
	}

	// Repeated calls build a comma-separated list; the alias follows after a space, without AS.
	public QueryBuilder from(String tableName, String alias) {
		if (fromPart.length() > 0)
			fromPart.append(", ");
		fromPart.append(tableName);
		if (alias != null)
			fromPart.append(" ").append(alias);
		return this;
	}

	// The subquery's values are added at the time of the call, while its ? marks render inside
	// FROM, ahead of any WHERE placeholders. Any where condition with values must therefore be
	// added after this call, or the values bind out of order.
	public QueryBuilder from(QueryBuilder subQuery) {
		addParameter(subQuery.getParameters());
		return from("( " + subQuery.toString() + ")");
	}

	public QueryBuilder from(QueryBuilder subQuery, String alias) {
		addParameter(subQuery.getParameters());
		return from("( " + subQuery.toString() + " )", alias);
	}

	public QueryBuilder from(String tableName) {
		return from(tableName, null);
	}

	// Repeated calls extend a single comma-separated list.
	public QueryBuilder groupBy(String exprList) {
		if (groupByPart.length() > 0)
			groupByPart.append(", ");
		groupByPart.append(exprList);
		return this;
	}

	public QueryBuilder orderBy(String exprList) {
		if (orderByPart.length() > 0)
			orderByPart.append(", ");
		orderByPart.append(exprList);
		return this;
	}

	// Expressions are joined with AND without wrapping parentheses, so one that contains OR should
	// carry its own.
	public QueryBuilder having(String havingExpr) {
		if (havingPart.length() > 0)
			havingPart.append(" AND ");
		this.havingPart.append(havingExpr);
		return this;
	}

	// Appends each element as a separate parameter, in the collection's iteration order.
	public void addParameters(Collection params) {
		this.parameters.addAll(params);
	}

	// Returns the live list, so anything a caller adds to it is bound by createQuery.
	public Collection getParameters() {
		return this.parameters;
	}

	// Binds this builder's values to positions startIndex, startIndex+1 and so on, and returns the
	// next free position so unions can chain. A first child with 3 values fills 1..3 and returns 4
	// for the second child.
	private int createQuerySetParameters(int startIndex, PreparedStatement stmt) throws SQLException {
		int i, n = parameters.size();
		for (i = 0; i < n; i++) {
			stmt.setObject(startIndex + i, parameters.get(i));
		}
		return (startIndex + i);
	}

	// With unions, binding walks the children in the same order toString emits them, and this
	// builder's own list (which also holds copies of the children's values) is not bound. The
	// caller owns the returned statement and must close it.
	public PreparedStatement createQuery(Connection conn) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(toString());
		int startIndex = 1;
		try {
			if (unions.size() == 0) {
				createQuerySetParameters(startIndex, stmt);
			} else {
				for (QueryBuilder union : unions) {
					startIndex = union.createQuerySetParameters(startIndex, stmt);
				}
			}
		} catch (SQLException e) {
			// A value that cannot be bound closes the statement before the error goes on.
			stmt.close();
			throw e;
		}
		return stmt;
	}

	@Override
	public String toString() {
		// Renders the clauses in fixed SQL order whatever order the builder methods were called
		// in, while the parameters follow call order.
		StringBuilder result = new StringBuilder();
		if (unions.size() == 0) {
			if (selectPartExpr != null) {
				result.append("SELECT ");
				if (optimizerHints.size() > 0) {
					result.append("/*+");
					for (int i = 0; i < optimizerHints.size(); i++) {
						result.append(optimizerHints.get(i)).append(" ");
					}
					result.append("*/");
				}

				if (selectPartExpr.size() == 0) {
					result.append("*");
				} else {
					for (int i = 0; i < selectPartExpr.size(); i++) {
						if (i != 0)
							result.append(", ");
						result.append(selectPartExpr.get(i));
						if (!StringUtil.isEmpty(selectPartAlias.get(i))) {
							result.append(" AS ");
							result.append(selectPartAlias.get(i));
						}
					}
				}

				// With no from call the query reads FROM DUAL, so bare expressions can be
				// selected.
				if (fromPart.length() == 0) {
					result.append(" FROM DUAL");
				} else {
					result.append(" FROM ").append(fromPart);
				}

				if (wherePart.length() > 0)
					result.append(" WHERE ").append(wherePart);

				if (groupByPart.length() > 0) {
					result.append(" GROUP BY ").append(groupByPart);
				}
				if (havingPart.length() > 0) {
					result.append(" HAVING ").append(havingPart);
				}

				if (orderByPart.length() > 0) {
					result.append(" ORDER BY ").append(orderByPart);
				}
			}
		} else {
			// Each child is rendered recursively inside parentheses, and only this builder's ORDER
			// BY follows the last child, so it sorts the combined rows: (SELECT ...) union all
			// (SELECT ...) ORDER BY x.
			String connector = "";

			for (QueryBuilder union : unions) {
				result.append(connector);
				result.append("(" + union.toString() + ")");
				connector = " union all ";
			}
			if (orderByPart.length() > 0) {
				result.append(" ORDER BY ").append(orderByPart);
			}
		}

		String query = result.toString();
		// Logs on every call, including the calls made by createQuery and by parents rendering
		// their children.
		log.trace(query);
		return query;
	}

	// For logging: each value is listed with its zero-based index, as in " (0)= 5 | (1)= abc |",
	// which is one lower than its JDBC position.
	public String toStringWithParameters() {
		StringBuilder sb = new StringBuilder(toString());
		for (int i = 0; i < parameters.size(); i++)
			sb.append(" (").append(i).append(")= ").append(parameters.get(i)).append(" |");
		return sb.toString();

	}

	// The ! is doubled first, because escaping % and _ first would have their added ! doubled as
	// well. a%_! becomes a!%!_!!, and the SQL must declare ESCAPE '!'.
	public static String getEscapedLike(String likeValue) {
		// Escape Caracteres Especiales
		likeValue = likeValue.replaceAll("[!]", "!!");
		likeValue = likeValue.replaceAll("[%]", "!%");
		likeValue = likeValue.replaceAll("[_]", "!_");
		return likeValue;
	}

	// Doubles single quotes so the value can sit inside a '...' literal: O'Hara becomes O''Hara.
	public static String getEscapedString(String value) {
		value = value.replaceAll("[']", "''");
		return value;
	}

	// Adds the normalized date to this builder's parameters as a side effect, so the returned text
	// must go into the SQL immediately. The value is parsed and reformatted with DateUtil's
	// format, and the same format is embedded in TO_DATE so both sides agree. Unparseable input
	// raises ParseException with offset 0.
	public String getDateExpression(String dateValue) throws ParseException {
		if (StringUtil.isEmptyNull(dateValue)) {
			return null;
		}
		Date date = DateUtil.parseDate(dateValue);
		if (date == null) {
			throw new ParseException("Fecha '" + dateValue + "' invalida", 0);
		}

		dateValue = DateUtil.dateToString(date);
		addParameter(dateValue);
		return "TO_DATE(?, '" + DateUtil.getFormat() + "')";
	}

	// Embeds the reformatted date as a quoted literal and adds no parameter. Reformatting the
	// parsed Date puts the literal in DateUtil's format rather than the caller's spelling. An
	// empty value or the word null in any case returns null.
	public static String getLiteralDateExpression(String dateValue) throws ParseException {
		if (StringUtil.isEmpty(dateValue) || dateValue.equalsIgnoreCase("null")) {
			return null;
		}
		Date date = DateUtil.parseDate(dateValue);
		if (date == null) {
			throw new ParseException("Fecha '" + dateValue + "' invalida", 0);
		}

		dateValue = DateUtil.dateToString(date);

		return "TO_DATE('" + dateValue + "', '" + DateUtil.getFormat() + "')";
	}

	// Parses and reformats with the same fixed pattern; the returned text uses the matching Oracle
	// mask HH24:MI:SS. useLiteral chooses between an inline literal and a ? whose value is added
	// here.
	public String getTimestampExpression(String timestampValue, boolean useLiteral) throws ParseException {
		if (StringUtil.isEmptyNull(timestampValue)) {
			return null;
		}
		Date date = DateUtil.parseDate(timestampValue, "dd/MM/yyyy HH:mm:ss");
		if (date == null) {
			throw new ParseException("Fecha y hora '" + timestampValue + "' invalida", 0);
		}

		timestampValue = DateUtil.dateToString(date, "dd/MM/yyyy HH:mm:ss");

		if (useLiteral)
			return "TO_TIMESTAMP('" + timestampValue + "', 'dd/MM/yyyy HH24:MI:SS')";
		else {
			addParameter(timestampValue);
			return "TO_TIMESTAMP(?, 'dd/MM/yyyy HH24:MI:SS')";
		}
	}

	public static String queryOrCollection(Collection<?> col, String field) {

		return queryOrCollection(col, field, false);

	}

	// Returns only text, one field = ? per element joined with OR, and the caller binds the values
	// itself. If any element is null or the text NULL, field IS NULL is appended; a lone such
	// element yields just (field IS NULL). Example: [1, null] on f gives (f = ? OR f = ? OR f IS
	// NULL).
	public static String queryOrCollection(Collection<?> col, String field, boolean addParenthesis) {
		StringBuilder query = new StringBuilder("(");
		String and = "";
		boolean hasNull = false; // Colleciones con mas de un elemento contiene null o "NULL"
		if (isNullParamCollection(col)) // Coleccion unitaria con elemento NULL/null
			hasNull = true;
		else
			for (Object colElem : col) {
				query.append(and);
				if (addParenthesis)
					query.append(" ( ");
				query.append(field).append(" = ?");
				if (addParenthesis)
					query.append(" ) ");
				and = " OR ";
				hasNull = hasNull || colElem == null || "NULL".equalsIgnoreCase(colElem.toString());
			}

		if (hasNull) {
			query.append(and);
			if (addParenthesis)
				query.append(" ( ");
			query.append(field).append(" IS NULL");
			if (addParenthesis)
				query.append(" ) ");
		}
		query.append(")");
		return query.toString();
	}

	// Below MAX_PARAMETERS the result has placeholders to bind; at 50 or more it holds quoted
	// literals and nothing to bind. The addParametersToCollectionWithMaxParameters methods use the
	// same threshold.
	public static String queryOrCollectionWithMaxParameters(Collection<String> col, String field) {
		if (col.size() < MAX_PARAMETERS) {
			return queryOrCollection(col, field);
		} else {
			return queryINCollection(col, field);
		}
	}

	// Binds each id as a long from position i onward and returns the next free position. At
	// MAX_PARAMETERS or more nothing is bound and i comes back unchanged. Since i has already
	// advanced, i - 1 is the position just bound.
	public static int addParametersToCollectionWithMaxParameters(Collection<Long> colId, PreparedStatement stmt, int i, boolean debugAll,
	                                                             StringBuilder debugParameters, String debugParameterSeparator) throws SQLException {

		if (colId.size() < MAX_PARAMETERS) {

			for (Long id : colId) {
				stmt.setLong(i++, id);
				if (debugAll)
					debugParameters.append(debugParameterSeparator).append(i - 1).append(": ").append(id);
			}
		}
		return i;
	}

	// Same binding; the debug entries are value/type pairs in binding order, the shape getSQL
	// consumes.
	public static int addParametersToCollectionWithMaxParameters(Collection<Long> colId, PreparedStatement stmt, int i, boolean debugAll,
	                                                             List<Pair<String, Class<?>>> debugParameters, String debugParameterSeparator) throws SQLException {

		if (colId.size() < MAX_PARAMETERS) {

			for (Long id : colId) {
				stmt.setLong(i++, id);
				if (debugAll)
					debugParameters.add(Pair.of(id.toString(), Long.class));
			}
		}
		return i;
	}

	// Only the collection's size matters: three elements give (f != ? AND f != ? AND f != ?), and
	// the caller binds the values.
	public static String queryNorCollection(Collection col, String field) {
		String query = "(";
		String and = "";
		for (int i = 0; i < col.size(); i++) {
			query += and + field + " != ?";
			and = " AND ";
		}
		query += ")";
		return query;
	}

	public static String queryINCollection(String[] col, String field) {
		List<String> asList = Arrays.stream(col).collect(Collectors.toList());
		return queryINCollection(asList, field);
	}

	// Chunks are joined with and, so a value is excluded only if it is absent from every chunk;
	// values are quoted with their quotes doubled.
	public static String queryNotINCollection(String[] col, String field) {
		StringBuilder query = new StringBuilder();
		String sep = " ";
		query.append("(");
		query.append(field).append(" not in (");
		int count = 0;
		for (String aCol : col) {
			if (++count == MAX_IN_ARGUMENTS) {
				count = 0;
				query.append(" ) and ").append(field).append(" not in (");
				sep = "";
			}
			query.append(sep).append("'").append(getEscapedString(String.valueOf(aCol))).append("'");
			sep = ",";
		}
		query.append(")");
		query.append(")");
		return query.toString();
	}

	// Chunks are joined with or, so a match in any chunk qualifies. With 2000 values the groups
	// hold 899, 900 and 201.
	public static String queryINCollection(Collection<String> col, String field) {
		StringBuilder query = new StringBuilder();
		String sep = " ";
		query.append("(");
		query.append(field).append(" in (");
		int count = 0;
		for (String aCol : col) {
			if (++count == MAX_IN_ARGUMENTS) {
				count = 0;
				query.append(" ) or ").append(field).append(" in (");
				sep = "";
			}
			query.append(sep).append("'").append(getEscapedString(String.valueOf(aCol))).append("'");
			sep = ",";
		}

		query.append(")");
		query.append(")");
		return query.toString();
	}

	// A null element is written as the word null inside the list.
	public static String queryINCollectionLong(Collection<Long> col, String field) {
		StringBuilder query = new StringBuilder();
		String sep = " ";
		query.append("(");
		query.append(field).append(" in (");
		int count = 0;
		for (Long aCol : col) {
			// Same chunking as queryINCollection. Longs go in unquoted.
			if (++count == MAX_IN_ARGUMENTS) {
				count = 0;
				query.append(" ) or ").append(field).append(" in (");
				sep = "";
			}
			query.append(sep).append(aCol);
			sep = ",";
		}

		query.append(")");
		query.append(")");
		return query.toString();
	}

	// A leading ! prefixes NOT to the whole condition. A single term becomes a contains match with
	// LIKE escaping and doubled quotes: a_b on f gives f LIKE '%a!_b%' ESCAPE '!'. Several terms
	// become a literal IN list.
	public static String queryExpresionFilter(String expresion, String field) {
		String query = "";
		if (!StringUtil.isEmpty(expresion)) {
			expresion = expresion.trim();
			if (expresion.startsWith("!")) {
				query += " NOT ";
				expresion = expresion.substring(1);
			}
			String[] expr = StringUtil.split(expresion, ',');
			if (expr.length == 1) {
				query += field + " LIKE '%" + getEscapedString(getEscapedLike(expr[0])) + "%' ESCAPE '!'";
			} else {
				query += queryINCollection(expr, field);
			}
		}
		return query;
	}

	/**
	 * Divide la consulta en dos partes unidas con union all: las filas cuyo
	 * pivote es menor o igual a la fecha de corte se agrupan por sumarizeGroup,
	 * las posteriores conservan el agrupamiento original. El resultado se ordena
	 * como la consulta original.
	 * 
	 * @param sumarizeGroup
	 *            agrupamiento de las filas hasta la fecha de corte
	 * @param pivot
	 *            campo de fecha pivote
	 * @param pivotDateValue
	 *            la fecha de corte del pivote
	 * @param agregateMap
	 *            diccionario cuya key es el alias de la columna en el query y el
	 *            valor es un valor fijo (FIX_STRING:xxx, FIX_INTEGER:xxx) o el
	 *            valor que se agrega con max.
	 * @return la consulta transformada, o esta misma si no hay fecha de corte
	 * @throws ParseException
	 */
	public QueryBuilder transformSumarizeOnPivotDate(String sumarizeGroup, String pivot, String pivotDateValue,
	        Map<String, Object> agregateMap) throws ParseException {

		// Without a cut-off date the same builder comes back unchanged, so callers must use the
		// returned builder either way.
		if (StringUtil.isEmpty(pivotDateValue)) {
			return this;
		}

		QueryBuilder qba = new QueryBuilder();

		// Copiamos los datos de la consulta original pues el constructor de copia no existe
		qba.optimizerHints = new ArrayList(optimizerHints);
		qba.selectPartExpr = new ArrayList(selectPartExpr);
		qba.selectPartAlias = new ArrayList(selectPartAlias);

		// Seteamos la funcion de agregacion para cada campo
		for (Map.Entry<String, Object> entry : agregateMap.entrySet()) {
			// Obtenemos el indice del alias en la consulta original
			int i = qba.selectPartAlias.indexOf(entry.getKey());
			// A map key that is not a select alias is logged and skipped, and that column keeps
			// its expression.
			if (i == -1) {
				log.error("Alias inexistente:" + entry.getKey());
				continue;
			}

			// El valor de la funcion tambien puede ser un valor fijo
			if (((String) entry.getValue()).startsWith("FIX")) {
				// Splitting on ':' turns FIX_STRING:abc into [FIX_STRING, abc]. The second part is
				// quoted for strings and used as is for integers, anything after a further colon
				// is dropped, and an unknown FIX prefix leaves the column unchanged.
				String[] fix = ((String) entry.getValue()).split("[:]");
				// "FIX_STRING:" debe pasarse asi y sin simples
				if (fix[0].equalsIgnoreCase("FIX_STRING")) {
					qba.selectPartExpr.set(i, "'" + fix[1] + "'");
					continue;
				} else {
					if (fix[0].equalsIgnoreCase("FIX_INTEGER")) {
						qba.selectPartExpr.set(i, fix[1]);
					}
					continue;
				}
			} else {
				// Si no es FIX:xxx agregamos con max
				qba.selectPartExpr.set(i, "max(" + entry.getValue() + ")");
			}
		}

		// Columns not in the map keep their original expression, so in the regrouped half they
		// must be covered by sumarizeGroup or already be aggregates.
		qba.fromPart = new StringBuilder(fromPart);
		qba.wherePart = new StringBuilder(wherePart);
		// Each half repeats the original where text, so each gets its own copy of the original
		// values. The cut-off is inlined as a literal and adds no parameter.
		qba.parameters.addAll(parameters);
		qba.andCondition(pivot + " <= " + QueryBuilder.getLiteralDateExpression(pivotDateValue));
		// Only this half regroups; having is kept in both halves.
		qba.groupByPart = new StringBuilder(sumarizeGroup);
		qba.havingPart = new StringBuilder(havingPart);

		// Preparo la segunda mitad del Query
		QueryBuilder qbb = new QueryBuilder();

		qbb.optimizerHints = new ArrayList(optimizerHints);
		qbb.selectPartExpr = new ArrayList(selectPartExpr);
		qbb.selectPartAlias = new ArrayList(selectPartAlias);
		qbb.fromPart = new StringBuilder(fromPart);
		qbb.wherePart = new StringBuilder(wherePart);
		qbb.parameters.addAll(parameters);
		// The strict > here and the <= in the first half split rows without overlap; rows with a
		// null pivot meet neither condition and appear in neither half.
		qbb.andCondition(pivot + " >  " + QueryBuilder.getLiteralDateExpression(pivotDateValue));
		qbb.groupByPart = new StringBuilder(groupByPart);
		qbb.havingPart = new StringBuilder(havingPart);

		// The result is a union wrapper: toString joins the halves with union all, and createQuery
		// binds qba's values, then qbb's.
		QueryBuilder qb = new QueryBuilder();
		qb.addUnion(qba);
		qb.addUnion(qbb);
		// The order-by buffer is shared rather than copied, so later orderBy calls on this builder
		// or on the result change both.
		qb.orderByPart = orderByPart;

		return qb;
	}

	// Builds readable SQL for logs by collapsing runs of spaces, then replacing each ? from left
	// to right with the next debug value written as a literal of its type. A Timestamp loses its
	// fractional seconds. Any type other than Timestamp, Date, Integer, Long, Double or String
	// raises ApplicationException.
	public static String getSQL(String query, List<Pair<String, Class<?>>> debugParams) {

		// Elimina espacios repetidos
		while (query.contains("  "))
			query = query.replaceAll(" +", " ");

		for (Pair<String, Class<?>> paramPair : debugParams) {
			String param = paramPair.getKey();
			Class<?> paramClass = paramPair.getValue();
			param = StringUtil.nonNull(param);

			if (paramClass.equals(Timestamp.class)) {
				param = param.replaceAll("\\.\\d+", ""); // Elimina milisegundos
				query = query.replaceFirst("[?]", "TO_TIMESTAMP('" + param.trim() + "', 'YYYY-MM-DD HH24:MI:SS')");
			} else if (paramClass.equals(Date.class)) {
				query = query.replaceFirst("[?]", "TO_DATE('" + param.trim() + "', 'YYYY-MM-DD')");
			} else if (paramClass.equals(Integer.class) || paramClass.equals(Long.class) || paramClass.equals(Double.class)) {
				query = query.replaceFirst("[?]", param.trim());
			} else if (paramClass.equals(String.class)) {
				query = query.replaceFirst("[?]", "'" + param.trim() + "'");
			} else
				throw new ApplicationException("No se reconoce el tipo de parametro [" + paramClass + "]");
		}
		return query;
	}

	// Maps % wrappers onto Hibernate MatchMode: %abc gives (abc, END), abc% gives (abc, START),
	// and both %abc% and plain abc give ANYWHERE. At most one % is stripped from each end.
	public static Pair<String, MatchMode> resolveLikeParam(String value) {
		MatchMode matchMode = MatchMode.ANYWHERE;

		if (value.startsWith("%")) {
			value = value.substring(1);
			matchMode = MatchMode.END;
		}

		if (value.endsWith("%")) {
			value = value.substring(0, value.length() - 1);
			matchMode = matchMode.equals(MatchMode.END) ? MatchMode.ANYWHERE : MatchMode.START;
		}

		return Pair.of(value, matchMode);
	}

	// True only for a collection of exactly one element that is null or the text NULL in any case;
	// queryOrCollection uses it to emit a bare IS NULL test.
	public static boolean isNullParamCollection(Collection<?> params) {
		if (params == null || params.size() != 1)
			return false;
		else {
			Object paramValue = params.iterator().next();
			return paramValue == null || "NULL".equalsIgnoreCase(paramValue.toString());
		}
	}
}
