package com.talrero.sc;

import com.softwareag.g11n.util.iContext;
import com.talrero.sc.l10n.ResourceHelper;
import com.softwareag.g11n.util.wmResourceBundle;
import com.softwareag.g11n.util.wmResourceBundleLoader;

import java.text.MessageFormat;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class LocalizedMessage provides a facility for other classes to generate
 * localized output messages.  It may be used by other classes to format
 * and retrieve localized messages.
 * <p/>
 * The core of this class deals with this  combination of data:
 * <table border="1">
 * <tr><td><b>Term</b></td><td><b>Description</b></td></tr>
 * <tr><td>Message Key</td><td>This is a 'special' translatable string that 
 *   contains a limited number of java.text.MessageFormat parameters.</td></tr>
 * <tr><td>Set of message substitution objects</td>
 *     <td>These are the data values that will be plugged into the
 *     java.text.MessageFormat parameters.  The number of objects should match
 *     the number of format elements in the message key or certain unintended
 *     results may occur.</td></tr>
 * <tr><td>Message bundle to search</td><td>This is an optional 
 *     java.util.ResourceBundle baseName.</td></tr>
 * <tr><td>Resource bundle ClassLoader</td><td>This is an optional 
 *     java.lang.ClassLoader which is used if a message bundle is specified.</td></tr>
 * </table>
 * <p/>
 * Some programmers may choose to use this class directly while others will use
 * it indirectly via sub-classes.
 */
public class LocalizedMessage {
   
   /**
    * Contain's this class's Class object for use in static methods.
    */
    private static final Class<?> MY_CLASS = LocalizedMessage.class;
    /**
     * Base name of this class's own bundle, which holds the fallback and diagnostic message texts.
     */
    private static final String MY_BUNDLE_NAME = 
       ResourceHelper.getBundleName(MY_CLASS);
    private static final ClassLoader MY_LOADER = ResourceHelper.getClassLoader(MY_CLASS);
    /**
     * Loaded once at class initialization in the JVM default locale. If this bundle is missing,
     * getBundle throws and the class cannot initialize.
     */
    private static final ResourceBundle MY_BUNDLE = ResourceBundle.getBundle(
       MY_BUNDLE_NAME, Locale.getDefault(), MY_LOADER);

    /**
     * Contains a Locale object that is used by the ResourceBundle that doesn't
     * have any real content and does not map to any particular natural language
     * or user locale.
     */
    public static final Locale NULL_LOCALE = new Locale("", "");

   /**
    * Tracks the name of the resource bundle.  Can be null.
    */
    private String bundleBaseName;
    
   /**
    * Holds the key that is used to retrieve the source message format.  This
    * is used by {@link java.text.MessageFormat} to generate the final output.
    */
    private String msgKey;
    
   /**
    * Holds a list of objects that will replace any placeholders in the source
    * message as processed by {@link java.text.MessageFormat}.  Can be null.
    */
    private Object[] msgSubstitutions;
    
   /**
    * Holds a <code>ClassLoader</code> object for retrieving instances of
    * {@link java.util.ResourceBundle}.  This field is NOT serialized.  This
    * attribute should NOT be used if <code>bundleBaseName</code> is null.
    * If it is omitted during construction, the context
    * <code>ClassLoader</code> of the current thread will be used.
    */
    private transient ClassLoader resourceClassLoader;

   /**
    * Constructor for setting a message key and associated message substitution
    * parameters.
    *
    * @param  inMsgKey must not be null.
    * @param  inMsgSubs may be null.
    * @param  inBundleName may be null.
    * @param  inClassLoader may be null.  If inClassLoader is not null then
    *         inBundleName mustn't be null either.
    *
    * @throws IllegalArgumentException Thrown if inMsgKey is null.
    */
    public LocalizedMessage(String inMsgKey, Object[] inMsgSubs,
                            String inBundleName, ClassLoader inClassLoader) {
        // setBundleBaseName rejects null, so it is called only for a given name; otherwise
        // bundleBaseName stays null.
        if (inBundleName != null) {
            setBundleBaseName(inBundleName);
        } 
        // A null key throws IllegalArgumentException here, after the bundle name was already
        // stored, so no object is constructed.
        setMessageKey(inMsgKey);  // expected to never be null
        setMessageSubstitutions(inMsgSubs); // okay to be null
        setResourceClassLoader(inClassLoader); // okay to be null
    } // end of constructor

   /**
    * Constructor for setting a message key without message substitution
    * parameters.  If inClassLoader is null, the context classLoader is used
    * for loading the resource bundle.
    *
    * @param  inMsgKey must not be null.
    * @param  inBundleName may be null.
    * @param  inClassLoader may be null.
    *
    * @throws IllegalArgumentException Thrown if inMsgKey is null.
    */
    public LocalizedMessage(String inMsgKey, String inBundleName,
                            ClassLoader inClassLoader) {
        this(inMsgKey, null, inBundleName, inClassLoader);
    } // end of constructor
    
   /**
    * Default constructor.  Needed for JavaBeans which may want to
    * instantiate a new <code>LocalizedMessage</code> via reflection.
    */
    public LocalizedMessage() {
        // The key starts empty rather than null, so getMessageKey keeps its non-null rule for
        // bean-created instances.
        bundleBaseName = null;
        msgKey = "";
        msgSubstitutions = null;
        resourceClassLoader = null;
    } // end of constructor

   /**
    * Get the base name of the resource bundle that this message will use.
    * It is permissible for a LocalizedMessage to not have a base name set.
    *
    * @return The base name of the resource bundle.  This value may be null.
    */
    public final String getBundleBaseName() {
        return bundleBaseName;
    } // end of getBundleBaseName

   /**
    * Set the base name of the resource bundle that this message will use.
    *
    * @param  inBundleName to be set.  Must not be null.
    *
    * @see #getBundleBaseName
    *
    * @throws IllegalArgumentException Thrown if inBundleName is null.
    */
    public final void setBundleBaseName(String inBundleName) {
        assertNotNullBundle(inBundleName);
        bundleBaseName = inBundleName;
    } // end of setBundleBaseName
    
   /**
    * Get the message key for this message.
    *
    * @return The message key.  This value should never be null.
    */
    public final String getMessageKey() {
        return msgKey;
    } // end of getMessageKey

   /**
    * Set the key used to retrieve the message source from a resource bundle.
    * It is expected that subsequent calls will be made to
    * {@link #setMessageSubstitutions} to insert parameter object values into
    * this message key.
    * <p/>
    * This value must not be null (empty is okay, null is not).
    *
    * @param inKey must not be null.  A null value is bad.
    *
    * @see #getMessageKey
    *
    * @throws IllegalArgumentException Thrown if inKey is null.
    */
    public final void setMessageKey(String inKey) {
        assertNotNullMessageKey(inKey);
        msgKey = inKey;
    }

   /**
    * Get the array of message substitution parameters.
    *
    * @return Returns the msgSubstitutions object array.  This value may be
    *         null.
    * @see #setMessageSubstitutions
    */
    public final Object[] getMessageSubstitutions() {
        return msgSubstitutions;
    } // end of getMessageSubstitutions

   /**
    * Sets the array of objects used to format the message key using
    * {@link java.text.MessageFormat}.  Okay to be <code>null</code>.
    *
    * @param  inParams may be null and may contain null objects.  Alternately,
    *         the internal refrence to an array of parameter substitutions can
    *         be set to <code>null</code>.
    *
    * @see #getMessageSubstitutions
    */
    public final void setMessageSubstitutions(Object[] inParams) {
        msgSubstitutions = inParams;
    } // end of setMessageSubstitutions

   /**
    * Retrieves the value of the ClassLoader used to load the resource bundle.
    * Although it is possible that this value will be null under certain
    * conditions, this is not the most common scenario.
    *
    * @return  The ClassLoader attribute.  This may be null.
    *
    * @see #setResourceClassLoader
    */
    public final ClassLoader getResourceClassLoader() {
        return resourceClassLoader;
    } // end of getResourceClassLoader

   /**
    * Sets the resource bundle ClassLoader.
    *
    * @param  inLoader may be null.  In that case the context ClassLoader of
    *         the current thread is used.
    *
    * @see #getResourceClassLoader
    */
    public final void setResourceClassLoader(ClassLoader inLoader) {
        resourceClassLoader = inLoader;
    } // end of setResourceClassLoader

   /**
    * Generate and retrieve the message represented by this
    * <code>LocalizedMessage</code> object by locating and loading
    * a <code>java.text.MessageFormat</code> object from the message bundle,
    * maybe substituting message substitution objects into the MessageFormat,
    * etc. using the default locale.
    *
    * @return Always returns a valid String value.  The value may be a specific
    *         message or an special static message.
    */
    public String getMessage() {
        // A null locale is resolved to the JVM default inside formatMessage.
        return getMessage((Locale)null);  // use the default locale settings
    } // end of getMessage

   /**
    * Generate and retrieve the message represented by this
    * <code>LocalizedMessage</code> object by locating and loading
    * a <code>java.text.MessageFormat</code> object from the message bundle,
    * maybe substituting message substitution objects into the MessageFormat,
    * etc. using the specific NL settings.
    *
    * @param  rfc3066 contains the RFC 3066 representation of the Locale.
    *
    * @return Always returns a valid String value.
    *
    * @see com.talrero.sc.LocalizedMessage#getMessage()
    *      
    */
    public String getMessage(String rfc3066) {
        // A null tag stays null and so selects the JVM default locale. Otherwise the tag is
        // converted through iContext.
        Locale targetLocale = 
         ((rfc3066 == null) ? null : new iContext(rfc3066).getJavaLocale(true));
        return getMessage(targetLocale);
    } // end of getMessage

   /**
    * Generate and retrieve the message represented by this
    * <code>LocalizedMessage</code> object by locating and loading
    * a <code>java.text.MessageFormat</code> object from the message bundle,
    * maybe substituting message substitution objects into the MessageFormat,
    * etc. using the currently active user locale.
    *
    * @param  inLocale the locale to be used.  If inLocale is null then the
    *         returned text will have been formatted in accord with the default
    *         locale of the current JVM.
    *
    * @return Always returns a valid String value.
    *
    * @see com.talrero.sc.LocalizedMessage#getMessage()
    */
    public String getMessage(Locale inLocale) {
        String returnStr = formatMessage(inLocale);
        // formatMessage returns null only for a null key, so callers never receive null.
        return (returnStr == null) ? getDefaultMessage() : returnStr;
    } // end of getMessage

   /**
    * Generate the default message used when a proper message can't be found.
    * This default message is similar to the following:
    * '&lt;baseName&gt;[&lt;msgKey&gt;]'
    * You can always override this method to stock your own default message
    * if you desire.
    *
    * @return Exactly what you make of it.
    */
    protected String getDefaultMessage() {
        String bundleName = getBundleBaseName();
        String msgKey = getMessageKey();
        String returnStr = "";
        // Example: bundle "a.B" and key "K" give "a.B[K]". A null bundle gives " [K]". An empty
        // string is returned only when both are null.
        if ((msgKey != null) || (bundleName != null)) {
            StringBuilder returnBuff = new StringBuilder();
            returnBuff.append((bundleName == null) ? " " : bundleName);  
            returnBuff.append("[");  
            returnBuff.append((msgKey == null) ? " " : msgKey);  
            returnBuff.append("]");
            returnStr = returnBuff.toString();
        }
        return returnStr;
    } // end of getDefaultMessage

   /**
    * Protected method that actually retrieves the message.  It is protected
    * so that sub-classes can override this method.
    *
    * @param   inLocale to use or null for the system default Local.
    *
    * @return  null is returned in the unlikely case that the caller specifies
    *          a null message key.  A ConcurrentModificationException can also
    *          be generated if the caller supplies a set of arguments that
    *          won't work with an iterator when MessageFormat tries to
    *          format the message string.  This rarely happens but we must
    *          trap it anyway, mostly to avoid recursion from the logger.
    *
    * @see #getMessage(java.util.Locale)
    *      and its sibling methods.
    */
    protected String formatMessage(Locale inLocale) {
        // The default locale is read on every call, so a later Locale.setDefault affects
        // subsequent messages.
        Locale locale = inLocale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        ResourceBundle resourceBundle = getResourceBundle(locale);
        String msg = null;
        String key = getMessageKey();
        // A null key gives null, which getMessage turns into the default message.
        if (key == null) {
            return null;
        }
        // With no bundle name or no loadable bundle, the text comes from this class's own bundle,
        // with the key as its only substitution. The nested message names MY_BUNDLE_NAME, so its
        // own lookup does not depend on this object's settings.
        if (resourceBundle == null) {
            LocalizedMessage lmsg = 
             new LocalizedMessage("LocalizedMessage.UnknownMessageKey",
                                  new String[] { key },
                                  MY_BUNDLE_NAME, MY_LOADER);
            msg = lmsg.getMessage();
        } else {
            try {
                // A key absent from a found bundle takes the same unknown-key path as a missing
                // bundle.
                msg = resourceBundle.getString(key);
            } catch (MissingResourceException mre) {
                LocalizedMessage lmsg = 
                 new LocalizedMessage("LocalizedMessage.UnknownMessageKey",
                                      new String[] { key },
                                      MY_BUNDLE_NAME, MY_LOADER);
                msg = lmsg.getMessage();
            }
        }
        // Last-resort text when nothing was resolved, for example "a.B:K", or the bare key when no
        // bundle name is set.
        if ((msg == null) && (getBundleBaseName() != null)) {
            msg = getBundleBaseName() + ":" + getMessageKey();
        } else if ((msg == null) && (getBundleBaseName() == null)) {
            msg = key;
        }

        // Substitutions are applied to whatever text was chosen above, including the unknown-key
        // fallback. With null substitutions the pattern is returned unformatted, so quotes and {0}
        // stay literal.
        Object[] substitutions = getMessageSubstitutions();
        if (substitutions != null) {
            try {
                // Only ConcurrentModificationException is caught. On it msg keeps the unformatted
                // pattern, and any other exception from MessageFormat reaches the caller.
                msg = MessageFormat.format(msg, substitutions);
            } catch (ConcurrentModificationException cme) {
             /* 
              * Prints a custom error message that is easier to trace in the
              * log than the standard Exception display.
              */
                logCmeMessage(cme);
            }
        }

        return msg;
    } // end of formatMessage
    
    /**
     * Line separator and banner used only by the full report.
     */
    private static final String NL = System.getProperty("line.separator");
    private static final String STARS = "**************************************************************************";
        
   /**
    * This message should probably never print to the console.  If CME does
    * happen then it can be a ripple effect cause by a larger problem which may
    * not be visible in the log file.  Never the less we try to ensure that
    * the output is not too cryptic.
    * 
    * @param inExcept the exception caught while formatting.
    */
    private void logCmeMessage(ConcurrentModificationException inExcept) {
        // Only the short report is written, which has no stack trace and no banner.
        logShortCmeMessage(inExcept);
    } // end of logCmeMessage
        
    /**
     * Writes directly to System.err instead of building a LocalizedMessage, so reporting cannot
     * re-enter message formatting. Example: "...msgKey(K), msgBundle(a.B), substitution param
     * types[java.lang.String, null]". Only class names are listed, so the parameters' own toString
     * is never invoked.
     */
    private void logShortCmeMessage(ConcurrentModificationException inExcept) {
        StringBuilder buff = new StringBuilder();
        buff.append("Caught a ConcurrentModificationException while ");
        buff.append("attempting to format this message: ");
        buff.append("msgKey(").append(getMessageKey());
        buff.append("), msgBundle(").append(getBundleBaseName());
        Object[] params = getMessageSubstitutions();
        if (eitherNullOrEmpty(params)) {
            buff.append("), no substitution parameters");
        } else {
            buff.append("), substitution param types["); 
            for (int ndx=0; ndx < params.length; ndx++) {
                if (ndx > 0) {
                    buff.append(", ");
                }
                Object nextParam = params[ndx];
                if (nextParam == null) {
                    buff.append("null");
                } else {
                    buff.append(params[ndx].getClass().getName());
                }
            }
            buff.append("]"); 
        }
        System.err.println(buff.toString());
    }
    
    /**
     * Same content as the short report, framed by STARS lines and followed by the exception's
     * stack trace.
     */
    private void logFullCmeMessage(ConcurrentModificationException inExcept) {
        StringBuilder buff = new StringBuilder();
        buff.append(STARS).append(NL);
        buff.append("Caught a ConcurrentModificationException while ");
        buff.append("attempting to format this message: ");
        buff.append("msgKey(").append(getMessageKey()).append(NL);
        buff.append("), msgBundle(").append(getBundleBaseName());
        buff.append(")").append(NL);
        Object[] params = getMessageSubstitutions();
        if (eitherNullOrEmpty(params)) {
            buff.append("...no substitution parameters"); 
        } else {
            buff.append("...substitution param types["); 
            for (int ndx=0; ndx < params.length; ndx++) {
                if (ndx > 0) {
                    buff.append(", ");
                }
                Object nextParam = params[ndx];
                if (nextParam == null) {
                    buff.append("null");
                } else {
                    buff.append(params[ndx].getClass().getName());
                }
            }
            buff.append("]");
        }
        System.err.println(buff.toString());
        inExcept.printStackTrace(System.err);
        System.err.println(STARS);
    } // end of logFullCmeMessage
    
    /**
     * Null and zero-length arrays are treated alike.
     */
    private boolean eitherNullOrEmpty(Object[] inArray) {
        return ((inArray == null) || (inArray.length == 0));
    }

   /**
    * Get the resource bundle for this message using the current setting of the
    * bundleBaseName <code>String</code> and the caller specified <code>Locale
    * </code> object.  If inLocale is set to null then the platform's default
    * locale value is used.
    *
    * @param  inLocale can be null.  In this case the machine's default Locale
    *         is used.
    *
    * @return The ResourceBundle object.  If no bundleBaseName is set or no
    *         ResourceBundle can be found that matches it, null is returned.
    */
    protected ResourceBundle getResourceBundle(Locale inLocale) {
        // Stays null when no base name is set, which sends formatMessage to the unknown-key text.
        ResourceBundle returnBundle = null;
        String bundleName = getBundleBaseName();
        if (bundleName != null) {
            Locale targetLocale = (inLocale == null) ? 
             Locale.getDefault() : inLocale;
            ClassLoader targetClassLoader = getResourceClassLoader();
            // The context loader is read at lookup time, so an instance without its own loader can
            // resolve differently on different threads.
            if (targetClassLoader == null) {
                targetClassLoader = Thread.currentThread().getContextClassLoader();
            }
            // Lookup order: wmResourceBundleLoader with locale and loader, then wmResourceBundle
            // with the same arguments, then wmResourceBundle by name only. Only
            // MissingResourceException advances to the next step. Any other Throwable, including
            // Errors, ends the chain with null.
            try {
                returnBundle = wmResourceBundleLoader.getBundle(bundleName, 
                 targetLocale, targetClassLoader);
            } catch (MissingResourceException mre) {
                // Diagnostics go through log, which reads MY_BUNDLE directly, so a failed lookup
                // never recurses into this method.
                log("LocalizedMessage.NoLoaderBundle",
                    bundleName, targetLocale, targetClassLoader, mre);
                returnBundle = tryLoadFromWmResourceBundle(bundleName, 
                 targetLocale, targetClassLoader);
            } catch (Throwable t) {
                log("LocalizedMessage.LoaderBundleExcept",
                    bundleName, t);
                returnBundle = null; // actual value, for a sanity check only
            }
        }
        return returnBundle;
    } // end of getResourceBundle

    /**
     * Second lookup stage. It falls through to the name-only stage only on
     * MissingResourceException.
     */
    private ResourceBundle tryLoadFromWmResourceBundle(String inBundleName, 
                            Locale inLocale, ClassLoader inLoader) {
        ResourceBundle returnBundle = null;
        try {
            returnBundle = wmResourceBundle.getBundle(inBundleName, inLocale, 
             inLoader);
        } catch (MissingResourceException mre2) {
            log("LocalizedMessage.NoLocaleLoaderBundle",
                inBundleName, inLocale, inLoader, mre2);  
         /* Test One more time with no locale or ResourceBundle.ClassLoader
            specified. */
            returnBundle = tryLoadFromWmResourceBundleDefaults(inBundleName);
        } catch (Throwable t) {
            log("LocalizedMessage.BundleLocaleLoaderExceptn",
                inBundleName, t);
            returnBundle = null; // actual value, for a sanity check only
        }
        return returnBundle;
    } // end of tryLoadFromWmResourceBundle

    /**
     * Final stage, with the default locale and no explicit loader. Every failure is logged and
     * yields null.
     */
    private ResourceBundle tryLoadFromWmResourceBundleDefaults(String inBundleName) {
        ResourceBundle returnBundle = null;
        try {
            returnBundle = wmResourceBundle.getBundle(inBundleName);
        } catch (Throwable t) {
            log("LocalizedMessage.BundleExcept",
                inBundleName, t);
        }
        return returnBundle;
    } // end of tryLoadFromWmResourceBundleDefaults

   /**
    * Logs <code>LocalizedMessage</code> messages to System.err.  Since
    * <code>LocalizedMessage</code> objects are used for logging, this method
    * is used for logging instead of creating new <code>LocalizedMessage</code>
    * objects.
    *
    * @param  inMsg key of the message pattern in this class's own bundle.
    * @param  inSubstitutions values substituted into the message pattern.
    *
    * @see com.talrero.sc.LocalizedMessage#getResourceBundle(java.util.Locale)
    */
    private void log(String inMsg, Object... inSubstitutions) {
        // The key must exist in this class's own bundle. Otherwise MissingResourceException
        // escapes, even from inside the catch blocks above. Substitutions map to {0}, {1} and so
        // on in the order passed, for example bundle name, locale, loader and exception.
        String msgPattern = MY_BUNDLE.getString(inMsg);
        System.err.println(MessageFormat.format(msgPattern, inSubstitutions));
    } // end of log

    /**
     * The exception text comes from this class's own bundle, so that bundle must define this key.
     */
    private static void assertNotNullBundle(String inBundleName) {
        if (inBundleName == null) {
            throw new IllegalArgumentException(MY_BUNDLE.getString(
             "LocalizedMessage.NullBundleName"));
        }
    }
    
    /**
     * Rejects null only. An empty key is accepted.
     */
    private static void assertNotNullMessageKey(String inKey) {
        if (inKey == null) {
            throw new IllegalArgumentException(MY_BUNDLE.getString(
             "LocalizedMessage.NullMessageKey"));
        }
    }
} /* end of class com.talrero.sc.LocalizedMessage
  */
