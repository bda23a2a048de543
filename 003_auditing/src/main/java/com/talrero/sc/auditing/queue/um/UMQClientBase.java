package com.talrero.sc.auditing.queue.um;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannelAlreadyExistsException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nQueue;
import com.pcbsys.nirvana.client.nQueueDetails;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nStoreProperties;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.api.queue.IWmAuditUMDataSource;
import com.talrero.sc.auditing.api.queue.IWmAuditUMSession;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;
import com.talrero.sc.auditing.queue.AuditEventSerializer;
import com.talrero.sc.auditing.queue.PackageJournalLogger;
import com.talrero.sc.auditing.queue.RetryableAuditEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Base class for queue client classes.
 */
public class UMQClientBase
{
    /**
     * Bogus Universal Messaging queue name for omitting Universal Messaging in clustering config.
     */
    public static final String BAD_UM_Q_NAME = "wm/al/test/UNCONFIGURED";
    
    /**
     * PackageJournalLogger instance.
     */
    protected PackageJournalLogger _pjl = new PackageJournalLogger();

    /**
     * Set by open() and cleared by close(); isOpen() and returnSession() test it for null.
     */
    protected IWmAuditUMDataSource _ds;
    /**
     * Built lazily, both together, on the first find or create, using the cluster flag of that
     * session. close() clears them, so after a reopen they are rebuilt with a fresh cluster check.
     */
    private nChannelAttributes _findChannelAttributes;
    private nChannelAttributes _createChannelAttributes;
    /**
     * Session wrappers obtained by getQueue(null, ...); close() gives them back to the data source.
     */
    private final List<IWmAuditUMSession> _ownSessions = new ArrayList<IWmAuditUMSession>();
    
    protected String _queueName;
    protected String _umUri;
    /**
     * Used only as the MaxEvents of a channel this class creates; it has no effect on a channel
     * that already exists.
     */
    protected int _maxQueueSize;
    protected IWmQueueConfig.QueueType _alQueueType;
    
    /**
     * Protected constructor.
     */
    protected UMQClientBase(String inQueueName, String inUri, int inMaxSize, IWmQueueConfig.QueueType inType)
    {
        _queueName = inQueueName;
        _umUri = inUri;
        _maxQueueSize = inMaxSize;
        _alQueueType = inType;
    }
    
    /**
     * Protected constructor.
     * 
     * @param inParams a UMQParameters object containing initialization values.
     */
    protected UMQClientBase(UMQParameters inParams)
    {
        this(inParams.getQueueName(), inParams.getUmUri(), inParams.getMaxQueueSize(),
             inParams.getAlQueueType());
    }
    
    /**
     * Initialize the channel attributes instances _findChannelAttributes and _createChannelAttributes.
     * Note that findChannelAttributes need not include the MaxEvents or the TTL attributes -- while createChannelAttributes
     * needs those values as it is being created.
     * 
     * @param isRealmClustered if true, then the instance being created is running  on a corporate server and needs
     * a clustered Universal Messaging channel.  If false, then a local Universal Messaging queue is needed.
     * @exception WmAuditQueueException in case of error initializing instance.
     */
    private void initChannelAttributes(boolean isRealmClustered)
    throws WmAuditQueueException
    {
        try {

            // Two separate instances, so the MaxEvents and TTL set below go only into the creation
            // attributes and lookups stay free of them.
            _findChannelAttributes = createChannelAttrs(isRealmClustered);
            _createChannelAttributes = createChannelAttrs(isRealmClustered);
            
            /*
             * The queue MaxEvents is used by Universal Messaging to maintain a fixed size queue.  Though AuditLog does not use
             * a fixed size queue, it should not be allowed to exceed the configured maximum queue size. In order to
             * prevent Universal Messaging from silently dropping queue entries, we have to tell Universal Messaging the right
             * value to use.
             */
            _createChannelAttributes.setMaxEvents(_maxQueueSize);
            
            /*
             * We want queue entries to live forever.
             */
            _createChannelAttributes.setTTL(0);
        } catch(nIllegalArgumentException niae) {
            Object[] params = { _queueName, niae.getClass().getName(), niae.getLocalizedMessage() };
            _pjl.getLogger().error("2065", params, niae);
            throw new WmAuditQueueException("2065", params, niae, PackageJournalLogger.class);
        }
    }

    /**
     * Clean up before closing the queue by releasing the data source and channel attributes.
     */
    public void close()
    {
        // Clearing _ds makes isOpen() false and turns later returnSession() calls into no-ops, so
        // a subclass must return its sessions before calling this.
        for (IWmAuditUMSession s : _ownSessions) {
            returnSession(s);
        }
        _ownSessions.clear();
        _ds = null;
        _findChannelAttributes = null;
        _createChannelAttributes = null;
    }
    
    /**
     * Batch operations might have multiple threads waiting on the data after the consumer thread close
     * the data source. Need to call the returnSession through subclass overridden close() after  _reader
     * close() in batch operation.
     */
    protected void returnSession(IWmAuditUMSession inSession)
    {
        // Both null checks make this a no-op after close() or for a session never obtained. A
        // failure to return is logged as 2067 but never thrown, so close paths carry on.
        if (inSession != null && _ds != null) {
            try {
                _ds.returnAuditUMSession(inSession);
            } catch(Exception e) {   // very unlikely...
                Object[] params = { _queueName, e.getClass().getName(), e.getLocalizedMessage() };
                _pjl.getLogger().error("2067", params, e);
            }
        }
    }
    
    /**
     * Prepare this object for use.
     * 
     * @exception WmAuditQueueException if unable to initialize.
     */
    public void open()
    {
        // lookup data source
        try
        {
            // Only the data source is looked up here; the queue itself is found or created later
            // through getQueue().
            _ds = lookupDataSource();
            _pjl.getLogger().debug("2050", new Object[] { _queueName, IWmQueueProvider.QueueProviderType.UM });
        }
        catch(WmAuditQueueException aqe)
        {
            // Rethrown unchanged so lookup failures already logged as 2063 or 2064 are not
            // rewrapped as 2052. Any other failure, such as a bound object of the wrong type,
            // becomes 2052.
            throw aqe;
        }
        catch(Exception e)
        {
            Object[] params = { _queueName, e.getClass().getName(), e.getLocalizedMessage() };
            _pjl.getLogger().error("2052", params);
            throw new WmAuditQueueException("2052", params, e, PackageJournalLogger.class);
        }
    }

    /**
     * Look up the IWmAuditUMDataSource used by this instance.
     *  
     * @return a reference to the IWmAuditUMDataSource found at the configured URI.
     * @exception WmAuditQueueException if the lookup fails or finds nothing.
     */
    protected IWmAuditUMDataSource lookupDataSource()
    throws WmAuditQueueException
    {
        IWmAuditUMDataSource returnSource = null;
                
        /*
         * Use the administrator's naming context if one is available; otherwise fall back to a
         * default JNDI InitialContext for lookups.
         */
        Context ctx = WmAuditingComponent.getAdministrator().getContext();
        
        try
        {
            if(ctx == null) {
                ctx = new InitialContext();
            }
            // _umUri is used directly as the JNDI name.
            Object dsObj = ctx.lookup(_umUri);
            // A null binding is reported as 2063, which is kept apart from a naming failure
            // (2064).
            if(dsObj == null) {
                Object[] params = { ctx, _umUri };
                _pjl.getLogger().error("2063", params);
                throw new WmAuditQueueException("2063", params, PackageJournalLogger.class);
            } else {
                // If the bound object is of another type, this cast throws ClassCastException
                // rather than WmAuditQueueException.
                returnSource = (IWmAuditUMDataSource)dsObj;
            }
        }
        catch(NamingException ne)
        {
            Object[] params = { ctx, _umUri, ne };
            _pjl.getLogger().error("2064", params);
            throw new WmAuditQueueException("2064", params, ne, PackageJournalLogger.class);
        }

        return returnSource;
    }
    
    /**
     * Return the serialized form of WmAuditLogEvent.
     */
    protected byte[] eventToBytes(WmAuditLogEvent inEvent) throws IOException
    {
        return AuditEventSerializer.eventToBytes(inEvent);
    }
    
    /**
     * Return the serialized form of RetryableAuditEvent.
     */
    protected byte[] retryableToBytes(RetryableAuditEvent inEvent) throws IOException
    {
        return AuditEventSerializer.retryableToBytes(inEvent);
    }
    
    /**
     * Return the deserialized form of WmAuditLogEvent.
     * 
     * @param inBytes the serialized form of an instance of WmAuditLogEvent
     * @return a WmAuditLogEvent deserialized from the passed bytes
     * 
     */
    protected WmAuditLogEvent eventFromBytes(byte[] inBytes) throws IOException
    {
        return AuditEventSerializer.eventFromBytes(inBytes, _queueName);
    }
    
    /**
     * Return the deserialized form of RetryableAuditEvent.
     * 
     * @param inBytes the serialized form of an instance of RetryableAuditEvent
     * @return the RetryableAuditEvent deserialized from the passed bytes
     * 
     */
    protected RetryableAuditEvent retryableFromBytes(byte[] inBytes) throws IOException
    {
        return AuditEventSerializer.retryableFromBytes(inBytes, _queueName);
    }
    
    /**
     * Return a flag indicating if this object is open.
     */
    public boolean isOpen()
    {
        // This only reflects whether a data source is held; it checks no session or connection.
        return _ds != null;
    }
    
    /**
     * Get (or create if need be) the nQueue used by this instance using the passed nSession. If inSession
     * is null, then the nQueue will be created using a new, potentially pooled, session.  Any newly created
     * sessions should be returned to the data source when closing.
     */
    protected nQueue getQueue(nSession inSession, boolean inPoolFlag)
    throws Exception
    {
        if(inSession == null) {
            // inPoolFlag is passed through to the data source. The wrapper session is kept by
            // this class and given back by close().
            IWmAuditUMSession umSession = _ds.getAuditUMSession(inPoolFlag);
            _ownSessions.add(umSession);
            inSession = umSession.getSession();
        }
        
        return getQueue(inSession);
    }
    
    /**
     * Get (or create if need be) the nQueue used by this instance using the passed nSession.
     */
    protected nQueue getQueue(nSession inSession)
    throws nBaseClientException
    {
        nQueue returnQ = null;
                
        try
        {
            // The queue is looked up first. Only nChannelNotFoundException leads to creation; any
            // other client exception propagates.
            returnQ = findQueue(inSession);
        }
        catch(nChannelNotFoundException cnfe)
        {
            // findQueue() built the attributes before it threw, so _findChannelAttributes is
            // non-null here.
            _pjl.getLogger().info("2054", new Object[] { _findChannelAttributes.getName()});
            returnQ = createQueue(inSession);
        }
        
        return returnQ;
    }
    
    /**
     * Find a queue maintained by the Universal Messaging server referenced by the inSession.
     * @param inSession the Universal Messaging session to use to find the queue.
     * @return the nQueue found.
     * @throws nBaseClientException if an error occurs finding the queue.
     */
    private nQueue findQueue(nSession inSession) throws nBaseClientException
    {
        // Cluster membership of the first session used decides whether the channel is
        // cluster-wide. It is not checked again until close() clears the attributes.
        if(_findChannelAttributes == null){ initChannelAttributes(inSession.isMemberOfCluster()); }
        nQueue returnQ = inSession.findQueue(_findChannelAttributes);

        // size() takes a snapshot of the queue, so it is only called when trace logging is on.
        if(_pjl.getLogger().isTraceEnabled())
        {
            _pjl.getLogger().trace("2100", _findChannelAttributes.getName());
            int num_events = returnQ.size();
            if(num_events > 0) {
                _pjl.getLogger().trace("2053", new Object[] { _findChannelAttributes.getName(), num_events});
            }
        }
               
        return returnQ;
    }
    
    /**
     * Create a Universal Messaging queue using the passed session.
     * @param inSession the Universal Messaging session to use to create the queue.
     * @return the created nQueue, or the existing one if another client created it first.
     * @throws nBaseClientException if an error occurs creating the queue.
     */
    private nQueue createQueue(nSession inSession) throws nBaseClientException
    {
        nQueue returnQ = null;
        
        try
        {
            // On the getQueue() path findQueue() has already built these; this guard only matters
            // if creation is reached first.
            if(_createChannelAttributes == null){ initChannelAttributes(inSession.isMemberOfCluster()); }
            
            returnQ = inSession.createQueue(_createChannelAttributes);
            _pjl.getLogger().trace("2101", _createChannelAttributes.getName());
        }
        catch(nChannelAlreadyExistsException caee)
        {
            // somebody snuck ahead of me -- no biggie, just try it again...
            _pjl.getLogger().info("2068", new Object[] { _createChannelAttributes.getName()});
            // Another client created the channel between our lookup and our create, so a second
            // lookup returns it. If that lookup fails, the exception propagates and there is no
            // further retry.
            returnQ = findQueue(inSession);
        }
        return returnQ;
    }
    
    /**
     * A factory to create new nChannelAttributes.
     * @param isRealmClustered if true then create a shared Universal Messaging channel; otherwise, create one that will reside
     * on the local Universal Messaging server only.
     * @return the constructed nChannelAttributes.
     * @throws nIllegalArgumentException if an error occurs with the passed attributes.
     */
    private nChannelAttributes createChannelAttrs(boolean isRealmClustered)
    throws nIllegalArgumentException
    {
        // Each call returns a new instance, so the find and create attributes never share state.
        nChannelAttributes returnAttrs = new nChannelAttributes();
        /*
         * The create-or-update channel mode lets clients ask that the
         * channel be verified/updated with this set of attributes.  It can also be used as a mnemonic
         * way to say charge ahead regardless...
         * WARNING: it can easily cause channel Security information to be removed from a pre-existing channel
         *          if the previous creator did not use create-or-update.  This should never occur, but if it does,
         *          then fix the program creating the channel.
         */
        returnAttrs.setChannelMode(101);
        
        // we want a persistent queue...
        
        returnAttrs.setName(_queueName);
        returnAttrs.setType(3);
        
        // If the WebMethods product is running in a clustered environment then we should use a shared Universal Messaging
        // channel.  Otherwise, it should reside on the local Universal Messaging server only.
        
        if(isRealmClustered) {
            // When the realm is not clustered, the cluster-wide flag keeps its library default.
            returnAttrs.setClusterWide(true);
        }

        // honor the queue capacity when the store is full
        nStoreProperties nsp = returnAttrs.getProperties();
        nsp.setHonorCapacityWhenFull(true);

        return returnAttrs;
    }
    
    /**
     * Returns a snapshot of the details of the passed UM queue.
     * 
     * @return an nQueueDetails instance if there is an underlying nQueue, null otherwise.
     */
    protected nQueueDetails getDetails(nQueue inQ) throws nBaseClientException
    {
        // A queue that was never obtained yields null instead of an exception.
        return inQ == null ? null : inQ.getDetails();
    }
}
