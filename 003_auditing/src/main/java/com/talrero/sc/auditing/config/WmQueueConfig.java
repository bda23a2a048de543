/*
 * Holds one audit queue's settings: name, destination, type, maximum size, retry count, backoff
 * and a queue provider. Each setter checks its own value, and validate() checks them all together.
 * A config is built from a queue XML element, from explicit values or by copying another.
 * getElement and initInElem write the same tag layout back out, with the provider as a nested
 * element. Order of setter calls matters: type and destination checks depend on whether the
 * current name is one of two retry-queue names, and setName rewrites the local queue name of a UM
 * provider already set.
 */
package com.talrero.sc.auditing.config;

import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.api.config.IWmQueueProvider.QueueProviderType;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;
import com.talrero.sc.auditing.queue.WmQueueProvider;

import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Container that holds config information for a webMethods queue.
 */
public class WmQueueConfig extends ConfigurableNode implements IWmQueueConfig
{
	static final String ROOT_TAG = "queue";
	static final String NAME_TAG = "name";

	static final String TYPE_TAG = "type";
	static final String DEST_TAG = "destination";

	static final String MAXSIZE_TAG = "max-size";

	static final String RETRIES_TAG = "num-retries";
	static final String BACKOFF_TAG = "backoff-millisecs";
	
	static final String PROVIDER_TAG = "provider";
	static final String PROV_NAME_TAG = "name";
	static final String PROV_URI_TAG = "uri";
	static final String PROV_READER_THREAD_TAG = "readerThreads";
	static final String PROV_LOCAL_QUEUE_NAME_TAG= "localQueue";

	/**
	 * With an int field the upper bound always holds, so validateMaxSize in effect accepts any
	 * non-negative value; MAX_RETRIES works the same way for retries.
	 */
	static final int MAX_MAX_SIZE = Integer.MAX_VALUE;
	static final int MAX_RETRIES = Integer.MAX_VALUE;
	static final int DEFAULT_RETRIES = 0;

	static final long MAX_BACKOFF = 5000;
	static final long DEFAULT_BACKOFF = 0;

	static final QueueProviderType DEFAULT_PROVIDER_TYPE = QueueProviderType.LWQ;
	static final String DEFAULT_PROV_URI = null;
	static final int DEFAULT_NUM_READER_THREADS = 1; // LWQ only supports 1
	static final String DEFAULT_LOCAL_QUEUE_NAME=null;
		
	/**
	 * Rebuilds the config through the eight-argument constructor, so every value is validated
	 * again. The new config holds the same provider instance as other, not a copy as deepCopy
	 * makes.
	 */
	static WmQueueConfig copyToDoc(Document doc, WmQueueConfig other) throws WmAuditConfigException
	{
		String name = other.getName();
		String dest = other.getDestination();
		QueueType qt = other.getType();
		int maxSize = other.getMaxSize();
		int retries = other.getRetries();
		long backoff = other.getBackoff();
		IWmQueueProvider qp = other.getProvider();
		other = new WmQueueConfig(doc, name, dest, qt, maxSize, retries, backoff, qp);
		return other;
	}

	/**
	 * Appends a new queue element under inElem and fills it from the getters, so an unset name or
	 * destination is written as an empty string. buildElement instead reads the raw fields. The
	 * provider child is added last.
	 */
	static void initInElem(Element inElem, WmQueueConfig inCfg)
	{
		Document ownerDoc = inElem.getOwnerDocument();
		Element newElem = ownerDoc.createElement(ROOT_TAG);
		inElem.appendChild(newElem);
		initElementString(NAME_TAG, inCfg.getName(), newElem, ownerDoc);
		initElementString(TYPE_TAG, inCfg.getType().toString(), newElem, ownerDoc);
		initElementString(DEST_TAG, inCfg.getDestination(), newElem, ownerDoc);
		initElementString(MAXSIZE_TAG, String.valueOf(inCfg.getMaxSize()), newElem, ownerDoc);
		initElementString(RETRIES_TAG, String.valueOf(inCfg.getRetries()), newElem, ownerDoc);
		initElementString(BACKOFF_TAG, String.valueOf(inCfg.getBackoff()), newElem, ownerDoc);
		
		Element provNode = createProviderNode(inCfg.getProvider(), ownerDoc);
		if (provNode!=null)
			newElem.appendChild(provNode);		
	}
		
	private String name;
	private String dest;
	private QueueType qt;
	private int maxSize;
	private int retries;
	private long backoff;
	private IWmQueueProvider qp;

	/**
	 * Sets only the default LWQ provider, retries and backoff. Name, destination and type stay
	 * null and maxSize stays 0, and validate is not called, so callers such as deepCopy must fill
	 * the rest through the setters.
	 */
	WmQueueConfig() throws WmAuditConfigException
	{
		setProvider(new WmQueueProvider(DEFAULT_PROVIDER_TYPE, DEFAULT_PROV_URI, DEFAULT_NUM_READER_THREADS,DEFAULT_LOCAL_QUEUE_NAME));
		setRetries(DEFAULT_RETRIES);
		setBackoff(DEFAULT_BACKOFF);
	}

	/**
	 * Reads each value from its child tag and checks it in its setter, then runs validate over the
	 * whole set. A null node and a non-element node each raise a WmAuditConfigException. Errors
	 * from parsing the provider tag, such as a NumberFormatException, are not caught here.
	 */
	WmQueueConfig(Node node) throws WmAuditConfigException
	{
		if (node != null)
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element ne = (Element) node;
				// Name is set first so the retry-queue checks in setDestination and setType see
				// it. The provider is still null at this point, so fixLocalQueueName does nothing
				// and the local queue name comes only from the XML.
				setName(extractText(ne, NAME_TAG));
				setDestination(extractText(ne, DEST_TAG));
				setType(extractQType(ne, TYPE_TAG));
				setMaxSize(extractInt(ne, MAXSIZE_TAG, "4415"));
				setRetries(extractInt(ne, RETRIES_TAG, "4417"));
				setBackoff(extractLong(ne, BACKOFF_TAG, "4418"));
				
				IWmQueueProvider newQp = extractQProvider(ne, PROVIDER_TAG);
				// With no provider tag the queue falls back to the default single-reader LWQ
				// provider with no URI.
				if( newQp == null )
					newQp = new WmQueueProvider(DEFAULT_PROVIDER_TYPE, DEFAULT_PROV_URI, DEFAULT_NUM_READER_THREADS,DEFAULT_LOCAL_QUEUE_NAME);
				
				setProvider(newQp);
				
				validate();
			}
			else
				throw new WmAuditConfigException("4402", getClass());
		}
		else
			throw new WmAuditConfigException("4401", getClass());
	}

	/**
	 * Max size is left at 0. Config exceptions pass through unchanged, while any other exception
	 * is wrapped in a new WmAuditConfigException.
	 */
	WmQueueConfig(Document doc, String name, String dest, QueueType type) throws WmAuditConfigException
	{
		try
		{
			setProvider(new WmQueueProvider(DEFAULT_PROVIDER_TYPE, DEFAULT_PROV_URI, DEFAULT_NUM_READER_THREADS,DEFAULT_LOCAL_QUEUE_NAME));
			setName(name);
			setType(type);
			setDestination(dest);
			setRetries(DEFAULT_RETRIES);
			setBackoff(DEFAULT_BACKOFF);
			validate();
		}
		catch (WmAuditConfigException wace)
		{
			throw wace;
		}
		catch (Exception e)
		{
			throw new WmAuditConfigException("4403", getClass());
		}
	}

	WmQueueConfig(Document doc, String name, String dest, QueueType type, int maxSize, int retries, long backoff) throws WmAuditConfigException
	{
		init(doc, name, dest, type, maxSize, retries, backoff, null);
	}

	WmQueueConfig(Document doc, String name, String dest, QueueType type, int maxSize, int retries, long backoff, IWmQueueProvider qp) throws WmAuditConfigException
	{
		init(doc, name, dest, type, maxSize, retries, backoff, qp);
	}

	/**
	 * The provider is set before the name so that setName can derive the local queue name for a UM
	 * provider. A null provider is replaced by the LWQ default.
	 */
	private void init(Document doc, String name, String dest, QueueType type, int maxSize, int retries, long backoff, IWmQueueProvider qp) throws WmAuditConfigException
	{
		try
		{
			if (qp == null)
				qp = new WmQueueProvider(DEFAULT_PROVIDER_TYPE, DEFAULT_PROV_URI, DEFAULT_NUM_READER_THREADS,DEFAULT_LOCAL_QUEUE_NAME);
			setProvider(qp);
			setName(name);
			setType(type);
			setDestination(dest);
			setMaxSize(maxSize);
			setRetries(retries);
			setBackoff(backoff);
			validate();
		}
		catch (WmAuditConfigException wace)
		{
			throw wace;
		}
		catch (Exception e)
		{
			throw new WmAuditConfigException("4403", getClass());
		}
	}

	/**
	 * Builds a new element on each call. Because this method declares no checked exception while
	 * buildElement throws WmAuditConfigException, that exception type must be unchecked.
	 */
	public Element getElement()
	{
		return buildElement();
	}

	@Override
	@SuppressWarnings("boxing")
	public int hashCode()
	{
		// The string joins the same fields that equals compares, with no separators, and it omits
		// the local queue name. A config with no type, such as one fresh from the no-argument
		// constructor, makes getType().toString() throw.
		StringBuffer sb = new StringBuffer(
			getName() + getType().toString() + getDestination() + 
			String.valueOf(getMaxSize()) + String.valueOf(getRetries()) + 
			String.valueOf(getBackoff()) + 
			getProvider().getProviderType().toString() + 
			getProvider().getNumReaderThreads());
		
		// The URI is hashed only for UM providers, matching equals, where an LWQ URI is ignored.
		if( getProvider().getProviderType() == QueueProviderType.UM )
		{
			sb.append(getProvider().getURI());
		}
		return sb.toString().hashCode();
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(other == null || other.getClass() != getClass())
		{
			return false;
		}
		
		// Only the fields hashed in hashCode (not the local queue name, and the URI only for UM)
		// decide whether two configs are equal.
		WmQueueConfig o = (WmQueueConfig) other;
		IWmQueueProvider p = getProvider();
		IWmQueueProvider op = o.getProvider();
		return getName().equals(o.getName()) && getType().toString().equals(o.getType().toString())
			&& getDestination().equals(o.getDestination()) && getMaxSize() == o.getMaxSize()
			&& getRetries() == o.getRetries() && getBackoff() == o.getBackoff()
			&& p.getProviderType() == op.getProviderType() && p.getNumReaderThreads() == op.getNumReaderThreads()
			&& (p.getProviderType() != QueueProviderType.UM || Objects.equals(p.getURI(), op.getURI()));
	}

	public void validate() throws WmAuditConfigException
	{
		validateName(getName());
		validateDestination(getDestination());
		validateType(getType());
		validateMaxSize(getMaxSize());
		validateRetries(getRetries());
		validateBackoff(getBackoff());
		IWmQueueProvider qp = getProvider();
		if( qp != null )
			validateProvider(qp);		
	}

	public String getName()
	{
		return (name == null ? "" : name);
	}

	public void setName(String inName) throws WmAuditConfigException
	{
		validateName(inName);
		name = inName;
		
		fixLocalQueueName(inName);
	}

   /**
    * Only a UM provider is changed. validateProvider requires an LWQ provider to have no local
    * queue name. The provider object is changed in place, so any other config sharing it, as after
    * copyToDoc, sees the new name.
    */
   protected void fixLocalQueueName(String inQueueName)
   {
      String localQueueName = WmAuditingConfig.localQueueNameFromPrimary(inQueueName);

      IWmQueueProvider prov = getProvider();
      if (prov != null && prov.getProviderType() == QueueProviderType.UM)
      {
         String oldLocalName = prov.getLocalQueueName();
         if (oldLocalName == null || !oldLocalName.equals(localQueueName))
         {
            prov.setLocalQueueName(localQueueName);
         }
      }
   }
   
	public QueueType getType()
	{
		return qt;
	}

	/**
	 * Returns null when the tag is missing, which setType then rejects through validateType.
	 */
	protected QueueType extractQType(Element inNode, String inElemName)
	{
		Element tag = getChildElementWithParent(inNode, inElemName, inNode);
		return (tag == null ? null : QueueType.fromString(tag.getTextContent()));
	}

	public void setType(QueueType inType) throws WmAuditConfigException
	{
		validateType(inType);
		qt = inType;
	}
	
	@SuppressWarnings("boxing")
	public void setProvider(IWmQueueProvider inQp) throws WmAuditConfigException
	{
		validateProvider(inQp);
		qp = inQp;
	}
	
	public IWmQueueProvider getProvider()
	{
		return qp;
	}
	
	/**
	 * Missing child tags fall back to the defaults: no URI, one reader thread and no local queue
	 * name. The result is checked later by setProvider, not here. Returns null when there is no
	 * provider tag, and the caller then supplies a default.
	 */
	protected IWmQueueProvider extractQProvider(Element inNode, String inElemName)
	{
		Element providerTag = getChildElementWithParent(inNode, inElemName, inNode);
		if( providerTag != null )
		{
			Element prov_name = getChildElementWithParent(providerTag, PROV_NAME_TAG, providerTag);
		    String pName = (prov_name == null ? null : prov_name.getTextContent() );
		    QueueProviderType qpt = QueueProviderType.fromString(pName);

		    Element prov_uri = getChildElementWithParent(providerTag, PROV_URI_TAG, providerTag);
		    String pURI = (prov_uri == null ? DEFAULT_PROV_URI : prov_uri.getTextContent() );
		    
		    Element prov_nrt = getChildElementWithParent(providerTag, PROV_READER_THREAD_TAG, providerTag);
		    String pNRT = (prov_nrt == null ? String.valueOf(DEFAULT_NUM_READER_THREADS) : prov_nrt.getTextContent() );
		    
		    Element prov_lqn = getChildElementWithParent(providerTag, PROV_LOCAL_QUEUE_NAME_TAG, providerTag);
		    String pLQN = (prov_lqn == null ? DEFAULT_LOCAL_QUEUE_NAME : prov_lqn.getTextContent() );
		    
		    // Integer.parseInt throws NumberFormatException when the readerThreads text is not an
		    // integer.
		    return new WmQueueProvider(qpt, pURI, Integer.parseInt(pNRT),pLQN);
		}
		return null;
	}
	
	public boolean isGuaranteed()
	{
		return getType() == QueueType.GUARANTEED;
	}

	public boolean isVolatile()
	{
		return getType() == QueueType.VOLATILE;
	}

	public String getDestination()
	{
		return (dest == null ? "" : dest);
	}

	public void setDestination(String inDestName) throws WmAuditConfigException
	{
		validateDestination(inDestName);
		dest = inDestName;
	}

	public int getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(int inSize) throws WmAuditConfigException
	{
		validateMaxSize(inSize);
		maxSize = inSize;
	}

	public int getRetries()
	{
		return retries;
	}

	public void setRetries(int val) throws WmAuditConfigException
	{
		validateRetries(val);
		retries = val;
	}

	public long getBackoff()
	{
		return backoff;
	}

	public void setBackoff(long val) throws WmAuditConfigException
	{
		validateBackoff(val);
		backoff = val;
	}

	/**
	 * setName runs while the copy still has its default LWQ provider, so no local name is
	 * rewritten. It also runs before setDestination and setType, so the retry-queue rules apply to
	 * the copied name.
	 */
	public WmQueueConfig deepCopy() throws WmAuditConfigException
	{
		WmQueueConfig cfg = new WmQueueConfig();
		cfg.setName(getName());
		cfg.setBackoff(getBackoff());
		cfg.setDestination(getDestination());
		cfg.setMaxSize(getMaxSize());
		cfg.setRetries(getRetries());
		cfg.setType(getType());
		// The copy gets its own provider with the same values, so later changes to it through
		// either config do not affect the other.
		IWmQueueProvider p = getProvider();
		cfg.setProvider(new WmQueueProvider(p.getProviderType(), p.getURI(), p.getNumReaderThreads(), p.getLocalQueueName()));
		return cfg;
	}

	/**
	 * Reads the raw fields, so a config without a type throws when qt.toString() is called. A
	 * ParserConfigurationException from buildConfigElement is turned into a
	 * WmAuditConfigException.
	 */
	private Element buildElement() throws WmAuditConfigException
	{
		Element returnElem = null;
		try
		{
			returnElem = buildConfigElement(ROOT_TAG);
			Document doc = returnElem.getOwnerDocument();

			initElementName(returnElem, doc);
			initElementType(returnElem, doc);
			initElementDestination(returnElem, doc);
			initElementMaxSize(returnElem, doc);
			initElementRetries(returnElem, doc);
			initElementBackoffMs(returnElem, doc);
			
			initElementProvider(returnElem, doc);
			
		}
		catch (ParserConfigurationException pce)
		{
			throw new WmAuditConfigException("4414", getClass());
		}
		return returnElem;
	}

	private void initElementName(Element inElem, Document inDoc)
	{
		initElementString(NAME_TAG, name, inElem, inDoc);
	}

	private void initElementType(Element inElem, Document inDoc)
	{
		initElementString(TYPE_TAG, qt.toString(), inElem, inDoc);
	}

	private void initElementDestination(Element inElem, Document inDoc)
	{
		initElementString(DEST_TAG, dest, inElem, inDoc);
	}

	private void initElementMaxSize(Element inElem, Document inDoc)
	{
		initElementString(MAXSIZE_TAG, String.valueOf(maxSize), inElem, inDoc);
	}

	private void initElementRetries(Element inElem, Document inDoc)
	{
		initElementString(RETRIES_TAG, String.valueOf(retries), inElem, inDoc);
	}

	private void initElementBackoffMs(Element inElem, Document inDoc)
	{
		initElementString(BACKOFF_TAG, String.valueOf(backoff), inElem, inDoc);
	}

	private void initElementProvider(Element inElem, Document inDoc )
	{
		Element provNode = createProviderNode(inDoc);
		if (provNode!=null)
			inElem.appendChild(provNode);		
	}
	
	private Element createProviderNode(Document inDoc)
	{
		return createProviderNode(qp, inDoc);
	}

	/**
	 * Shared by instance serialisation and the static initInElem. The uri and localQueue tags are
	 * omitted when null, so reading the element back through extractQProvider restores them as
	 * null. The reader-thread count is always written.
	 */
	private static Element createProviderNode(IWmQueueProvider inProvider, Document inDoc)
	{
		Element returnElem = null;
		if( inProvider != null )
		{
			returnElem = inDoc.createElement(PROVIDER_TAG);
			initElementString(PROV_NAME_TAG, inProvider.getProviderType().toString(), returnElem, inDoc);
			if (inProvider.getURI()!=null)
				initElementString(PROV_URI_TAG, inProvider.getURI(), returnElem, inDoc);
			initElementString(PROV_READER_THREAD_TAG, String.valueOf(inProvider.getNumReaderThreads()), returnElem, inDoc);
         if (inProvider.getLocalQueueName()!=null)
            initElementString(PROV_LOCAL_QUEUE_NAME_TAG, inProvider.getLocalQueueName(), returnElem, inDoc);
		}
		return returnElem;
	}	
	
	/**
	 * Both retry queues are recognised only by exact, case-sensitive name. They skip the
	 * destination checks and must have the matching queue type.
	 */
	private boolean isRetryQ()
	{
		return isGuaranteedRetryQ() || isVolatileRetryQ();
	}

	private boolean isGuaranteedRetryQ()
	{
		return getName().equals("GuaranteedRetryQueue");
	}

	private boolean isVolatileRetryQ()
	{
		return getName().equals("VolatileRetryQueue");
	}

	/**
	 * Rejects both null and the empty string.
	 */
	private void validateName(String name) throws WmAuditConfigException
	{
		if (!(name != null && name.length() >= 1))
			throw new WmAuditConfigException("4404", getClass());
	}

	/**
	 * Depends on the current name, so call setName first. For example, a queue named
	 * GuaranteedRetryQueue with type VOLATILE is rejected, while any other name accepts either
	 * type.
	 */
	private void validateType(QueueType val) throws WmAuditConfigException
	{
		if (val == null)
			throw new WmAuditConfigException("4405", getClass());
		if (isGuaranteedRetryQ() && val != QueueType.GUARANTEED)
			throw new WmAuditConfigException("4406", getName(), getClass());
		if (isVolatileRetryQ() && val != QueueType.VOLATILE)
			throw new WmAuditConfigException("4407", getName(), getClass());
	}

	/**
	 * For the two retry queues any destination, even null, passes. Every other queue needs a
	 * non-empty destination other than FailedAuditLog.
	 */
	private void validateDestination(String val) throws WmAuditConfigException
	{
		if (!isRetryQ())
		{
			if (!(val != null && val.length() >= 1))
				throw new WmAuditConfigException("4408", getClass());

			if (val.equals("FailedAuditLog"))
				throw new WmAuditConfigException("4409", val, getClass());
		}
	}

	private void validateMaxSize(int size) throws WmAuditConfigException
	{
		if (!(size >= 0 && size <= MAX_MAX_SIZE))
			throw new WmAuditConfigException("4410", new Object[] {size, 1, MAX_MAX_SIZE }, getClass());
	}

	private void validateRetries(int val) throws WmAuditConfigException
	{
		if (!(val >= 0 && val <= MAX_RETRIES))
			throw new WmAuditConfigException("4412", new Object[] {val, 0, "the maximum integer value" }, getClass());
	}

	private void validateBackoff(long val) throws WmAuditConfigException
	{
		if (!(val >= 0 && val <= MAX_BACKOFF))
			throw new WmAuditConfigException("4413", new Object[] {val, 0, MAX_BACKOFF }, getClass());
	}
	
	/**
	 * An LWQ provider must have exactly one reader thread, so both 0 and 2 are rejected. Any other
	 * provider type accepts any non-negative count, including 0.
	 */
	private void validateNumReaderThreads(int val, QueueProviderType wqp) throws WmAuditConfigException
	{
		if (val < 0)
			throw new WmAuditConfigException("4423", new Object[] {val, 0 }, getClass());
		
		if( wqp == QueueProviderType.LWQ && (val==0 || val>1) )
			throw new WmAuditConfigException("4424", new Object[] {QueueProviderType.LWQ, "1", val }, getClass());
	}
	
	/**
	 * An LWQ provider must have no URI and no local queue name (null or empty both pass). Any
	 * other provider type must have a non-empty URI. The reader-thread count is checked last, for
	 * every type.
	 */
	private void validateProvider(IWmQueueProvider wqp) throws WmAuditConfigException
	{
		if (wqp == null)
			throw new WmAuditConfigException("4425", getClass());
		
		if (wqp.getProviderType() == null)
			throw new WmAuditConfigException("4419", new Object[] {QueueProviderType.displayString() }, getClass());
		
		if (wqp.getProviderType() == QueueProviderType.LWQ) 
		{
			if (!(wqp.getURI() == null || wqp.getURI().length()==0))
				throw new WmAuditConfigException("4420", new Object[] {QueueProviderType.LWQ, wqp.getURI() }, getClass());
		   if (!(wqp.getLocalQueueName() == null || wqp.getLocalQueueName().length()==0))
            throw new WmAuditConfigException("4427", new Object[] { QueueProviderType.LWQ,wqp.getLocalQueueName() }, getClass());
		} 
		else 
		{
			if (!(wqp.getURI() != null && wqp.getURI().length()>0))
				throw new WmAuditConfigException("4421", new Object[] {QueueProviderType.UM }, getClass());
		}
		
		validateNumReaderThreads(wqp.getNumReaderThreads(), wqp.getProviderType());
	}		
}
