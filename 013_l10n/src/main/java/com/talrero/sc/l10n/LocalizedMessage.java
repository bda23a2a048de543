package com.talrero.sc.l10n;

import com.softwareag.g11n.util.iContext;
import com.softwareag.g11n.util.wmResourceBundle;
import com.softwareag.g11n.util.wmResourceBundleLoader;

import java.text.MessageFormat;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class that is responsible for developer-localizing a message.
 * The idea here is that a key, plus possibly some substitution parameters,
 * are passed (by subclasses) to a bundle for retrieval.
 * The message key is only looked up when the message is requested.
 */
public class LocalizedMessage {
    private final static Class<?> MY_CLASS = LocalizedMessage.class;
    private final static String MY_BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
    private final static ClassLoader MY_LOADER = ResourceHelper.getClassLoader(MY_CLASS);
    /**
     * Loaded once at class initialisation in the JVM default locale, so log and argument-check
     * texts never follow the message's own locale. If this package's bundle is missing, getBundle
     * throws and the class cannot initialise.
     */
    private final static ResourceBundle MY_BUNDLE = 
        ResourceBundle.getBundle(MY_BUNDLE_NAME, Locale.getDefault(), MY_LOADER);
    
    public static final Locale NULL_LOCALE = new Locale("", "");
    
    public static final String NO_BUNDLE_MSG = 
        "Unable to lookup message key %s, bundle %s could not be loaded";
    public static final String NO_MSG_KEY_MSG = "Unable to find message key %s in bundle %s";
    
    private String bundleBaseName;
    private String msgKey;
    private Object[] msgSubstitutions;
    /**
     * Transient, so a serialized subclass comes back with no loader, and getResourceBundle then
     * uses the thread context loader.
     */
    private transient ClassLoader resourceClassLoader;
    
    /**
     * Contructor that builds a default message.
     */
    public LocalizedMessage() {
        this.bundleBaseName = null;
        // The key starts as "" rather than null, so formatMessage still produces text. With no
        // bundle name, that text is NO_BUNDLE_MSG.
        this.msgKey = "";
        this.msgSubstitutions = null;
        this.resourceClassLoader = null;
    }
    
    /**
     * Standard constructor.
     * @param     inMsgKey Key to the message requested.
     * @param     inMsgSubstitutions Optional parameters to be substituted into the message.
     * @param     inMsgBundle Name of the bundle where the message is located, 
     *            e.g. "com.talrero.sc.l10n.messages".
     * @param     inBundleClassLoader Optional ClassLoader used to load the message bundle.
     */
    public LocalizedMessage(String inMsgKey, Object[] inMsgSubstitutions,
                            String inMsgBundle, ClassLoader inBundleClassLoader)
    {
        // The setter rejects null, so a null bundle is skipped here and left null. A null key
        // still fails in setMessageKey with IllegalArgumentException.
        if(inMsgBundle != null) {
            setBundleBaseName(inMsgBundle);
        }
        setMessageKey(inMsgKey);
        setMessageSubstitutions(inMsgSubstitutions);
        setResourceClassLoader(inBundleClassLoader);
    }

    /**
     * Convenience constructor which takes key and bundle name.
     * @param     inMsgKey Key to the message requested.
     * @param     inMsgBundle Name of the bundle where the message is located, 
     *            e.g. "com.talrero.sc.l10n.messages".
     * @param     inBundleClassLoader Optional ClassLoader used to load the message bundle.
     */
    public LocalizedMessage(String inMsgKey, String inMsgBundle, ClassLoader inBundleClassLoader) {
        this(inMsgKey, null, inMsgBundle, inBundleClassLoader);
    }

    /**
     * Returns bundle name of this message.
     * @return bundle base name, if it exists (NOTE: otherwise it can be null).
     */
    public final String getBundleBaseName() {
        return bundleBaseName;
    }
    
    public final void setBundleBaseName(String inBundleName) {
        assertNotNullBundle(inBundleName);
        this.bundleBaseName = inBundleName;
    }

    /**
     * Returns message key of this message.
     * @return key to the message, if it exists (NOTE: otherwise it can be null).
     */
    public final String getMessageKey() {
        return msgKey;
    }
    
    public final void setMessageKey(String inKey) {
        assertNotNullMessageKey(inKey);
        this.msgKey = inKey;
    }

    /**
     * Returns optional parameters for substitution in this message.
     * @return array of parameters, or null.
     */
    public final Object[] getMessageSubstitutions () {
        return msgSubstitutions;
    }
    
    public final void setMessageSubstitutions(Object[] inParams) {
        this.msgSubstitutions = inParams;
    }

    /**
     * Returns an optional ClassLoader used to load resources, or null.
     */
    public final ClassLoader getResourceClassLoader() {
        return resourceClassLoader;
    }
    
    public final void setResourceClassLoader(ClassLoader inLoader) {
        this.resourceClassLoader = inLoader;
    }

    /**
     * Returns the complete message, after checking the contents of the bundle 
     * for the message key, and including any substitution parameters passed.
     * The resulting message is localized using the default locale.
     * @return the message.
     */
    public String getMessage() {
        return getMessage((Locale)null);
    }

    /**
     * Returns the complete message, after checking the contents of the bundle 
     * for the message key, and including any substitution parameters passed.
     * The resulting message is localized using the specified locale.
     * If the locale is null, defaults to Locale.getDefault().
     * This method will never return null; if the message cannot be found 
     * returns an "unknown message" message.
     * @param     inLocale Locale to use in the message, or null for default.
     * @return the message.
     */
    public String getMessage(Locale inLocale) {
        String returnStr = formatMessage(inLocale); 
        // Here formatMessage returns null only when the key is null, but subclasses may override
        // it.
        return returnStr == null ? getDefaultMessage() : returnStr;
    }
    
    protected String getDefaultMessage() {
        // Builds "bundle[key]", e.g. "a.b.messages[ERR1]". A missing part becomes a single blank,
        // e.g. " [ERR1]", and "" is returned only when both are null.
        String bundleName = getBundleBaseName();
        String msgKey = getMessageKey();

        String returnStr = "";
        if(msgKey != null || bundleName != null) {
            StringBuilder returnBuff = new StringBuilder();
            returnBuff.append((bundleName == null) ? " " : bundleName); 
            returnBuff.append('[');
            returnBuff.append((msgKey == null) ? " " : msgKey);
            returnBuff.append(']');
            returnStr = returnBuff.toString();
        } 
        return returnStr;
    }

    /**
     * Returns the complete message, after checking the contents of the bundle 
     * for the message key, and including any substitution parameters passed.
     * The resulting message is localized using the specified locale.
     * If the locale is null, defaults to Locale.getDefault().
     * This method will never return null; if the message cannot be found 
     * returns an "unknown message" message.
     * @param     inLocaleName Locale, as RFC3066, to use when retrieving the message.
     * @return the message.
     */
    public String getMessage(String inLocaleName) {
        // A null name keeps the null, so the default locale applies.
        Locale targetLocale = (inLocaleName == null) ? null : new iContext(inLocaleName).getJavaLocale(true);
        return getMessage(targetLocale);
    }
    
    /**
     * Returns the formatted message, with any substitutions applied.
     */
    protected String formatMessage(Locale inLocale) {
        // Use the default locale if none's defined
        Locale locale = inLocale; 
        if (locale == null) {
            locale = Locale.getDefault();
        }

        // The bundle is resolved before the null-key check, so a lookup, and any logging, happens
        // even when null is returned.
        ResourceBundle resourceBundle = getResourceBundle(locale);
        String msg = null;
        
        String key = getMessageKey();
        if(key == null) { return null; }
        
        // Got a bundle? 
        if(resourceBundle == null) {
            // The diagnostic text is returned as the message, and substitutions below are applied
            // to it too.
            msg = String.format(NO_BUNDLE_MSG, key, bundleBaseName);
        } 
        // Trying to resolve it?  
        else {
            try {
                msg = resourceBundle.getString(key);
            } 
            // Missing key?  Then handle it.                
            catch(MissingResourceException mre) {
                msg = String.format(NO_MSG_KEY_MSG, key, bundleBaseName);
            }
        }
        
        if(msg == null && getBundleBaseName() != null) {
            msg = getBundleBaseName() + ':' + getMessageKey();
        } else if(msg == null && getBundleBaseName() == null) {
            msg = key;
        }
        // Add any substitutions
        Object[] substitutions = getMessageSubstitutions();
        if(substitutions != null) {
            try {
                // With substitutions the text is a MessageFormat pattern, so single quotes act as
                // quoting, e.g. "don't" becomes "dont". Without substitutions the text is returned
                // untouched. Only ConcurrentModificationException is caught; a malformed pattern's
                // IllegalArgumentException reaches the caller.
                msg = MessageFormat.format(msg, substitutions);
            } catch(ConcurrentModificationException cme) {
                // After this, msg is still the unformatted pattern.
                logCmeMessage(cme);
            }
        }

        return msg;
    }
    
    // Members for logging CmeMessage.
    private static final String NL = 
        System.getProperty("line.separator");
    private static final String STARS = 
        "**************************************************************************";
    private static final String CME_MSG_PATT = 
        "Caught a ConcurrentModificationException while attempting to format this message: " +
        "msgKey(%s), msgBundle(%s)" ;
    
    private void logCmeMessage(ConcurrentModificationException inExcept) {
        logShortCmeMessage(inExcept);
    }
    
    /**
     * Parameter values are never written, only their class names or "null".
     */
    private void logShortCmeMessage(ConcurrentModificationException inExcept) {
        StringBuilder buff = new StringBuilder();
        String msg = String.format(CME_MSG_PATT, getMessageKey(), getBundleBaseName());
        buff.append(msg);
        
        Object[] params = getMessageSubstitutions();
        if(eitherNullOrEmpty(params)) {
            buff.append("), no substitution parameters");
        } else {
            buff.append("), substitution param types[");
            for(int ndx = 0; ndx < params.length; ndx++) {
                if(ndx > 0) {
                    buff.append(", ");
                }
                Object nextParam = params[ndx];
                if(nextParam == null) {
                    buff.append("null");
                } else {
                    buff.append(params[ndx].getClass().getName());
                }
            }
            buff.append(']');
        }
        System.err.println(buff.toString());
    }

    private void logFullCmeMessage(ConcurrentModificationException inExcept) {
        StringBuilder buff = new StringBuilder();
        buff.append(STARS).append(NL);
        String msg = String.format(CME_MSG_PATT, getMessageKey(), getBundleBaseName());
        buff.append(msg).append(NL);
        
        Object[] params = getMessageSubstitutions();
        if(eitherNullOrEmpty(params)) {
            buff.append("...no substitution parameters");
        } else {
            buff.append("...substitution param types[");
            for(int ndx = 0; ndx < params.length; ndx++) {
                if(ndx > 0) {
                    buff.append(", ");
                }
                Object nextParam = params[ndx];
                if(nextParam == null) {
                    buff.append("null");
                } else {
                    buff.append(params[ndx].getClass().getName());
                }
            }
            buff.append(']');
        }
        System.err.println(buff.toString());
        inExcept.printStackTrace(System.err);
        System.err.println(STARS);
    }

    private boolean eitherNullOrEmpty(Object[] inArray) { 
        return( (inArray == null) || (inArray.length == 0));
    }
    
    /**
     * Returns the resource bundle that will be checked for the resource.
     * This method is an override point.
     * If inLocale is null, it defaults to Locale.getDefault().
     * @param  inLocale Locale for which we want the bundle's content.
     * @return the appropriate resource bundle.
     */
    protected ResourceBundle getResourceBundle(Locale inLocale) {
        // Lookup chain: wmResourceBundleLoader with locale and loader, then wmResourceBundle with
        // locale and loader, then wmResourceBundle by name alone. Each miss is logged to
        // System.err. A null bundle name returns null without any attempt.
        ResourceBundle returnBundle = null;
        String bundleName = getBundleBaseName();
        if(bundleName != null) {
            Locale targetLocale = (inLocale == null) ? Locale.getDefault() : inLocale;
            ClassLoader targetClassLoader = getResourceClassLoader();
            // If not defined in this message then use the thread's context class loader.
            if(targetClassLoader == null){
                // The context loader itself may be null and is passed on as is.
                targetClassLoader = Thread.currentThread().getContextClassLoader();
            } 

            try {
                returnBundle = wmResourceBundleLoader.getBundle(bundleName, targetLocale, targetClassLoader);                              
            } 
            catch(MissingResourceException mre) {   
                // Every key given to log must exist in this package's bundle. Otherwise getString
                // throws from inside this handler, and the catch below does not take it.
                log("LocalizedMessage.NoLoaderBundle", 
                    bundleName, targetLocale, targetClassLoader, mre);
                // Otherwise try to load using wmResourceBundle.
                returnBundle = tryLoadFromWmResourceBundle(bundleName, targetLocale, targetClassLoader);
            }
            // Unexpected exceptions.
            catch (Throwable t) {
                // Any failure other than a missing resource ends the chain here, with no fallback.
                log("LocalizedMessage.LoaderBundleExcept", bundleName, t);
                returnBundle = null;
            }
        }
        return returnBundle;
    }
    
    private ResourceBundle tryLoadFromWmResourceBundle(String inBundleName, Locale inLocale, ClassLoader inLoader) {
        ResourceBundle returnBundle = null;
        try {
            returnBundle = wmResourceBundle.getBundle(inBundleName, inLocale, inLoader);               
        } 
        catch(MissingResourceException mre2) {   
            log("LocalizedMessage.NoLocaleLoaderBundle", 
                inBundleName, inLocale, inLoader, mre2);
            // Last resort, called with no locale or loader argument.
            returnBundle = tryLoadFromWmResourceBundleDefaults(inBundleName);
        }
        // Unexpected exceptions.
        catch (Throwable t) {
            log("LocalizedMessage.BundleLocaleLoaderExceptn", 
                inBundleName, t);
            returnBundle = null;
        }
        return returnBundle;
    }
    
    private ResourceBundle tryLoadFromWmResourceBundleDefaults(String inBundleName) {
        ResourceBundle returnBundle = null;
        try {
            returnBundle = wmResourceBundle.getBundle(inBundleName);
        } catch (Throwable t) {
            // Everything thrown, Errors included, is swallowed, and null is returned.
            log("LocalizedMessage.BundleExcept", inBundleName, t);
        }
        return returnBundle;
    }
    
    /**
     * Arguments fill {0}, {1}... of the bundle pattern. A trailing Throwable is rendered through
     * its toString.
     */
    private void log(String inMsgKey, Object... inSubstitutions) {
        String msgPattern = MY_BUNDLE.getString(inMsgKey);
        System.err.println(MessageFormat.format(msgPattern, inSubstitutions));
    }
    
    private static void assertNotNullBundle(String inBundleName) {
        if(inBundleName == null) {
            // The argument-check message text comes from this package's bundle.
            throw new IllegalArgumentException(MY_BUNDLE.getString("LocalizedMessage.NullBundleName"));
        }
    }

    private static void assertNotNullMessageKey(String inKey) {
        if(inKey == null) {
            throw new IllegalArgumentException(MY_BUNDLE.getString("LocalizedMessage.NullMessageKey"));
        }
    }
}
