package com.talrero.sc.logging.log4j;

/**
 * A type used to create appropriate Loggers.  Intended to ensure that {@link WmJournalLogger}
 * instances are always created using a {@link LoggerContext context} instance.
 * 
 * <P><B>Note:</B> If this API is used to create Loggers in addition to returned ones,
 * additional Loggers must be listed into the caller-provided or global {@link LoggerContext context}
 * before invoking any <code>create()</code> method that accepts additional Logger names.
 *
 * @see WmJournalLogger
 * @see LoggerContext
 *
 */
public class WmLoggerFactory {

  /**
   * Never null after construction: a null argument is replaced by the global context.
   */
  private LoggerFactoryContext factoryCtx;

  /**
   * Creates an instance using the global {@link LoggerFactoryContext}.
   */
  private WmLoggerFactory() {
  	// Null selects the global factory context.
  	this(null);
  }

  /**
   * Creates an instance using the specified {@link LoggerFactoryContext},
   * or the global one if that is null.
   */
  private WmLoggerFactory(LoggerFactoryContext inCtx) {
  	// The global context is fetched once here, and this factory keeps that reference for its
  	// lifetime.
  	factoryCtx = (inCtx == null ? LoggerFactoryContext.getGlobalInstance() : inCtx);
  }

  /**
   * Retrieves an instance that uses the global {@link LoggerFactoryContext}.
   * Each call creates a new instance.
   * 
   * @return New factory instance
   */
  public static final WmLoggerFactory getInstance() {
  	// Cheap per-call instance; factories built this way share only the global context they look
  	// up.
  	return new WmLoggerFactory();
  }
  
  /**
   * Retrieves an instance that uses the specified parent {@link LoggerContext} context.
   * Each call creates a new instance.
   * 
   * @param inCtx Log4j category context to be used by this Logger
   * @return New factory instance
   */
  public static final WmLoggerFactory getInstance(LoggerContext inCtx) {
  	// Wraps the LoggerContext in a new LoggerFactoryContext on every call, so two factories built
  	// from the same LoggerContext do not share a factory context object.
  	return new WmLoggerFactory(new LoggerFactoryContext(inCtx));
  }

  /**
   * Retrieves an instance that uses the specified {@link LoggerFactoryContext}.
   * Each call creates a new instance.
   * 
   * @param inCtx Log4j category context to be used by this Logger
   * @return New factory instance
   */
  public static final WmLoggerFactory getInstance(LoggerFactoryContext inCtx) {
  	// Passing null here is equivalent to getInstance().
  	return new WmLoggerFactory(inCtx);
  }
  
  /**
   * Create a new {@link WmJournalLogger} instance, using {@link LoggerContext}-specified base name.
   * 
   * <p>All arguments must be non-null, (or method throws a {@link NullPointerException NullPointerException}.
   * 
   * <p><B>IMPORTANT:</B> This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. Each Logger instance created by this method
   * shares a common fully-qualified base name.
   * 
   * @param inBundleName Non-null name of base name of the Logger resource bundle (a.k.a. "component")
   * @param inComponentId Non-null subdirectory path relative to the "base Logger" (a.k.a. "subcomponent")
   * @param inSubcomponentId Non-null identifier used at end of dot-delimited name (a.k.a. "category")
   * @return Newly created {@link WmJournalLogger} instance
   */
  public final WmJournalLogger create(String inBundleName, String inComponentId, String inSubcomponentId) {
  	// Same as the four-argument form with no class loader supplied.
  	return create(inBundleName, null, inComponentId, inSubcomponentId);
  }
  
  /**
   * Create a new {@link WmJournalLogger} instance, using {@link LoggerContext}-specified base name,
   * and no additional loggers.
   * 
   * <p>The parameter must be non-null, or method throws a {@link NullPointerException NullPointerException}.
   * 
   * <p><B>IMPORTANT:</B> This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. Each Logger instance created by this method
   * shares a common fully-qualified base name.
   * 
   * @param inCtx Non-null context containing current base name, resource bundle identifier, and Logger identifiers
   * @return Newly created {@link WmJournalLogger} instance
   */
  public final WmJournalLogger create(WmLoggerContext inCtx) {
  	// Neither a class loader nor additional loggers are passed; both go to the logger as null.
  	return new WmJournalLogger(factoryCtx, inCtx, null, null);
  }
  

  /**
   * Create a new {@link WmJournalLogger} instance, using {@link LoggerContext}-specified base name
   * and a resource loader specifying the expected location of the resource bundle.
   * 
   * <p>All arguments must be non-null, (or method throws a {@link NullPointerException NullPointerException}.
   * 
   * <p><B>IMPORTANT:</B> This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. Each Logger instance created by this method
   * shares a common fully-qualified base name.
   * 
   * @param inBundleName Non-null name of base name of the Logger resource bundle (a.k.a. "component")
   * @param inLoader Non-null resource loader specifying the location of the resource bundle.
   * @param inComponentId Non-null subdirectory path relative to the "base Logger" (a.k.a. "subcomponent")
   * @param inSubcomponentId Non-null identifier used at end of dot-delimited name (a.k.a. "category")
   * @return Newly created {@link WmJournalLogger} instance
   */
  public final WmJournalLogger create(String inBundleName, ClassLoader inLoader, String inComponentId, String inSubcomponentId) {
  	// All create variants pass the factory context captured at construction, so every logger from
  	// this factory uses the same context.
  	return new WmJournalLogger(factoryCtx, inBundleName, inLoader, inComponentId, inSubcomponentId);
  }
    
  /**
   * Create a new {@link WmJournalLogger} instance, using {@link LoggerContext}-specified base name
   * and a resource loader specifying the expected location of the resource bundle.
   * 
   * <p>All arguments must be non-null, (or method throws a {@link NullPointerException NullPointerException}.
   * 
   * <p><B>IMPORTANT:</B> This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. Each Logger instance created by this method
   * shares a common fully-qualified base name.
   * 
   * @param inCtx Non-null logger context for this context manager
   * @param inLoader Non-null resource loader specifying the location of the resource bundle.
   * @return Newly created {@link WmJournalLogger} instance
   */
  public final WmJournalLogger create(WmLoggerContext inCtx, ClassLoader inLoader) {
  	// Context-based form. Bundle and component names come from inCtx, not from separate arguments.
  	return new WmJournalLogger(factoryCtx, inCtx, inLoader);
  }

  /**
   * Create a new {@link WmJournalLogger} instance, using {@link LoggerContext}-specified base name,
   * as well as optional additional loggers.
   * 
   * <p>The first three arguments must be non-null, (or method throws a {@link NullPointerException NullPointerException}.
   * 
   * <p><B>IMPORTANT:</B> This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. Each Logger instance created by this method
   * shares a common fully-qualified base name.
   * 
   * @param inBundleName Non-null name of base name of the Logger resource bundle (a.k.a. "component")
   * @param inComponentId Non-null subdirectory path relative to the "base Logger" (a.k.a. "subcomponent")
   * @param inSubcomponentId Non-null identifier used at end of dot-delimited name (a.k.a. "category")
   * @param inAddlLoggers String array of additional Logger identifiers for JournalLogger
   * @return Newly created {@link WmJournalLogger} instance
   */
  public final WmJournalLogger create(String inBundleName, String inComponentId, String inSubcomponentId, String[] inAddlLoggers) {
  	// Same as the five-argument form with no class loader supplied.
  	return create(inBundleName, null, inComponentId, inSubcomponentId, inAddlLoggers);
  }
  
  /**
   * Create a new {@link WmJournalLogger} instance, using {@link LoggerContext}-specified base name,
   * as well as optional additional loggers.
   * 
   * <p>The first parameter must be non-null, (or method throws a {@link NullPointerException NullPointerException}.
   * 
   * <p><B>IMPORTANT:</B> This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. Each Logger instance created by this method
   * shares a common fully-qualified base name.
   * 
   * @param inCtx Non-null logger context for this context manager
   * @param inAddlLoggers String array of additional Logger identifiers for JournalLogger
   * @return Newly created {@link WmJournalLogger} instance
   */
  public final WmJournalLogger create(WmLoggerContext inCtx, String[] inAddlLoggers) {
  	// Context-based form with additional loggers and no class loader. The array is passed through
  	// unchecked, so null is forwarded as is.
  	return new WmJournalLogger(factoryCtx, inCtx, null, inAddlLoggers);
  }
    
  /**
   * Create a new {@link WmJournalLogger} instance, using {@link LoggerContext}-specified base name,
   * as well as optional additional loggers.
   * 
   * 
   * <p>The first two parameters must be non-null, (or method throws a {@link NullPointerException NullPointerException}.
   * 
   * <p><B>IMPORTANT:</B> This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. Each Logger instance created by this method
   * shares a common fully-qualified base name.
   * 
   * @param inBundleName Non-null name of base name of the Logger resource bundle (a.k.a. "component")
   * @param inLoader Non-null resource loader specifying the location of the resource bundle.
   * @param inComponentId Non-null subdirectory path relative to the "base Logger" (a.k.a. "subcomponent")
   * @param inSubcomponentId Non-null identifier used at end of dot-delimited name (a.k.a. "category")
   * @param inAddlLoggers String array of additional Logger identifiers for JournalLogger
   * @return Newly created {@link WmJournalLogger} instance
   */
  public final WmJournalLogger create(String inBundleName, ClassLoader inLoader, String inComponentId, String inSubcomponentId, String[] inAddlLoggers) {
  	// Full string-based form; the other string overloads end here.
  	return new WmJournalLogger(factoryCtx, inBundleName, inLoader, inComponentId, inSubcomponentId, inAddlLoggers);
  }
  
  /**
   * Create a new {@link WmJournalLogger} instance, using {@link LoggerContext}-specified base name,
   * a resource loader specifying the expected location of the resource bundle, as well as optional additional loggers.
   * 
   * <p>The first two parameters must be non-null, (or method throws a {@link NullPointerException NullPointerException}.
   * 
   * <p><B>IMPORTANT:</B> This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. Each Logger instance created by this method
   * shares a common fully-qualified base name.
   * 
   * @param inCtx Non-null logger context for this context manager
   * @param inLoader Non-null resource loader specifying the location of the resource bundle.
   * @param inAddlLoggers String array of additional Logger identifiers for JournalLogger
   * @return Newly created {@link WmJournalLogger} instance
   */
  public final WmJournalLogger create(WmLoggerContext inCtx, ClassLoader inLoader, String[] inAddlLoggers) {
  	// Full context-based form; combines a caller-supplied loader with the additional logger names.
  	return new WmJournalLogger(factoryCtx, inCtx, inLoader, inAddlLoggers);
  }
    
}
