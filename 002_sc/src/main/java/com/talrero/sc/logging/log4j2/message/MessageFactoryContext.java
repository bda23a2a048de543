package com.talrero.sc.logging.log4j2.message;

import java.util.HashMap;
import java.util.Map;

/**
 * <P>Context passed to a JournalLogMessageFactory, holding the event source,
 * logger name parts, resource bundle settings and optional properties that
 * are carried into each JournalLogMessage. Values can be altered using the
 * public modifiers.</P>
 * 
 * @see com.talrero.sc.logging.log4j2.message.JournalLogMessageFactory
 * @see com.talrero.sc.logging.log4j2.message.JournalLogMessage
 */
public class MessageFactoryContext {
  /**
   * Created eagerly, so the map is never null and the property accessors need no null checks.
   */
  private Map<String, String> optionalProps = new HashMap<String, String>();
  private String sourceId;
  private String sourceType;
  private String loggerBaseName;
  private String bundleName;
  private ClassLoader resourceLoader;
  private String compId;
  private String subcompId;
  private String timestampFormat;
  private boolean eventToStringIncludesMsgKey;
  
  /**
   * Values are stored exactly as given, including null. The defaults for a missing source id or
   * type are applied later, by JournalLogMessage.
   */
  private MessageFactoryContext(String inSourceId,
                                String inSourceType,
                                String inLoggerName) {
    setEventSourceId(inSourceId);
    setEventSourceType(inSourceType);
    setBaseLoggerName(inLoggerName);
  }
  
  public static final MessageFactoryContext getInstance(String inId, String inType,String inLoggerName) {
    return new MessageFactoryContext(inId,inType,inLoggerName);
  }
  
  public final String getEventSourceId() {
    return sourceId;
  }
  
  public final void setEventSourceId(String inName) {
    sourceId = inName;
  }
  
  public final String getEventSourceType() {
    return sourceType;
  }
  
  public final void setEventSourceType(String inType) {
    sourceType=inType;
  }
  
  public final String getBaseLoggerName() {
    return loggerBaseName;
  }
  
  public final void setBaseLoggerName(String inName) {
    loggerBaseName = inName;
  }
  
  public final String getTimestampFormat() {
    return timestampFormat;
  }
  
  public final void setTimestampFormat(String inTimestamp) {
    timestampFormat = inTimestamp;
  }
  
  public final boolean getMessageToStringIncludesMessageKey() {
    return eventToStringIncludesMsgKey;
  }
  
  public final void setMessageToStringIncludesMessageKey(boolean inFlag) {
    eventToStringIncludesMsgKey = inFlag;
  }
  
  public final String getOptionalProperty(String inKey) {
    return optionalProps.get(inKey);
  }
  
  public final String[] getOptionalPropertyKeys() {
    // Returns a new array. Later puts or removes on the map do not change it.
    return optionalProps.keySet().toArray(new String[optionalProps.size()]);
  }
  
  public final Map<String,String> getOptionalProperties() {
    // Returns the live map, not a copy. Changes made through it alter this context directly and
    // bypass the null-removal rule of setOptionalProperty.
    return optionalProps;
  }
  
  public final void setOptionalProperty(String inKey,String inValue) {
    // A null value removes the key instead of storing null, so this method never leaves a null
    // value in the map.
    if (inValue==null) {
      if (optionalProps.containsKey(inKey))
        optionalProps.remove(inKey);
    } else {
      optionalProps.put(inKey,inValue);
    }
  }
  
  /**
   * Accessor returning the context's resource properties bundle name. If the 
   * bundle wasn't set, an empty string is returned.
   * @return the bundle name, never null
   */
  public final String getResourceBundleName() {
    // A null name is reported as "", so callers only need a length check.
    return (bundleName == null) ? "" : bundleName;
  }
  
  public final void setResourceBundleName(String inName) {
    bundleName = inName;
  }
  
  /**
   * Access the context's resource properties class loader
   * @return the resource loader; may be null
   */
  public final ClassLoader getResourceLoader() {
    return resourceLoader;
  }
  
  /**
   * Used to set the properties class loader when the thread's class loader isn't
   * appropriate. If <B><TT>inLoader</TT></B> is <B><TT>null</TT></B>, the 
   * reference is not overridden.
   * @param inLoader - resource loader
   */
  public final void setResourceLoader(ClassLoader inLoader) {
    // A null loader is ignored, so once a loader is set it cannot be cleared through this method.
    if (inLoader != null) {
      resourceLoader = inLoader;
    }
  }
  
  public final void setResourceBundle(String inName,
                                      ClassLoader inLoader) {
    // With a null loader, the name is replaced while the earlier loader is kept.
    setResourceBundleName(inName);
    setResourceLoader(inLoader);
  }
  
  /**
   * Convenience method used to set the bundle name and loader from a class.
   * @param inName - bundle name
   * @param inClass - class whose loader is used; ignored if null
   */
  public final void setResourceBundle(String inName, Class<?> inClass) {
    setResourceBundleName(inName);
    // With a null class, only the name changes and the current loader stays.
    if (inClass != null) {
      setResourceLoader(inClass.getClassLoader());
    }
  }
  
  public final String getComponentId() {
    return compId;
  }
  
  public final void setComponentId(String inId) {
    compId = inId;
  }
  
  public final String getSubcomponentId() {
    return subcompId;
  }
  
  public final void setSubcomponentId(String inId) {
    subcompId = inId;
  }
}
