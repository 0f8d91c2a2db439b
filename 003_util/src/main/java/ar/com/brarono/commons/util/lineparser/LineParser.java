/*
 * Base class for line parsers: it keeps the normalized field names, a name-to-index map and one
 * value array that each parse call overwrites, so getFieldValue always reflects the most recent
 * line. Names are compared after standarizeFieldName, which makes lookups ignore case as well as
 * dots, spaces, underscores and hyphens.
 */
package ar.com.brarono.commons.util.lineparser;

import java.util.HashMap;
import java.util.Map;

public abstract class LineParser {

	public static int PARSE_NONE = -1;
	public static int PARSE_CSV = 0;
	public static int PARSE_FIXED = 1;
	
	protected int numOfFields;
	protected String[] fieldNames;
	protected String[] fieldValues;
	protected Map fieldIndexesByName;
	
	public LineParser(String[] fieldNames) {
		// The caller's array is normalized in place; duplicate normalized names such as "Field_A"
		// and "field-a" leave the later index in the map.
		fieldNames = standarizeFieldName(fieldNames);
		this.numOfFields = fieldNames.length;
		this.fieldNames = fieldNames;
		this.fieldValues = new String[fieldNames.length];
		this.fieldIndexesByName = new HashMap();
		for(int i = 0; i < numOfFields; i++) {
			fieldIndexesByName.put(fieldNames[i], Integer.valueOf(i));
		}
	}
	
	public int getNumOfFields() {
		return(numOfFields);
	}
	
	public String getFieldValue(int i) {
		// An index out of range returns null, exactly like a field left unset.
		String fieldValue = (i >= 0 && i < fieldValues.length)?fieldValues[i]:null;
		return(fieldValue);
	}
	
	public String getFieldValue(String fieldName) {
		int idx = getFieldIndex(fieldName);
		String retValue = idx != -1?fieldValues[idx]:null;
		return(retValue);
	}
	
	public String getFieldName(int i) {
		String fieldName = (i >= 0 && i < fieldNames.length)?fieldNames[i]:null;
		return(fieldName);
	}
	
	public int getFieldIndex(String fieldName) {
		// The lookup key is normalized as well, so "Last Name" finds "last_name"; a null name
		// throws NullPointerException.
		Integer idx = (Integer)fieldIndexesByName.get(standarizeFieldName(fieldName));
		int retValue = idx != null ? idx.intValue() : -1;
		return(retValue);
	}
	
	public abstract void parse(String lineBuffer) throws LineParserException;
	
	protected void resetFieldValues() {
		for(int i = 0; i < getNumOfFields(); i++) {
			fieldValues[i] = null;
		}
	}
	
	public static String standarizeFieldName(String field) {
		// For example, "Client.ID" becomes "clientid".
		return(field.toLowerCase().replaceAll("[. _-]", ""));
	}
	
	public static String[] standarizeFieldName(String[] fields) {
		for(int i = 0; i < fields.length; i++) {
			fields[i] = standarizeFieldName(fields[i]);
		}
		return(fields);
	}
}
