package com.talrero.sc.l10n;

import com.softwareag.g11n.util.iContext;

import java.util.Locale;

/**
 * An exception class that derives from <code>LocalizedException</code>.  This class adds detail information
 * to the original exception message.
 * <p>
 * NOTE: Users of this class must ensure that the given class names and bundle names yield resource bundles
 *       at runtime.
 */

public class DetailedException extends LocalizedException {

    private static final long serialVersionUID = -5736238218109904679L;

    private String detailKey;
    private Object[] detailSubstitutions;

    /**
     * Constructs a DetailedException.  If the key is null then the entire exception is constructed
     * from the supplied cause exception, but with the appropriate substitution values.  If the cause
     * is also null, IllegalArgumentException is thrown.
     *
     * @param inMessageKey    The bundle key for the message string.  If null, cause must not be null.
     * @param inSubstitutions An array of substitution values for the message.
     * @param inDetailKey     The bundle key for the detail string.  If null, then no details information is
     *                        constructed in this exception chain.
     * @param detailSubs      The substitutions for the detail string (just like the message string above).
     * @param inCause         The cause of this exception.
     * @param bundleBaseName  The base name for finding the resource bundle.
     * @param cl              The classloader to use when finding resource bundles.
     * @exception IllegalArgumentException Thrown if key and cause are both null.
     */
    public DetailedException(
        String bundleBaseName,
        String inMessageKey,
        Object[] inSubstitutions,
        String inDetailKey,
        Object[] detailSubs,        
        Throwable inCause,
        ClassLoader cl) {
        // The superclass takes these parameters in a different order.
        super(
            inMessageKey,
            inSubstitutions,
            inCause,
            bundleBaseName,
            cl);
        // The detail key and substitutions are kept apart from the superclass message. They are
        // resolved on each call to getLocalizedDetail, not here, and a null detail key is
        // accepted.
        setDetailKey(inDetailKey);
        setDetailSubstitutions(detailSubs);
    }

    /**
     * This method returns only the detail information for this exception, and not its
     * component parts or cause.
     */
    public String getLocalizedDetail() {
        // Uses NULL_LOCALE, the same locale LocalizedException.getMessage() uses.
        return getLocalizedDetail(LocalizedMessage.NULL_LOCALE);
    }

    /**
     * This method returns only the detail information for this exception, and not its
     * component parts or cause.
     */
    public String getLocalizedDetail(Locale l) {
        // With no detail key the result is the empty string, never null.
        String s = "";
        if (detailKey != null) {
            // The detail is looked up with the bundle base name and class loader of the main
            // message, so calls to setBundleBaseName or setResourceClassLoader on the superclass
            // also change where the detail comes from.
            LocalizedMessage l7d =
                new LocalizedMessage(
                    getDetailKey(),
                    getDetailSubstitutions(),
                    getBundleBaseName(),
                    getResourceClassLoader());
            s = l7d.getMessage(l);
        }
        return s;
    }
    
    public String getLocalizedDetail(String languageTag) {
        // A null tag falls back to NULL_LOCALE, matching the no-argument form; any other tag is
        // converted through iContext.
        Locale l = (languageTag == null) ? 
                       LocalizedMessage.NULL_LOCALE : new iContext(languageTag).getJavaLocale(true);
        return getLocalizedDetail(l);
    }

    public final String getDetailKey() {
        return detailKey;
    }

    public final void setDetailKey(String inKey) {
        this.detailKey = inKey;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in later lookups.
     */
    public final Object[] getDetailSubstitutions() {
        return detailSubstitutions;
    }

    public final void setDetailSubstitutions(Object[] inSubstitutions) {
        this.detailSubstitutions = inSubstitutions;
    }
}
