/*
 * Splits a separator-delimited line into the parser's fixed list of fields, writing the shared
 * fieldValues array left to right; empty or absent fields end up null and extra values are
 * dropped.
 */
package ar.com.brarono.commons.util.lineparser;

import java.util.StringTokenizer;

public class CSVLineParser extends LineParser {

	protected String separators = ",";
	
	public CSVLineParser(String[] fieldNames) {
		super(fieldNames);
	}
	
	public String getSeparators() {
		return(separators);
	}
	
	public void setSeparators(String separators) {
		// The word TAB is replaced by a tab character, so "TAB;" accepts either a tab or a
		// semicolon.
		this.separators = separators.replaceAll("TAB", "\t");
	}
	
	@Override
	public void parse(String lineBuffer) throws LineParserException {
		if(lineBuffer == null) {
			resetFieldValues();
			return;
		}
		// Separators come back as tokens so that adjacent ones mark an empty field: "a,,b" with
		// three fields yields a, null, b.
		StringTokenizer strTokenizer = new StringTokenizer(lineBuffer, separators, true);
		String fieldValue = null;
		int i = 0;
		while(strTokenizer.hasMoreTokens()) {
			String token = strTokenizer.nextToken();
			// Once every field is filled, further tokens are skipped while the tokenizer is
			// drained.
			if(i >= getNumOfFields()) continue;
			if(separators.indexOf(token) != -1) {
				fieldValues[i++] = fieldValue;
				fieldValue = null;
				continue;
			}
			fieldValue = token.trim();
			// The last token is stored here, and the fill loop below writes the same value again
			// at this index.
			if(!strTokenizer.hasMoreTokens()) {
				fieldValues[i] = fieldValue;
			}
		}
		// Fill the remaining fields: the pending value first, then nulls
		while(i < getNumOfFields())
		{
			fieldValues[i++] = fieldValue;
			fieldValue = null;
		}
	}
}
