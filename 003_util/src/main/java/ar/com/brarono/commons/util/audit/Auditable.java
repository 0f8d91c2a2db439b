package ar.com.brarono.commons.util.audit;

/**
 * 
 * This interface should be implemented to let audit engine use object data populating audit info persisted in database.
 * Data persisted in this way will be converted to this interface implementation before being used by auditor.
 * 
 * Used by {@link AuditEngine}.
 *
 *@see AuditTable
 *@see AuditColumn
 *
 */
public interface Auditable
{
    /**
     * How fieldId maps to a value is up to each implementation; this interface sets no range for
     * it.
     */
    public abstract Object	getAuditFieldValue(int fieldId);
}
