/*
 * Creates auditing configuration objects and reads, writes, lists and deletes auditing
 * configuration files through the ConfigurationAgent, always under the "auditing" subdirectory.
 * The factory methods return blank objects, objects built from a DOM node, or objects built from
 * given values on a fresh document from a new DocHelper. Files are stored as serialized DOM
 * documents; on reading they are parsed back and the root element becomes a config. All instances
 * share one static configuration listener, created by the first constructor. Writes are bracketed
 * by pausing and resuming that listener: always in addAndSaveNewConfig, and in writeAuditingConfig
 * when skipConfigListener is true.
 */
package com.talrero.sc.auditing.config;

import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAltOutputConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;
import com.talrero.sc.auditing.queue.WmQueueProvider;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.xml.DocHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Implementation of Auditing Configurator.
 */

public class WmAuditingConfigurator implements IWmAuditingConfigurator
{
    /**
     * Every path handed to the agent is relative to this directory, e.g. fileName "a.xml" becomes
     * "auditing/a.xml".
     */
    public static final String AUDITING_SUBDIR = "auditing";
    /**
     * Read by readSqlCodes(), which resolves it to "auditing/transient.sql.errors.xml".
     */
    public static final String SQL_CODES_FILE = "transient.sql.errors.xml";
    static final String FS = "/";
    /**
     * Fetched once in the constructor, which fails with code 4001 if the agent returns null.
     */
    private ConfigurationAgent _cfgAgent;
    /**
     * Shared by all configurators and never replaced once set, so a pause made through one
     * instance is seen by every other instance.
     */
    private static AuditConfigurationListener _cfgListener = null;
    /**
     * Supplies the logger for the debug messages that record each target path read, written,
     * deleted or listed.
     */
    private PackageJournalLogger _pjl;

    /** Constructor */
    public WmAuditingConfigurator() throws WmAuditConfigException
    {
        _pjl = new PackageJournalLogger();

        _cfgAgent = ConfigurationAgent.getInstance();
        if (_cfgAgent == null)
            throw new WmAuditConfigException("4001", this.getClass());
        // Locking on the class makes the null check and the creation one step, so concurrent
        // constructors cannot each create a listener.
        synchronized (WmAuditingConfigurator.class)
        {
            if (_cfgListener == null)
                _cfgListener = new AuditConfigurationListener(_cfgAgent);
        }
    }

    public IWmAuditingConfig createAuditingConfig()
    throws WmAuditConfigException
    {
        return new WmAuditingConfig();
    }

    public IWmAuditingConfig createAuditingConfig(Node node)
    throws WmAuditConfigException
    {
        return new WmAuditingConfig(node);
    }

    /**
     * A new helper per call, so no helper state carries over between operations.
     */
    private DocHelper getDocHelper()
    {
        return new DocHelper();
    }

    public IWmAuditingConfig createAuditingConfig(String serverId,
        IWmDestinationConfig[] dests, int dfltMaxQSize,
        long readTimeoutMsecs, IWmQueueConfig[] queues,
        IWmLoggerConfig[] loggers)
    throws WmAuditConfigException
    {
        return new WmAuditingConfig(getDocHelper().newDocument(),
            serverId, dests, dfltMaxQSize,
            readTimeoutMsecs, queues, loggers);
    }

    public IWmRolloverConfig createRolloverConfig()
    throws WmAuditConfigException
    {
        return new WmRolloverConfig();
    }

    public IWmDestinationConfig createDestinationConfig()
    throws WmAuditConfigException
    {
        return new WmDestinationConfig();
    }

    public IWmDestinationConfig createDestinationConfig(Node node)
    throws WmAuditConfigException
    {
        return new WmDestinationConfig(node);
    }

    public IWmDestinationConfig createDestinationConfig(String dName,
        String uri, IWmRolloverConfig roCfg)
    throws WmAuditConfigException
    {
        // The single rollover config is wrapped in a one-element array so both overloads build
        // through the same constructor.
        return new WmDestinationConfig(getDocHelper().newDocument(),
            dName, uri, new IWmRolloverConfig[]{roCfg});
    }

    public IWmDestinationConfig createDestinationConfig(String dName,
        String uri, IWmRolloverConfig[] roCfg)
    throws WmAuditConfigException
    {
        return new WmDestinationConfig(getDocHelper().newDocument(),
            dName, uri, roCfg);
    }

    public IWmQueueConfig createQueueConfig()
    throws WmAuditConfigException
    {
        return new WmQueueConfig();
    }

    /**
     * Any exception from the provider constructor becomes code 4019 with its cause kept; this
     * method declares no throws clause, so WmAuditConfigException must be unchecked.
     */
    public IWmQueueProvider createQueueProvider()
    {
        IWmQueueProvider qp = null;
        try
        {
            qp = new WmQueueProvider();
        }
        catch (Exception e)
        {
            throw new WmAuditConfigException("4019", e.getMessage(), e, this.getClass());
        }
        return qp;
    }
    public IWmQueueProvider createQueueProvider(IWmQueueProvider.QueueProviderType qt,
        String URI, int numReaderThreads)
    throws WmAuditConfigException
    {
        // Same as the four-argument overload with a null local queue name.
        return this.createQueueProvider(qt, URI, numReaderThreads, null);
    }

    public IWmQueueProvider createQueueProvider(IWmQueueProvider.QueueProviderType qt,
       String URI, int numReaderThreads, String localQueueName)
    throws WmAuditConfigException
    {
        IWmQueueProvider qp = null;
        try
        {
            qp = new WmQueueProvider(qt, URI, numReaderThreads, localQueueName);
        }
        catch (Exception e)
        {
            throw new WmAuditConfigException("4019", e.getMessage(), e, this.getClass());
        }
        return qp;
    }
    public IWmQueueConfig createQueueConfig(Node node)
    throws WmAuditConfigException
    {
        return new WmQueueConfig(node);
    }

    public IWmQueueConfig createQueueConfig(String dName,
        String qName, IWmQueueConfig.QueueType qType)
    throws WmAuditConfigException
    {
        // The constructor takes the queue name before the destination name, the reverse of this
        // method's parameter order.
        return new WmQueueConfig(getDocHelper().newDocument(),
            qName, dName, qType);
    }

    public IWmQueueConfig createQueueConfig(String dName,
        String qName, IWmQueueConfig.QueueType qType, int wrtMaxQSize,
        int redMaxQSize, int redRetryCount, long redRetryWait)
    throws WmAuditConfigException
    {
        // Same as the next overload except that the queue provider passed on is null.
        return new WmQueueConfig(getDocHelper().newDocument(),
            qName, dName, qType, wrtMaxQSize, redRetryCount,
            redRetryWait, null);
    }

    public IWmQueueConfig createQueueConfig(String dName,
        String qName, IWmQueueConfig.QueueType qType, int wrtMaxQSize,
        int redMaxQSize, int redRetryCount, long redRetryWait, IWmQueueProvider prov)
        throws WmAuditConfigException
    {
        return new WmQueueConfig(getDocHelper().newDocument(),
            qName, dName, qType, wrtMaxQSize, redRetryCount,
            redRetryWait, prov);
    }

    public IWmLoggerConfig createLoggerConfig()
    throws WmAuditConfigException
    {
        return new WmLoggerConfig();
    }

    public IWmLoggerConfig createLoggerConfig(Node node)
    throws WmAuditConfigException
    {
        return new WmLoggerConfig(node);
    }

    public IWmLoggerConfig createLoggerConfig(String loggerName,
        String targetName, String qName, boolean enabled)
    throws WmAuditConfigException
    {
        return new WmLoggerConfig(getDocHelper().newDocument(),
            loggerName, targetName, qName, enabled);
    }

    public IWmAltOutputConfig createAltOutputConfig(IWmAltOutputConfig.AltDestination inAltDest,
        String inSourceId, String inDelimStr)
    throws WmAuditConfigException
    {
        return new WmAltOutputConfig(getDocHelper().newDocument(),
            inAltDest, inSourceId, inDelimStr);
    }

    public IWmAltOutputConfig createAltOutputConfig(IWmAltOutputConfig.AltDestination inAltDest,
        String inSourceId, String inFldDelimStr, String inRecDelimStr)
    throws WmAuditConfigException
    {
        return new WmAltOutputConfig(getDocHelper().newDocument(),
            inAltDest, inSourceId, inFldDelimStr, inRecDelimStr);
    }

    public IWmAltOutputConfig createAltOutputConfig(IWmAltOutputConfig.AltDestination inAltDest,
        String inSourceId)
    throws WmAuditConfigException
    {
        return new WmAltOutputConfig(getDocHelper().newDocument(),
            inAltDest, inSourceId);
    }

    /**
     * Adds a destination and queue (both optional) and a required logger to the running auditing
     * system, then saves the whole resulting live configuration to the file.
     */
    public IWmAuditingConfig addAndSaveNewConfig(String fileName,
        IWmLoggerConfig lCfg, IWmQueueConfig qCfg,
        IWmDestinationConfig dCfg)
    throws WmAuditConfigException
    {
        IWmAuditingConfig aCfg = null;
        // The argument checks come before any runtime change, so a rejected call, code 4017,
        // leaves the system untouched.
        if (fileName == null || fileName.length() == 0)
            throw new WmAuditConfigException("4017",
                new Object[]{"fileName"}, this.getClass());
        if (lCfg == null)
            throw new WmAuditConfigException("4017",
                new Object[]{"fileName"}, this.getClass());

        // The administrator must be a WmAuditingImpl; any other type fails this cast with a
        // ClassCastException.
        WmAuditingImpl auditImpl = (WmAuditingImpl)
            WmAuditingComponent.getAdministrator();
        // New parts can only be added to a started auditing system; otherwise code 4018.
        if (!auditImpl.isAuditingStarted())
            throw new WmAuditConfigException("4018", this.getClass());

        // The listener stays paused through the additions and the file write; the finally block
        // resumes it even when a validation, start or write throws.
        _cfgListener.pauseListener(_cfgAgent);
        try
        {
            // Each part is validated just before it is started, in the order destination, queue,
            // logger; parts started before a later failure are not removed by this method.
            if (dCfg != null)
            {
                dCfg.validate();
                auditImpl.addAndStartNewDestination(dCfg);
            }
            if (qCfg != null)
            {
                qCfg.validate();
                auditImpl.addAndStartNewQueue(qCfg);
            }
            lCfg.validate();
            auditImpl.addAndStartNewLogger(lCfg);

            // At this point, the new configuration has already been
            // validated in the above calls, so just write out the
            // configuration.
            aCfg = auditImpl.getConfiguration();
            // The saved file holds the full configuration returned by the administrator, not only
            // the three parts passed in.
            this.writeValidatedConfig((WmAuditingConfig)aCfg, fileName);
            return aCfg;
        }
        finally
        {
            _cfgListener.resumeListener(_cfgAgent);
        }
    }

    /**
     * Acts on the shared static listener, so it affects every configurator instance until
     * resumeListener() is called.
     */
    public void pauseListener()
    {
        _cfgListener.pauseListener(_cfgAgent);
    }

    public void resumeListener()
    {
        _cfgListener.resumeListener(_cfgAgent);
    }

    /* package */ boolean isListenerPaused()
    {
        return _cfgListener.isPaused();
    }

    private void writeValidatedConfig(WmAuditingConfig aCfg, String fileName)
    throws WmAuditConfigException
    {
        try
        {
            // Any failure in serializing, logging or writing is reported as code 4003 naming the
            // file, with the original exception as cause.
            byte[] data = this.getDocHelper().docToBytes(aCfg.getDocument());
            String target = AUDITING_SUBDIR + FS +  fileName;
            _pjl.getLogger().debug("4012", target);
            _cfgAgent.write(target, data);
        }
        catch (Exception e)
        {
            throw new WmAuditConfigException("4003", fileName, e, this.getClass());
        }
    }

    public void writeAuditingConfig(IWmAuditingConfig cfg, String fileName)
    throws WmAuditConfigException
    {
        writeAuditingConfig(cfg, fileName, false);
    }

    public void writeAuditingConfig(IWmAuditingConfig cfg, String fileName,
        boolean skipConfigListener)
    throws WmAuditConfigException
    {
        // If the listener is already paused, the caller must pass skipConfigListener true or get
        // code 4016; the write then runs without touching the pause state. If it is not paused,
        // false writes with the listener active, and true pauses it just for this write.
        boolean wasPaused = isListenerPaused();

        if (wasPaused)
        {
            if (!skipConfigListener)
                throw new WmAuditConfigException("4016", fileName, this.getClass());
            
            validateAndWrite(cfg, fileName);
        }
        else
        {
            if (!skipConfigListener)
                validateAndWrite(cfg, fileName);
            else
            {
                _cfgListener.pauseListener(_cfgAgent);
                try
                {
                   validateAndWrite(cfg, fileName);
                }
                finally
                {
                    // Resumes only what this branch paused, so a pause made by another caller is
                    // never undone here.
                    _cfgListener.resumeListener(_cfgAgent);
                }
            }
        }
    }

    /**
     * Validation comes before the write, so a configuration that fails validate() never reaches
     * the store.
     */
    private void validateAndWrite(IWmAuditingConfig cfg, String fileName)
    {
        // Cast to our implemented class.
        WmAuditingConfig aCfg = checkConfig(cfg);
        aCfg.validate(); // throws if invalid
        this.writeValidatedConfig(aCfg, fileName);
    }

    public IWmAuditingConfig readAuditingConfig(String fileName)
    throws WmAuditConfigException
    {
        // This check sits outside the try, so an empty name surfaces as 4004 rather than being
        // wrapped as 4005.
        if (fileName == null || fileName.length() < 1)
            throw new WmAuditConfigException("4004", this.getClass());

        byte[] data = null;
        try
        {
            String target = AUDITING_SUBDIR + FS + fileName;
            _pjl.getLogger().debug("4013", target);
            // Any failure in reading, parsing or building, including a validation failure from
            // readAuditingConfig(Node), is rewrapped as code 4005 naming the file.
            data = _cfgAgent.read(target);
            Document doc = getDocHelper().parseDocument(data);
            return readAuditingConfig(doc.getDocumentElement());
        }
        catch (Exception e)
        {
            throw new WmAuditConfigException("4005", fileName, e, this.getClass());
        }
    }

    public IWmAuditingConfig readAuditingConfig(Node node)
    throws WmAuditConfigException
    {
        if (node == null)
            throw new WmAuditConfigException("4006", this.getClass());

        // We want to always work with ELEMENT as top-level node,
        // so that we can be sure of having a DOMFragment.

        Node n = (node instanceof Document)?
            ((Document)node).getDocumentElement() : node;

        WmAuditingConfig cfg = new WmAuditingConfig(n);
        // Unlike readSqlCodes(Node), the result is validated before it is returned.
        cfg.validate(); // throws if invalid

        return cfg;
    }

    public void deleteAuditingConfig(String fileName)
    throws WmAuditConfigException
    {
        if (fileName == null || fileName.length() < 1)
            throw new WmAuditConfigException("4004", this.getClass());
        try
        {
            String target = AUDITING_SUBDIR + FS + fileName;
            _pjl.getLogger().debug("4014", target);
            // This 4007 is thrown inside the try, so the catch below wraps it and the caller
            // receives code 4008 with 4007 as its cause.
            if (!_cfgAgent.delete(target))
                throw new WmAuditConfigException("4007", target, this.getClass());
        }
        catch (Exception e)
        {
            throw new WmAuditConfigException("4008", fileName, e, this.getClass());
        }
    }

    public IWmAuditingConfig cloneAuditingConfig(IWmAuditingConfig srcCfg)
    throws WmAuditConfigException
    {
        WmAuditingConfig aCfg = checkConfig(srcCfg);
        // The source must be this package's implementation (checked by checkConfig); the new
        // config is built from its node and is not validated here.
        return new WmAuditingConfig(aCfg.getNode());
    }

    public String[] getAuditingConfigFiles(String subdirectory)
    throws WmAuditConfigException
    {
        String targetDir = null;

        // A null or empty subdirectory lists "auditing" itself; "old" lists "auditing/old".
        if (subdirectory == null || subdirectory.length() < 1)
            targetDir = AUDITING_SUBDIR;
        else
            targetDir = AUDITING_SUBDIR + FS + subdirectory;

        _pjl.getLogger().debug("4015", targetDir);

        try
        {
            return _cfgAgent.listFiles(targetDir);
        }
        catch(Exception e)
        {
            // Any failure from the agent's listing is reported as code 4009.
            throw new WmAuditConfigException("4009", e, this.getClass());
        }
    }

    public TransientSqlCodes readSqlCodes()
    throws WmAuditConfigException
    {
        byte[] data = null;
        // Built outside the try, so the 4005 error names the full path
        // "auditing/transient.sql.errors.xml" rather than a bare file name.
        String target = AUDITING_SUBDIR + FS + SQL_CODES_FILE;
        try
        {
            _pjl.getLogger().debug("4013", target);
            data = _cfgAgent.read(target);
            Document doc = getDocHelper().parseDocument(data);
            return readSqlCodes(doc.getDocumentElement());
        }
        catch (Exception e)
        {
            throw new WmAuditConfigException("4005", target, e, this.getClass());
        }
    }

    public TransientSqlCodes readSqlCodes(Node node)
    throws WmAuditConfigException
    {
        if (node == null)
            throw new WmAuditConfigException("4006", this.getClass());

        // We want to always work with ELEMENT as top-level node,
        // so that we can be sure of having a DOMFragment.

        Node n = (node instanceof Document)?
            ((Document)node).getDocumentElement() : node;

        // The codes are built straight from the element with no validate() step, unlike an
        // auditing config.
        return new TransientSqlCodes(n);
    }

    /**
     * Narrows the interface to this package's class; null gives code 4010 and any other
     * implementation gives code 4011.
     */
    private WmAuditingConfig checkConfig(IWmAuditingConfig cfg)
    throws WmAuditConfigException
    {
        if (cfg == null)
            throw new WmAuditConfigException("4010", this.getClass());
        if (!(cfg instanceof WmAuditingConfig))
            throw new WmAuditConfigException("4011", this.getClass());
        return (WmAuditingConfig)cfg;
    }
}
