package com.talrero.sc.mws;

import com.talrero.sc.l10n.LocalizedException;
import com.talrero.sc.l10n.ResourceHelper;

@SuppressWarnings("ComponentNotRegistered,SameParameterValue,unused")
public class MWServerException extends LocalizedException {
    private static final long serialVersionUID = 6243702706619699855L;

    // Marker class passed to the LocalizedException constructors
    private static class Thrower { };

    private static final String BUNDLE_NAME =
            ResourceHelper.getBundleName( MWServerException.class );

    private static final ClassLoader LOADER =
            ResourceHelper.getClassLoader();

    /**
     * Create an exception with a key, some message arguments and a root cause.
     *
     * @param msgKey the message key
     * @param msgSubstitutions the message arguments
     * @param rootCause the root cause
     */
    public MWServerException( String msgKey, Object [] msgSubstitutions,
                               Throwable rootCause ) {
        // Every constructor stores the innermost cause rather than the throwable it was given. A
        // null rootCause throws NullPointerException.
        super( msgKey, msgSubstitutions, getRootCause(rootCause), new Thrower() );
    }

    /**
     * Create an exception with a key and a root cause.
     *
     * @param msgKey the message key
     * @param rootCause the root cause
     */
    public MWServerException( String msgKey, Throwable rootCause ) {
        super( msgKey, getRootCause(rootCause), new Thrower() );
    }

    /**
     * Create an exception with a key and some message arguments.
     *
     * @param msgKey the message key
     * @param msgSubstitutions the message arguments
     */
    public MWServerException( String msgKey, Object [] msgSubstitutions ) {
        super( msgKey, msgSubstitutions, new Thrower() );
    }

    /**
     * Create an exception with a single key.
     *
     * @param msgKey the message key
     */
    public MWServerException( String msgKey ) {
        super( msgKey, new Thrower() );
    }


    public MWServerException(Throwable rootCause) {
        // The message argument is the innermost cause's localized message, which may be null.
        super(Messages.UnexpectedErrorMsg, new Object[]{getRootCause(rootCause).getLocalizedMessage()}, getRootCause(rootCause), new Thrower());
    }

    /** Returns the innermost cause of the given throwable. */
    private static Throwable getRootCause (Throwable t) {
        // get to the bottom
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
