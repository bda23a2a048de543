package com.talrero.sc.logging.log4j;

import java.util.Map;

/** 
 * Factory class for creating GlobalizedEvent instances.
 */
public class GlobalizedEventFactory
{
    /**
     * Shared instance returned by getInstance(). It is assigned once in the static block and never
     * replaced in this class.
     */
    static private GlobalizedEventFactory gDefaultFactory;
    static
    {
        // Building the default here makes LoggerFactoryContext.getInstance() run when this class
        // is first initialized. The shared factory keeps the context returned at that moment for
        // its whole lifetime.
        gDefaultFactory = new GlobalizedEventFactory();
    }
    
    /**
     * Assigned only in the constructor and never reassigned here. Every event this factory builds
     * takes its source type and id from this context.
     */
    private LoggerFactoryContext factoryCtx;

    /** 
     * Constructor for creating a default GlobalizedEventFactory.<br>
     * This constructor has private scope.  Use the static getInstance()
     * method to retrieve GlobalizedEventFactory instances.
     *
     * @see #getInstance
     */
    private GlobalizedEventFactory()
    {
        // The cast selects the context constructor. A null context there means the default
        // LoggerFactoryContext.
        this((LoggerFactoryContext)null);    
    }
    
    /** 
     * Constructor for a GlobalizedEventFactory bound to the given context.
     * If the context is null, the default LoggerFactoryContext is used.<br>
     * This constructor has private scope.  Use the static getInstance()
     * method to retrieve GlobalizedEventFactory instances.
     *
     * @see #getInstance
     */
    private GlobalizedEventFactory(LoggerFactoryContext inCtx)
    {
        // A null context is replaced by the global one. Every public route can therefore pass null
        // to ask for the default.
        this.factoryCtx = (inCtx == null) ? LoggerFactoryContext.getInstance() 
                                          : inCtx;
    }
    
    /** 
     * Returns the default GlobalizedEventFactory instance.
     */
    public static final GlobalizedEventFactory getInstance()
    {
        // Always returns the same object. Unlike the overloads that take a context, this builds no
        // new factory.
        return gDefaultFactory;    
    }  

    /** 
     * Static instance retrieval method for retrieving event factory
     * instances consistent with a specified context (converted internally to a
     * LoggerFactoryContext).
     *
     * @param inCtx  LoggerContext whose event source type, event source id
     *               and base logger name are used for generated events.<br>
     *               If null, a default LoggerFactoryContext is used.
     */
    public static final GlobalizedEventFactory getInstance(LoggerContext inCtx)
    {
        // Builds a new factory on every call, with nothing cached. Two calls with the same
        // LoggerContext give two distinct factories.
        return new GlobalizedEventFactory(convertContext(inCtx));
    }
    
    /**
     * Method for converting a LoggerContext to a LoggerFactoryContext
     */
    private static LoggerFactoryContext convertContext(LoggerContext inCtx)
    {
        // Maps a LoggerContext to the LoggerFactoryContext the constructor needs. The context
        // always comes from LoggerFactoryContext.getInstance; none is built here.
        LoggerFactoryContext returnCtx = null;
        
        // Use global/default context
        if (inCtx == null)
        {
            // A null LoggerContext goes straight to the global context. The constructor's own null
            // fallback is therefore not needed on this path.
            returnCtx = LoggerFactoryContext.getInstance();    
        }
        // Derive a context specific to the passed logger context
        else
        {
            String type = inCtx.getEventSourceType();
            String id = inCtx.getEventSourceId();
            String base = inCtx.getBaseLoggerName();
            
            // Only the event source id, source type and base logger name carry over, and the
            // fourth argument is passed as null. Null values from the LoggerContext getters are
            // passed on unchanged.
            returnCtx = LoggerFactoryContext.getInstance(id, type, base, null);
        }
        return returnCtx;
    }

    /** 
     * Static instance retrieval method for retrieving event factory
     * instances consistent with a specified context.
     *
     * @param inCtx  LoggerFactoryContext defining the event source details
     *               of generated events.<br>
     *               If null, a default LoggerFactoryContext is used.  This
     *               will result in GlobalizedEvents that have contextual
     *               details identical to the default factory.
     */
    public static final GlobalizedEventFactory getInstance(
                                                   LoggerFactoryContext inCtx)
    {
        // Builds a new factory on every call, with no caching. A null context falls back to the
        // default in the constructor.
        return new GlobalizedEventFactory(inCtx);
    }
    
    /**
     * Key-only form: no bundle, class loader, substitutions, component ids, throwable or
     * properties. Like every overload here, it passes keyIsMessage as false. Only the
     * nine-argument create can mark the key as literal message text.
     */
    public final GlobalizedEvent create(String inMessageKey)
    {
        // The first argument is cast to ClassLoader so the call states its target type. Callers of
        // the shorter public overloads should cast a null class loader the same way. A bare null
        // as the first of three or more arguments matches several overloads of the same length and
        // does not compile.
        return create((ClassLoader)null, // classloader
                      null, // names of resource bundle
                      inMessageKey,
                      null, // no subsititutions
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      null, // no extended info map
                      false); // key is not the message

    }
    /**
     * The single substitution is wrapped in a one-element array. A null argument therefore becomes
     * one null substitution, {null}, not the null array that the key-only form passes for "no
     * substitutions".
     */
    public final GlobalizedEvent create(String inMessageKey, 
                                        Object inMsgSubstitution)
    {
        return create((ClassLoader)null, // classloader
                      null, // names of resource bundle
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      null, // no extended info map
                      false); // key is not the message

    }
    /**
     * The array is handed on as given. A null array means no substitutions, and an empty array is
     * passed through as empty.
     */
    public final GlobalizedEvent create(String inMessageKey, 
                                        Object[] inMsgSubstitutions)
    {
        return create((ClassLoader)null, // classloader
                      null, // names of resource bundle
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
   /**
    * (bundle, key, one substitution). A Throwable or Map given as the third argument selects the
    * Throwable or Map overload instead, so it is not wrapped as a substitution.
    */
   public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
    /**
     * Overload resolution prefers String over Object, so a call with two String arguments lands
     * here and not in the (key, substitution) form. The first String is then read as the bundle
     * base name and the second as the key. To pass one String substitution with no bundle, cast it
     * to Object or use the Object[] form.
     */
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
    /**
     * Component and sub-component ids follow the single substitution. The substitution is wrapped
     * in a one-element array as in the shorter forms, so null becomes {null}.
     */
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        String inComponentId,
                                        String inSubComponentId)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
    /**
     * With no substitutions, a null array is passed, not an array holding one null. Only the
     * component and sub-component ids are added to the (bundle, key) form.
     */
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        String inComponentId,
                                        String inSubComponentId)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        String inComponentId,
                                        String inSubComponentId)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
    /**
     * In the ClassLoader forms, the loader is passed through for resolving the bundle. A null
     * loader gives the event the same value that the forms without a loader pass.
     */
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
   public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        String inComponentId,
                                        String inSubComponentId)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
   /**
    * The ClassLoader variant of the (bundle, key, one substitution, ids) form. The same
    * one-element wrapping applies.
    */
   public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        String inComponentId,
                                        String inSubComponentId)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      null, // no extended info map
                      false);
    }
   public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        String inComponentId,
                                        String inSubComponentId)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      null, // no extended info map
                      false);
    }

   /**
    * The throwable's localized message is used as the message key, with no bundle, and
    * keyIsMessage stays false, so the text is handled as a key. A null throwable gives a null key.
    * So does a throwable whose localized message is null.
    */
   public final GlobalizedEvent create(Throwable inThrowable)
    {
        String msg = (inThrowable == null) ? null 
                                           : inThrowable.getLocalizedMessage();
        return create((ClassLoader)null, // classloader
                      null, // names of resource bundle
                      msg,  // localized throwable message used as key
                      null, // no subsititutions
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      null, // no extended info map
                      false); // key is not the message

    }
    /**
     * Wraps one substitution together with a throwable. If the substitution is declared as a
     * String, this method is not chosen, because the (bundle, key, throwable) form wins
     * resolution.
     */
    public final GlobalizedEvent create(String inMessageKey, 
                                        Object inMsgSubstitution,
                                        Throwable inThrowable)
    {
        return create((ClassLoader)null, // classloader
                      null, // names of resource bundle
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      null, // no extended info map
                      false); // key is not the message

    }
    /**
     * The array is passed through as given with the throwable. A null array means no
     * substitutions.
     */
    public final GlobalizedEvent create(String inMessageKey, 
                                        Object[] inMsgSubstitutions,
                                        Throwable inThrowable)
    {
        return create((ClassLoader)null, // classloader
                      null, // names of resource bundle
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      null, // no extended info map
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        Throwable inThrowable)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      null, // no extended info map
                      false);
    }
    /**
     * A (String, String, Throwable) call resolves here and not to the (key, substitution,
     * throwable) form, because String is more specific than Object. A String substitution given
     * with a throwable is therefore taken as the message key, and the real key becomes the bundle
     * base name.
     */
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Throwable inThrowable)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      null, // no extended info map
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        Throwable inThrowable)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      null, // no extended info map
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      null, // no extended info map
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      null, // no extended info map
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      null, // no extended info map
                      false);
    }
    /**
     * The ClassLoader and bundle are passed through with the throwable. Substitutions, component
     * ids and properties stay null.
     */
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Throwable inThrowable)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      null, // no extended info map
                      false);
    }
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        Throwable inThrowable)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      null, // no extended info map
                      false);
    }
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        Throwable inThrowable)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      null, // no extended info map
                      false);
    }
   public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      null, // no extended info map
                      false);
    }
   public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      null, // no extended info map
                      false);
    }
   public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      null, // no extended info map
                      false);
    }

/*
 * Methods with extended info Map as extra, optional parameter
 */

    public final GlobalizedEvent create(String inMessageKey,
                                        Map<String, String> inOptProps)
    {
        // A Map passed right after the key arrives here as optional properties, not as a single
        // substitution, because Map is more specific than Object. To substitute a Map into the
        // message, wrap it in an Object[] yourself.
        return create((ClassLoader)null, // classloader
                      null, // names of resource bundle
                      inMessageKey,
                      null, // no subsititutions
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      inOptProps,
                      false); // key is not the message

    }
    public final GlobalizedEvent create(String inMessageKey, 
                                        Object inMsgSubstitution,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      null, // names of resource bundle
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      inOptProps,
                      false); // key is not the message

    }
    public final GlobalizedEvent create(String inMessageKey, 
                                        Object[] inMsgSubstitutions,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      null, // names of resource bundle
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      inOptProps,
                      false);
    }
   /**
    * Same wrapping as the form without a Map: one substitution becomes a one-element array. A null
    * Map means no extra properties.
    */
   public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      inOptProps,
                      false);
    }
    /**
     * A (String, String, Map) call resolves here, so both Strings are read as bundle name and key.
     * This beats the (key, substitution, Map) form and the (bundle, key, substitution) form,
     * because String and Map are each more specific than Object.
     */
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      inOptProps,
                      false);
    }
    /**
     * The ClassLoader, bundle and key go through with the properties map. Everything else stays
     * null, and keyIsMessage is false.
     */
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      null, // no throwable
                      inOptProps,
                      false);
    }
   public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      inOptProps,
                      false);
    }
   public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      inComponentId,
                      inSubComponentId,
                      null, // no throwable
                      inOptProps,
                      false);
    }

    /**
     * Same key derivation as the throwable-only form: the localized message becomes the key, and
     * it is null when the throwable or its message is null. The properties map is passed through
     * unchanged.
     */
    public final GlobalizedEvent create(Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        String msg = (inThrowable == null) ? null 
                                           : inThrowable.getLocalizedMessage();
        return create((ClassLoader)null, // classloader
                      null, // no names for resource bundle
                      msg,  // localized throwable message used as key
                      null, // no subsititutions
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      inOptProps,
                      false);
    }
    /**
     * As with the form without a Map: a substitution declared as a String sends the call to the
     * (bundle, key, throwable, Map) overload instead.
     */
    public final GlobalizedEvent create(String inMessageKey, 
                                        Object inMsgSubstitution,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      null, // names of resource bundle
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      inOptProps,
                      false); // key is not the message

    }
    public final GlobalizedEvent create(String inMessageKey, 
                                        Object[] inMsgSubstitutions,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      null, // names of resource bundle
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      inOptProps,
                      false);
    }
    /**
     * Same resolution rule as the three-argument form: a (String, String, Throwable, Map) call
     * comes here, and the first String is taken as the bundle base name.
     */
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create((ClassLoader)null, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      inOptProps,
                      false);
    }
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      null, // no component id
                      null, // no sub-component id
                      inThrowable,
                      inOptProps,
                      false);
    }
   public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      null, // no msg substitutions
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      inOptProps,
                      false);
    }
   public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object inMsgSubstitution,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      new Object[] { inMsgSubstitution },
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      inOptProps,
                      false);
    }
   /**
    * The most complete overload before the nine-argument create. It differs from that one only in
    * fixing keyIsMessage to false.
    */
   public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps)
    {
        return create(inResourceClassLoader, // classloader
                      inBundleBaseName,
                      inMessageKey,
                      inMsgSubstitutions,
                      inComponentId,
                      inSubComponentId,
                      inThrowable,
                      inOptProps,
                      false);
    }

  
  /**
    * Creates a new GlobalizedEvent carrying the event source type and id
    * of this factory's context.
    *
    * @param inResourceClassLoader  ClassLoader used for resolving the
    *                               resource bundle (may be null).
    * @param inBundleBaseName       Base name of the resource bundle used for
    *                               the message (may be null).
    * @param inMessageKey           Key of the message.
    * @param inMsgSubstitutions     Array of objects substituted into the
    *                               message (may be null).
    * @param inComponentId          Component id of the event (may be null).
    * @param inSubComponentId       Sub-component id of the event (may be
    *                               null).
    * @param inThrowable            Throwable associated to the event (may be
    *                               null).
    * @param inOptProps             Map of adjunct properties associated to
    *                               the event (may be null).
    * @param keyIsMessage           If true, the inMessageKey is itself the
    *                               message.
    *
    * @return New GlobalizedEvent
    */
    public final GlobalizedEvent create(ClassLoader inResourceClassLoader,
                                        String inBundleBaseName,
                                        String inMessageKey,
                                        Object[] inMsgSubstitutions,
                                        String inComponentId,
                                        String inSubComponentId,
                                        Throwable inThrowable,
                                        Map<String, String> inOptProps,
                                        boolean keyIsMessage)
    {
        // The event takes only the source type, the source id and the message-key display flag
        // from the context. The base logger name that convertContext put into the context does not
        // reach the event from here. The three getters are read on every call, not cached in the
        // factory. Every overload ends up here, so this is the one place that decides how events
        // are built.
        return new GlobalizedEvent(factoryCtx.getEventSourceType(),
                                   factoryCtx.getEventSourceId(),
                                   inResourceClassLoader,
                                   inBundleBaseName,
                                   inMessageKey,
                                   inMsgSubstitutions,
                                   inComponentId,
                                   inSubComponentId,
                                   inThrowable,
                                   inOptProps,
                                   keyIsMessage,
                                   factoryCtx.getEventToStringIncludesMessageKey());
    }

}
