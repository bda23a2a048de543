package com.talrero.sc.l10n;

import com.softwareag.g11n.util.iContext;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is an exception class that produces a localized message when <code>getLocalizedMessage()</code>
 * is called.
 */

public class LocalizedException extends RuntimeException {

    private static final long serialVersionUID = -5736238218109904679L;
    
    private static final String MY_BUNDLE_NAME = ResourceHelper.getBundleName(LocalizedException.class);
    /**
     * Loaded once during class initialization. If the bundle is missing, ResourceBundle.getBundle
     * throws MissingResourceException and the class fails to initialize.
     */
    private static final ResourceBundle MY_BUNDLE = ResourceBundle.getBundle(MY_BUNDLE_NAME);
    /**
     * Set by every constructor except the no-argument one. Apart from the message getters, the
     * methods below dereference it without a null check.
     */
    private LocalizedMessage l7dMessage;

    /**
     * Constructs a LocalizedException without a message.
     */
    public LocalizedException() {
        // Leaves l7dMessage unset.
        super();
    }

    /**
     * Constructs a LocalizedException using a bundle key and the given "this" object as the thrower
     * for this exception.
     */
    public LocalizedException(String inMessageKey, Object thisObject) {
        // The bundle name and class loader are taken from the thrower object, not from this class.
        this(
            inMessageKey,
            (Object[]) null,
            (Throwable) null,
            ResourceHelper.getBundleName(thisObject),
            ResourceHelper.getClassLoader(thisObject));
    }

    /**
     * Constructs a LocalizedException using a bundle key and a cause exception, and using
     * the given "this" object as the thrower for this exception.
     */
    public LocalizedException(String inMessageKey, Object thisObject, Throwable cause) {
        this(inMessageKey, (Object[]) null, cause, thisObject);
    }

    /**
     * Constructs a LocalizedException with a bundle key string that gets an array
     * of 1 object substituted in the message.
     * @see #LocalizedException(String, Object[], Throwable, String, ClassLoader)
     */
    public LocalizedException(
        String inMessageKey,
        Object substitution,
        String bundleBaseName,
        ClassLoader classLoader) {
        // A single substitution is wrapped in a one-element array, so a null substitution becomes
        // {null}, not a null array.
        this(inMessageKey, new Object[] { substitution }, null, bundleBaseName, classLoader);
    }

    /**
     * Constructs a LocalizedException using a bundle key and the given "this" object as the thrower
     * for this exception.
     */
    public LocalizedException(String inMessageKey, Object[] inSubstitutions, Object thisObject) {
        this(
            inMessageKey,
            inSubstitutions,
            (Throwable) null,
            ResourceHelper.getBundleName(thisObject),
            ResourceHelper.getClassLoader(thisObject));
    }

    /**
     * Constructs a LocalizedException using a bundle key in a specific bundle.
     * @see #LocalizedException(String, Object[], Throwable, String, ClassLoader)
     */
    public LocalizedException(
        String inMessageKey,
        Object[] inSubstitutions,
        String bundleBaseName,
        ClassLoader classLoader) {
        this(inMessageKey, inSubstitutions, (Throwable) null, bundleBaseName, classLoader);
    }

    /**
     * Constructs a LocalizedException using a cause exception and explicit substitutions,
     * and uses the given "this" object as the thrower for this exception.
     */
    public LocalizedException(
        final String inMessageKey,
        Object[] inSubstitutions,
        Throwable cause,
        Object thisObject) {
        this(
            inMessageKey,
            inSubstitutions,
            cause,
            ResourceHelper.getBundleName(thisObject),
            ResourceHelper.getClassLoader(thisObject));
    }

    /**
     * Constructs a LocalizedException using a cause exception, explicit substitutions, and the
     * given bundle name and classloader when finding the bundle.
     *
     * Generally, you should call this method if you want to use a specific bundle file and not one
     * defined by any of the related Exception subclasses.
     *
     * @param inMessageKey         The bundle key string for the message for this localized exception,
     *                             or NULL if you only want to reflect the cause exception message.
     * @param inSubstitutions      An optional array of objects to replace expressions like {0} and {1}
     *                             in the message attributes obtained from the bundle file identified
     *                             by inMessageKey.
     * @param cause                An optional cause exception.
     * @param inBundleBaseName     The base name of the resource bundle to search.
     * @param inResourceClassLoader The classloader to find the resource bundle in.
     * @exception IllegalArgumentException Thrown if key and cause are both null.
     */
    public LocalizedException(
        String inMessageKey,
        Object[] inSubstitutions,
        Throwable cause,
        String inBundleBaseName,
        ClassLoader inResourceClassLoader) {
        // The key goes to Throwable as the raw message, but getMessage() is overridden below, so
        // it is only stored there. The cause kept here is what getException() returns.
        super(inMessageKey, cause);

        if (inMessageKey != null) {
            l7dMessage =
                new LocalizedMessage(
                    inMessageKey,
                    inSubstitutions,
                    inBundleBaseName,
                    inResourceClassLoader);
        } else if (cause != null) {
            // With no key, the cause's localized message text is passed in place of a key. The
            // substitutions, bundle name and class loader are still passed along.
            l7dMessage =
                new LocalizedMessage(
                    cause.getLocalizedMessage(),
                    inSubstitutions,
                    inBundleBaseName,
                    inResourceClassLoader);
        } else {
            // This message comes from this class's own bundle, not the caller's.
            String msg = MY_BUNDLE.getString("LocalizedException.BadKeyAndCause");
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Constructs the exception using some specific bundle name and classloader.
     * @see #LocalizedException(String, Object[], Throwable, String, ClassLoader)
     */
    public LocalizedException(
        String inMessageKey,
        String bundleBaseName,
        ClassLoader classloader) {
        this(
            inMessageKey,
            (Object[]) null,
            (Throwable) null,
            bundleBaseName,
            classloader);
    }

    /**
     * Constructs a LocalizedException with a cause exception.
     */
    public LocalizedException(String inMessageKey, Throwable cause)  {
        // A null bundle name and class loader are passed through unchanged.
        this(inMessageKey, (Object[]) null, cause, null, null);
    }

    /**
     * Constructs a LocalizedException with a cause exception, using a specific bundle name and
     * classloader.
     */
    public LocalizedException(
        String inMessageKey,
        Throwable cause,
        String bundleBaseName,
        ClassLoader classLoader) {
        this(inMessageKey, (Object[]) null, cause, bundleBaseName, classLoader);
    }

    /**
     * Constructs a LocalizedException with a cause exception where the "this" object of the
     * exception thrower is named explicitly.
     */
    public LocalizedException(String inMessageKey, Throwable cause, Object thrower) {
        this(
            inMessageKey,
            (Object[]) null,
            cause,
            ResourceHelper.getBundleName(thrower),
            ResourceHelper.getClassLoader(thrower));
    }

    /**
     * Returns the base name of the resource bundle used for localization of this object.
     */
    public String getBundleBaseName() {
        return l7dMessage.getBundleBaseName();
    }

    /**
     * Returns the cause exception.
     */
    public Throwable getException() {
        return this.getCause();
    }

    /**
     * Overrides Throwable.getLocalizedMessage() to return the localized error message.
     */
    @Override
    public String getLocalizedMessage() {
        // Throwable.toString() and printStackTrace() use this method, while getMessage() below
        // pins NULL_LOCALE instead.
        if (l7dMessage == null) {
            return super.getMessage();
        }
        return l7dMessage.getMessage();
    }

    /**
     * Returns the localized message for this exception in a specific locale.
     */
    public String getLocalizedMessage(Locale l) {
        if (l7dMessage == null) {
            return super.getMessage();
        }
        return l7dMessage.getMessage(l);
    }

    public String getLocalizedMessage(String languageTag) {
        // A null tag falls back to NULL_LOCALE, the same locale getMessage() uses.
        Locale l = (languageTag == null) ? 
                       LocalizedMessage.NULL_LOCALE : new iContext(languageTag).getJavaLocale(true);
        
        return this.getLocalizedMessage(l);
    }

    /**
     * This method is similar to <code>getLocalizedMessage()</code> except that it returns the
     * message for <code>LocalizedMessage.NULL_LOCALE</code>.
     */
    @Override
    public String getMessage() {
        // ExceptionUtils prints this form for a LocalizedException at the bottom of a chain.
        Locale l = LocalizedMessage.NULL_LOCALE;

        if (l7dMessage == null) {
            return super.getMessage();
        }
        return l7dMessage.getMessage(l);
    }

    /**
     * Returns the message key used to index the bundle error message for the exception.
     */
    public String getMessageKey() {
        return l7dMessage.getMessageKey();
    }

    /**
     * Returns the substitution array used for the message.
     */
    public Object[] getMessageSubstitutions() {
        return this.l7dMessage.getMessageSubstitutions();
    }

    /**
     * Returns the classloader used to find the resource bundle.
     */
    public ClassLoader getResourceClassLoader() {
        return l7dMessage.getResourceClassLoader();
    }

    /**
     * Sets the base name of the resource bundle used for localized display of this message.
     */
    public void setBundleBaseName(String inBundleName) {
        // A null bundle name is rejected here even though the constructors accept one.
        if (inBundleName == null) {
            String s = MY_BUNDLE.getString("LocalizedException.IllegalArgumentBundleBaseNameMustNotBeNull");
            throw new IllegalArgumentException(s);
        }
        l7dMessage.setBundleBaseName(inBundleName);
    }

    /**
     * Sets the key used to look up the message in the bundle.
     */
    public void setMessageKey(String inKey) {
        // A null key is rejected here. At construction a null key is allowed only when a cause is
        // given.
        if (inKey == null) {
            String s = MY_BUNDLE.getString("LocalizedException.IllegalArgumentMessageKeyMustNotBeNull");
            throw new IllegalArgumentException(s);
        }
        l7dMessage.setMessageKey(inKey);
    }

    /**
     * Sets the substitution list for the message.
     */
    public void setMessageSubstitutions(Object[] inSubs) {
        // No null check here; a null array is stored as given.
        this.l7dMessage.setMessageSubstitutions(inSubs);
    }

    /**
     * Sets the classloader used to find the resource bundle.
     */
    public void setResourceClassLoader(ClassLoader inLoader) {
        l7dMessage.setResourceClassLoader(inLoader);
    }
}
