package com.talrero.sc.auditing.api.config;

import com.talrero.sc.auditing.api.WmAuditException;

/**
 * Configuration-specific audit exception. Because it extends WmAuditException, a catch of
 * WmAuditException also catches it. Every constructor forwards unchanged to the matching parent
 * constructor.
 */
public class WmAuditConfigException extends WmAuditException{

    /**
     * Same id value as the parent class. Each class's serialVersionUID is checked separately, so
     * sharing the value is harmless.
     */
    private static final long serialVersionUID = 1215L;

    /**
     * Base exception constructor.
     * @param msgKey Message localization key
     * @param src Source class
     */
    public WmAuditConfigException (final String msgKey, final Class<?> src) {
        // The message bundle and class loader are resolved from src by the parent, so the key must
        // exist in that class's bundle.
        super(msgKey, src);
    }


    /**
     * Constructor for wrapping another exception.
     * @param msgKey message localization key
     * @param err underlying cause of this exception
     * @param src source class
     */
    public WmAuditConfigException (final String msgKey, final Throwable err, final Class<?> src) {
        super(msgKey, err, src);
    }


    /**
     * Constructor for single replacement parameter.
     * @param msgKey Message localization key
     * @param param Message replacement parameter
     * @param src Source class
     */
    public WmAuditConfigException (final String msgKey, final Object param, final Class<?> src) {
        // The parent wraps param in a one-element array, so null becomes {null}.
        super(msgKey, param, src);
    }


    /**
     * Constructor for multiple replacement parameter.
     * @param msgKey Message localization key
     * @param params Message replacement parameters
     * @param src Source class
     */
    public WmAuditConfigException (final String msgKey, final Object[] params, final Class<?> src) {
        super(msgKey, params, src);
    }


    /**
     * Constructor for single replacement parameter and original exception.
     * @param msgKey Message Localization key
     * @param param Message replacement parameter
     * @param err Underlying cause
     * @param src Source class
     */
    public WmAuditConfigException (final String msgKey, final Object param, final Throwable err, final Class<?> src) {
        super(msgKey, param, err, src);
    }


    /**
     * Constructor for multiple replacement parameters and original exception
     * @param msgKey Message localization key
     * @param params Message replacement parameters
     * @param err Underlying cause
     * @param src Source class
     */
    public WmAuditConfigException (final String msgKey, final Object[] params, final Throwable err, final Class<?> src) {
        super(msgKey, params, err, src);
    }
}
