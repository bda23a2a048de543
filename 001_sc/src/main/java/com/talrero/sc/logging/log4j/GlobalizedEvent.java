/*
 * Holds one loggable event: a message looked up through a LocalizedMessage from a resource bundle
 * or, with the key flag, taken literally from the key. The event also carries a source type and
 * id, optional component and subcomponent ids, an optional throwable, a copied property map and
 * its creation time. Every other public constructor passes its arguments, with nulls or false for
 * the missing ones, to the twelve-argument constructor. That constructor resolves an empty bundle
 * name to the caller's package bundle, records the time and rejects a null source type or id. For
 * literal events, accessors that need a bundle return null or UnknownKey instead.
 */
package com.talrero.sc.logging.log4j;

import com.talrero.sc.l10n.LocalizedException;
import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used to create an event which can then be
 * logged for translation/internationalization reasons.
 * It holds the resource bundle (just the base name) and the key,
 * plus the substitutions for use in message content.  It also
 * has a timestamp (so we know when the thing was created) and
 * information about the id of both the sub-component and the
 * component.
 */

public class GlobalizedEvent {
  /**
   * Appended to a package name to form a bundle name; package a.b gives a.b.messages.
   */
  static final String RESOURCE_FILE_BASE = ".messages";
  /**
   * Message key reported for events whose key was taken as the literal message;
   * DefaultG8dFormatter writes it into such an event's header.
   */
  static final String UNKNOWN_KEY = "UnknownKey";
  static final String PKG_NAME;
  /**
   * This class's own bundle, used only for the texts of the null source type and null source id
   * errors.
   */
  static final String BUNDLE_NAME;

  protected String sourceId;
  protected String sourceTypeId;
  protected String componentId;
  protected String subcomponentId;
  /**
   * Null when keyIsMessage is true; every method that reads it checks that flag first.
   */
  protected LocalizedMessage l7dMessage;
  /**
   * Milliseconds since the epoch, taken once during construction.
   */
  protected long createTime;
  protected Throwable throwable;
  /**
   * Never null after construction, because initProps always creates it, possibly empty.
   */
  protected Map<String, String> optionalProps;
  protected boolean keyIsMessage;
  protected boolean toStringIncludesMsgKey;
  /**
   * Set only when keyIsMessage is true, and then holds the key itself.
   */
  protected String message;

  static {
    PKG_NAME = ResourceHelper.getPackageName(GlobalizedEvent.class);
    BUNDLE_NAME = PKG_NAME + RESOURCE_FILE_BASE;
  }

  /** * This constructor sets the basic elements of the event. ** */

  public GlobalizedEvent(String inSourceType,
                         String inSourceId,
                         ClassLoader inResourceClassLoader,
                         String inBundleBaseName,
                         String inMessageKey,
                         Object[] inMsgSubstitutions,
                         String inComponentId,
                         String inSubcomponentId) {
    this(inSourceType,
         inSourceId,
         inResourceClassLoader,
         inBundleBaseName,
         inMessageKey,
         inMsgSubstitutions,
         inComponentId,
         inSubcomponentId,
         null,
         null,
         false,
         false);
  }

  /**
   * This constructor sets the basic elements of the event plus
   * a map of optional properties that the developer might want
   * to include.
   */

  public GlobalizedEvent(String inSourceType,
                         String inSourceId,
                         ClassLoader inResourceClassLoader,
                         String inBundleBaseName,
                         String inMessageKey,
                         Object[] inMsgSubstitutions,
                         String inComponentId,
                         String inSubcomponentId,
                         Map<String, String> inOptProps)
  {
    this(inSourceType,
         inSourceId,
         inResourceClassLoader,
         inBundleBaseName,
         inMessageKey,
         inMsgSubstitutions,
         inComponentId,
         inSubcomponentId,
         null,
         inOptProps,
         false,
         false);
  }

  /** * This constructor sets the basic elements of the event plus
   * an exception (Throwable) which can be logged with the event.
   * It can be used for cases where the generated logging is not a
   * logging exception but rather only a message informing the user
   * of something happening. ** */
  public GlobalizedEvent(String inSourceType,
                         String inSourceId,
                         ClassLoader inResourceClassLoader,
                         String inBundleBaseName,
                         String inMessageKey,
                         Object[] inMsgSubstitutions,
                         String inComponentId,
                         String inSubcomponentId,
                         Throwable inThrowable)
  {
    this(inSourceType,
         inSourceId,
         inResourceClassLoader,
         inBundleBaseName,
         inMessageKey,
         inMsgSubstitutions,
         inComponentId,
         inSubcomponentId,
         inThrowable,
         null,
         false,
         false);
  }


  /**
   * All other constructors end here. A null bundle name is passed through unchanged; only an empty
   * one is replaced. The source type is checked before the source id, so when both are null the
   * error is about the source type, and either failure comes after the LocalizedMessage has
   * already been built.
   */
  public GlobalizedEvent(String inSourceType,
                         String inSourceId,
                         ClassLoader inResourceClassLoader,
                         String inBundleBaseName,
                         String inMessageKey,
                         Object[] inMsgSubstitutions,
                         String inComponentId,
                         String inSubcomponentId,
                         Throwable inThrowable,
                         Map<String, String> inOptProps,
                         boolean keyFlag,
                         boolean includeKeyInToStringFlag)
  {
    /*
     An empty bundle name means: use the bundle in the package of the caller
     */

    String msgBundleName = inBundleBaseName;

    // The lookup has to run inside the constructor chain, because getCallersPackageBundle skips
    // this class's own stack frames to find the caller.
    if ((inBundleBaseName != null) && (inBundleBaseName.length() == 0)) {
      msgBundleName = getCallersPackageBundle();
    }

    keyIsMessage = keyFlag;
    toStringIncludesMsgKey = includeKeyInToStringFlag;

    // With keyFlag set, the substitutions, bundle name and class loader are ignored and the key is
    // stored as the message text.
    if (keyFlag) {
      message = inMessageKey;
    } else {
      l7dMessage = new LocalizedMessage(inMessageKey,
                                        inMsgSubstitutions,
                                        msgBundleName,
                                        inResourceClassLoader);
    }

    // The time is taken here, at construction, not when the event is formatted, so the header
    // shows when the event was created.
    createTime = System.currentTimeMillis();

    setEventSourceType(inSourceType);
    setEventSourceId(inSourceId);
    setComponentId(inComponentId);
    setSubcomponentId(inSubcomponentId);
    setException(inThrowable);

    initProps(inOptProps);
  }

  /**
   * Same calls as above but without component and subcomponent ids.
   */

  public GlobalizedEvent(String inSourceType,
                         String inSourceId,
                         ClassLoader inResourceClassLoader,
                         String inBundleBaseName,
                         String inMessageKey,
                         Object[] inMsgSubstitutions)
  {
    this(inSourceType,
         inSourceId,
         inResourceClassLoader,
         inBundleBaseName,
         inMessageKey,
         inMsgSubstitutions,
         null,
         null,
         null,
         null,
         false,
         false);
  }

  public GlobalizedEvent(String inSourceType,
                         String inSourceId,
                         ClassLoader inResourceClassLoader,
                         String inBundleBaseName,
                         String inMessageKey,
                         Object[] inMsgSubstitutions,
                         boolean keyFlag)
  {
    this(inSourceType,
         inSourceId,
         inResourceClassLoader,
         inBundleBaseName,
         inMessageKey,
         inMsgSubstitutions,
         null,
         null,
         null,
         null,
         keyFlag,
         false);
  }

  public GlobalizedEvent(String inSourceType,
                         String inSourceId,
                         ClassLoader inResourceClassLoader,
                         String inBundleBaseName,
                         String inMessageKey,
                         Object[] inMsgSubstitutions,
                         Map<String, String> inOptProps)
  {
    this(inSourceType,
         inSourceId,
         inResourceClassLoader,
         inBundleBaseName,
         inMessageKey,
         inMsgSubstitutions,
         null,
         null,
         null,
         inOptProps,
         false,
         false);
  }


  public GlobalizedEvent(String inSourceType,
                         String inSourceId,
                         ClassLoader inResourceClassLoader,
                         String inBundleBaseName,
                         String inMessageKey,
                         Object[] inMsgSubstitutions,
                         Throwable inThrowable)
  {
    this(inSourceType,
         inSourceId,
         inResourceClassLoader,
         inBundleBaseName,
         inMessageKey,
         inMsgSubstitutions,
         null,
         null,
         inThrowable,
         null,
         false,
         false);
  }


  public GlobalizedEvent(String inSourceType,
                         String inSourceId,
                         ClassLoader inResourceClassLoader,
                         String inBundleBaseName,
                         String inMessageKey,
                         Object[] inMsgSubstitutions,
                         Throwable inThrowable,
                         Map<String, String> inOptProps)
  {
    this(inSourceType,
         inSourceId,
         inResourceClassLoader,
         inBundleBaseName,
         inMessageKey,
         inMsgSubstitutions,
         null,
         null,
         inThrowable,
         inOptProps,
         false,
         false);
  }

  /* *********** ACCESSORS ************ */

  public final String getEventSourceId() {
    return sourceId;
  }

  private final void setEventSourceId(String inName) {
    assertNotNullSourceId(inName);
    sourceId = inName;
  }


  public final String getEventSourceType() {
    return sourceTypeId;
  }


  private final void setEventSourceType(String inType) {
    assertNotNullSourceType(inType);
    sourceTypeId = inType;
  }


  public final String getComponentId() {
    return componentId;
  }

  final void setComponentId(String inId) {
    componentId = inId;
  }


  public final String getSubcomponentId() {
    return subcomponentId;
  }

  final void setSubcomponentId(String inId) {
    subcomponentId = inId;
  }


  /**
   * Returns a new Date on each call, so changing the returned object does not alter the event.
   */
  public final Date getCreateTime() {
    return new Date(createTime);
  }


  public final Throwable getException() {
    return throwable;
  }

  final void setException(Throwable inExcept) {
    throwable = inExcept;
  }


  public final Object[] getMsgSubstitutions() {
    return keyIsMessage ? null : l7dMessage.getMessageSubstitutions();
  }

  public final String getMessageKey() {
    return keyIsMessage ? UNKNOWN_KEY : l7dMessage.getMessageKey();
  }

  public final String getBundleBaseName() {
    return keyIsMessage ? null : l7dMessage.getBundleBaseName();
  }

  /**
   * True when the message comes from a bundle, false when the key was taken as the literal message.
   */
  public final boolean getIsEventLocalized() {
    return !keyIsMessage;
  }

  /**
   * Returns the internal map itself, so changes made through it show up the next time the event is
   * formatted.
   */
  public final Map<String, String> getOptionalProperties() {
    return optionalProps;
  }

  /**
   * The order follows the HashMap and is not defined. The array is a snapshot and is empty when no
   * properties were given.
   */
  public final String[] getOptionalPropertyKeys() {
    return optionalProps.keySet().toArray(new String[optionalProps.size()]);
  }

  public final String getOptionalPropertyValue(String inKey) {
    return optionalProps.get(inKey);
  }

  public final ClassLoader getResourceClassLoader() {
    return keyIsMessage ? null : l7dMessage.getResourceClassLoader();
  }

  /**
   * Ignored for literal events, which have no LocalizedMessage to take the loader.
   */
  public final void setResourceClassLoader(ClassLoader resourceClassLoader) {
    if (!keyIsMessage) {
      l7dMessage.setResourceClassLoader(resourceClassLoader);
    }
  }

  public String getMessage() {
    return keyIsMessage ? message : l7dMessage.getMessage();
  }

  public String getMessage(Locale inLocale) {
    return keyIsMessage ? message : l7dMessage.getMessage(inLocale);
  }

  public String getMessage(String inLocale) {
    return keyIsMessage ? message : l7dMessage.getMessage(inLocale);
  }

  @Override
  public String toString() {
    // Literal events print just their message. Otherwise the key appears in brackets before the
    // text, as in [Some.Key] text, only when includeKeyInToStringFlag was set at construction.
    if (keyIsMessage) {
      return message;
    }
    if (toStringIncludesMsgKey) {
      return "[" + l7dMessage.getMessageKey() + "] " + l7dMessage.getMessage();
    }
    return l7dMessage.getMessage();
  }

  /** ******************* Private Methods ******************* */


  /** * an event must exist for some source type, the type of thing
   * instrumented.
   */
  private static void assertNotNullSourceType(String inType) {
    // The IllegalArgumentException has no message of its own. Its cause is a LocalizedException
    // whose key is looked up in this class's bundle with the current thread's context class
    // loader.
    if (inType == null) {
      LocalizedException le = new LocalizedException("G8dEvent.NullSourceType",
                                                     null,
                                                     null,
                                                     BUNDLE_NAME,
                                                     Thread.currentThread().getContextClassLoader());
      throw new IllegalArgumentException(null, le);
    }
  }

  private static void assertNotNullSourceId(String inType) {
    // The same rule as for the source type, applied to the source id with its own message key.
    if (inType == null) {
      LocalizedException le = new LocalizedException("G8dEvent.NullSourceId",
                                                     null,
                                                     null,
                                                     BUNDLE_NAME,
                                                     Thread.currentThread().getContextClassLoader());
      throw new IllegalArgumentException(null, le);
    }
  }


  /*
   * Gets the bundle name "<package>.messages" for the package of the
   * first caller on the stack whose class is not this class.  If no
   * such caller is found, this class's package is used.
   */
  private static String getCallersPackageBundle() {
    // Frame 0 of the new Throwable is this method, and the frames after it are the GlobalizedEvent
    // constructors, so the first frame of another class is the code that created the event. A
    // subclass counts as that caller, since only this exact class name is skipped.
    String pkgName = PKG_NAME;
    String localClassName = GlobalizedEvent.class.getName();
    StackTraceElement[] stack = new Throwable().getStackTrace();

    for (StackTraceElement nextFrame : stack) {
      String frameClassName = nextFrame.getClassName();

      if (!localClassName.equals(frameClassName)) {
        // A class in the default package has no dot, so its whole name is used as the package. A
        // caller a.b.Foo gives a.b.messages.
        int lastDot = frameClassName.lastIndexOf(".");
        pkgName = lastDot > 0
                  ? frameClassName.substring(0, lastDot)
                  : frameClassName;
        break;
      }
    }
    return pkgName + RESOURCE_FILE_BASE;
  }

  /**
   * Copies the entries into a new HashMap, so later changes to the caller's map do not reach the
   * event. A null or empty input leaves the map empty.
   */
  private void initProps(Map<String, String> inMap) {
    optionalProps = new HashMap<String, String>();

    if ((inMap != null) && (inMap.size() > 0)) {
      for (String nextKey : inMap.keySet()) {
        String nextValue = inMap.get(nextKey);
        optionalProps.put(nextKey, nextValue);
      }
    }
  }

}
