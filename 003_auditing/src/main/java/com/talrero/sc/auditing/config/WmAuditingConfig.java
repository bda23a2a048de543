package com.talrero.sc.auditing.config;

import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.api.config.IWmQueueProvider.QueueProviderType;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;
import com.talrero.sc.auditing.queue.WmQueueProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Auditing configuration holding a server id plus destination, queue and logger lists, built from
 * an auditingConfig DOM element or from values. validate() changes the queue list as well as
 * checking it: it can add local queues and delete unused ones.
 */
public class WmAuditingConfig extends ConfigurableNode implements IWmAuditingConfig {

    static final String ROOT_TAG            = "auditingConfig";
    
    static final String SERVER_TAG          = "server-id";
    
    static final String DEST_GRP_TAG        = "logDestinations";
    
    static final String DEST_TAG            = "logDestination";
    
    static final String QUEUE_GRP_TAG       = "queues";
    
    static final String QUEUE_TAG           = "queue";
    
    static final String LOGGER_GRP_TAG      = "loggers";
    
    static final String LOGGER_TAG          = "logger";
    
    static final String DFLT_MAX_QSIZE_TAG  = "default-max-size";
    
    static final String READ_TOUT_TAG       = "read-timeout-millisecs";
    
    static final long MIN_READ_TOUT         = 10;
    
    static final long MAX_READ_TOUT         = 1000;
    
    private Vector<WmDestinationConfig> _destinations = new Vector<WmDestinationConfig>();
    
    private Vector<WmQueueConfig> _queues = new Vector<WmQueueConfig>();
    
    private Vector<WmLoggerConfig> _loggers = new Vector<WmLoggerConfig>();

    private String serverId;
    
    private int defaultMaxSize;
    
    private long readTimeoutMillis;
    
    /**
     * Creates an empty configuration, to be populated
     * programmatically.
     * @throws WmAuditConfigException on failure
     */
    public WmAuditingConfig() throws WmAuditConfigException {
    }
    
    /**
     * Builds the configuration from the child elements of the
     * given DOM element.
     * 
     * @param node the ROOT_TAG element
     * @throws WmAuditConfigException on failure
     */
    WmAuditingConfig(Node node) throws WmAuditConfigException {
        // A null node fails with 4201. A non-element node does not fail; it leaves every field
        // unset.
        if(node == null) {
            throw new WmAuditConfigException("4201", getClass());
        }
        // Any non-element node passed in is skipped, so the object stays empty, with max size and
        // timeout at 0, until validate() rejects it.
        if(node.getNodeType() == Node.ELEMENT_NODE) {
            Element ne = (Element) node;
            try {
                NodeList nl = ne.getChildNodes();
                for(int i=0; i<nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if(n.getNodeType() == Node.ELEMENT_NODE) {
                        String tagName = ((Element)n).getTagName();
                        // Group elements may appear in any order and any number of times. Text and
                        // comment children between them are skipped by the element-type check
                        // above.
                        if(tagName.equals(DEST_GRP_TAG)) {
                            // Entries read from XML are added without the per-item validate() and
                            // duplicate-name check done by the public adders. Duplicate names are
                            // caught only later by validate().
                            addDestination(n.getChildNodes());
                        }
                        else if(tagName.equals(QUEUE_GRP_TAG)) {
                            addQueue(n.getChildNodes());
                        }
                        else if(tagName.equals(LOGGER_GRP_TAG)) {
                            addLogger(n.getChildNodes());
                        }
                        else if(tagName.equals(SERVER_TAG)) {
                            // The text content is stored as it is, including surrounding
                            // whitespace.
                            setServerId(n.getTextContent());
                        }
                        else {
                            // An unknown tag at this level is rejected. Inside the group elements,
                            // unknown tags are skipped instead.
                            throw new WmAuditConfigException("4202", tagName, getClass());
                        }
                    }
                }
            }
            catch(WmAuditConfigException e) {
                throw e;
            }
            catch(Exception e) {
                throw new WmAuditConfigException("4203", e, getClass());
            }
        }
    }
    
    /**
     * Builds the configuration from the given values.
     * 
     * @param doc the associated DOM document
     * @param serverId the auditing server identifier
     * @param dests the list of destination definitions
     * @param dfltMaxQSize the default maximum queue size
     * @param readTimoutMsecs the read timeout, in milliseconds
     * @param queues the list of queue defininitions
     * @param loggers the list of logger definitions
     * @throws WmAuditConfigException on failure
     */
    WmAuditingConfig(Document doc, String serverId, IWmDestinationConfig[] dests,
            int dfltMaxQSize, long readTimoutMsecs, IWmQueueConfig[] queues,
            IWmLoggerConfig[] loggers) throws WmAuditConfigException {
        super(doc);
        try {
            // The array adders throw on a null or empty array, so each list needs at least one
            // entry here. The setters enforce a max size of at least 1 and a timeout of at least
            // 10 ms. The server id is not checked until validate().
            setServerId(serverId);
            addDestination(dests);
            addQueue(queues);
            addLogger(loggers);
            setDefaultMaxSize(dfltMaxQSize);
            setReadTimeoutMilliseconds(readTimoutMsecs);
        }
        catch(WmAuditConfigException e) {
            throw e;
        }
        catch(Exception e) {
            throw new WmAuditConfigException("4204", e, getClass());
        }
    }
    
    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#getElement()
     */
    @Override
    public Element getElement() {
        // A new element is built on every call, so changes to it do not reach this object.
        return buildElement();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash sums the hashes of every destination, queue and logger, then the server id and
        // the two numbers.
        int hc = 0;
        WmDestinationConfig[] sortedDests = _destinations.toArray(
                new WmDestinationConfig[_destinations.size()]);
        Arrays.sort(sortedDests, new Comparator<WmDestinationConfig>() {
            @Override
            public int compare(WmDestinationConfig lhs, WmDestinationConfig rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        for(WmDestinationConfig nextCfg : sortedDests) {
            hc += nextCfg.hashCode();
        }
        WmQueueConfig[] sortedQs = _queues.toArray(
                new WmQueueConfig[_queues.size()]);
        Arrays.sort(sortedQs, new Comparator<WmQueueConfig>() {
            @Override
            public int compare(WmQueueConfig lhs, WmQueueConfig rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        for(WmQueueConfig nextCfg : sortedQs) {
            hc += nextCfg.hashCode();
        }
        WmLoggerConfig[] sortedLogs = _loggers.toArray(
                new WmLoggerConfig[_loggers.size()]);
        Arrays.sort(sortedLogs, new Comparator<WmLoggerConfig>() {
            @Override
            public int compare(WmLoggerConfig lhs, WmLoggerConfig rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        for(WmLoggerConfig nextCfg : sortedLogs) {
            hc += nextCfg.hashCode();
        }
        // A null server id adds "".hashCode(), which is 0.
        hc += getServerId().hashCode();
        // Numbers are hashed through their decimal text. For example, a max size of 0 adds
        // "0".hashCode() = 48, and a timeout of 10 adds "10".hashCode() = 49*31+48 = 1567.
        hc += String.valueOf(getDefaultMaxSize()).hashCode(); 
        hc += String.valueOf(getReadTimeoutMilliseconds()).hashCode();
        return hc;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {
        if(other != null && other.getClass() == getClass()) {
            WmAuditingConfig o = (WmAuditingConfig) other;
            return hashCode() == other.hashCode()
                    && getServerId().equals(o.getServerId())
                    && getDefaultMaxSize() == o.getDefaultMaxSize()
                    && getReadTimeoutMilliseconds() == o.getReadTimeoutMilliseconds()
                    && sameItems(_destinations, o._destinations)
                    && sameItems(_queues, o._queues)
                    && sameItems(_loggers, o._loggers);
        }
        return false;
    }

    /**
     * Helper - compares two lists regardless of order.
     * @param lhs the first list
     * @param rhs the second list
     * @return {@code true} iff both lists hold equal items
     */
    private static boolean sameItems(List<?> lhs, List<?> rhs) {
        return lhs.size() == rhs.size() && lhs.containsAll(rhs) && rhs.containsAll(lhs);
    }
    
    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#validate()
     */
    @Override
    public void validate() throws WmAuditConfigException {
        // Destinations and queues are checked before loggers because validateLoggers looks up
        // logger destination and queue names in those lists.
        validateServerId(getServerId());
        validateDefaultMaxSize(getDefaultMaxSize());
        validateReadTimeoutMillisecs(getReadTimeoutMilliseconds());
        validateDestinations();
        // This step can add local queues and delete unused ones, so the queue list may differ
        // after validate() returns.
        validateQueues();
        validateLoggers();
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#getDestinations()
     */
    @Override
    public IWmDestinationConfig[] getDestinations() {
        return _destinations.toArray(new IWmDestinationConfig[0]);
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#addDestination(
     *          com.talrero.sc.auditing.api.config.IWmDestinationConfig)
     */
    @Override
    public void addDestination(IWmDestinationConfig in) throws WmAuditConfigException {
        
        // Null fails with 4206. Any implementation other than WmDestinationConfig fails with 4210.
        WmDestinationConfig dCfg = checkDestination(in);
        // The item is validated before the duplicate check. An invalid item fails even when its
        // name is already taken.
        dCfg.validate();
        // Duplicate names not allowed
        Iterator<WmDestinationConfig> i = _destinations.iterator();
        while(i.hasNext()) {
            WmDestinationConfig next = i.next();
            if(next.getName().equals(dCfg.getName())) {
                throw new WmAuditConfigException("4205", next.getName(), getClass());
            }
        }
        _destinations.add(dCfg);
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#addDestination(
     *          com.talrero.sc.auditing.api.config.IWmDestinationConfig[])
     */
    @Override
    public void addDestination(IWmDestinationConfig[] in) throws WmAuditConfigException {
        // A null or empty array fails with 4206, the same code as a null single item.
        if(in != null && in.length >=1 ) {
            for(IWmDestinationConfig iCfg : in) {
                addDestination(iCfg);
            }
        }
        else {
            throw new WmAuditConfigException("4206", getClass());
        }
    }
    
    /**
     * Helper - populates local variables from the corresponding
     * list of DOM nodes.
     * @param nl the list of DEST_TAG nodes
     * @throws WmAuditConfigException on failure
     */
    private void addDestination(NodeList nl) throws WmAuditConfigException {
        if(nl != null) {
            try {
                for(int i=0; i<nl.getLength(); i++) {
                    Node n = nl.item(i);
                    // Only logDestination elements are read. Other children of the group are
                    // ignored silently.
                    if(n.getNodeType() == Node.ELEMENT_NODE
                            && ((Element) n).getTagName().equals(DEST_TAG)) {
                        _destinations.add(new WmDestinationConfig(n));
                    }
                }
            }
            catch(WmAuditConfigException e) {
                throw e;
            }
            catch(Exception e) {
                throw new WmAuditConfigException("4207", e, getClass());
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#deleteDestination(
     *          com.talrero.sc.auditing.api.config.IWmDestinationConfig)
     */
    @Override
    public void deleteDestination(IWmDestinationConfig in) throws WmAuditConfigException {
        WmDestinationConfig dCfg = checkDestination(in);
        // Removal goes through Vector.remove(Object), so it depends on WmDestinationConfig.equals.
        // Queues and loggers are deleted by name instead.
        boolean destRemoved = _destinations.remove(dCfg);
        if(!destRemoved) {
            throw new WmAuditConfigException("4209", in.getName(), getClass());
        }
    }
    
    /**
     * Helper - verifies that the parameter is a reference to a WmDestinationConfig instance.
     * @param dCfg the destination configuration instance
     * @return {@code dCfg} cast to WmDestinationConfig
     * @throws WmAuditConfigException if {@code dCfg} is not a WmDestinationConfig reference
     */
    private WmDestinationConfig checkDestination(IWmDestinationConfig dCfg)
            throws WmAuditConfigException {
        if(dCfg == null) {
            throw new WmAuditConfigException("4206", getClass());
        }
        if(!(dCfg instanceof WmDestinationConfig)) {
            throw new WmAuditConfigException("4210", dCfg.getName(), getClass());
        }
        return (WmDestinationConfig) dCfg;
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#getQueues()
     */
    @Override
    public IWmQueueConfig[] getQueues() {
        return _queues.toArray(new IWmQueueConfig[0]);
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#addQueue(
     *          com.talrero.sc.auditing.api.config.IWmQueueConfig)
     */
    @Override
    public void addQueue(IWmQueueConfig in) throws WmAuditConfigException {
        WmQueueConfig qCfg = checkQueue(in);
        qCfg.validate();
        // Duplicate names not allowed
        Iterator<WmQueueConfig> i = _queues.iterator();
        while(i.hasNext()) {
            WmQueueConfig next = i.next();
            if(next.getName().equals(qCfg.getName())) {
                throw new WmAuditConfigException("4211", next.getName(), getClass());
            }
        }
        _queues.add(qCfg);
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#addQueue(
     *          com.talrero.sc.auditing.api.config.IWmQueueConfig[])
     */
    @Override
    public void addQueue(IWmQueueConfig[] in) throws WmAuditConfigException {
        if(in != null && in.length >=1 ) {
            for(IWmQueueConfig iCfg : in) {
                addQueue(iCfg);
            }
        }
        else {
            throw new WmAuditConfigException("4212", getClass());
        }
    }
    
    /**
     * Helper - populates local variables from the corresponding
     * list of DOM nodes.
     * @param nl the list of QUEUE_TAG nodes
     * @throws WmAuditConfigException on failure
     */
    private void addQueue(NodeList nl) throws WmAuditConfigException {
        if(nl != null) {
            try {
                // The default size and read timeout are read from anywhere in the queues group,
                // not only from before the queue entries.
                Element qse = getChildElement(nl, DFLT_MAX_QSIZE_TAG);
                if(qse != null) {
                    // Text that does not parse yields 0, which the setter rejects with 4235. If
                    // the tag is missing, the field keeps its old value.
                    setDefaultMaxSize(getDefaultMaxSize(qse.getTextContent()));
                }
                Element rte = getChildElement(nl, READ_TOUT_TAG);
                if(rte != null) {
                    setReadTimeoutMilliseconds(getReadTimeoutMilliseconds(rte.getTextContent()));
                }
                for(int i=0; i<nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if(n.getNodeType() == Node.ELEMENT_NODE
                            && ((Element) n).getTagName().equals(QUEUE_TAG)) {
                        // As with destinations, queue entries from XML skip the duplicate check.
                        _queues.add(new WmQueueConfig(n));
                    }
                }
            }
            catch(WmAuditConfigException e) {
                throw e;
            }
            catch(Exception e) {
                throw new WmAuditConfigException("4213", e, getClass());
            }
        }
    }

    /**
     * Removes the queue configuration with the same name as the given one,
     * together with its local queue configuration, if its provider names one.
     * 
     * @param in the queue configuration to be removed
     * 
     * @throws WmAuditConfigException on failure
     */
    @Override
	public void deleteQueue(IWmQueueConfig in) throws WmAuditConfigException
	{
        // Matching is by name only. The argument needs only the same name as a stored queue, not
        // the same object.
        WmQueueConfig qCfg = checkQueue(in);
        boolean qRemoved = false;
    	// The search and the removal by index happen under the Vector's own lock, so the found
    	// index still points at the same entry when it is removed.
    	synchronized(_queues)
    	{
    		int targetNdx = -1;
    		for(int ndx=0; ndx<_queues.size(); ndx++) 
    		{
    	    	WmQueueConfig nextCfg = _queues.get(ndx);
    	    	if(nextCfg.getName().equals(qCfg.getName())) 
    	    	{
    	    		targetNdx = ndx;
    	    		break;
    	    	}
    		}
    		if(targetNdx >= 0 && targetNdx < _queues.size()) 
    		{
    			_queues.remove(targetNdx);
    			qRemoved = true;
    		}
    	}
		// Also remove the associated local queue, if any.
    	if (qRemoved)
        {
	        // The local queue is looked up from the provider of the argument, not from the entry
	        // just removed.
	        WmQueueConfig localQueueCfg = lookupLocalQueueConfig(qCfg);
	        if(localQueueCfg != null) {
	            _queues.remove(localQueueCfg);
	        }
        }
		
		// The local queue is removed before this check. A missing primary queue leaves the list
		// unchanged and fails with 4215.
		if(!qRemoved) {
		    throw new WmAuditConfigException("4215", in.getName(), getClass());
		}
	}
	
	/**
	 * Helper - finds the configuration of the local queue named by the
	 * provider of the given queue.
	 * @param inConfig the primary queue configuration
	 * @return the local queue configuration, or {@code null} if none
	 * @throws WmAuditConfigException on failure
	 */
	private WmQueueConfig lookupLocalQueueConfig(WmQueueConfig inConfig)
	throws WmAuditConfigException {
	    WmQueueConfig returnCfg = null;
	    // Queues without a provider, or whose provider names no local queue, have no local queue.
	    IWmQueueProvider provider = inConfig.getProvider();
	    if( provider != null ) {
	        String localName = provider.getLocalQueueName();
	        if(localName != null) {
                Iterator<WmQueueConfig> i = _queues.iterator();
                while(i.hasNext()) {
                    WmQueueConfig next = i.next();
                    // The first queue with that name is returned. Duplicates after it are ignored.
                    if(localName.equals(next.getName())) {
                        returnCfg = next;
                        break;
                    }
                }
	        }
	    }
	    
	    return returnCfg;
	}
    
    /**
     * Helper - verifies that the parameter is a reference to a WmQueueConfig instance.
     * @param qCfg the queue configuration instance
     * @return {@code qCfg} cast to WmQueueConfig
     * @throws WmAuditConfigException if {@code qCfg} is not a WmQueueConfig reference
     */
    private WmQueueConfig checkQueue(IWmQueueConfig qCfg)
            throws WmAuditConfigException {
        if(qCfg == null) {
            // A null queue fails with 4212, the same code as a null or empty queue array.
            throw new WmAuditConfigException("4212", getClass());
        }
        if(!(qCfg instanceof WmQueueConfig)) {
            throw new WmAuditConfigException("4216", getClass());
        }
        return (WmQueueConfig) qCfg;
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#getLoggers()
     */
    @Override
    public IWmLoggerConfig[] getLoggers() {
        return _loggers.toArray(new IWmLoggerConfig[0]);
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#addLogger(
     *          com.talrero.sc.auditing.api.config.IWmLoggerConfig)
     */
    @Override
    public void addLogger(IWmLoggerConfig in) throws WmAuditConfigException {
        WmLoggerConfig lCfg = checkLogger(in);
        lCfg.validate();
        // Duplicate names not allowed
        Iterator<WmLoggerConfig> i = _loggers.iterator();
        while(i.hasNext()) {
            WmLoggerConfig next = i.next();
            if(next.getName().equals(lCfg.getName())) {
                throw new WmAuditConfigException("4217", next.getName(), getClass());
            }
        }
        _loggers.add(lCfg);
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#addLogger(
     *          com.talrero.sc.auditing.api.config.IWmLoggerConfig[])
     */
    @Override
    public void addLogger(IWmLoggerConfig[] in) throws WmAuditConfigException {
        if(in != null && in.length >=1 ) {
            for(IWmLoggerConfig iCfg : in) {
                addLogger(iCfg);
            }
        }
        else {
            throw new WmAuditConfigException("4218", getClass());
        }
    }
    
    /**
     * Helper - populates local variables from the corresponding
     * list of DOM nodes.
     * @param nl the list of LOGGER_TAG nodes
     * @throws WmAuditConfigException on failure
     */
    private void addLogger(NodeList nl) throws WmAuditConfigException {
        if(nl != null) {
            try {
                for(int i=0; i<nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if(n.getNodeType() == Node.ELEMENT_NODE
                            && ((Element) n).getTagName().equals(LOGGER_TAG)) {
                        _loggers.add(new WmLoggerConfig(n));
                    }
                }
            }
            catch(WmAuditConfigException e) {
                throw e;
            }
            catch(Exception e) {
                throw new WmAuditConfigException("4219", e, getClass());
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#deleteLogger(
     *          com.talrero.sc.auditing.api.config.IWmLoggerConfig)
     */
    @Override
    public void deleteLogger(IWmLoggerConfig in) throws WmAuditConfigException {
        WmLoggerConfig lCfg = checkLogger(in);
        boolean loggerRemoved = false;
        synchronized(_loggers) {
            int targetNdx = -1;
            for(int ndx=0; ndx<_loggers.size(); ndx++) {
                WmLoggerConfig nextCfg = _loggers.get(ndx);
                if(nextCfg.getName().equals(lCfg.getName())) {
                    targetNdx = ndx;
                    break;
                }
            }
            if(targetNdx >= 0 && targetNdx < _loggers.size()) {
                _loggers.remove(targetNdx);
                loggerRemoved = true;
            }
        }
        if(!loggerRemoved) {
            throw new WmAuditConfigException("4221", in.getName(), getClass());
        }
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#getServerId()
     */
    @Override
    public String getServerId() {
        // Callers never get null here, but the DOM builder writes the raw field.
        return serverId == null ? "" : serverId;
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#setServerId(
     *          java.lang.String)
     */
    @Override
    public void setServerId(final String sid) throws WmAuditConfigException {
        // Any value, including null or empty, is accepted here. validate() rejects null or empty
        // with 4239.
        serverId = sid;
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.IWmAuditingConfig#getDefaultMaxSize()
     */
    @Override
    public int getDefaultMaxSize() {
        return defaultMaxSize;
    }

    /**
     * Helper - obtains the integer equivalent of "dms". Returns
     * 0 if "dms" cannot be parsed into an integer.
     * @param dms the default max size value
     * @return the parsed value, or 0 if dms cannot be parsed
     */
    private int getDefaultMaxSize(String dms) {
        int result = 0;
        if(dms != null) {
            try {
                // parseInt does not trim, so text such as " 5" or "5" followed by a newline fails.
                // It is logged as 4236 and yields 0.
                result = Integer.parseInt(dms);
            }
            catch(NumberFormatException e) {
                _pjl.getLogger().error("4236", dms);
            }
        }
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.
     *          IWmAuditingConfig#setDefaultMaxSize(int)
     */
    @Override
    public void setDefaultMaxSize(final int dms) throws WmAuditConfigException {
        // The range check runs before the assignment, so a rejected value leaves the field
        // unchanged.
        validateDefaultMaxSize(dms);
        defaultMaxSize = dms;
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config.
     *          IWmAuditingConfig#getReadTimeoutMilliseconds()
     */
    @Override
    public long getReadTimeoutMilliseconds() {
        return readTimeoutMillis;
    }

    /**
     * Helper - obtains the equivalent timeout value in milliseconds. Returns
     * 0 if the parameter cannot be parsed into a long type.
     * @param rtm the read timeout value (in milliseconds, as a String)
     * @return the long equivalent of the parameter value
     */
    private long getReadTimeoutMilliseconds(String rtm) {
        long result = 0;
        if(rtm != null) {
            try {
                result = Long.parseLong(rtm);
            }
            catch(NumberFormatException e) {
                _pjl.getLogger().error("4237", rtm);
            }
        }
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.api.config
     *          .IWmAuditingConfig#setReadTimeoutMilliseconds(long)
     */
    @Override
    public void setReadTimeoutMilliseconds(final long tout) throws WmAuditConfigException {
        validateReadTimeoutMillisecs(tout);
        readTimeoutMillis = tout;
    }

    /**
     * Creates a deep copy of this configuration.
     * @return the copy
     * @throws WmAuditConfigException on failure
     */
    public WmAuditingConfig deepCopy() throws WmAuditConfigException {
        // The copy goes back through the validating setters and adders. It fails when this object
        // has a max size below 1, a timeout below 10 ms, an empty list, or duplicate names.
        WmAuditingConfig cfg = new WmAuditingConfig();
        cfg.setServerId(getServerId());
        cfg.setDefaultMaxSize(getDefaultMaxSize());
        cfg.setReadTimeoutMilliseconds(getReadTimeoutMilliseconds());
        // getDestinations returns a new array, so replacing its entries with copies does not touch
        // _destinations.
        IWmDestinationConfig[] dCfgs = getDestinations();
        for(int i=0; i<dCfgs.length; i++) {
            dCfgs[i] = ((WmDestinationConfig) dCfgs[i]).deepCopy();
        }
        // Each copied destination is validated again and checked for a duplicate name while it is
        // added.
        cfg.addDestination(dCfgs);
        IWmQueueConfig[] qCfgs = getQueues();
        for(int i=0; i<qCfgs.length; i++) {
            qCfgs[i] = ((WmQueueConfig) qCfgs[i]).deepCopy();
        }
        cfg.addQueue(qCfgs);
        IWmLoggerConfig[] lCfgs = getLoggers();
        for(int i=0; i<lCfgs.length; i++) {
            lCfgs[i] = ((WmLoggerConfig) lCfgs[i]).deepCopy();
        }
        cfg.addLogger(lCfgs);
        return cfg;
    }
    
    /**
     * Helper - verifies that the parameter is a reference to a WmLoggerConfig instance.
     * @param lCfg the logger configuration instance
     * @return {@code lCfg} cast to WmLoggerConfig
     * @throws WmAuditConfigException if {@code lCfg} is not a WmLoggerConfig reference
     */
    private WmLoggerConfig checkLogger(IWmLoggerConfig lCfg)
            throws WmAuditConfigException {
        if(lCfg == null) {
            throw new WmAuditConfigException("4218", getClass());
        }
        if(!(lCfg instanceof WmLoggerConfig)) {
            throw new WmAuditConfigException("4222", getClass());
        }
        return (WmLoggerConfig) lCfg;
    }
    
    /**
     * Helper - attempts to initialize and return a DOM Element, providing
     * a valid and complete representation of this configuration.
     * @return a DOM Element representing this configuration
     * @throws WmAuditConfigException on failure
     */
    private Element buildElement() throws WmAuditConfigException {
        Element returnElem = null;
        try {
            // The order of the child elements is server-id, logDestinations, queues, loggers. The
            // parser accepts them in any order.
            returnElem = buildConfigElement(ROOT_TAG);
            Document doc = returnElem.getOwnerDocument();
            initElementServerId(returnElem, doc);
            initElementDestinations(returnElem, doc);
            initElementQueues(returnElem, doc);
            initElementLoggers(returnElem, doc);
        }
        catch(ParserConfigurationException e) {
            throw new WmAuditConfigException("4223", e, getClass());
        }
        return returnElem;
    }
    
    /**
     * Helper - appends the server id as a child element.
     * @param inElem the parent element
     * @param inDoc the associated Document
     */
    private void initElementServerId(Element inElem, Document inDoc) {
        Element tag = inDoc.createElement(SERVER_TAG);
        inElem.appendChild(tag);
        tag.setTextContent(serverId);
    }
    
    /**
     * Helper - delegates the task of adding the corresponding
     * DOM elements.
     * @param inElem the parent element
     * @param inDoc the associated Document
     */
    private void initElementDestinations(Element inElem, Document inDoc) {
        Element destsElem = inDoc.createElement(DEST_GRP_TAG);
        inElem.appendChild(destsElem);
        for(WmDestinationConfig nextCfg : _destinations) {
            WmDestinationConfig.initInElem(destsElem, nextCfg);
        }
    }
    
    /**
     * Helper: delegates the task of adding the corresponding
     * DOM elements.
     * @param inElem the parent element
     * @param inDoc the associated Document
     */
    private void initElementQueues(Element inElem, Document inDoc) {
        Element queuesElem = inDoc.createElement(QUEUE_GRP_TAG);
        inElem.appendChild(queuesElem);
        // The two shared queue settings are written ahead of the individual queue elements.
        initElementDefaultMaxSize(queuesElem, inDoc);
        initElementReadTimeout(queuesElem, inDoc);
        for(WmQueueConfig nextCfg : _queues) {
            WmQueueConfig.initInElem(queuesElem, nextCfg);
        }
    }
    
    /**
     * Helper - appends the default max size as a child element.
     * @param inElem the parent element
     * @param inDoc the associated Document
     */
    private void initElementDefaultMaxSize(Element inElem, Document inDoc) {
        Element tag = inDoc.createElement(DFLT_MAX_QSIZE_TAG);
        inElem.appendChild(tag);
        tag.setTextContent(String.valueOf(defaultMaxSize));
    }
    
    /**
     * Helper - appends the read timeout as a child element.
     * @param inElem the parent element
     * @param inDoc the associated Document
     */
    private void initElementReadTimeout(Element inElem, Document inDoc) {
        Element tag = inDoc.createElement(READ_TOUT_TAG);
        inElem.appendChild(tag);
        tag.setTextContent(String.valueOf(readTimeoutMillis));
    }

    /**
     * Helper - delegates the task of adding the corresponding
     * DOM elements.
     * @param inElem the parent element
     * @param inDoc the associated Document
     */
    private void initElementLoggers(Element inElem, Document inDoc) {
        Element loggersElem = inDoc.createElement(LOGGER_GRP_TAG);
        inElem.appendChild(loggersElem);
        for(WmLoggerConfig nextCfg : _loggers) {
            WmLoggerConfig.initInElem(loggersElem, nextCfg);
        }
    }
    
    private void validateDestinations() throws WmAuditConfigException {
        // At least one destination is required (4224).
        if(_destinations.size() < 1 ) {
            throw new WmAuditConfigException("4224", getClass());
        }
        HashMap<String, WmDestinationConfig> destsByName = new HashMap<String, WmDestinationConfig>();
        HashMap<String, WmDestinationConfig> destsByUri = new HashMap<String, WmDestinationConfig>();
        try {
            Iterator<WmDestinationConfig> i = _destinations.iterator();
            while(i.hasNext()) {
                WmDestinationConfig dest = i.next();
                String destName = dest.getName();
                String uri = dest.getUri();
                // Names must be unique (4225). A destination named FailedAuditLog must also exist
                // (4227).
                if(destsByName.containsKey(destName)) {
                    throw new WmAuditConfigException("4225", destName, getClass());
                }
                // Only the type of the later entry is checked. For example, a file after a pipe
                // with the same URI fails with 4226, but a pipe after a file with that URI passes.
                if((!destReuseAllowed(dest)) && destsByUri.containsKey(uri)) {
                    throw new WmAuditConfigException("4226", uri, getClass());
                }
                destsByName.put(destName, dest);
                destsByUri.put(uri, dest);
                dest.validate();
            }
            if(!destsByName.containsKey("FailedAuditLog")) {
                throw new WmAuditConfigException("4227",
                        "FailedAuditLog",
                        getClass());
            }
        }
        finally {
            destsByName.clear();
            destsByUri.clear();
        }
    }
    
    /**
     * Helper:  decides if {@code WmDestinationConfig} instances
     * pointing to the same "URI" can co-exist.
     * @param inDest the instance to consider
     * @return {@code true} iff reuse of the {@code WmDestinationConfig} element
     *      should be permitted
     */
    private boolean destReuseAllowed(WmDestinationConfig inDest) {
        return inDest.isDataSource() || inDest.isPipe() || inDest.isTest();
    }

    private void validateQueues() throws WmAuditConfigException {
        // At least two queues are required (4228). The list must include GuaranteedRetryQueue and
        // VolatileRetryQueue (4230).
        if(_queues.size() < 2 ) {
            throw new WmAuditConfigException("4228", getClass());
        }
        HashMap<String, WmQueueConfig> hm = new HashMap<String, WmQueueConfig>();
        try {
            // Fills the map by name, failing on duplicates with 4229, and validates each queue.
            validateEachQueueConfig(hm);
            if(!hm.containsKey("GuaranteedRetryQueue")) {
                throw new WmAuditConfigException("4230",
                        "GuaranteedRetryQueue", getClass());
            }
            if(!hm.containsKey("VolatileRetryQueue")) {
                throw new WmAuditConfigException("4230",
                        "VolatileRetryQueue", getClass());
            }
            // This must run before pruning. It sets the default local queue name on UM providers
            // that lack one, and notLocalQ relies on that name to keep the local queue from being
            // deleted.
            validateLocalQueueConfigs(hm);
            
            // A queue is pruned when it is not a retry queue, not the local queue of any UM
            // provider, and not named by any logger. deleteQueue also drops a local queue named by
            // the pruned queue's provider.
            WmQueueConfig[] unusedQs = listQueuesNotUsed(hm);
            for(WmQueueConfig nextQAdmin : unusedQs) {
                _pjl.getLogger().info("4248", nextQAdmin.getName());
                deleteQueue(nextQAdmin);
            }
            Iterator<String> k = hm.keySet().iterator();
            while(k.hasNext()) {
                if(!queueDefined(k.next())) {
                    k.remove();
                }
            }

            // Local queues added above are in _queues but not in the map, so the pruning and this
            // provider check do not see them.
            validateQueueProviderConfigs(hm);
        }
        finally {
            hm.clear();
        }
    }
    
    /**
     * Helper:  adds unique {@code WmQueueConfig} instances defined by
     * this configuration.
     * @param inMap the map to populate
     * @throws WmAuditConfigException on failure
     */
    private void validateEachQueueConfig(HashMap<String, WmQueueConfig> inMap)
    throws WmAuditConfigException {
        Iterator<WmQueueConfig> i = _queues.iterator();
        while(i.hasNext()) {
            WmQueueConfig nextConfig = i.next();
            String qName = nextConfig.getName();
            if(inMap.containsKey(qName)) {
                throw new WmAuditConfigException("4229", qName, getClass());
            }
            inMap.put(qName, nextConfig);
            nextConfig.validate();
        }
        
    }
    
    /**
     * Helper:  guarantees that each {@code WmQueueConfig} in the given
     * map that uses a UM provider has a local queue.
     * @param inMap the map to scan
     * @throws WmAuditConfigException on failure
     */
    private void validateLocalQueueConfigs(HashMap<String, WmQueueConfig> inMap)
    throws WmAuditConfigException {
        for(String nextName : inMap.keySet()) {
            WmQueueConfig nextConfig = inMap.get(nextName);
            // Only queues with a UM provider get a local queue.
            if(needsLocalQ(nextConfig)) {
                String localQName = lookupLocalQueueName(nextConfig);
                // With no local name configured, the default name from localQueueNameFromPrimary
                // is written into the provider.
                if(localQName == null) {
                    localQName = localQueueNameFromPrimary(nextConfig);
                    _pjl.getLogger().debug("4247",
                            new Object[]{ nextName, localQName });
                    addLocalQueueToPrimaryConfig(localQName, nextConfig);
                }
                // Adds the local queue if it is missing; otherwise checks its provider type and
                // aligns it with the primary.
                ensureLocalQ(inMap, localQName, nextConfig);
            }
        }
        
    }
    
    /**
     * Helper:  identifies queues that are neither defined as primary nor as
     * local queues, and are not retry queues.
     * @param inMap the map to scan
     * @return a possibly-empty array of unlisted (and not-retry) queue configurations
     */
    private WmQueueConfig[] listQueuesNotUsed(HashMap<String, WmQueueConfig> inMap) {
        List<WmQueueConfig> returnList = new ArrayList<WmQueueConfig>();
        for(String nextQName : inMap.keySet()) {
            if(qNotUsed(nextQName, inMap)) {
                returnList.add(inMap.get(nextQName));
            }
        }
        return returnList.toArray(new WmQueueConfig[returnList.size()]);
    }
    
    /**
     * Helper:  decides if a queue should be considered for pruning
     * from the configuration.
     * @param inQName the queue to consider
     * @param inMap the map of all queue configurations
     * @return {@code true} iff the given queue instance is not a retry queue,
     *      not a primary queue, and not a local queue
     *      
     */
    private boolean qNotUsed(String inQName, HashMap<String, WmQueueConfig> inMap) {
        // A queue is kept if any of the three tests marks it as used.
        boolean notRetryQ = notRetryQ(inQName);
        boolean notLocalQ = notLocalQ(inQName, inMap);
        boolean notPrimaryQ = notPrimaryQ(inQName);
        return notRetryQ && notLocalQ && notPrimaryQ;
    }
    
    /**
     * Helper:  verifies that there is at most one guaranteed and one
     * volatile queue per provider type that does not support
     * multiple channels.
     * 
     * @param inMap the map of queue configurations to
     *      scan
     * @throws WmAuditConfigException if a queue provider type
     *      has been associated with more than one such queue, where the provider
     *      does not support multiple channels.
     */
    private void validateQueueProviderConfigs(HashMap<String, WmQueueConfig> inMap)
    throws WmAuditConfigException {
        // Build a map indexed by provider type:
        HashMap<QueueProviderType, List<String>> qsByProvType =
            collectByProviderType(inMap);
        
        // Providers supporting multiple channels may carry any
        // number of queues:
        for(QueueProviderType nextProvType : qsByProvType.keySet()) {
            // Provider types that support multiple channels may carry any number of queues and are
            // not checked.
            if(nextProvType.supportsMultiChannels()) {
                continue;
            }
            ArrayList<String> guarQueues = new ArrayList<String>();
            ArrayList<String> volQueues = new ArrayList<String>();
            List<String> nextList = qsByProvType.get(nextProvType);
            // A type with only one queue cannot break the limit, so it is skipped.
            if(nextList.size() > 1) {
                for(String nextQ : nextList) {
                    WmQueueConfig nextCfg = inMap.get(nextQ);
                    // A queue that reports guaranteed is counted only as guaranteed. A queue that
                    // is neither guaranteed nor volatile is not counted.
                    if(nextCfg.isGuaranteed()) {
                        guarQueues.add(nextCfg.getName());
                        continue;
                    }
                    if(nextCfg.isVolatile()) {
                        volQueues.add(nextCfg.getName());
                    }
                }
                // See if we have too many queue configurations for
                // any one of the guaranteed or volatile channels:
                if(guarQueues.size() > 1) {
                    // For example, two guaranteed queues on one single-channel type log and throw
                    // 4249 with ("guaranteed", type name, 2, the two names).
                    Object[] params = new Object[]{
                            "guaranteed",
                            nextProvType.name(),
                            guarQueues.size(),
                            guarQueues };
                    _pjl.getLogger().error("4249", params);
                    throw new WmAuditConfigException("4249", params, getClass());
                }
                if(volQueues.size() > 1) {
                    Object[] params = new Object[]{
                            "volatile",
                            nextProvType.name(),
                            volQueues.size(),
                            volQueues };
                    _pjl.getLogger().error("4249", params);
                    throw new WmAuditConfigException("4249", params, getClass());
                }
            }
        }
    }
    
    /**
     * Helper:  sorts queue configurations by provider type.
     * @param inMap the map of queue configurations to index
     * @return the indexed collection
     */
    private HashMap<QueueProviderType, List<String>> collectByProviderType(
            HashMap<String, WmQueueConfig> inMap) {
        HashMap<QueueProviderType, List<String>> returnMap =
            new HashMap<QueueProviderType, List<String>>();
        for(String nextQ : inMap.keySet()) {
            WmQueueConfig nextCfg = inMap.get(nextQ);
            IWmQueueProvider nextProv = nextCfg.getProvider();
            // Queues without a provider are left out of every group.
            if(nextProv != null) {
                QueueProviderType nextProvType = nextProv.getProviderType();
                List<String> nextList = returnMap.get(nextProvType);
                if(nextList == null) {
                    nextList = new ArrayList<String>();
                    returnMap.put(nextProvType, nextList);
                }
                nextList.add(nextQ);
            }
        }
        return returnMap;
    }
    
    /**
     * 
     * @param inQName the queue name to check
     * @return {@code true} iff the given queue name is not "GuaranteedRetryQueue"
     *  and is not "VolatileRetryQueue"
     */
    private boolean notRetryQ(String inQName) {
        boolean notGuaranteed = ! "GuaranteedRetryQueue".equals(inQName);
        boolean notVolatile = ! "VolatileRetryQueue".equals(inQName);
        return notGuaranteed && notVolatile;
    }
    
    /**
     * 
     * @param inQName the queue name to check
     * @param inMap the map of all queue configurations
     * @return {@code true} iff the given queue name is not a local queue
     *  as defined by any {@code WmQueueConfig} instance in the given map
     */
    private boolean notLocalQ(String inQName, HashMap<String, WmQueueConfig> inMap) {
        boolean isLocal = false;
        for(WmQueueConfig nextCfg : inMap.values()) {
            IWmQueueProvider provider = nextCfg.getProvider();
            // Only UM providers count here. A local name on any other provider does not protect a
            // queue from pruning.
            if(isUmProvider(provider)) {
                if(inQName.equals(provider.getLocalQueueName())) {
                    isLocal = true;
                    break;
                }
            }
        }
        return ! isLocal;
    }

    /**
     * 
     * @param inQName the queue name to check
     * @return {@code true} iff the given queue name is not a primary queue
     *  as defined by any {@code WmLoggerConfig} instance contained in the
     *  configuration
     */
    private boolean notPrimaryQ(String inQName) {
        boolean isPrimary = false;
        for(IWmLoggerConfig nextCfg : _loggers) {
            // A queue counts as primary when any logger names it as its queue.
            if(inQName.equals(nextCfg.getQueue())) {
                isPrimary = true;
                break;
            }
        }
        return ! isPrimary;
    }

    
    /**
     * 
     * @param inCfg the queue configuration to verify
     * @return {@code true} iff the given queue uses a UM provider
     */
    private boolean needsLocalQ(WmQueueConfig inCfg) {
        return isUmProvider(inCfg.getProvider());
    }
    
    /**
     * 
     * @param inProvider the provider to verify
     * @return {@code true} iff the given provider has been set up to use UM
     */
    private boolean isUmProvider(IWmQueueProvider inProvider) {
        if(inProvider == null) {
            return false;
        }
        // Null, or any type other than UM, gives false.
        return inProvider.getProviderType() == QueueProviderType.UM;
    }
    
    /**
     * 
     * @param inCfg the queue configuration to search
     * @return the name of the local queue associated with the given queue,
     *  or {@code null} if none
     */
    private String lookupLocalQueueName(WmQueueConfig inCfg) {
        String returnStr = null;
        IWmQueueProvider provider = inCfg.getProvider();
        if(provider != null) {
            returnStr = provider.getLocalQueueName();
        }
        return returnStr;
    }
    
    /**
     * 
     * @param inCfg the primary queue configuration to transform
     * @return the "default" name of the corresponding local queue
     */
    private String localQueueNameFromPrimary(WmQueueConfig inCfg) {
        String primaryName = inCfg.getName();
        return localQueueNameFromPrimary(primaryName);
    }
    
    /**
     * 
     * @param inPrimaryName the primary queue name to transform
     * @return the "default" name of the corresponding local queue
     */
    static String localQueueNameFromPrimary(String inPrimaryName) {
        // change all "/" to "-", drop a leading "-", add "-LOCAL"...
        String returnName = inPrimaryName.replace('/', '-');
        // Example: "/audit/q1" becomes "-audit-q1", then "audit-q1", and the result is
        // "audit-q1-LOCAL". Only one leading dash is dropped, so "//a" gives "-a-LOCAL".
        if(returnName.startsWith("-")) {
            returnName = returnName.substring(1);
        }
        return returnName + "-LOCAL";
    }
    
    /**
     * 
     * @param inNewName the name of the local queue
     * @param inCfg the queue config to update
     */
    private void
    addLocalQueueToPrimaryConfig(String inNewName, WmQueueConfig inCfg) {
        // Add local queue name to the "provider" associated with the primary queue:
        IWmQueueProvider provider = inCfg.getProvider();
        // The provider is not null here because needsLocalQ only accepts UM providers.
        provider.setLocalQueueName(inNewName);
        // Writing the provider back keeps the new name whether or not getProvider returned a copy.
        inCfg.setProvider(provider);
    }

    
    /**
     * Helper:  adds the local queue configuration if it is missing,
     * otherwise checks it against the primary one.
     * @param inMap the map of all queue configurations
     * @param inLocalName the name of the local queue
     * @param inCfg the primary queue configuration
     */
    private void
    ensureLocalQ(HashMap<String, WmQueueConfig> inMap,
            String inLocalName, WmQueueConfig inCfg) {
        // The lookup uses the map built at the start of validateQueues, so a queue added during
        // this pass is not found.
        WmQueueConfig localConfig = inMap.get(inLocalName);
        if(localConfig == null) {
            _pjl.getLogger().debug("4245",
                    new Object[]{ inLocalName, inCfg.getName() });
            IWmQueueConfig newLocalCfg =
                createLocalQueueConfig(inCfg, inLocalName);
            // The new queue goes through addQueue, so it is validated and checked against the
            // names already in _queues.
            addQueue(newLocalCfg);
            // No need to add to the map - we're currently
            // iterating over the map's keyset...
        }
        else {
            _pjl.getLogger().debug("4246",
                    new Object[]{ inLocalName, inCfg.getName() });
            validateLocalQueueConfig(inCfg, localConfig);
        }
    }
    
    /**
     * 
     * @param inPrimaryCfg the primary queue configuration to copy
     * @param inLocalName the name of the local queue
     * @return a new instance of a local queue configuration
     */
    private IWmQueueConfig
    createLocalQueueConfig(WmQueueConfig inPrimaryCfg, String inLocalName) {
        IWmQueueConfig returnCfg = null;
        WmAuditingConfigurator cfg8r = new WmAuditingConfigurator();
        // The new local queue takes the primary's destination and type.
        returnCfg = cfg8r.createQueueConfig(inPrimaryCfg.getDestination(),
                inLocalName,
                inPrimaryCfg.getType());
        // Backoff and retries come from the primary queue. The max size comes from this
        // configuration's default.
        returnCfg.setBackoff(inPrimaryCfg.getBackoff());
        returnCfg.setRetries(inPrimaryCfg.getRetries());
        returnCfg.setMaxSize(getDefaultMaxSize());
        // The local queue gets a new default WmQueueProvider rather than the primary's provider.
        returnCfg.setProvider(new WmQueueProvider());
        return returnCfg;
    }

    
    /**
     * Helper:  checks the provider types of a primary queue and its local
     * queue, then copies the destination and type of the primary queue
     * to the local one.
     * @param inPrimary the primary queue configuration
     * @param inLocal the local queue configuration
     * @throws WmAuditConfigException if a provider type does not match
     */
    private void
    validateLocalQueueConfig(IWmQueueConfig inPrimary, IWmQueueConfig inLocal)
    throws WmAuditConfigException {
        QueueProviderType type;
        type = inPrimary.getProvider().getProviderType();
        // The primary must use UM and the existing local queue must use LWQ; either mismatch fails
        // with 4244.
        if(QueueProviderType.UM != type) {
            Object[] params = new Object[] {
                    inPrimary.getName(), "primary", QueueProviderType.UM
                };
            throw new WmAuditConfigException("4244", params, getClass());
        }
        type = inLocal.getProvider().getProviderType();
        if(QueueProviderType.LWQ != type) {
            Object[] params = new Object[] {
                    inPrimary.getName(), "local", QueueProviderType.LWQ
                };
            throw new WmAuditConfigException("4244", params, getClass());
        }
        // The local queue's destination and type are overwritten with the primary's, replacing any
        // configured values.
        inLocal.setDestination(inPrimary.getDestination());
        inLocal.setType(inPrimary.getType());
    }

    
    private void validateLoggers() throws WmAuditConfigException {
        // At least one logger is required (4231). Names must be unique (4232).
        if(_loggers.size() < 1 ) {
            throw new WmAuditConfigException("4231", getClass());
        }
        HashMap<String, WmLoggerConfig> hm = new HashMap<String, WmLoggerConfig>();
        try {
            Iterator<WmLoggerConfig> i = _loggers.iterator();
            while(i.hasNext()) {
                WmLoggerConfig logger = i.next();
                String lName = logger.getName();
                if(hm.containsKey(lName)) {
                    throw new WmAuditConfigException("4232", lName, getClass());
                }
                hm.put(lName, logger);
                logger.validate();
                String dName = logger.getDestination();
                String qName = logger.getQueue();
                // An empty destination or queue name skips the existence check. A non-empty name
                // must match a destination (4233) or queue (4234) defined here.
                if(dName.length() > 0 && (!destinationDefined(dName))) {
                    throw new WmAuditConfigException("4233",
                            new Object[] { dName, lName }, getClass());
                }
                if(qName.length() > 0 && (!queueDefined(qName))) {
                    throw new WmAuditConfigException("4234",
                            new Object[] { qName, lName }, getClass());
                }
            }
        }
        finally {
            hm.clear();
        }
    }
    
    private void validateServerId(String sid) throws WmAuditConfigException {
        // Null or empty server ids fail with 4239.
        if(sid == null || sid.length() < 1) {
            throw new WmAuditConfigException("4239", getClass());
        }
    }
    
    private void validateDefaultMaxSize(int dms) throws WmAuditConfigException {
        if(dms < 1 || dms > Integer.MAX_VALUE) {
            throw new WmAuditConfigException("4235",
                    new Object[] {
                        dms,
                        1,
                        Integer.MAX_VALUE },
                    getClass());
        }
    }

    private void validateReadTimeoutMillisecs(long rtm) throws WmAuditConfigException {
        // The minimum is inclusive: 10 passes and 9 fails with 4238.
        if(rtm < MIN_READ_TOUT) {
            throw new WmAuditConfigException("4238",
                    new Object[] { rtm, MIN_READ_TOUT }, getClass());
        }
    }
    
    /**
     * Linear scan by exact, case-sensitive name.
     */
    private boolean destinationDefined(String destName) {
        Iterator<WmDestinationConfig> i = _destinations.iterator();
        while(i.hasNext()) {
            WmDestinationConfig dest = i.next();
            if(dest.getName().equals(destName)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean queueDefined(String qName) {
        Iterator<WmQueueConfig> i = _queues.iterator();
        while(i.hasNext()) {
            WmQueueConfig queue = i.next();
            if(queue.getName().equals(qName)) {
                return true;
            }
        }
        return false;
    }
    
}
