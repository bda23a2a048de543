package com.talrero.sc.auditing.queue;

import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;

/**
 * WmQueueProvider holds the queue-provider settings: provider type, URI, number of reader
 * threads and local queue name.
 * 
 */
public class WmQueueProvider implements IWmQueueProvider
{
    
	/**
	 * Every constructor overwrites this default, so it matters only as an initial value.
	 */
	private IWmQueueProvider.QueueProviderType _qpt = IWmQueueProvider.QueueProviderType.LWQ;
	private String _uri = null;
	private int _numReaderThreads;
	private String _localQueueName;
    
	/**
	 * Full constructor.
	 * 
	 * @param qpt -- the queue provider type
	 * @param uri -- the URI of the broker
	 * @param numReaderThreads -- the number of worker threads to run on the queue.
	 * @param localQName -- the name for the local queue.
	 * @throws WmAuditQueueException
	 */
	public WmQueueProvider(IWmQueueProvider.QueueProviderType qpt, String uri, 
			int numReaderThreads, String localQName) 
	throws WmAuditQueueException
	{
		// A null provider type is rejected for every constructor (2200).
		if (qpt == null) {
			throw new WmAuditQueueException("2200", this.getClass());
		}
		else if (qpt == QueueProviderType.LWQ) {// no uri, no local queue name, with 1 reader thread
			// LWQ takes no URI (2201), no local queue name (2206) and exactly one reader thread
			// (2204).
			if (uri != null) {
				throw new WmAuditQueueException("2201",
						QueueProviderType.LWQ.toString(), this.getClass());
			}
            if (localQName != null) {
				throw new WmAuditQueueException("2206",
						QueueProviderType.LWQ.toString(), this.getClass());
            }
			if (numReaderThreads != 1) {
				throw new WmAuditQueueException("2204",
						QueueProviderType.LWQ.toString(), this.getClass());
			}
		}
		
		// UM requires a URI (2202). Other types get no URI check, and the local queue name is
		// optional for them.
		if (qpt == QueueProviderType.UM) {
			if (uri == null) {
				throw new WmAuditQueueException("2202",
						QueueProviderType.UM.toString(), this.getClass());
			}
		}
		
		// A negative thread count is rejected for every type; zero passes for types other than
		// LWQ.
		if (numReaderThreads < 0) {
			throw new WmAuditQueueException("2203",
					this.getClass());
		}
		
		// everything checks out; set the props in the instance
		this._qpt = qpt;
		this._uri = uri;
		this._numReaderThreads = numReaderThreads;
        this._localQueueName = localQName; 
	}

    /**
     * Partial constructor, without a local queue name.
     * 
     * @param qpt -- the queue provider type
     * @param uri -- the URI of the broker
     * @param numReaderThreads -- the number of worker threads to run on the queue.
     * @throws WmAuditQueueException
     */
    public WmQueueProvider(IWmQueueProvider.QueueProviderType qpt,String uri, 
            int numReaderThreads)
    throws WmAuditQueueException
    {
        this(qpt, uri, numReaderThreads, null);
    }

    /**
     * Empty constructor for LWQ queue provider.
     * Defaults:
     * queue provider = LWQ
     * no uri
     * 1 (reader) thread
     * 
     * @throws WmAuditQueueException
     */
    public WmQueueProvider() throws WmAuditQueueException
    {
        // These defaults meet every LWQ rule above.
        this(QueueProviderType.LWQ, null, 1, null);
    }
    
	/*
	 * Returns the queue provider type to use.
	 */
	@Override
	public QueueProviderType getProviderType()
	{
		return _qpt;
	}
	
	/*
	 * Sets the queue provider type to use.
	 */
	@Override
	public void setProviderType(QueueProviderType qpt)
	{
		// The setters bypass the constructor checks. For example, switching to LWQ after
		// construction with a URI is not rejected.
		_qpt = qpt;
	}
	
    /*
     * Sets the URI of the broker.
     */
    @Override
    public void setURI(String uri)
    {
        this._uri = uri;
    }
	
	/*
	 * Returns the URI associated with this queue provider, if applicable.
	 */
	@Override
	public String getURI()
	{
		return _uri;
	}
	
	/*
	 * Sets the number of reader threads
	 */
    @Override
    public void setNumReaderThreads(int nrt)
    {
        // No range check here: a negative or zero count is stored as given.
        this._numReaderThreads = nrt;
    }
	
	/*
	 * Returns the number of reader threads
	 */
	@Override
	public int getNumReaderThreads()
	{
		return _numReaderThreads;
	}
	
    /*
     * Sets the name of the local queue
     */
    @Override
    public void setLocalQueueName(String queueName)
    {
        _localQueueName = queueName;
    }

    /*
     * Returns the name of the local queue
     */
    @Override
    public String getLocalQueueName()
    {
        return _localQueueName;
    }
    
} // WmQueueProvider class
