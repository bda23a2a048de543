/*
 * Builds WmJournalLogger instances that share the event source, base logger name and key-in-text
 * flag of one LoggerFactoryContext. Each create call derives a fresh MessageFactoryContext from
 * that factory context, fills in the component, sub-component and resource bundle or loader, and
 * hands it to the WmJournalLogger constructor, in two overloads together with extra logger names.
 * A factory holds no other state, and each getInstance call returns a new factory.
 */
package com.talrero.sc.logging.log4j2.logger;

import com.talrero.sc.logging.log4j2.message.MessageFactoryContext;

public class WmLoggerFactory {
    private LoggerFactoryContext factoryCtx;

    private WmLoggerFactory() {
        this(null);
    }

    private WmLoggerFactory(LoggerFactoryContext inCtx) {
        // A null context falls back to the global LoggerFactoryContext.
        factoryCtx = inCtx == null ? LoggerFactoryContext.getGlobalInstance() : inCtx;
    }

    public static final WmLoggerFactory getInstance() {
        return new WmLoggerFactory();
    }

    public static final WmLoggerFactory getInstance(LoggerFactoryContext inCtx) {
        return new WmLoggerFactory(inCtx);
    }

    public final WmJournalLogger create(String inBundleName, ClassLoader inLoader, String inComponentId, String inSubcomponentId) {
        MessageFactoryContext mfCtx = messageFactoryContextFrom(factoryCtx);

        mfCtx.setComponentId(inComponentId);
        mfCtx.setSubcomponentId(inSubcomponentId);
        // A null or empty bundle name leaves the bundle name unset, so MessageFactoryContext
        // reports it as an empty string; setResourceLoader records only a non-null loader.
        if (inBundleName != null && inBundleName.length() > 0) {
            mfCtx.setResourceBundle(inBundleName, inLoader);
        } else {
            mfCtx.setResourceLoader(inLoader);
        }

        return new WmJournalLogger(mfCtx);
    }

    public final WmJournalLogger create(WmLoggerContext inCtx) {
        MessageFactoryContext mfCtx = messageFactoryContextFrom(factoryCtx);

        mfCtx.setComponentId(inCtx.getComponentId());
        mfCtx.setSubcomponentId(inCtx.getSubcomponentId());
        // Unlike the four-argument overload, the bundle name is set here even when null or empty;
        // a null loader is still ignored by setResourceLoader.
        mfCtx.setResourceBundle(inCtx.getResourceBundleName(), inCtx.getResourceLoader());

        return new WmJournalLogger(mfCtx);
    }

    public final WmJournalLogger create(String inBundleName, ClassLoader inLoader, String inComponentId, String inSubcomponentId, String[] inAddlLoggers) {
        MessageFactoryContext mfCtx = messageFactoryContextFrom(factoryCtx);

        mfCtx.setComponentId(inComponentId);
        mfCtx.setSubcomponentId(inSubcomponentId);
        mfCtx.setResourceBundle(inBundleName, inLoader);

        return new WmJournalLogger(mfCtx, inAddlLoggers);
    }

    public final WmJournalLogger create(WmLoggerContext inCtx, String[] inAddlLoggers) {
        MessageFactoryContext mfCtx = messageFactoryContextFrom(factoryCtx);

        mfCtx.setComponentId(inCtx.getComponentId());
        mfCtx.setSubcomponentId(inCtx.getSubcomponentId());
        mfCtx.setResourceBundle(inCtx.getResourceBundleName(), inCtx.getResourceLoader());

        return new WmJournalLogger(mfCtx, inAddlLoggers);
    }

    /**
     * Copies only the factory-wide fields; component, sub-component, bundle and optional
     * properties start unset in the returned context, so settings made for one logger never reach
     * another.
     */
    private static MessageFactoryContext messageFactoryContextFrom(LoggerFactoryContext inLoggrCtx) {
        MessageFactoryContext returnCtx = MessageFactoryContext.getInstance(
                inLoggrCtx.getEventSourceId(),
                inLoggrCtx.getEventSourceType(),
                inLoggrCtx.getBaseLoggerName());

        returnCtx.setMessageToStringIncludesMessageKey(inLoggrCtx.getEventToStringIncludesMessageKey());

        return returnCtx;
    }
}
