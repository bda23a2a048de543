package com.talrero.sc.auditing;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.auditing.api.IWmAuditLoggerProvider;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.api.logger.IWmAuditLoggerAdmin;
import com.talrero.sc.auditing.api.logger.WmAuditLoggerException;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.config.TransientSqlCodes;
import com.talrero.sc.auditing.config.WmAuditingConfig;
import com.talrero.sc.auditing.config.WmAuditingConfigurator;
import com.talrero.sc.auditing.destination.IWmAuditDestination;
import com.talrero.sc.auditing.destination.WmBaseAuditDestination;
import com.talrero.sc.auditing.logger.WmBaseAuditLogger;
import com.talrero.sc.auditing.queue.IWmAuditQueue;
import com.talrero.sc.auditing.queue.WmBaseAuditQueue;
import com.talrero.sc.auditing.queue.WmBaseLWQQueue;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import javax.naming.Context;

import org.w3c.dom.Node;

/**
 * This class keeps three name-keyed registries of destinations, queues and loggers and runs their
 * lifecycle: configure, then start, then shut down. "FailedAuditLog", "GuaranteedRetryQueue" and
 * "VolatileRetryQueue" must be among them for startAuditing to succeed.
 */
public final class WmAuditingImpl implements IWmAuditingAdministrator, IWmAuditLoggerProvider {
    private boolean _auditingConfigured = false;
    private boolean _auditingStarted = false;
    private Hashtable<String, WmBaseAuditLogger> _loggers;
    private Hashtable<String, WmBaseAuditQueue> _queues;
    private Hashtable<String, WmBaseAuditDestination> _destinations;
    private IWmAuditingConfigurator _configurator;
    private TransientSqlCodes _sqlErrorCodes;
    private int _defaultMaxQSize;
    private long _readTimeoutMillis;
    private String _serverId;
    private Context _ctx;

    public WmAuditingImpl() throws WmAuditException {
        _loggers = new Hashtable<String, WmBaseAuditLogger>();
        _queues = new Hashtable<String, WmBaseAuditQueue>();
        _destinations = new Hashtable<String, WmBaseAuditDestination>();
        _configurator = new WmAuditingConfigurator();
    }
    
    /**
     * Clearing the maps after shutdown means the next configure call creates fresh objects instead
     * of reconfiguring the old ones.
     */
    public boolean killAuditing() {
        boolean stat = shutdownAuditing();
        _loggers.clear();
        _queues.clear();
        _destinations.clear();
        _partsFactory = null;
        
        return stat;
    }
    
    public void configure(String fName, Context ctx) throws WmAuditException {
        configure(_configurator.readAuditingConfig(fName), ctx);
    }
    
    public void configure(Node node, Context ctx) throws WmAuditException {
        configure(_configurator.readAuditingConfig(node), ctx);
    }
    
    /**
     * Overloads without a context reuse the last stored one, which is null if none was ever given.
     */
    public void configure(String fName) throws WmAuditException {
        configure(_configurator.readAuditingConfig(fName), _ctx);
    }
    
    public void configure(Node node) throws WmAuditException {
        configure(_configurator.readAuditingConfig(node), _ctx);
    }
    
    public void configure(IWmAuditingConfig cfg) throws WmAuditException {
        configure(cfg, _ctx);
    }

    /**
     * A null config is rejected with 5002 before any state changes.
     */
    public void configure(IWmAuditingConfig cfg, Context ctx) throws WmAuditException {
        if (null == cfg) {
            throw new WmAuditException("5002", getClass());
        }
        
        // The context is replaced before validation. A config that then fails validate() still
        // leaves the new context stored for the overloads that take none.
        _ctx = ctx;

        // Check config is valid
        cfg.validate();

        // Read the server id
        _serverId = cfg.getServerId();        
        _pjl.getLogger().debug("5003", _serverId);
        
        // Read in error codes for transient database problems
        readSqlCodes();

        // Get defaults
        _defaultMaxQSize = cfg.getDefaultMaxSize();
        _readTimeoutMillis = cfg.getReadTimeoutMilliseconds();
        
        // At this point we should know everything that will populate
        // all of our destinations (targets), queues and loggers.  So
        // we can now get our destination factory to build objects
        // from the configuration.
        IWmDestinationConfig[] dCfgs = cfg.getDestinations();
        _pjl.getLogger().debug("5004");
        // The choice between creating and reconfiguring is made once per category, by whether its
        // map is empty. So only the first configure call after construction or killAuditing builds
        // objects. Later calls only reconfigure entries whose names already exist, and any new
        // name is just warned about.
        if (_destinations.isEmpty()) {
            for (IWmDestinationConfig dCfg : dCfgs) {
                createDestination(dCfg);
            }
        }
        else {
            for (IWmDestinationConfig dCfg : dCfgs)
                reconfigureDestination(dCfg);
        }
        
        // With all of our destinations in place, we can now get the queue factory
        // to build objects from the queue configs.
        IWmQueueConfig[] qCfgs = cfg.getQueues();
        _pjl.getLogger().debug("5005");
        if (_queues.isEmpty()) {
            for (IWmQueueConfig qCfg : qCfgs)
                createQueue(qCfg);
        }
        else {
            for (IWmQueueConfig qCfg : qCfgs)
                reconfigureQueue(qCfg);
        }
        
        // Log all descriptor queues that do not map to destinations
        String[] orphans = WmBaseLWQQueue.detectOrphanedQueues(qCfgs);
        for (String queue : orphans) {
            _pjl.getLogger().warn("5023", queue);
        }

        // With all of our destinations and queues in place, we can now get the logger factory
        // to build all of our logger objects from the logger configs.
        IWmLoggerConfig[] lCfgs = cfg.getLoggers();
        _pjl.getLogger().debug("5006");
        if (_loggers.isEmpty()) {
            for (IWmLoggerConfig lCfg : lCfgs)
                createLogger(lCfg);
        }
        else {
            for (IWmLoggerConfig lCfg : lCfgs)
                reconfigureLogger(lCfg);
        }

        _pjl.getLogger().debug("5007", _serverId);
        // This flag is only reached when every step above succeeded. An exception part way through
        // leaves it as it was, so a first configure that fails keeps startAuditing refusing with
        // 5024.
        _auditingConfigured = true;
    }
    
    // Utility method to snapshot audit configuration.
    public IWmAuditingConfig getConfiguration() throws WmAuditException {
        IWmAuditingConfig cfg = null;

        // At any point in time within our array of destinations
        // should be the configured destinations.  So we can get
        // those configs.
        try {
            // On a configuration error the warning is logged and the partly filled snapshot is
            // still returned. The global settings may then be missing from it.
            cfg = new WmAuditingConfig();
            IWmAuditDestinationAdmin[] dAdmins = _destinations.values().toArray(new IWmAuditDestinationAdmin[0]);
            for (IWmAuditDestinationAdmin dest : dAdmins)
                cfg.addDestination(dest.getConfiguration());
            
            // At any point in time within our array of queues should 
            // be the configured queues.  So we can get those configs.
            IWmAuditQueueAdmin[] qAdmins = _queues.values().toArray(new IWmAuditQueueAdmin[0]);
            for (IWmAuditQueueAdmin queue : qAdmins)
                cfg.addQueue(queue.getConfiguration());
            
            // At any point in time within our array of loggers should 
            // be the configured loggers.  So we can get those logger configs.
            IWmAuditLoggerAdmin[] lAdmins = _loggers.values().toArray(new IWmAuditLoggerAdmin[0]);
            for (IWmAuditLoggerAdmin lgr : lAdmins)
                cfg.addLogger(lgr.getConfiguration());
            
            // Global settings are taken from this object's fields
            cfg.setServerId(_serverId);
            cfg.setDefaultMaxSize(_defaultMaxQSize);
            cfg.setReadTimeoutMilliseconds(_readTimeoutMillis);
        }
        catch (WmAuditConfigException e) {
            _pjl.getLogger().warn("5008", new Object[] {_serverId, e.toString()});
        }
        
        return cfg;
    }
    
    private String _fileDateFormatString = null;
    private TimeZone _fileDateFormatTimeZone = null;
    public void setFileDateFormat(String dateFormat, TimeZone tz) throws WmAuditException {
        if (dateFormat == null || tz == null) {
            throw new WmAuditException("5028", getClass());
        }
        SimpleDateFormat sdf;
        // The format and time zone are stored only after the pattern is accepted, so a rejected
        // call keeps the previous values. A null argument is rejected with 5028.
        try {
            // Only validates the format; the instance is not kept
            sdf = new SimpleDateFormat(dateFormat);
            sdf.setTimeZone(tz);
        } catch (Exception e) {
            throw new WmAuditException("5029", new Object[] {dateFormat, tz.getDisplayName()}, e, getClass());
        }
        _fileDateFormatString = dateFormat;
        _fileDateFormatTimeZone = tz;
    }
    public String getFileDateFormatString() {
        return _fileDateFormatString;
    }
    public TimeZone getFileDateFormatTimeZone() {
        return _fileDateFormatTimeZone;
    }

    // Read in the SQL database error codes that should be considered "recoverable"; a reread
    // goes into the object the parts factory and the database destinations already hold
    public void readSqlCodes() throws WmAuditException {
        TransientSqlCodes codes = ((WmAuditingConfigurator)_configurator).readSqlCodes();
        if (_sqlErrorCodes == null) {
            _sqlErrorCodes = codes;
        }
        else {
            _sqlErrorCodes.reload(codes);
        }
    }

    /**
     * Retry queue and failover failures throw and abort the start. User-defined destination and
     * logger failures are logged, and the method then returns false. A call on an already started
     * instance does nothing and returns true.
     */
    public boolean startAuditing() throws WmAuditException {
        boolean stat = true;

        if (! _auditingStarted) {
            if (! _auditingConfigured) {
                throw new WmAuditException("5024", getClass());
            }
        
            // Start er up...  first we need to
            // start the failover destination.
            _pjl.getLogger().debug("5009", _serverId);
            // The failover destination opens first so that it can take failures from everything
            // started after it. If "FailedAuditLog" is not registered, the lookup gives null and
            // the resulting exception is wrapped as 5010. The same holds for any open error, and
            // it aborts the start.
            startupFailedDest();
    
            // next we need to start the two queues.
            startupRetryQueues();
        
            // next we need to start each of the destinations that are not open yet.
            stat = startupUserDefinedDestinations();
            
            // next we need to start the loggers so they can listen for incoming events.
            stat = startupLoggers(stat);
            
            // we need to start this to avoid log overflow (non-blocking) queues.
            startupQueuesMonitor();
            
            // OK...  all of our components are started and we're good to go.
            _pjl.getLogger().debug("5013", _serverId);
            // This is set even when stat is false. A destination or logger that failed to start is
            // not retried by a second call, because that call skips the whole block.
            _auditingStarted = true;
        }
        
        return stat;
    }
    
    private void startupFailedDest() {
        try {
            IWmAuditDestinationAdmin fad;
            fad = getAuditDestinationAdmin("FailedAuditLog");
            fad.open();
        }
        catch (Exception e) {
            _pjl.getLogger().error("5010", new Object[] {"FailedAuditLog", e.getLocalizedMessage()});
            throw new WmAuditException("5010", new Object[] {"FailedAuditLog", e.getLocalizedMessage()}, e, getClass());
        }
    }
    
    private void startupRetryQueues() {
        final String GUARANTEED = "GuaranteedRetryQueue";
        final String VOLATILE = "VolatileRetryQueue";
        // Both retry queues must be registered under these exact names, or the start throws 5011.
        startOneRetryQueues(GUARANTEED);
        startOneRetryQueues(VOLATILE);
    }

    private void startOneRetryQueues(String inQueue) {
        IWmAuditQueueAdmin rtq;
        try {
            rtq = getAuditQueueAdmin(inQueue);
            rtq.start();
        }
        catch (Exception e) {
            _pjl.getLogger().error("5011", new Object[] {inQueue, e.getLocalizedMessage()});
            throw new WmAuditException("5011", new Object[] {inQueue, e.getLocalizedMessage()}, e, getClass());
        }
    }

    private boolean startupUserDefinedDestinations() {
        boolean rc = true;
        IWmAuditDestinationAdmin dest;
        IWmAuditDestinationAdmin[] destAdmins = _destinations.values().toArray(new IWmAuditDestinationAdmin[0]);
        for (IWmAuditDestinationAdmin destAdmin : destAdmins) {
            // Destinations that are already open are skipped, so a destination opened earlier,
            // such as the failover one, is not opened twice.
            if (destAdmin.isOpen())
                continue;
            dest = destAdmin;
            try {
                dest.open();
            } catch (WmAuditDestinationException e) {
                // non-fatal error, log and continue on
                _pjl.getLogger().error("5010",
                            new Object[] { dest.getConfiguration().getName(), e.getLocalizedMessage() });
                rc = false;
            }
        }
        return rc;
    }
    
    /**
     * inStat carries the destination result forward, so a false from either stage is kept.
     */
    private boolean startupLoggers(boolean inStat) {
        boolean rc = inStat;
        IWmAuditLoggerAdmin[] loggerAdmins = _loggers.values().toArray(new IWmAuditLoggerAdmin[0]);
        for (IWmAuditLoggerAdmin logger : loggerAdmins) {
            try {
                logger.startLogger();
            }
            catch (WmAuditLoggerException e) {
                // non-fatal error, log and continue on
                _pjl.getLogger().error("5012", new Object[] {logger.getConfiguration().getName(), e.getLocalizedMessage()});
                rc = false;
            }
        }
        return rc;
    }
    
    private QueueCapacityMonitor _queueMonitor = null;
    /**
     * A new monitor is created on every start, and shutdownQueuesMonitor drops it again.
     */
    private void startupQueuesMonitor() {
        _queueMonitor = new QueueCapacityMonitor();
        _queueMonitor.start();
    }

    public boolean isAuditingStarted() {
        return _auditingStarted;
    }
    
    /**
     * Components stop in the reverse of start order. The monitor and loggers stop first so that no
     * new events arrive. The failover destination closes last so that it can still catch failures
     * from the steps before it. Individual failures only make the result false.
     */
    public boolean shutdownAuditing() {
        boolean stat = true;
        if (_auditingStarted) {
            _pjl.getLogger().debug("5014", _serverId);
            
            // stop the queue capacity monitor first
            shutdownQueuesMonitor();
            
            // then stop the loggers
            stat = shutdownLoggers();
            
            // then shut down the guaranteed and volatile retry queues
            stat = shutdownRetryQueues(stat);
            
            // Then close each of the user-defined destinations, but not the failover 
            // destination so that it can catch failures until the very end.
            stat = shutdownUserDefinedDestinations(stat);
            
            // Next close the failover destination.
            stat = shutdownFailOverDestination(stat);
            
            // The final debug message differs depending on whether every shutdown step succeeded.
            _pjl.getLogger().debug((stat) ? "5018" : "5019", _serverId);
            _auditingStarted = false;
        }
        
        return stat;
    }
    
    private void shutdownQueuesMonitor() {
        if (_queueMonitor != null) {
            _queueMonitor.stop();
            _queueMonitor = null;
        }
    }

    private boolean shutdownLoggers() {
        boolean rc = true;
        IWmAuditLoggerAdmin[] loggerAdmins = _loggers.values().toArray(new IWmAuditLoggerAdmin[0]);
        for (IWmAuditLoggerAdmin logger : loggerAdmins) {
            try {
                logger.stopLogger();
            }
            catch (WmAuditLoggerException e) {
                // non-fatal error, log and continue on
                _pjl.getLogger().error("5015", new Object[] {logger.getConfiguration().getName(), e.getLocalizedMessage()});
                rc = false;
            }
        }
        return rc;
    }

    private boolean shutdownRetryQueues(boolean inStat) {
        final String GUARANTEED = "GuaranteedRetryQueue";
        final String VOLATILE = "VolatileRetryQueue";
        boolean rc = inStat;
        // Retry queues stop in the reverse of their start order, volatile before guaranteed.
        rc = shutdownOneQueue(VOLATILE, rc);
        rc = shutdownOneQueue(GUARANTEED, rc);
        return rc;
    }

    /**
     * Only WmAuditQueueException counts as a soft failure here; any other exception propagates out
     * of shutdownAuditing.
     */
    private boolean shutdownOneQueue(String inQueue, boolean inStat) {
        boolean rc = inStat;
        IWmAuditQueueAdmin rtq;
        try {
            rtq = getAuditQueueAdmin(inQueue);
            rtq.stop();
        }
        catch (WmAuditQueueException e) {
            // non-fatal error, log and continue on
            _pjl.getLogger().error("5017", new Object[] {inQueue, e.getLocalizedMessage()});
            rc = false;
        }
        return rc;
    }

    private boolean shutdownUserDefinedDestinations(boolean inStat) {
        boolean rc = inStat;
        IWmAuditDestinationAdmin dest;
        IWmAuditDestinationAdmin[] destAdmins = _destinations.values().toArray(new IWmAuditDestinationAdmin[0]);
        for (IWmAuditDestinationAdmin destAdmin : destAdmins) {
            // The failover destination is matched by its configured name and left open here;
            // shutdownFailOverDestination closes it last.
            if (destAdmin.getConfiguration().getName().equals("FailedAuditLog"))
                continue;
            dest = destAdmin;
            try {
                dest.close();
            } catch (WmAuditDestinationException e) {
                // non-fatal error, log and continue on
                _pjl.getLogger().error("5016",
                            new Object[] { dest.getConfiguration().getName(), e.getLocalizedMessage() });
                rc = false;
            }
        }
        return rc;
    }
    
    private boolean shutdownFailOverDestination(boolean inStat) {
        boolean rc = inStat;
        IWmAuditDestinationAdmin fad;
        try {
            fad = getAuditDestinationAdmin("FailedAuditLog");
            fad.close();
        }
        catch (WmAuditDestinationException e) {
            _pjl.getLogger().error("5016", new Object[] {"FailedAuditLog", e.getLocalizedMessage()});
            rc = false;
        }
        return rc;
    }

    public String getServerId() {
        return _serverId;
    }

    public IWmAuditDestinationAdmin getFailoverDestinationAdmin() {
        return getAuditDestinationAdmin("FailedAuditLog");
    }
    public IWmAuditDestination getFailoverDestination() {
        return getAuditDestination("FailedAuditLog");
    }

    public IWmAuditQueueAdmin getGuaranteedRetryQueueAdmin() {
        return getAuditQueueAdmin("GuaranteedRetryQueue");
    }
    public IWmAuditQueue getGuaranteedRetryQueue() {
        return getAuditQueue("GuaranteedRetryQueue");
    }
    public IWmAuditQueueAdmin getVolatileRetryQueueAdmin() {
        return getAuditQueueAdmin("VolatileRetryQueue");
    }
    public IWmAuditQueue getVolatileRetryQueue() {
        return getAuditQueue("VolatileRetryQueue");
    }

    /**
     * The names come back as an array copied from the key set at the time of the call.
     */
    public String[] getLoggerNames() {
        Set<String> keys = this._loggers.keySet();
        return keys.toArray(new String[] {});
    }
    
    // Given a URI, try to find all audit loggers that are associated with the URI by virtue of either
    // the destination or UM queue is involved.  It is not a one-to-one mapping.
    public ArrayList<String> getLoggerNamesForURIString(String URI_string) throws IllegalArgumentException {
        // Several loggers can match one URI. Suppose destination D has the URI, queue Q targets D,
        // and an async logger L reads Q. Then L is returned even though its own config names no
        // URI.
        ArrayList<String> loggerList = new ArrayList<String>();
        
        // The URI must be a proper string
        if ((URI_string == null) || (URI_string.length() == 0)) {
            String bundleName = ResourceHelper.getBundleName(this);
            ResourceBundle rb = ResourceBundle.getBundle(bundleName);
            throw new IllegalArgumentException( rb.getString("5030") );
        }

        // First lets see if any of the destinations are associated with the URI_string.
        ArrayList<String> destListWURI = new ArrayList<String>();
        Set<String> destKeys = this._destinations.keySet();
        for (Iterator<String> dKeyIter = destKeys.iterator(); dKeyIter.hasNext(); ) {
            String destName = dKeyIter.next();
            IWmDestinationConfig destConfig = _destinations.get(destName).getConfiguration();
            String destURI = destConfig.getUri();
            if (destURI.equals(URI_string)) {
                destListWURI.add(destName);
            }
        }

        // Next lets see if any of the queues are associated with the URI_string directly or
        // also associated with any of the destinations.  We presume that any UM queue would
        // contain the URI information.
        ArrayList<String> qListWURI = new ArrayList<String>();
        Set<String> qKeys = this._queues.keySet();
        for (Iterator<String> qKeyIter = qKeys.iterator(); qKeyIter.hasNext(); ) {
            String qName = qKeyIter.next();
            // We are not interested in retry queues.
            if ((qName.equals("GuaranteedRetryQueue")) || 
                (qName.equals("VolatileRetryQueue"))) {
                continue;
            }
            IWmQueueConfig qConfig = _queues.get(qName).getConfiguration();
            String destName = qConfig.getDestination();
            // A queue matches either through its destination or through its own provider URI. Only
            // UM providers are asked for a URI.
            if (destListWURI.contains(destName)) {
                qListWURI.add(qName);
            } else if (providerHasUri(qConfig) && qConfig.getProvider().getURI().equals(URI_string)) {
                qListWURI.add(qName);
            }
        }
        
        // If none of these lists have any entries then we can just return a zero-sized loggerList, 
        // otherwise we have some matching to do.
        if ((destListWURI.isEmpty()) && (qListWURI.isEmpty())) {
            // When no destination or queue matches, the result is an empty list, not null.
            return loggerList;
        }
        
        Set<String> loggerKeys = this._loggers.keySet();
        for (Iterator<String> loggerIter = loggerKeys.iterator(); loggerIter.hasNext(); ) {
            String loggerName = loggerIter.next();
            IWmLoggerConfig lConfig = _loggers.get(loggerName).getConfiguration();
            // Composite loggers pass both tests. The contains checks keep a logger that matches by
            // both destination and queue from being listed twice.
            if (lConfig.isSynchronous() || lConfig.isComposite()) {
                if (destListWURI.contains(lConfig.getDestination()) &&
                    (! loggerList.contains(loggerName))) {
                    loggerList.add(loggerName);
                }
            }
            if (lConfig.isAsynchronous() || lConfig.isComposite()) {
                String qName = lConfig.getQueue();
                if (qListWURI.contains(qName) &&
                    (! loggerList.contains(loggerName))) {
                    loggerList.add(loggerName);
                }
            }
        }

        return loggerList;
    }

    // Helper method that identifies whether or not the queue provider will have a URI to offer
    // to an admin through the API (true only for UM).
    private boolean providerHasUri(IWmQueueConfig inConfig) {
        // Only the UM provider type is treated as having a URI.
        IWmQueueProvider.QueueProviderType provType = inConfig.getProvider().getProviderType();
        return provType == IWmQueueProvider.QueueProviderType.UM;
    }

    /**
     * A null name returns null here because Hashtable does not accept null keys.
     */
    public IWmAuditLogger getAuditLogger(String name) {
        return name != null ? _loggers.get(name) : null;
    }
    public IWmAuditLoggerAdmin getAuditLoggerAdmin(String name) {
        return name != null ? _loggers.get(name) : null;
    }

    public String[] getQueueNames() {
        Set<String> keys = this._queues.keySet();
        return keys.toArray(new String[] {});
    }
    public IWmAuditQueue getAuditQueue(String name) {
        return name != null ? _queues.get(name) : null;
    }
    public IWmAuditQueueAdmin getAuditQueueAdmin(String name) {
        return name != null ? _queues.get(name) : null;
    }

    public String[] getDestinationNames() {
        Set<String> keys = this._destinations.keySet();
        return keys.toArray(new String[] {});
    }
    public IWmAuditDestination getAuditDestination(String name) {
        return name != null ? _destinations.get(name) : null;
    }
    public IWmAuditDestinationAdmin getAuditDestinationAdmin(String name) {
        return name != null ? _destinations.get(name) : null;
    }

    /**
     * This does nothing at all unless auditing is already started. A duplicate name is rejected
     * with 5025 before anything is created.
     */
    public void addAndStartNewDestination(IWmDestinationConfig dCfg) throws WmAuditException {
    	if (_auditingStarted) {
    	    if (_destinations.containsKey(dCfg.getName())) {
    	        throw new WmAuditException("5025", new Object[] {dCfg.getName()}, getClass());
    	    }
    	    createDestination(dCfg);
    	    IWmAuditDestinationAdmin destAdmin = getAuditDestinationAdmin(dCfg.getName());
    	    if (! destAdmin.isOpen())
    	        destAdmin.open();
    	}
    }

    /**
     * The new queue gets the current read timeout through createQueue. If the factory returns no
     * queue, the lookup gives null and the start failure is reported as 5011.
     */
    public void addAndStartNewQueue(IWmQueueConfig qCfg) throws WmAuditException {
        if (_auditingStarted) {
            if (_queues.containsKey(qCfg.getName())) {
                throw new WmAuditException("5026", new Object[] {qCfg.getName()}, getClass());
            }
            createQueue(qCfg);
            IWmAuditQueueAdmin rtq;
            try {
                rtq = getAuditQueueAdmin(qCfg.getName());
                rtq.start();
            }
            catch (Exception e) {
                _pjl.getLogger().error("5011", new Object[] {qCfg.getName(), e.getLocalizedMessage()}, e);
                throw new WmAuditException("5011", new Object[] {qCfg.getName(), e.getLocalizedMessage()}, e, getClass());
            }
        }
    }

    /**
     * A logger start exception is rethrown unchanged and not logged here. Any other exception is
     * logged and wrapped as 5012.
     */
    public void addAndStartNewLogger(IWmLoggerConfig lCfg) throws WmAuditException {
        if (_auditingStarted) {
            if (_loggers.containsKey(lCfg.getName())) {
                throw new WmAuditException("5025", new Object[] {lCfg.getName()}, getClass());
            }
            createLogger(lCfg);
            IWmAuditLoggerAdmin loggerAdmin;
            try {
                loggerAdmin = getAuditLoggerAdmin(lCfg.getName());
                loggerAdmin.startLogger();
            }
            catch (WmAuditLoggerException e) {
                throw e;
            }
            catch (Exception e) {
                _pjl.getLogger().error("5012", new Object[] {lCfg.getName(), e.getLocalizedMessage()}, e);
                throw new WmAuditException("5012", new Object[] {lCfg.getName(), e.getLocalizedMessage()}, e, getClass());
            }
        }
    }

    public Context getContext() {
        return _ctx;
    }

    //Helper methods for creating the subcomponents
    private PackageJournalLogger _pjl = new PackageJournalLogger();
    
    private void createDestination(IWmDestinationConfig dCfg) throws WmAuditException {
        if (_partsFactory == null) {
            initPartsFactory();
        }
        WmBaseAuditDestination newDest = _partsFactory.createDestination(dCfg);
        // When the factory gives no object, the name is just left unregistered and only a debug
        // message records it.
        if (newDest == null) {
            _pjl.getLogger().debug("5031", new Object[] {_partsFactory, dCfg.getName()});
        }
        else {
            _destinations.put(dCfg.getName(), newDest);
        }
    }
    private void reconfigureDestination(IWmDestinationConfig dCfg) throws WmAuditException {
        IWmAuditDestinationAdmin admin = getAuditDestinationAdmin(dCfg.getName());
        if (admin != null) {
            admin.configure(dCfg);
        }
        else {
            _pjl.getLogger().warn("5020", dCfg.getName());
        }
    }

    private void createQueue(IWmQueueConfig qCfg) throws WmAuditException {
        if (_partsFactory == null) {
            initPartsFactory();
        }
        WmBaseAuditQueue newQ = _partsFactory.createQueue(qCfg);
        if (newQ == null) {
            _pjl.getLogger().debug("5033", new Object[] {_partsFactory, qCfg.getName()});
        }
        else {
            // Every queue gets the global read timeout, both here and again on each reconfigure.
            newQ.setReadTimoutMilliseconds(_readTimeoutMillis);
            _queues.put(qCfg.getName(), newQ);
        }
    }

    private IWmAuditingPartsFactory _partsFactory = null;

    /**
     * The factory is built once and primed with the server id, default queue size and SQL codes
     * current at that moment. A later configure call with new values does not update the first
     * two until killAuditing discards the factory, so objects created before then still get the
     * first values; the SQL codes object is reloaded in place by readSqlCodes.
     */
    private void initPartsFactory() {
        IWmAuditingPartsFactory loadedFactory = loadFactory();
        if (loadedFactory == null) {
            _partsFactory = new WmAuditingPartsFactory();
        }
        else {
            _partsFactory = loadedFactory;
        }
                    
        // Whichever factory we received, prime it with whatever defaults
        // we currently have in our quiver
        _partsFactory.setServerId(_serverId);
        _partsFactory.setDefaultMaxQSize(_defaultMaxQSize);
        _partsFactory.setSqlErrorCodes(_sqlErrorCodes);
    }
    
    private static final String FACT_CONFIG_FILE = "factoryConfig.properties";
    private static final String FACT_CLASS_NAME_KEY = "factory.class.name";
    /**
     * A null result makes initPartsFactory fall back to the default factory. That happens when the
     * resource, the key, or the class itself cannot be loaded or instantiated.
     */
    private IWmAuditingPartsFactory loadFactory() {
        IWmAuditingPartsFactory returnFactory = null;
        String factClassName = loadFactoryClassName();
        if (factClassName != null) {
            try {
                Class<?> factClass = Class.forName(factClassName);
                returnFactory = (IWmAuditingPartsFactory)factClass.newInstance();
            }
            catch (Exception e) {
                _pjl.getLogger().error("5034", new Object[] {factClassName, e.getLocalizedMessage()});
            }
        }
        return returnFactory;
    }
    
    // Helper method for locating the class that will be used as the factory.
    private String loadFactoryClassName() {
        String returnName = null;
        // The resource is resolved relative to this class's package.
        InputStream factStream = getClass().getResourceAsStream(FACT_CONFIG_FILE);
        if (factStream != null) {
            Properties factProps = new Properties();
            try {
                factProps.load(factStream);
            } catch (IOException ioe) {
                _pjl.getLogger().debug("5035", ioe);
            } finally {
                try {
                    factStream.close();
                } catch (IOException ignored) {
                }
            }
            // If loading failed, the properties may be empty, and the lookup then yields null.
            returnName = factProps.getProperty(FACT_CLASS_NAME_KEY);
        }        
        return returnName;
    }
    
    private void reconfigureQueue(IWmQueueConfig qCfg) throws WmAuditException {
        IWmAuditQueueAdmin admin = getAuditQueueAdmin(qCfg.getName());
        if (admin != null) {
            admin.configure(qCfg);
            admin.setReadTimoutMilliseconds(_readTimeoutMillis);
        }
        else {
            _pjl.getLogger().warn("5021", qCfg.getName());
        }
    }

    private void createLogger(IWmLoggerConfig lCfg) throws WmAuditException {
        if (_partsFactory == null) {
            initPartsFactory();
        }
        WmBaseAuditLogger newLogger = _partsFactory.createLogger(lCfg);
        if (newLogger == null) {
            _pjl.getLogger().debug("5032", new Object[] {_partsFactory, lCfg.getName()});
        }
        else {
            _loggers.put(lCfg.getName(), newLogger);
        }
    }

    /**
     * A logger name that was not created by the first configure is only warned about, never added
     * here.
     */
    private void reconfigureLogger(IWmLoggerConfig lCfg) throws WmAuditException {
        IWmAuditLoggerAdmin admin = getAuditLoggerAdmin(lCfg.getName());
        if (admin != null) {
            admin.configure(lCfg);
        }
        else {
            _pjl.getLogger().warn("5022", lCfg.getName());
        }
    }
}
