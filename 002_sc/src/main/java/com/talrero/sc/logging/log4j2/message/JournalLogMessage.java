package com.talrero.sc.logging.log4j2.message;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.message.Message;

/**
 * <P>This Log4j2 {@link Message} implementation supports
 * {@link com.talrero.sc.LocalizedMessage LocalizedMessage}-style message 
 * keys and substitution values, formats them for a given locale, and carries
 * the logger name parts and the event source context (<B><TT>sourceId</TT></B>
 * and <B><TT>sourceType</TT></B>) along with the message.</P>
 * <P>When a bundle name is set, the message key and optional substitutions are
 * interpreted as a LocalizedMessage.</P>
 * <P>When the key is flagged as the message itself, or no bundle name is set,
 * the key is used as a pure string.</P>
 * <P>An optional {@link Throwable} may be carried with the message.</P>
 */
public class JournalLogMessage implements Message {
  private static final long serialVersionUID = 1L;
  /**
   * These constants locate this class's own message bundle: the package name from ResourceHelper
   * followed by ".messages". Only the null-key error text is read from it, never caller messages.
   */
  static final String RESOURCE_FILE_BASE = ".messages";
  static final String PKG_NAME = ResourceHelper.getPackageName(JournalLogMessage.class);
  static final String BUNDLE_NAME = PKG_NAME + RESOURCE_FILE_BASE;
  static final ClassLoader LOADER = JournalLogMessage.class.getClassLoader();
  /**
   * Reported by getMessageKey in place of the key whenever the key is itself the message text.
   */
  public static final String UNKNOWN_KEY = "UnknownKey";
  /** source identifier (i.e. hostname and port) */
  private String eventSourceId;
  /** source type (defaults to WEBMETHODS) */
  private String eventSourceType;
  /** base log4j2 Logger's name */
  private String loggerBaseName;
  /** component within a base logger */
  private String loggerComponent;
  /** sub-component within a logger component */
  private String loggerSubComponent;
  /** optional exception */
  protected Throwable exception;
  /** optional key-value pairs carried with the message */
  private Map<String, String> optionalProps;
  /** if true, the msgKey is the message text itself */
  private boolean keyIsMessage;
  /** if toString(), should it prepend the formatted message with its key? */
  private boolean toStringIncludesMsgKey;
  /** resource bundle: either a Properties file or class implementing ResourceBundle */
  private String bundleName;
  /** resource loader used to resolve the bundle */
  private ClassLoader loader;
  /** base message key */
  private String msgKey;
  /** message substitution values for formatting, safely 0+ values */
  private Object[] msgSubstitutes;

  /**
   * Constructor taking the message key, resource bundle name, resource loader,
   * and zero or more message substitution parameters.
   * @param inMsgKey - unique message key
   * @param inBundleName - bundle or properties resource
   * @param inLoader - properties resource class loader
   * @param inSubstitutes - values used to replace placeholders in the message
   */
  JournalLogMessage(String inMsgKey, String inBundleName, ClassLoader inLoader, Object... inSubstitutes) {
    // Delegates with no Throwable. The null literal selects the overload that takes a Throwable,
    // so inSubstitutes is passed on as the varargs array.
    this(inMsgKey, inBundleName, inLoader, null, inSubstitutes);
  }

  /**
   * Constructor taking the message key, resource bundle name, resource loader,
   * an optional Throwable, and zero or more message substitution parameters.
   * @param inMsgKey - unique message key
   * @param inBundleName - bundle or properties resource
   * @param inLoader - properties resource class loader
   * @param inExcept - optional trigger exception
   * @param inSubstitutes - values used to replace placeholders in the message
   */
  JournalLogMessage(String inMsgKey, String inBundleName, ClassLoader inLoader, Throwable inExcept, Object... inSubstitutes) {
    // Component and subcomponent start as null. The message factory fills them in afterwards
    // through the package-private setters.
    this(null, null, inBundleName, inLoader, inExcept, inMsgKey, inSubstitutes);
  }

  /**
   * This constructor takes a logger component and its sub-component, a 
   * resource bundle name, a message key, an optional Throwable, and zero or
   * more message substitution parameters.
   * @param inComp - logger component
   * @param inSubComp - logger sub-component
   * @param inBundleName - bundle or properties resource
   * @param inLoader - properties resource class loader
   * @param inExcept - optional trigger exception
   * @param inMsgKey - unique message key
   * @param inSubstitutes - values used to replace placeholders in the message
   */
  JournalLogMessage(String inComp,
                    String inSubComp,
                    String inBundleName,
                    ClassLoader inLoader,
                    Throwable inExcept,
                    String inMsgKey,
                    Object... inSubstitutes) {
    // Runs before any field is assigned, so a null key throws IllegalArgumentException and no
    // message is created. An empty key is accepted.
    assertNotNullString(inMsgKey, "JlMsg.NullMessageKey");

    loggerComponent = inComp;
    loggerSubComponent = inSubComp;
    bundleName = inBundleName;
    exception = inExcept;
    msgKey = inMsgKey;
    loader = inLoader;
    // A null array becomes an empty one, so msgSubstitutes is never null. A non-null array is
    // copied, so later changes to the caller's array do not alter this message.
    if (inSubstitutes == null) {
      msgSubstitutes = new Object[0];
    } else {
      msgSubstitutes = new Object[inSubstitutes.length];
      System.arraycopy(inSubstitutes, 0, msgSubstitutes, 0, inSubstitutes.length);
    }
  }
  
  /**
   * Test a String's validity
   * @param inStr - String to be checked 
   * @param inErrMsgKey - LocalizedMessage key if inStr is null
   * @throws IllegalArgumentException if inStr == null
   */
  private static void assertNotNullString(String inStr, String inErrMsgKey) {
    if (inStr == null) {
      // The error text comes from this class's bundle, not from the bundle the failing message was
      // meant to use.
      LocalizedMessage lm = new LocalizedMessage(inErrMsgKey, null, BUNDLE_NAME, LOADER);
      throw new IllegalArgumentException(lm.getMessage());
    }
  }

  /**
   * @see com.talrero.sc.logging.log4j2.message.JournalLogMessage#toString()
   */
  @Override
  public String getFormat() {
    // Returns the fully composed text rather than a pattern with placeholders, so it matches
    // getFormattedMessage().
    return composeMessage();
  }

  /**
   * @see com.talrero.sc.logging.log4j2.message.JournalLogMessage#toString()
   */
  @Override
  public String getFormattedMessage() {
    return getFormattedMessage(null);
  }

  /**
   * Return the formatted message. It will be the formatted message key and
   * the parameter substitutions &#151; if any &#151; resolved for the given
   * Locale, or the default Locale if none is given.
   */
  public String getFormattedMessage(Locale inLocale) {
    return composeMessage(inLocale);
  }

  /**
   * We reuse the Message interface but provide special meaning for the 
   * returned parameters. If the key is a message and not a LM-style key, we
   * return an empty Object[]. Otherwise, return the values to substitute into
   * the base format. If zero substitutions, we return an empty Object[].
   */
  @Override
  public Object[] getParameters() {
    // Returns a copy, so callers cannot change the substitutions used later by composeMessage. The
    // result is empty when the key is literal text, because no placeholders are resolved then.
    Object[] returnParams = new Object[0];

    if (!keyIsMessage) {
      returnParams = new Object[msgSubstitutes.length];
      System.arraycopy(msgSubstitutes, 0, returnParams, 0, msgSubstitutes.length);
    }

    return returnParams;
  }

  /**
   * Return any associated exception that triggered the log entry.
   */
  @Override
  public Throwable getThrowable() {
    return exception;
  }

  /**
   * Associate an exception that triggered the log entry.
   */
  public void setThrowable(Throwable inExcept) {
    exception = inExcept;
  }

  public String getBundleName() {
    return bundleName;
  }

  /**
   * Return the unique message key. If the key is really the message text,
   * return the well-known UNKNOWN_KEY string.
   * @see #UNKNOWN_KEY
   */
  public String getMessageKey() {
    // When keyIsMessage is set, the text is not a lookup key, so UNKNOWN_KEY is reported instead.
    return (keyIsMessage) ? UNKNOWN_KEY : msgKey;
  }

  /**
   * getLoggerBaseName
   * @return the base part of a full-formed Log4j2 Logger name
   */
  public String getLoggerBaseName() {
    return loggerBaseName;
  }

  /**
   * setLoggerBaseName
   * Used by the {@link JournalLogMessageFactory} to set the Logger's "base" name.
   * The full Logger name is formed as loggerBaseName.loggerComponent.loggerSubComponent.
   * @see com.talrero.sc.logging.log4j2.message.JournalLogMessageFactory
   * @param inName - base Logger name
   */
  void setLoggerBaseName(String inName) {
    loggerBaseName = inName;
  }

  /**
   * getLoggerComponent
   * @return the component part of the full-formed Log4j2 Logger name
   */
  public String getLoggerComponent() {
    return loggerComponent;
  }

  /**
   * setLoggerComponent
   * Used by the {@link JournalLogMessageFactory} to set the Logger's "component" name.
   * See {@link #setLoggerBaseName(String)} for details.
   * @see com.talrero.sc.logging.log4j2.message.JournalLogMessageFactory
   * @param inCompId - component name
   */
  void setLoggerComponent(String inCompId) {
    loggerComponent = inCompId;
  }

  /**
   * getLoggerSubComponent
   * @return the subcomponent part of a log4j2 Logger's name, if any; may be null or empty
   */
  public String getLoggerSubComponent() {
    return loggerSubComponent;
  }

  /**
   * setLoggerSubComponent
   * Used by the {@link JournalLogMessageFactory} to set the Logger's "sub-component" name.
   * See {@link #setLoggerBaseName(String)} for details.
   * @see com.talrero.sc.logging.log4j2.message.JournalLogMessageFactory
   * @param inSubCompId - sub-component name
   */
  void setLoggerSubComponent(String inSubCompId) {
    loggerSubComponent = inSubCompId;
  }

  /**
   * Return the context source identifer (i.e. <TT>localhost:7025</TT>)
   * @see com.talrero.sc.logging.log4j2.message.MessageFactoryContext#getEventSourceId()
   * @return see description
   */
  public String getEventSourceId() {
    return eventSourceId;
  }

  /**
   * setEventSourceId
   * Used by the {@link JournalLogMessageFactory} to set the event's 
   * <TT>sourceId</TT> property. The property represents an identifier for the
   * source application or service (i.e.,<BR>
   * <BR>
   * <TT>&nbsp;&nbsp;&nbsp;&nbsp;localhost&#58;7222</TT>).
   * <BR>
   * A null or empty value is replaced by <TT>localhost:port</TT>.
   * @see com.talrero.sc.logging.log4j2.message.JournalLogMessageFactory
   * @param inSourceId - see description
   */
  void setEventSourceId(String inSourceId) {
    // Both null and "" become the literal "localhost:port". The factory turns a null context id
    // into "" first, so both paths land here.
    eventSourceId = (neitherNullNorEmpty(inSourceId)) ? inSourceId : "localhost:port";
  }

  /**
   * Return the context source type
   * @see com.talrero.sc.logging.log4j2.message.MessageFactoryContext#getEventSourceType()
   * @return see description
   */
  public String getEventSourceType() {
    return eventSourceType;
  }

  /**
   * setEventSourceType
   * Used by the {@link JournalLogMessageFactory} to set the event's 
   * <TT>sourceType</TT> property. The property represents the source
   * application or service. A null or empty value is replaced by
   * <TT>WEBMETHODS</TT>.
   * @see com.talrero.sc.logging.log4j2.message.JournalLogMessageFactory
   * @param inSourceType - see description
   */
  void setEventSourceType(String inSourceType) {
    // Both null and "" become "WEBMETHODS".
    eventSourceType = (neitherNullNorEmpty(inSourceType)) ? inSourceType : "WEBMETHODS";
  }

  /**
   * Internal accessor used during message composition.
   * @return - true if the message key should be prepended to the message string
   *           when a call to toString or getFormattedMessage is made; false 
   *           otherwise.
   */
  boolean getMessageToStringIncludesMsgKeyFlag() {
    return toStringIncludesMsgKey;
  }

  /**
   * Internal mutator to update the toString-prepends-message-key flag.
   * @param inFlag - true if the message key should be prepended to the message
   *                 string when a call to toString or getFormattedMessage is
   *                 made; false otherwise.
   */
  void setMessageToStringIncludesMsgKeyFlag(boolean inFlag) {
    toStringIncludesMsgKey = inFlag;
  }

  /**
   * Internal accessor used to determine whether the message key is actually
   * the message.
   * @return true if the key is actually the message; false otherwise.
   */
  boolean getKeyIsMessage() {
    return keyIsMessage;
  }

  /**
   * Set the key-is-message flag.
   * @param inFlag - true if the key is actually the message; false otherwise.
   */
  public void setKeyIsMessage(boolean inFlag) {
    keyIsMessage = inFlag;
  }

  /**
   * Internal use only. Return the class loader used to resolve the key
   * resource bundle or properties file.
   * @return see description
   */
  ClassLoader getResourceLoader() {
    return loader;
  }

  /**
   * Return the keys of all optional properties, or an empty array if there
   * are none.
   * @return String[] - see description
   */
  public String[] getOptionalPropertyKeys() {
    // The key order follows HashMap iteration and is not specified. The result is an empty array,
    // never null, when no property was ever added.
    String[] returnArray = new String[0];

    if (optionalProps != null) {
      returnArray = new String[optionalProps.size()];
      int ndx = 0;
      for (String nextKey : optionalProps.keySet()) {
        returnArray[ndx++] = nextKey;
      }
    }

    return returnArray;
  }

  /**
   * Return the value of an optional property, or <B>null</B> if it isn't set.
   * @return String - see description
   */
  public String getOptionalProperty(String inKey) {
    return (optionalProps == null) ? null : optionalProps.get(inKey);
  }

  /**
   * Add a new optional property and its value. If the key is a preexisting
   * key, replace the value. Null or empty keys are ignored.
   * @param inKey - optional property key
   * @param inValue - optional property value
   */
  public void addOptionalProperty(String inKey, String inValue) {
    // Null or empty keys are dropped silently, but null values are stored. The map is created only
    // on the first valid key, so the readers check for a null map.
    if (neitherNullNorEmpty(inKey)) {
      if (optionalProps == null) {
        optionalProps = new HashMap<String, String>();
      }

      optionalProps.put(inKey, inValue);
    }
  }
  
  /**
   * Return a mapping of all the optional key-value pairs.
   * @return a copy of the optional properties; empty if there are none
   */
  public Map<String, String> getOptionalProperties() {
    // Always returns a new map. Changes to it do not reach this message, and it is empty rather
    // than null when there are no properties.
    Map<String, String> returnMap = new HashMap<String, String>();
    
    if (neitherNullNorEmpty(optionalProps)) {
      returnMap.putAll(optionalProps);
    }
    
    return returnMap;
  }
  
  private static boolean neitherNullNorEmpty(Map<String, String> inMap) {
    return ((inMap == null) || (inMap.size() <= 0)) ? false : true;
  }
  
  private static boolean neitherNullNorEmpty(String inStr) {
    return ((inStr == null) || (inStr.length() <= 0)) ? false : true;
  }

  /**
   * Override toString to return the formatted message
   * @return String - see description
   */
  @Override
  public String toString() {
    return composeMessage();
  }
  
  /**
   * use the default Locale for message composition
   * @return the composed message
   */
  private String composeMessage() {
    return composeMessage(null);
  }
  
  /**
   * Compose the message using the supplied locale. If inLocale == null,
   * Locale.getDefault will be used. Without a bundle name, or when the key is
   * the message, the key is returned as is.
   * @param inLocale - locale to format for; may be null
   * @return the composed message
   */
  private String composeMessage(Locale inLocale) {
    // The key is returned unchanged when it is flagged as the message or when bundleName is null
    // or empty.
    String returnMsg = msgKey;

    if (keyIsMessage == false) {
      // The default Locale is read on every call, so changing the JVM default affects messages
      // formatted afterwards.
      Locale actualLocale = (inLocale == null) ? Locale.getDefault() : inLocale;

      if (neitherNullNorEmpty(bundleName)) {
        LocalizedMessage l7dMsg = new LocalizedMessage(msgKey, msgSubstitutes, bundleName, loader);
        String formattedMsg = l7dMsg.getMessage(actualLocale);
        // With the flag set, the key reported by LocalizedMessage is prefixed in brackets. For
        // example, key Foo.Bar with text "Started" gives "[Foo.Bar] Started". The prefix is never
        // added when the key is the message or there is no bundle.
        returnMsg = (toStringIncludesMsgKey) ? "[" + l7dMsg.getMessageKey() + "] " + formattedMsg : formattedMsg;
      }
    }

    return returnMsg;
  }
}
