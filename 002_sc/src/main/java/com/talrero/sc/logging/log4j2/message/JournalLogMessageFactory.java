package com.talrero.sc.logging.log4j2.message;

import com.talrero.sc.LocalizedMessage;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.MessageFactory2;

/**
 * <P>This {@link MessageFactory2} implementation generates {@link JournalLogMessage}
 * log messages and passes the context held in its {@link MessageFactoryContext}
 * on to each message. It also names the log4j2 {@link Logger} that belongs to
 * that context.</P>
 * <P>When a bundle name is set, a message key and optional substitutions are
 * interpreted as a LocalizedMessage-style message.</P>
 */
public class JournalLogMessageFactory implements MessageFactory2 {
  /** default expression defining way to pretty-print a GlobalEvent basic layout */
  public static final String DEFAULT_G8B_LAYOUT_PATT =
      "(%c) [%scgComp.%scgSubComp.%scgMsgKey] %d{yyyy-MM-dd HH:mm:ss.SSS zzz} %level: %m%n";
  /** default expression defining way to pretty-print a GlobalEvent aligned layout */
  public static final String ALIGNED_G8B_LAYOUT_PATT =
      "%d{yyyy-MM-dd HH:mm:ss.SSS zzz} (%scgLogger{50}) [%scgComp.%scgSubComp.%scgMsgKey] %level: %m %xEx{full}%n";
  /** FORMAT: "Unable to load resource bundle %s: caught %s" */
  private static final String MRE_MSG = "Unable to load resource bundle %s: caught %s";
  /** used to access and modify event context and properties */
  private MessageFactoryContext ctx;
  /** logger name auto-generated from the passed-in MessageFactoryContext */
  private String fullLoggerName;
  /** resource bundle (not the file name!) */
  private String bundleName;
  /** resource bundle loaded for the default locale, if any */
  private ResourceBundle bundle;
  /** resource loader taken from the context */
  private ClassLoader loader;

  /**
   * Instantiate and configure a new MessageFactory using the passed-in context.
   */
  public JournalLogMessageFactory(MessageFactoryContext inCtx) {
    // The context is kept by reference. Optional properties and source values changed on it later
    // appear in messages created after the change. Bundle name, loader and logger name are
    // captured once, below.
    ctx = inCtx;
    bundleName = inCtx.getResourceBundleName();
    loader = inCtx.getResourceLoader();
    
    // getResourceBundleName never returns null, so the length check decides whether a bundle load
    // is attempted.
    if ((bundleName != null) && (bundleName.length() > 0)) {
      // try to load the resource bundle in the default locale; if we can't just
      // note it and go on without I18N support
      try {
        // Uses getClassLoader, which falls back to the thread context loader. Messages, however,
        // receive the raw loader field, which may be null.
        bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), getClassLoader());
      } catch (MissingResourceException mre) {
        // A missing bundle is only logged as a warning. The bundle stays null and construction
        // continues, so the factory still works with plain keys.
        logWarn(String.format(MRE_MSG, bundleName, mre));
      }
    }

    // build the full Logger name
    fullLoggerName = assembleFullName(inCtx);
  }

  /**
   * Log a warning to the shared JournalLog formatter logger.
   * @param inMsg - message format
   * @param inParams - format parameters
   */
  private void logWarn(String inMsg, Object... inParams) {
    // A formatter logger treats inMsg as a printf-style format and fills it from inParams. The
    // logger is looked up on every call, and log4j2 returns the same instance for the same name.
    Logger warnLogger = LogManager.getFormatterLogger("WEBMETHODS.DEFAULT.JournalLog");
    warnLogger.warn(inMsg, inParams);
  }

  /**
   * Return the Logger named by this factory's context.
   */
  public Logger getLogger() {
    // Looked up by name on every call, so every factory built from equal name parts shares one
    // Logger.
    return LogManager.getLogger(fullLoggerName);
  }
  
  /**
   * Build a LocalizedMessage from its key, parameters, my resource bundle
   * name, and my resource loader.
   * @param inMsgKey - LocalizedMessage key
   * @param inSubstitutions - variable-length array of 0 or more substitution values
   * @return - return see description
   */
  public LocalizedMessage localizedMessage(String inMsgKey, Object... inSubstitutions) {
    return new LocalizedMessage(inMsgKey, inSubstitutions, bundleName, loader);
  }
  
  /**
   * getLoggerBaseName
   * @return the base part of a full-formed Log4j2 Logger name
   */
  public String getLoggerBaseName() {
    return ctx.getBaseLoggerName();
  }

  /**
   * getLoggerComponent
   * @return the component part of the full-formed Log4j2 Logger name
   */
  public String getLoggerComponent() {
    return ctx.getComponentId();
  }

  /**
   * getLoggerSubComponent
   * @return the subcomponent part of a log4j2 Logger's name, if any; may be null or empty
   */
  public String getLoggerSubComponent() {
    return ctx.getSubcomponentId();
  }

  /**
   * Return the event context's source identifer (i.e. <TT>localhost:7025</TT>)
   * @see com.talrero.sc.logging.log4j2.message.MessageFactoryContext#getEventSourceId()
   * @return see description
   */
  public String getEventSourceId() {
    return ctx.getEventSourceId();
  }

  /**
   * Return the event context's source type
   * @see com.talrero.sc.logging.log4j2.message.MessageFactoryContext#getEventSourceType()
   * @return see description
   */
  public String getEventSourceType() {
    return ctx.getEventSourceType();
  }

  /**
   * @return the full Logger name assembled from the context
   */
  public String getLoggerName() {
    return fullLoggerName;
  }

  /**
   * @see MessageFactoryContext#getResourceBundleName()
   */
  public String getResourceBundleName() {
    return bundleName;
  }

  /**
   * @return the bundle loaded at construction time; null if none was loaded
   */
  public ResourceBundle getResourceBundle() {
    return bundle;
  }

  /**
   * Internal use only. Return the instance's resource properties class loader.
   * If no loader was specified, we return the current thread's loader.
   * @return stored class loader or current thread's loader
   */
  ClassLoader getClassLoader() {
    return (loader == null) ? Thread.currentThread().getContextClassLoader() : loader;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory#newMessage(java.lang.Object)
   */
  @Override
  public Message newMessage(Object inObj) {
    // String.valueOf is used, so a null object becomes the text "null" and the
    // message is still built.
    JournalLogMessage returnMsg  = new JournalLogMessage(String.valueOf(inObj), bundleName, loader);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory#newMessage(java.lang.String)
   */
  @Override
  public Message newMessage(String inString) {
    // The string becomes the message key. A null string makes the JournalLogMessage constructor
    // throw IllegalArgumentException.
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory#newMessage(java.lang.String, java.lang.Object[])
   */
  @Override
  public Message newMessage(String inString, Object... inParams) {
    // A null inParams array becomes an empty substitution list in JournalLogMessage.
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParams);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory2#newMessage(java.lang.CharSequence)
   */
  @Override
  public Message newMessage(CharSequence inChars) {
    JournalLogMessage returnMsg = new JournalLogMessage(inChars.toString(), bundleName, loader);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory2#newMessage(java.lang.String, java.lang.Object)
   */
  @Override
  public Message newMessage(String inString, Object inParam0) {
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParam0);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * Create a message with a trigger exception and one substitution value.
   */
  public Message newMessage(String inString, Throwable inExcept, Object inParam0) {
    // The single value is wrapped in an array so that the constructor taking a Throwable is
    // chosen. Otherwise the exception would risk being passed as a substitution value.
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inExcept, new Object[] { inParam0 });
    transferContext(returnMsg);
    return returnMsg;
  }
  /**
   * Create a message with a trigger exception and zero or more substitution values.
   */
  public Message newMessage(String inString, Throwable inExcept, Object... inParams) {
    // A null inParams array yields no substitutions. The exception is kept apart from the
    // substitution values.
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inExcept, inParams);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory2#newMessage(java.lang.String, java.lang.Object, java.lang.Object)
   */
  @Override
  public Message newMessage(String inString, Object inParam0, Object inParam1) {
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParam0, inParam1);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory2#newMessage(java.lang.String, java.lang.Object, java.lang.Object, java.lang.Object)
   */
  @Override
  public Message newMessage(String inString, Object inParam0, Object inParam1, Object inParam2) {
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParam0, inParam1, inParam2);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory2#newMessage(java.lang.String, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
   */
  @Override
  public Message newMessage(String inString, Object inParam0, Object inParam1, Object inParam2, Object inParam3) {
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParam0, inParam1, inParam2, inParam3);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory2#newMessage(java.lang.String, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
   */
  @Override
  public Message newMessage(String inString, Object inParam0, Object inParam1, Object inParam2, Object inParam3,
      Object inParam4) {
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParam0, inParam1, inParam2, inParam3, inParam4);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory2#newMessage(java.lang.String, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
   */
  @Override
  public Message newMessage(String inString, Object inParam0, Object inParam1, Object inParam2, Object inParam3,
      Object inParam4, Object inParam5) {
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParam0, inParam1, inParam2, inParam3, inParam4, inParam5);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory2#newMessage(java.lang.String, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
   */
  @Override
  public Message newMessage(String inString, Object inParam0, Object inParam1, Object inParam2, Object inParam3,
      Object inParam4, Object inParam5, Object inParam6) {
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParam0, inParam1, inParam2, inParam3, inParam4, inParam5, inParam6);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory2#newMessage(java.lang.String, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
   */
  @Override
  public Message newMessage(String inString, Object inParam0, Object inParam1, Object inParam2, Object inParam3,
      Object inParam4, Object inParam5, Object inParam6, Object inParam7) {
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParam0, inParam1, inParam2, inParam3, inParam4, inParam5, inParam6, inParam7);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory2#newMessage(java.lang.String, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
   */
  @Override
  public Message newMessage(String inString, Object inParam0, Object inParam1, Object inParam2, Object inParam3,
      Object inParam4, Object inParam5, Object inParam6, Object inParam7, Object inParam8) {
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParam0, inParam1, inParam2, inParam3, inParam4, inParam5, inParam6, inParam7, inParam8);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * @see org.apache.logging.log4j.message.MessageFactory2#newMessage(java.lang.String, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
   */
  @Override
  public Message newMessage(String inString, Object inParam0, Object inParam1, Object inParam2, Object inParam3,
      Object inParam4, Object inParam5, Object inParam6, Object inParam7, Object inParam8, Object inParam9) {
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParam0, inParam1, inParam2, inParam3, inParam4, inParam5, inParam6, inParam7, inParam8, inParam9);
    transferContext(returnMsg);
    return returnMsg;
  }

  /**
   * Create a message with a trigger exception and ten substitution values.
   */
  public Message newMessage(String inString, Throwable inExcept, Object inParam0, Object inParam1, Object inParam2,
      Object inParam3, Object inParam4, Object inParam5, Object inParam6, Object inParam7, Object inParam8, Object inParam9) {
    // The ten values go in as substitutions, and the exception is attached afterwards with
    // setThrowable. The result is the same as passing it to the constructor.
    JournalLogMessage returnMsg = new JournalLogMessage(inString, bundleName, loader, inParam0, inParam1, inParam2, inParam3, inParam4, inParam5, inParam6, inParam7, inParam8, inParam9);
    transferContext(returnMsg);
    returnMsg.setThrowable(inExcept);
    return returnMsg;
  }

  /**
   * Add the internal state to the passed in message.
   */
  private void transferContext(JournalLogMessage inMsg) {
    // Every newMessage variant must call this. Without it the message has no logger name parts,
    // source defaults, key-prefix flag or optional properties.
    inMsg.setLoggerBaseName(ctx.getBaseLoggerName());
    inMsg.setLoggerComponent(ctx.getComponentId());
    inMsg.setLoggerSubComponent(ctx.getSubcomponentId());
    String sourceId = ctx.getEventSourceId();
    // A null id is turned into "", and JournalLogMessage then replaces both null and "" with
    // "localhost:port".
    sourceId = (sourceId == null) ? "" : sourceId;
    inMsg.setEventSourceId(sourceId);
    inMsg.setEventSourceType(ctx.getEventSourceType());
    inMsg.setMessageToStringIncludesMsgKeyFlag(ctx.getMessageToStringIncludesMessageKey());

    // Properties are copied key by key at creation time. Later context changes do not reach
    // messages that already exist.
    transferOptionalProps(inMsg);
  }

  /**
   * Add the optional key-value pairs to the message.
   * @param inMsg - message receiving the properties
   */
  private void transferOptionalProps(JournalLogMessage inMsg) {
    // Iterates over an array snapshot of the keys. Entries whose key is null or empty are dropped
    // by addOptionalProperty.
    for (String nextKey : ctx.getOptionalPropertyKeys()) {
      inMsg.addOptionalProperty(nextKey, ctx.getOptionalProperty(nextKey));
    }
  }

  /**
   * Given the context, create the full Logger instance name.
   * @param inCtx - equals this instance's context object
   * @return string containing full Logger name
   */
  private String assembleFullName(MessageFactoryContext inCtx) {
    // Joins the non-empty parts with dots. For example, base "WEBMETHODS", component "Core" and a
    // null subcomponent give "WEBMETHODS.Core". If every part is empty, the result is "".
    StringBuilder buff = new StringBuilder();
    String tempStr = inCtx.getBaseLoggerName();
    
    if (neitherNullNorEmpty(tempStr)) {
      buff.append(tempStr);
    }

    tempStr = inCtx.getComponentId();
    if (neitherNullNorEmpty(tempStr)) {
      // A dot is added only when something precedes it, so a missing base gives "Core.Sub" rather
      // than ".Core.Sub".
      if (buff.length() > 0) {
        buff.append(".");
      }
      buff.append(tempStr);
    }

    tempStr = inCtx.getSubcomponentId();
    if (neitherNullNorEmpty(tempStr)) {
      if (buff.length() > 0) {
        buff.append(".");
      }
      buff.append(tempStr);
    }

    return buff.toString();
  }

  private boolean neitherNullNorEmpty(String inStr) {
    return ((inStr == null) || (inStr.length() <= 0)) ? false : true;
  }
}
