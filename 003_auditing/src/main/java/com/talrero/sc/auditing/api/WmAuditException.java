package com.talrero.sc.auditing.api;

import com.talrero.sc.l10n.LocalizedException;
import com.talrero.sc.l10n.ResourceHelper;

/**
 * Localized audit error. The message is looked up by key in the resource bundle of the source
 * class, with optional replacement parameters and an optional cause.
 */
public class WmAuditException extends LocalizedException{

    /**
     * Fixed serialization id. Serialized instances depend on it, so change it only when the
     * serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1215L;
    
    /**
     * Defaults to 0, so an exception that never calls setNumRecordsProcessed reports no records
     * processed.
     */
    private int _numRecsProcessed = 0; // Records processed before this exception

    /**
     * Base exception constructor.
     * @param msgKey Message localization key
     * @param src Source class
     */
    public WmAuditException (final String msgKey, final Class src) {
        // The bundle name and the class loader both come from src, so the message key has to exist
        // in that class's bundle.
        super(msgKey, (Object[]) null, (Throwable) null, ResourceHelper.getBundleName(src), ResourceHelper.getClassLoader(src));
    }

    /**
     * Constructor for wrapping another exception.
     * @param msgKey message localization key
     * @param err underlying cause of this exception
     * @param src source class
     */
    public WmAuditException (final String msgKey, final Throwable err, final Class src) {
        // Keeps the cause. The parameters are null, so the message has no substitutions.
        super(msgKey, (Object[]) null, err, ResourceHelper.getBundleName(src), ResourceHelper.getClassLoader(src));
    }

    /**
     * Constructor for single replacement parameter.
     * @param msgKey Message localization key
     * @param param Message replacement parameter
     * @param src Source class
     */
    public WmAuditException (final String msgKey, final Object param, final Class src) {
        // A single parameter is wrapped in a one-element array. Passing null yields {null}, not an
        // absent parameter list.
        super(msgKey, new Object[] {param}, (Throwable) null, ResourceHelper.getBundleName(src), ResourceHelper.getClassLoader(src));
    }

    /**
     * Constructor for multiple replacement parameter.
     * @param msgKey Message localization key
     * @param params Message replacement parameters
     * @param src Source class
     */
    public WmAuditException (final String msgKey, final Object[] params, final Class src) {
        super(msgKey, params, (Throwable) null, ResourceHelper.getBundleName(src), ResourceHelper.getClassLoader(src));
    }

    /**
     * Constructor for single replacement parameter and original exception.
     * @param msgKey Message Localization key
     * @param param Message replacement parameter
     * @param err Underlying cause
     * @param src Source class
     */
    public WmAuditException (final String msgKey, final Object param, final Throwable err, final Class src) {
        super(msgKey, new Object[] {param}, err, ResourceHelper.getBundleName(src), ResourceHelper.getClassLoader(src));
    }

    /**
     * Constructor for multiple replacement parameters and original exception
     * @param msgKey Message localization key
     * @param params Message replacement parameters
     * @param err Underlying cause
     * @param src Source class
     */
    public WmAuditException (final String msgKey, final Object[] params, final Throwable err, final Class src) {
        super(msgKey, params, err, ResourceHelper.getBundleName(src), ResourceHelper.getClassLoader(src));
    }
    
    /**
     * Method for setting the number of records processed before this exception occured.
     *   Useful for those cases where the exception is thrown in the midst of processing
     *   something (i.e. bulk inserting something into a DB) and the caller needs to know
     *   how far the processing got.
     * @param nr the number of records processed before the exception
     */
    public void setNumRecordsProcessed(int nr){
    	// Set by bulk operations that fail partway. For example, if a batch fails after 40 of 100
    	// rows are inserted, this holds 40 so the caller knows how far processing got.
    	this._numRecsProcessed = nr;
    }
    
    /**
     * Method for getting the number of records processed before this exception occured.
     * @see #setNumRecordsProcessed(int)
     * @return the number of records successfully processed
     */
    public int getNumRecordsProcessed(){
    	return _numRecsProcessed;
    }   
}
