package com.talrero.sc.auditing.queue.um;

import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;

/**
 * A class to encapsulate the parameter lists of the UMQClientBase classes.
 * 
 */
public class UMQParameters
{
    private String _queueName;
    private String _umUri;
    private int _maxQueueSize;
    private IWmQueueConfig.QueueType _alQueueType;
    
    /**
     * The privileged constructor used by the configuration instantiation code.
     */
    UMQParameters(String inQueueName, String inUri, int inMaxSize, IWmQueueConfig.QueueType inType)
    {
        _queueName = inQueueName;
        _umUri = inUri;
        _maxQueueSize = inMaxSize;
        _alQueueType = inType;
    }
    
    /**
     * Create a copy of a UMQParameters instance.
     * 
     * @param inSource the UMQParameters instance to copy.
     * @return the newly created UMQParameters instance.
     */
    static UMQParameters copy(UMQParameters inSource)
    {
        // Field-by-field copy; the referenced values are shared, not cloned.
        return new UMQParameters(inSource._queueName, inSource._umUri,
                                 inSource._maxQueueSize, inSource._alQueueType);
    }
    
    /**
     * Return the name of the queue.
     * @return the queue name.
     */
    String getQueueName() { return _queueName; }
    
    /**
     * Return the URI to use to lookup a IWmAuditUMDatasource for the queue.
     * @return the IWmAuditUMDatasource URI.
     */
    String getUmUri() { return _umUri; }
    
    /**
     * Return the maximum queue size.
     * @return the maximum queue size.
     */
    int getMaxQueueSize() { return _maxQueueSize; }
    
    /**
     * Return the AuditLog queue type.
     * @return the queue type.
     */
    IWmQueueConfig.QueueType getAlQueueType() { return _alQueueType; }
    
    /**
     * Create and return an nChannelAttributes instance derived from the values in this instance.
     * 
     * @return a nChannelAttributes with attributes defined according to the parameters of this instance.
     */
    nChannelAttributes createChannelAttrs()
    throws nIllegalArgumentException
    {
        // Only the mode and the name are set here, using the same mode as
        // UMQClientBase.createChannelAttrs(). No type, cluster flag, MaxEvents, TTL or store
        // properties are set.
        nChannelAttributes returnAttrs = new nChannelAttributes();
        returnAttrs.setChannelMode(101);
        returnAttrs.setName(_queueName);
        return returnAttrs;
    }
}
