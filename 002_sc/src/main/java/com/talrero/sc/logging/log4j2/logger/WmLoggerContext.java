package com.talrero.sc.logging.log4j2.logger;

/**
 * <p>A convenience POJO to store information about a journal logger or for that matter 
 * a state object that also needs to store and provide access to a journal logger.</p>
 */
public class WmLoggerContext {
	/** Key for {@code Properties} lookup of resource bundle name */
	public static final String	BUNDLE_NAME_PROP_KEY = "webm.logger.resource.bundle.name";
	/** Key for {@code Properties} lookup of Component ID */
	public static final String	COMP_ID_PROP_KEY = "webm.logger.component.id";
	/** Key for {@code Properties} lookup of SubComponent ID */
	public static final String	SUBCOMP_ID_PROP_KEY = "webm.logger.subcomponent.id";
	
	static final String			BUNDLE_NAME_DEFAULT = "";
	static final String			COMP_ID_DEFAULT = "";
	static final String			SUBCOMP_ID_DEFAULT = "";
	
	private String				bundleName;
	private String				compId;
	private String				subcompId;
	private ClassLoader			resourceLoader;
	
	/** Private CTOR */
	private WmLoggerContext() {
		// The cast is required because a bare null would match both the ClassLoader and the Class
		// constructor. setResourceLoader ignores null, so the loader stays null.
		this("", "", "", (ClassLoader)null);
	}// end CTOR()
	
	/**
	 * CTOR with context values
	 * @param inBundleName	Resource bundle name, or default message text if none used
	 * @param inCompId		Component ID
	 * @param inSubcompId	Sub-Component ID, if in use
	 * @param inLoader		<code>ClassLoader</code> for resolving resources
	 */
	private WmLoggerContext(String inBundleName, String inCompId, String inSubcompId, ClassLoader inLoader) {
		// The strings are stored as given, including null.
		setResourceBundleName(inBundleName);
		setComponentId(inCompId);
		setSubcomponentId(inSubcompId);
		setResourceLoader(inLoader);
	}// end CTOR()
	
	/**
	 * CTOR with context values
	 * @param inBundleName	Resource bundle name, or default message text if none used
	 * @param inCompId		Component ID
	 * @param inSubcompId	Sub-Component ID, if in use
	 * @param inClass		Class whose <code>ClassLoader</code> is used for resolving resources
	 */
	private WmLoggerContext(String inBundleName, String inCompId, String inSubcompId, Class<?> inClass) {
		setResourceBundleName(inBundleName);
		setComponentId(inCompId);
		setSubcomponentId(inSubcompId);
		// A null class leaves the loader unset, the same result as passing a null ClassLoader.
		if(inClass != null) this.setResourceLoader(inClass.getClassLoader());
	}// end CTOR()
	
	/**
	 * @return	{@code WmLoggerContext} with default values
	 */
	public static final WmLoggerContext getInstance() {
		// Returns a new mutable instance on every call, so callers never share state.
		return (new WmLoggerContext());
	}// end getInstance()
	
	/**
	 * 
	 * @param inBundleName	Resource bundle name, or default message text if none used
	 * @param inCompId		Component ID
	 * @param inSubcompId	Sub-Component ID, if in use
	 * @param inLoader		<code>ClassLoader</code> for resolving resources
	 * @return	WmLoggerContext instance populated with values
	 */
	public static final WmLoggerContext getInstance(String inBundleName, String inCompId, 
			String inSubcompId, ClassLoader inLoader) {
		// Callers passing a literal null loader must cast it, because otherwise this overload and
		// the Class overload below are ambiguous.
		return (new WmLoggerContext(inBundleName, inCompId, inSubcompId, inLoader));
	}// end getInstance()
	
	/**
	 * 
	 * @param inBundleName	Resource bundle name, or default message text if none used
	 * @param inCompId		Component ID
	 * @param inSubcompId	Sub-Component ID, if in use
	 * @param inClass		Class to be used for resolving resources (will consult its
	 * 		{@code ClassLoader}).
	 * @return	WmLoggerContext instance populated with values
	 */
	public static final WmLoggerContext getInstance(String inBundleName, String inCompId, 
			String inSubcompId, Class<?> inClass) {
		return (new WmLoggerContext(inBundleName, inCompId, inSubcompId, inClass));
	}// end getInstance()
	
	/** @return	resourceBundleName String value */
	public final String getResourceBundleName() { return bundleName; }
	/** @param	inName	Resource bundle name, or default message text if none used */
	public final void setResourceBundleName(String inName) { bundleName = inName; }
	
	/** @return	{@code ClassLoader} for this 'log message properties' set */
	public final ClassLoader getResourceLoader() { return (resourceLoader); }
	/** @param	inLoader	{@code ClassLoader} for this 'log message properties' set. */
	public final void setResourceLoader(ClassLoader inLoader) { 
		// null is ignored, so once a loader has been set it cannot be cleared through this setter.
		if(inLoader != null) resourceLoader = inLoader;  
	}// end setResourceLoader()
	
	/** @return	Component ID */
	public final String getComponentId() { return compId; }
	/** @param	inId  Component ID */
	public final void setComponentId(String inId) { compId = inId; }
	
	/** @return	Subcomponent ID */
	public final String getSubcomponentId() { return subcompId; }
	/** @param	inId  Sub-Component ID, if in use */
	public final void setSubcomponentId(String inId) { subcompId = inId; }
	
}// end class WmLoggerContext
