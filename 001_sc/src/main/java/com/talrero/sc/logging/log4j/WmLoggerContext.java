package com.talrero.sc.logging.log4j;

import java.util.HashMap;
import java.util.Map;

/**
 * A Logger context specifies values applicable to all Loggers in effect for a given application,
 * including those values that can form part of the unique name for that Logger.
 *
 */
  public class WmLoggerContext {
	/** Key string for specifying required resource bundle base name in optional properties map. */
	public static final String					BUNDLE_NAME_PROP_KEY = "webm.logger.resource.bundle.name";
	/** Key string for specifying optional (non-required) component ID in optional properties map. */
	public static final String					COMP_ID_PROP_KEY     = "webm.logger.component.id";
	/** Key string for specifying optional (non-required) subcomponent ID in optional properties map. */
	public static final String					SUBCOMP_ID_PROP_KEY  = "webm.logger.subcomponent.id";
	
	/** Default value used if no resource bundle is specified to hold message templates. */
  static final String                 BUNDLE_NAME_DEFAULT  = "";
  /**
   * Empty defaults keep the three fields non-null unless a caller passes null explicitly, since
   * the setters do not check.
   */
  static final String                 COMP_ID_DEFAULT      = "";
  static final String                 SUBCOMP_ID_DEFAULT   = "";
	
  private String bundleName
    , compId
    , subcompId;
  /**
   * Exposed directly by getOptionalProperties(), so outside changes act on this map. No
   * synchronization is done here.
   */
  private Map<String, String> optionalProps = new HashMap<String, String>();

  /**
   * Creates an instance with default context values.
   */
  private WmLoggerContext() {
  	// Every field starts as an empty string.
  	this(BUNDLE_NAME_DEFAULT, COMP_ID_DEFAULT, SUBCOMP_ID_DEFAULT);
  }

  /**
   * Creates an instance with context values initialized to non-null strings.
   * New Loggers are intended to be created
   * only through {@link WmLoggerFactory WmLoggerFactory} classes.
   * 
   * @param inBundleName Non-null name of Resource bundle containing message templates
   * @param inCompId Non-null name of component
   * @param inSubcompId Non-null name of sub-component
   */
  private WmLoggerContext(String inBundleName, String inCompId, String inSubcompId) {
  	setResourceBundleName(inBundleName);
  	setComponentId(inCompId);
  	setSubcomponentId(inSubcompId);
  }
  
  /**
   * Basic instantiation method.  Each call creates a new instance.
   * These instances have default values for all field that can be
   * set after constructing the {@link WmLoggerContext WmLoggerContext} instance.
   * 
   * <p><B>See:</b> {@link #WmLoggerContext() constructor}
   */
  public static final WmLoggerContext getInstance() {
  	// Never shared: each call returns a distinct context, so changes to one do not affect others.
  	return new WmLoggerContext();
  }
  
  /**
   * Instantiation method that allows context values to be set at creation time.
   * Each call creates a new instance.  The three String fields
   * can also be set after constructing the {@link WmLoggerContext WmLoggerContext} instance.
   * 
   * <p><B>See:</b> {@link #WmLoggerContext(String, String, String) constructor}
   */
  public static final WmLoggerContext getInstance(String inBundleName, String inCompId, String inSubcompId) {
    return new WmLoggerContext(inBundleName, inCompId, inSubcompId);
  }
  
  /**
   * Returns base bundle name as used by logger creation.
   * 
   * @return Resource bundle name identifying message template directory
   */
  public final String getResourceBundleName() {
  	return bundleName;
  }
  
  /**
   * Specifies the name of resource bundle providing message templates.
   * 
   * @param inName Non-null name of Resource bundle containing message templates
   */
  public final void setResourceBundleName(String inName) {
  	bundleName = inName;
  }
  
  /**
   * Returns current name of component.
   * <b>The value of this property is set by doing one of two things:</b>
   * <ul>
   * <li>Explicitly invoking {@link #setComponentId(String) setComponentId()}</li>
   * or
   * <li>Specifying a value when creating a non-default Context instance</li>
   * </ul>
   * 
   * @return Name of component
   * @see #setComponentId(String)
   * @see #WmLoggerContext(String, String, String)
   * @see #getInstance(String, String, String)
   */
  public final String getComponentId() {
  	return compId;
  }

  /**
   * Sets the name of a component.
   * 
   * @param inId Non-null name of component
   * @see #getComponentId()
   */
  public final void setComponentId(String inId) {
  	compId = inId;
  }
  
  /**
   * Returns current name of sub-component.
   * <b>The value of this property is set by doing one of two things:</b>
   * <ul>
   * <li>Explicitly invoking {@link #setSubcomponentId(String) setSubcomponentId()}</li>
   * or
   * <li>Specifying a value when creating a non-default Context instance</li>
   * </ul>
   * 
   * @return Name of sub-component
   * @see #setSubcomponentId(String)
   * @see #WmLoggerContext(String, String, String)
   * @see #getInstance(String, String, String)
   */
  public final String getSubcomponentId() {
  	return subcompId;
  }

  /**
   * Sets the name of a sub-component.
   * 
   * @param inId Non-null name of sub-component
   * @see #getSubcomponentId()
   */
  public final void setSubcomponentId(String inId) {
  	subcompId = inId;
  }
    
  /**
   * Retrieves value associated with specified optional property in map, or null if
   * key does not exist in map.
   * 
   * @param inKey Key string for map entry
   * @return Mapped string value associated with inKey, or null
   */
  public final String getOptionalProperty(String inKey) {
  	return optionalProps.get(inKey);
  }
  
  /**
   * Retrieves all keys for currently-defined optional properties.
   * 
   * @return Non-null, but possibly empty, array of keys
   */
  public final String[] getOptionalPropertyKeys() {
  	// A snapshot: later map changes are not reflected, and key order follows HashMap iteration,
  	// which is unspecified.
  	return optionalProps.keySet().toArray(new String[optionalProps.size()]);  	
  }
  
  /**
   * Retrieves current set of optional context properties.
   * The returned instance is a reference to the actual properties map in use
   * by this {@link WmLoggerContext} instance.
   * 
   * @return Optional properties map (might be empty, but never null)
   * @see #getOptionalPropertyKeys()
   */
  public final Map<String, String> getOptionalProperties() {
  	// Live reference: entries added or removed through it change this context immediately.
  	return optionalProps;
  }
  
  /**
   * Sets optional property to a non-null instance.  To remove a
   * property, invoke the method with a null value, in
   * which case the key and any value are both removed from
   * the properties map.
   * 
   * @param inKey Key string to use when retrieving
   * @param inValue String to map to inKey
   */
  public final void setOptionalProperty(String inKey, String inValue) {
  	// A null value means remove, so a key can never be stored with a null value through this
  	// method.
  	if (inValue == null) {
  		// Removing a key that is not present leaves the map unchanged.
  		if (optionalProps.containsKey(inKey)) optionalProps.remove(inKey);
  	}
  	else {
  		optionalProps.put(inKey, inValue);
  	}
  }
  
}
