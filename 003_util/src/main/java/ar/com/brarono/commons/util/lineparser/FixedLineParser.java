/*
 * Cuts a fixed-width record into fields by their start offsets: each field runs from its offset up
 * to the next field's offset, and the last one runs to recordLength, with blanks trimmed.
 */
package ar.com.brarono.commons.util.lineparser;

public class FixedLineParser extends LineParser {

	protected int recordLength;
	protected int[] fieldOffsets;
	
	public FixedLineParser(String[] fieldNames, int recordLength, int[] fieldOffsets) {
		super(fieldNames);
		this.recordLength = recordLength;
		this.fieldOffsets = fieldOffsets;
		// This check runs after super has already normalized the caller's fieldNames array in
		// place.
		if(fieldNames.length != fieldOffsets.length) {
			throw(new RuntimeException("Error durante creacion del FixedLineParser: ambos arrays deben tener la misma longitud!"));
		}
	}
	
	public int getRecordLength() {
		return(recordLength);
	}
	
	/**
	 * Indices out of range and unknown names both give -1.
	 */
	public int getFieldOffset(int i) {
		int offset = (0 <= i && i < getNumOfFields())?fieldOffsets[i]:-1;
		return(offset);
	}
	
	public int getFieldOffset(String fieldName) {
		int idx = getFieldIndex(fieldName);
		int offset = idx != -1?fieldOffsets[idx]:-1;
		return(offset);
	}

	@Override
	public void parse(String lineBuffer) throws LineParserException {
		int lastField = getNumOfFields() - 1;
		for(int i = 0; i < getNumOfFields(); i++) {
			int offset = fieldOffsets[i];
			// Offsets must ascend: with {0,5,12} and recordLength 20 the fields span 0-5, 5-12 and
			// 12-20; a line shorter than an end position makes substring throw
			// StringIndexOutOfBoundsException.
			int nextOffset = (i < lastField) ? fieldOffsets[i+1] : recordLength;
			int fieldLength = nextOffset - offset;
			String fieldValue = lineBuffer.substring(offset, offset+fieldLength);
			fieldValues[i] = fieldValue.trim();
		}
	}
}
