/*
 * Holds the settings for one audit log destination: its name, URI, rollover rules, timestamp time
 * zone, batching and delimiters. These are read from a logDestination DOM element and written back
 * as one. The Node constructor reads each value through a setter that checks it alone, then calls
 * validate() for the rules that span fields. buildElement and the static initInElem do the reverse
 * and write child elements. The URI scheme decides which rules apply (rollover count, batching,
 * delimiters), so the URI must be set before rollovers or delimiters. Rollover configs are copied
 * into this node's document when they come from another document.
 */
package com.talrero.sc.auditing.config;

import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
*
*<p>Implementation specifying the config for a log destination location; part of the
* config for a logger (contains the config for the rollover for this location, which
* may be empty or not specified depending on the kind of destination) 
*Here is a typical entry in the webMethods config file:<BR><BR>
* &lt;logDestination&gt;<BR>
* 
&lt;name&gt; DestName&lt;/name&gt;<BR>
&lt;uri&gt;file:/usr/local/docs/ecaudit.log&lt;/uri&gt;<BR>
&lt;rollover .../&gt;<BR>
&lt;tstimezone&gt;GMT&lt;/tstimezone&gt;<BR>
&lt;/logDestination&gt;<P>
* @see com.talrero.sc.auditing.api.config.IWmRolloverConfig
*/
public class WmDestinationConfig extends ConfigurableNode implements IWmDestinationConfig {
	/**
	 * Default batch size value.
	 */
	public static final int DEFAULT_BATCH_SIZE = 1;
	/**
	 * Default batch interval value.
	 */	
	public static final int DEFAULT_BATCH_INTERVAL = Integer.MAX_VALUE;	
	/**
	 * Tag and attribute names used both to read and to write a logDestination element, so changing
	 * one changes both the accepted and the produced XML.
	 */
	public static final String ROOT_TAG            = "logDestination";
	public static final String NAME_TAG            = "name";
	public static final String URI_TAG             = "uri";
	public static final String ROLLOVER_TAG        = "rollover";
	public static final String TIMEZONE_TAG        = "tstimezone";
	public static final String BATCH_SIZE_TAG      = "batchSize";
	public static final String BATCH_INTERVAL_TAG  = "batchInterval";	
	public static final String DELIMITER_TAG       = "delimiter";
	public static final String DELIMITER_STR_ATTR  = "delimString";
	public static final String FIELD_DELIM_STR_ATTR  = "fieldDelimStr";
	public static final String REC_DELIM_STR_ATTR    = "recordDelimStr";
	/**
	 * Accepted URI schemes, compared case-insensitively; the index constants below must match
	 * their positions here.
	 */
	static public final String[] VALID_URI_PREFS = {
		"java",
		"file",
		"dir",
		"test",
    "pipe"			
	};

	private static final int iJAVA    = 0;
	private static final int iFILE    = 1;
	private static final int iDIR     = 2;
	private static final int iTEST    = 3;
  private static final int iPIPE    = 4;
	/**
	 * Kept in insertion order; only WmRolloverConfig instances are added, which the casts in
	 * initInElem, buildElement and getRolloverConfig rely on.
	 */
	private Vector<IWmRolloverConfig> _rolloverCfgs = new Vector<IWmRolloverConfig>();
	private static final String LOG_GMT_CONSTANT = "GMT";
	/**
	 * Derived from tzString by setTSTimeZone; tzString keeps the raw text, while getTSTimeZone
	 * reports only GMT or null.
	 */
	private boolean _logInGMT = false;
  private String name;
  private String uri;
  private String tzString;           
	/**
	 * validateBatchProps treats any value other than these defaults as batching being configured.
	 */
	private int batchSize = DEFAULT_BATCH_SIZE;
	private int batchInterval = DEFAULT_BATCH_INTERVAL;
  private String fldDelimString;
  private String recDelimString;
  
  /**
   * The five-argument constructor takes no batch or delimiter values, so these are set afterwards.
   * The time zone passed on is what getTSTimeZone reports, so only GMT survives the copy.
   * Rollovers from another document are copied into doc by setRolloverConfig.
   */
  static WmDestinationConfig copyToDoc(Document doc, WmDestinationConfig other) throws WmAuditConfigException {
    String name = other.getName();
    String uri = other.getUri();
    int batchSize = other.getBatchSize();
    int batchInterval = other.getBatchInterval();    
    IWmRolloverConfig[] roCfgs = other.getRolloverConfig();
    String tzString = other.getTSTimeZone();
    String fldDelim = other.getFieldDelimiterString();
    String recDelim = other.getRecordDelimiterString();
    other = new WmDestinationConfig(doc, name, uri, roCfgs, tzString);
    other.setBatchSize(batchSize);
    other.setBatchInterval(batchInterval);    
    other.setFieldDelimiterString(fldDelim);
    other.setRecordDelimiterString(recDelim);    
    return other;
  }
  
  /*
   * Appends a logDestination element describing inCfg to inElem.
   */   
  static void initInElem(Element inElem, WmDestinationConfig inCfg) {
  	// Writes name, uri, batch size, batch interval, delimiter, the rollovers and then the time
  	// zone, in that order. The batch values are written even when they hold their defaults.
  	Document ownerDoc = inElem.getOwnerDocument();
  	Element newElem = ownerDoc.createElement(ROOT_TAG);
  	inElem.appendChild(newElem);
  	initElementString(NAME_TAG,   inCfg.getName(), newElem, ownerDoc);
  	initElementString(URI_TAG,    inCfg.getUri(),  newElem, ownerDoc);	
  	initElementString(BATCH_SIZE_TAG,      String.valueOf(inCfg.getBatchSize()), newElem, ownerDoc);  	
  	initElementString(BATCH_INTERVAL_TAG,  String.valueOf(inCfg.getBatchInterval()), newElem, ownerDoc);    	
  	initElementDelimiterString(newElem, ownerDoc, inCfg.getFieldDelimiterString(), inCfg.getRecordDelimiterString());    	
  	IWmRolloverConfig[] roCfgs = inCfg.getRolloverConfig();
  	for (IWmRolloverConfig roCfg : roCfgs) {
  		WmRolloverConfig.initInElem(newElem, (WmRolloverConfig)roCfg);
  	}
  	String tzString = inCfg.getTSTimeZone();
  	// Only GMT can reach here, because the value comes from getTSTimeZone rather than the raw
  	// tzString.
  	if (tzString != null && ! tzString.isEmpty()) {
  		initElementString(TIMEZONE_TAG, tzString,  newElem, ownerDoc);      		
  	}
  }
  
	/**
	 * Leaves name and URI unset and skips validate(); deepCopy fills the fields in afterwards
	 * through the setters.
	 */
	WmDestinationConfig() throws WmAuditConfigException  {
		setBatchSize(DEFAULT_BATCH_SIZE);
		setBatchInterval(DEFAULT_BATCH_INTERVAL);		
	}
	
	/**
	 * The URI is set before the delimiters because validateDelimiterString rejects any non-empty
	 * delimiter unless the URI is file: or dir:. A null node throws 4501 and a non-element node
	 * throws 4502.
	 */
	WmDestinationConfig(Node node) throws WmAuditConfigException {
		if(node != null) {
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element ne = (Element)node;
				setName(extractText(ne, NAME_TAG));
				setUri(extractText(ne, URI_TAG));
				// A missing or empty batchSize keeps the default of 1; non-numeric text throws
				// with key 4515; zero or negative numbers parse here but setBatchSize rejects
				// them.
				int batchInt = extractBatchInteger(ne, BATCH_SIZE_TAG, DEFAULT_BATCH_SIZE, "4515");
				setBatchSize(batchInt);
				batchInt = extractBatchInteger(ne, BATCH_INTERVAL_TAG, DEFAULT_BATCH_INTERVAL, "4516");
				setBatchInterval(batchInt);
				String delim = extractFieldDelimiter(ne);
				// An empty or absent delimiter leaves the field null rather than calling the
				// setter.
				if (neitherNullNorEmpty(delim)) {
          setFieldDelimiterString(delim);					
				}
				delim = extractStringAttr(ne, DELIMITER_TAG, REC_DELIM_STR_ATTR);
        if (neitherNullNorEmpty(delim)) {
					setRecordDelimiterString(delim);					
				}				
				// Only direct rollover children are read. They are added without validateRollover,
				// so their count and kinds are first checked by validate() below. Config
				// exceptions pass through unchanged and any other exception becomes 4503.
				try {
					NodeList nl = ne.getChildNodes();
					for(int i = 0; i < nl.getLength(); i++) {
						Node n = nl.item(i);
						if(n.getNodeType() == Node.ELEMENT_NODE &&n.getNodeName().equals(ROLLOVER_TAG)) {
              _rolloverCfgs.add(new WmRolloverConfig(n));													
						}
					}	
				} catch (WmAuditConfigException e) {
					throw e;
				} catch (Exception e) {
					throw new WmAuditConfigException("4503", getClass());
				}
        // Only the exact, case-sensitive text GMT turns on GMT timestamps; any other value is kept
        // only as raw text.
        String tz = extractText(ne, TIMEZONE_TAG);
         setTSTimeZone(tz);
				// Re-runs each single-field check, then the cross-field rules for rollovers,
				// batching against file/dir, and the FailedAuditLog file requirement.
				validate();
			} else {
				throw new WmAuditConfigException("4502", getClass());
			}
		} else {
			throw new WmAuditConfigException("4501", getClass());
		}				
	}
	
	/**
	 * For example, "<batchSize>50</batchSize>" returns 50, and "abc" logs inErrorKey with the text
	 * and then throws under the same key.
	 */
	int extractBatchInteger(Element inElem, String inTagName, int inDefault, String inErrorKey) throws WmAuditConfigException {
		int rc = inDefault;				
		String nodeString = extractText(inElem, inTagName);
		if (nodeString.length() > 0) {
			try {
				rc = Integer.parseInt(nodeString);
			} catch (NumberFormatException e) {
				_pjl.getLogger().error(inErrorKey, nodeString);
				throw new WmAuditConfigException(inErrorKey, nodeString, this.getClass());
			}		
		}
		return rc;
		
	}
	
	/**
	 * For example, fieldDelimStr="|" returns "|"; with no fieldDelimStr but delimString="," it
	 * returns ",".
	 */
	String extractFieldDelimiter(Element inElem) {
		String returnDelim = extractStringAttr(inElem, DELIMITER_TAG, FIELD_DELIM_STR_ATTR);
    if (eitherNullOrEmpty(returnDelim)) {
    	// fall back to the legacy delimString attribute
    	returnDelim = extractStringAttr(inElem, DELIMITER_TAG, DELIMITER_STR_ATTR);
    }
    return returnDelim;
	}
	
  /**
   * setUri runs before setRolloverConfig because the rollover check depends on the URI scheme;
   * batch values and time zone keep their defaults.
   */
  WmDestinationConfig(Document doc, String name, String uri, IWmRolloverConfig[] roCfgs) throws WmAuditConfigException {
    try {
    	setName(name);
			setUri(uri);
			setRolloverConfig(roCfgs);
      validate();
 		} catch (WmAuditConfigException e) { 
			throw e;
		} catch (Exception e) {
			throw new WmAuditConfigException("4503", getClass());
		}  	    
  }
  
  /**
   * Same as the four-argument form, but also sets the time zone before validate() runs.
   */
  WmDestinationConfig(Document doc, String name, String uri, IWmRolloverConfig[] roCfgs, String tzString) throws WmAuditConfigException {
    try {
    	setName(name);
			setUri(uri);
			setRolloverConfig(roCfgs);
      setTSTimeZone(tzString);			
      validate();
 		} catch (WmAuditConfigException e) { 
			throw e;
		} catch (Exception e) {
			throw new WmAuditConfigException("4503", getClass());
		}  	    
  }
	
  /**
   * Builds a new element on every call and holds no cached copy.
   */
  @Override
  public Element getElement() {
    return buildElement();
  }
  
	/**
	 * Builds a string from rollover hashes, name, uri, interval, size and time zone (appended as
	 * "null" when absent), plus only the non-empty delimiters, so null and "" delimiters hash
	 * alike, matching equals.
	 */
	@Override
	public int hashCode() {	 
	  IWmRolloverConfig[] roCfgs = getRolloverConfig();
	  StringBuilder hc = new StringBuilder();
	  for (IWmRolloverConfig ro : roCfgs) {
	  	hc.append(ro.hashCode());
	  }
	  StringBuilder buff = new StringBuilder(getName());
		buff.append(getUri()).append(hc.toString());
		buff.append(getBatchInterval()).append(getBatchSize()).append(getTSTimeZone());
		if (neitherNullNorEmpty(fldDelimString)) {
			buff.append(fldDelimString); 
		}
    if (neitherNullNorEmpty(recDelimString)) {
			buff.append(recDelimString); 
		}
    return buff.toString().hashCode();
	}

	@Override
	public boolean equals(Object other) {	
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
	  // Equality compares the same values that hashCode is built from.
	  WmDestinationConfig o = (WmDestinationConfig)other;
	  // Arrays.equals compares rollovers by position, so the same rollovers in a different order
	  // are not equal.
	  return getName().equals(o.getName()) && getUri().equals(o.getUri())
	    && Arrays.equals(getRolloverConfig(), o.getRolloverConfig())
	    && getBatchInterval() == o.getBatchInterval() && getBatchSize() == o.getBatchSize()
	    && Objects.equals(getTSTimeZone(), o.getTSTimeZone())
	    && Objects.equals(emptyToNull(fldDelimString), emptyToNull(o.fldDelimString))
	    && Objects.equals(emptyToNull(recDelimString), emptyToNull(o.recDelimString));
	}
		
  @Override
  public void validate() throws WmAuditConfigException {
    String name = this.getName();
        
    validateName(name);
    validateUri(this.getUri());
    validateRollover(this.getRolloverConfig());
    validateBatchProps();
    validateDelimiterString(fldDelimString);
    validateDelimiterString(recDelimString);
    // the failed audit log must be written to a file
    if (name.equalsIgnoreCase("FailedAuditLog")) {
    	if (! isFile()) {
        throw new WmAuditConfigException("4518", name, getClass());
    	}
    }  	  	
  }
  
	@Override
	public String getTSTimeZone() {
		// Any stored time zone other than GMT reports null here.
		return _logInGMT ? LOG_GMT_CONSTANT : null;
	}

	@Override
	public boolean setTSTimeZone(String inString) {		
		// Returns false whatever the input; lowercase "gmt" does not enable GMT because the
		// comparison is case-sensitive.
		boolean retVal = false;
		this.tzString = inString;
		_logInGMT = (LOG_GMT_CONSTANT.equals(this.tzString));
		return retVal;
	}
  
	public boolean logInGMT() {
		return _logInGMT;
	}
  
	@Override
  public String getName() {
    // Returns "" instead of null, so validate, hashCode and equals can call String methods on it
    // directly.
    return this.name == null ? "" : this.name;
    
  }
  
	@Override
  public void setName(String inName) throws WmAuditConfigException {
    // Validates first, so a rejected name leaves the previous one in place.
    validateName(inName);
    this.name = inName;
  }
  
	@Override
  public String getUri() {
    return this.uri == null ? "" : this.uri;
  }
  
	/**
	 * For example, "file:/usr/local/docs/ecaudit.log" yields "/usr/local/docs/ecaudit.log". A
	 * java: URI is returned whole, and an unparsable URI yields "".
	 */
	@Override
  public String getUriPath() {
    String path = new String();
    String uriStr = getUri();
    if( uriStr != null && uriStr.length() > 0) {
      URI uri = null;
      try {
        uri = new URI(uriStr);
  			if(uri.getScheme().equalsIgnoreCase(VALID_URI_PREFS[0])) {
          // java provider: the whole uri is the path
          path = getUri();
        } else {
          path = uri.getSchemeSpecificPart();
        }
      } catch (URISyntaxException e) { }      
    }
      
    return path;
  }
  
	@Override
  public void setUri(String inUri) throws WmAuditConfigException {
    validateUri(inUri);
    this.uri = inUri;
  }
  
	/**
	 * Each is* test is true only when the scheme matches, ignoring case; an empty or invalid URI
	 * gives false.
	 */
	@Override
	public boolean isDataSource() {
		return checkUriPrefix(VALID_URI_PREFS[iJAVA]);
	}

	@Override
	public boolean isDirectory() {
		return checkUriPrefix(VALID_URI_PREFS[iDIR]);
	}

	@Override
	public boolean isFile() {
		return checkUriPrefix(VALID_URI_PREFS[iFILE]);
	}
  
  @Override
  public boolean isPipe() {
    return checkUriPrefix(VALID_URI_PREFS[iPIPE]);
  }  
	
	public boolean isTest() {
		return checkUriPrefix(VALID_URI_PREFS[iTEST]);
	}

	/**
	 * Any exception from getUriPrefix, such as an empty URI or a non-opaque java: URI, counts as
	 * no match.
	 */
	private boolean checkUriPrefix(String inTarget) {
		boolean retVal = true;
		try {			
			String pf = getUriPrefix(getUri());
			if (!pf.equalsIgnoreCase(inTarget)) {
				retVal = false;
			} 
		} catch (WmAuditConfigException e) {
			retVal = false;
		}
		return retVal;		
	}
	
	/**
	 * True when the URI is empty, invalid or has an unlisted scheme, for example before any URI
	 * has been set, as in deepCopy's freshly built config.
	 */
	private boolean isUndefined() {		
		boolean retVal = true;
		try {			
			String pf = getUriPrefix(getUri());
			for (String pref : VALID_URI_PREFS) {
				if (pf.equalsIgnoreCase(pref)) {
					retVal = false;
					break;
				}
			}
		} catch (WmAuditConfigException e) {
		}
		return retVal;		
	}
  
	@Override
  public IWmRolloverConfig[] getRolloverConfig() {   
    // Returns a new array each call, so replacing its entries does not change this config's list,
    // though the entries are the same objects.
    return _rolloverCfgs.toArray(new WmRolloverConfig[0]);
  }
  
	/**
	 * Returns the first rollover whose frequency is not BYSIZE, or null if there is none.
	 */
	@Override
	public IWmRolloverConfig getTimeBasedRolloverConfig() {
		IWmRolloverConfig cfg = null;
		Iterator<IWmRolloverConfig> i = _rolloverCfgs.iterator();
		while (i.hasNext()) {
			IWmRolloverConfig next = i.next();
			if (next.getFrequency() != IWmRolloverConfig.RolloverFreq.BYSIZE) {
				cfg = next;
				break;
			}
		}		
		return cfg;
	}

	/**
	 * Returns the first BYSIZE rollover, or null if there is none.
	 */
	@Override
	public IWmRolloverConfig getSizeBasedRolloverConfig() {
		IWmRolloverConfig cfg = null;
		Iterator<IWmRolloverConfig> i = _rolloverCfgs.iterator();
		while (i.hasNext()) {
			IWmRolloverConfig next = i.next();
			if (next.getFrequency() == IWmRolloverConfig.RolloverFreq.BYSIZE) {
				cfg = next;
				break;
			}
		}		
		return cfg;
	}

	@Override
  public void setRolloverConfig(IWmRolloverConfig[] roCfgs) throws WmAuditConfigException {    
    // Checks the array as a whole against the current URI before clearing. If one entry's own
    // validate() then throws, the list has already been cleared and holds only the entries added
    // before it.
    validateRollover(roCfgs);
    _rolloverCfgs.clear();
    if (roCfgs != null) {
    	for (IWmRolloverConfig roCfg : roCfgs) {
    		roCfg.validate();
    		// Entries from another document are replaced by copies bound to this node's document;
    		// entries from the same document are kept as they are.
    		roCfg = copyToDoc((WmRolloverConfig)roCfg);
    		_rolloverCfgs.add(roCfg);    	
    	}    	
    }      
  }
	
	@Override
	public void setBatchSize(int inMaxEvents) throws WmAuditConfigException {
		// Only the sign is checked here; the rule against batching on file or dir destinations is
		// applied in validate().
		if (inMaxEvents <= 0) {
			throw new WmAuditConfigException("Invalid batch size: ", inMaxEvents, getClass());
		}
		this.batchSize = inMaxEvents;
	}
	@Override
	public int getBatchSize() {
		return this.batchSize;
	}
		
	@Override
	public void setBatchInterval(int inMaxSeconds) throws WmAuditConfigException {
		// A positive value is required; the default is Integer.MAX_VALUE.
		if (inMaxSeconds <= 0) {
			throw new WmAuditConfigException("Invalid batch interval: ", inMaxSeconds, getClass());
		}
		this.batchInterval = inMaxSeconds;
	}
	@Override
	public int getBatchInterval() {
		return this.batchInterval;
	}
		
  @Override
  public String getFieldDelimiterString()  {
    // Unlike getName, the delimiter getters return null when nothing has been set.
    return this.fldDelimString;
  }
  
  @Override
  public String getRecordDelimiterString()  {
    return this.recDelimString;
  }
  
	@Override
  public void setFieldDelimiterString(String inDelim) throws WmAuditConfigException {
    // A non-empty delimiter is accepted only when the URI is already file: or dir:; null or "" is
    // always accepted.
    validateDelimiterString(inDelim);
    this.fldDelimString = inDelim;
  }	
  
	@Override
  public void setRecordDelimiterString(String inDelim) throws WmAuditConfigException {
    validateDelimiterString(inDelim);
    this.recDelimString = inDelim;
  }	
			
	/**
	 * The URI is set before rollovers and delimiters, whose checks depend on the scheme. Only GMT
	 * carries over as the time zone, and validate() is not called at the end.
	 */
	public WmDestinationConfig deepCopy() throws WmAuditConfigException {
		WmDestinationConfig cfg = new WmDestinationConfig();
		cfg.setName(this.getName());
		cfg.setUri(this.getUri());
		IWmRolloverConfig[] ros = getRolloverConfig();
		for (int i = 0; i < ros.length; i++) {
			// Safe to overwrite in place because getRolloverConfig returned a fresh array.
			ros[i] = ((WmRolloverConfig)ros[i]).deepCopy();
		}
		cfg.setRolloverConfig(ros);
		cfg.setBatchSize(this.getBatchSize());
		cfg.setBatchInterval(this.getBatchInterval());
		cfg.setTSTimeZone(this.getTSTimeZone());
    cfg.setFieldDelimiterString(this.getFieldDelimiterString());
    cfg.setRecordDelimiterString(this.getRecordDelimiterString());
		return cfg;		
	}
	
	private WmRolloverConfig copyToDoc(WmRolloverConfig roCfg) throws WmAuditConfigException  {
		Document d1 = getDocument();
		Document d2 = roCfg.getDocument();
		// Compares documents by identity, so two separate documents with equal content still lead
		// to a copy.
		if (d2 != d1) {
			roCfg = WmRolloverConfig.copyToDoc(d1, roCfg);
		} 
		return roCfg; 
	}	
  
	/**
	 * buildElement can raise WmAuditConfigException although getElement declares no checked
	 * exception, so the exception must be unchecked; a ParserConfigurationException becomes 4514.
	 */
	private Element buildElement() throws WmAuditConfigException {
		Element returnElem = null;
    try {
    	returnElem = buildConfigElement(ROOT_TAG);
      Document doc = returnElem.getOwnerDocument();
      
      initElementName(returnElem, doc);
      initElementUri(returnElem, doc);
      initElementRollover(returnElem, doc);
      initElementTimeZone(returnElem, doc);
      initElementBatchSize(returnElem, doc);
      initElementBatchInterval(returnElem, doc);      
      initElementDelimiterString(returnElem, doc);
      return returnElem;	  	
    } catch (ParserConfigurationException e) {
      throw new WmAuditConfigException("4514", getClass());
    } 
	}

	private void initElementName(Element inElem, Document inDoc) {
  	initElementString(NAME_TAG, this.name, inElem, inDoc);
	}

	private void initElementUri(Element inElem, Document inDoc) {
  	initElementString(URI_TAG, this.uri, inElem, inDoc);
	}

	private void initElementRollover(Element inElem, Document inDoc) {
		if (_rolloverCfgs != null) {
			for (IWmRolloverConfig roCfg : _rolloverCfgs) {
		  	WmRolloverConfig.initInElem(inElem, (WmRolloverConfig)roCfg);
			}
		}
	}

	/**
	 * Writes the raw tzString, so a value such as "EST" is written back here even though
	 * initInElem writes only GMT.
	 */
	private void initElementTimeZone(Element inElem, Document inDoc) {
    if (this.tzString != null && ! this.tzString.isEmpty()) {
  		initElementString(TIMEZONE_TAG, this.tzString, inElem, inDoc);      		
    }
 	}
	
	private void initElementBatchSize(Element inElem, Document inDoc) {		
  	initElementString(BATCH_SIZE_TAG, String.valueOf(this.batchSize),  inElem, inDoc);  	
	}	
	private void initElementBatchInterval(Element inElem, Document inDoc) {		
  	initElementString(BATCH_INTERVAL_TAG, String.valueOf(this.batchInterval), inElem, inDoc);  	
	}	
	
	private void initElementDelimiterString(Element inElem, Document inDoc) { 
		initElementDelimiterString(inElem, inDoc, this.fldDelimString, this.recDelimString);
	}	
	
	/**
	 * Used by both writers. It emits one delimiter element carrying only the non-empty attributes,
	 * always under fieldDelimStr and never the older delimString. For example, a field "|" with a
	 * null record delimiter gives <delimiter fieldDelimStr="|"/>.
	 */
	private static void initElementDelimiterString(Element inElem, Document inDoc, String inFldDelimStr, String inRecDelimStr) { 
		if (neitherNullNorEmpty(inFldDelimStr) || neitherNullNorEmpty(inRecDelimStr)) {
      Element newElem = inElem.getOwnerDocument().createElement(DELIMITER_TAG);
      inElem.appendChild(newElem);
      if (neitherNullNorEmpty(inFldDelimStr)) {
        Attr attr = inDoc.createAttribute(FIELD_DELIM_STR_ATTR);
        attr.setTextContent(inFldDelimStr);
        newElem.setAttributeNode(attr);                   
      }
      if (neitherNullNorEmpty(inRecDelimStr)) {
        Attr attr = inDoc.createAttribute(REC_DELIM_STR_ATTR);
        attr.setTextContent(inRecDelimStr);
        newElem.setAttributeNode(attr);                   
      }
      
    }    
	}
	
	private static boolean neitherNullNorEmpty(String inStr) {
		return inStr != null && inStr.length() > 0;
	}

	/**
	 * Lets equals treat null and "" delimiters as the same value.
	 */
	private static String emptyToNull(String inStr) {
		return neitherNullNorEmpty(inStr) ? inStr : null;
	}
	
	private static boolean eitherNullOrEmpty(String inStr) {
		return inStr == null || inStr.length() == 0;
	}
	
  private void validateName(String name) throws WmAuditConfigException {
    // Rejects null and "" with 4505.
    if ((name != null && name.length() >= 1) == false) {
			throw new WmAuditConfigException("4505", getClass());
	  }           
  }	
  
  private void validateUri(String uri) throws WmAuditConfigException {
    boolean valid = false;
    String next;    
    String str = getUriPrefix(uri); 
    for( int index = 0; index < VALID_URI_PREFS.length; index++) {
      next = VALID_URI_PREFS[index];
      if( next.equalsIgnoreCase(str)) {
        valid = true;
				break;  
       }       
    }
    if (!valid) {
      throw new WmAuditConfigException("4506", str, getClass());      
    }
    
  } 
  
	private String getUriPrefix(String uriStr) throws WmAuditConfigException {
		if ((uriStr != null && uriStr.length() >= 1) == false) {
			throw new WmAuditConfigException("4507", getClass());
	  }           
    URI uri = null;
    String preFix = new String();
    try {
      uri = new URI(uriStr);
      preFix = uri.getScheme();
      if( preFix == null ) {
      	throw new WmAuditConfigException("4509", uriStr,getClass());
      }
      if( preFix.equalsIgnoreCase(VALID_URI_PREFS[0])) {
        if( uri.isOpaque() ) return(preFix);
        else {
          // java provider not in correct form
        	throw new WmAuditConfigException("4508", uriStr, getClass());
        }
      } else {
      	return preFix;
      }
    } catch (URISyntaxException e) {
    	throw new WmAuditConfigException("4510", uriStr, e, getClass());
    }    
	}
	
	private void validateBatchProps() throws WmAuditConfigException {		
		// For example, a file: URI with batchSize 10 throws 4517, while explicitly setting
		// batchSize to 1 counts as not configured.
		boolean isFileSystemDest = this.isFile() || this.isDirectory();
		boolean batchingConfigured = (this.getBatchSize() != WmDestinationConfig.DEFAULT_BATCH_SIZE) ||
			(this.getBatchInterval() != WmDestinationConfig.DEFAULT_BATCH_INTERVAL);
		if (isFileSystemDest && batchingConfigured) {			
			Object[] params = {this.name, this.getBatchSize(), this.getBatchInterval()};
			throw new WmAuditConfigException("4517", params,  getClass()  );
		}
	}
	private void validateRollover(IWmRolloverConfig[] roCfgs) throws WmAuditConfigException {
		// undefined, test and pipe destinations are not checked; a data source must have
		// no rollover. Any other uri (file, dir) must have 1 or 2 rollovers -- the 2 case
		// is size + time-based.
		if (isUndefined() || isTest() || isPipe() ||
				(isDataSource() && (roCfgs == null || roCfgs.length == 0))) {
			return;
		}
		// A data source with any rollover reaches here and fails with 4511.
		if (isDataSource()) {
		  throw new WmAuditConfigException("4511", getName(), getClass());
		}
		if (roCfgs == null || roCfgs.length < 1 || roCfgs.length > 2) {
			throw new WmAuditConfigException("4512", getName(), getClass());
		}	
		IWmRolloverConfig.RolloverFreq ro1 = roCfgs[0].getFrequency();
		IWmRolloverConfig.RolloverFreq ro2 = 
			roCfgs.length == 2 ? roCfgs[1].getFrequency() : null;
		// With two rollovers exactly one must be BYSIZE, so two time-based or two size-based ones
		// throw 4513; a single rollover of any frequency is accepted.
		if (ro2 != null) {
			if ((ro1 != IWmRolloverConfig.RolloverFreq.BYSIZE	&& ro2 == IWmRolloverConfig.RolloverFreq.BYSIZE) ||
			    (ro2 != IWmRolloverConfig.RolloverFreq.BYSIZE && ro1 == IWmRolloverConfig.RolloverFreq.BYSIZE)) {
				return;
			}
			throw new WmAuditConfigException("4513", getName(), getClass());			
		}
			
	}
  
  private void validateDelimiterString(String inDelimStr) throws WmAuditConfigException {    
    // For example, a pipe: URI with delimiter "," throws 4519 with the delimiter and name as
    // parameters.
    boolean notFileSystemDest = !this.isFile() && !this.isDirectory();
    boolean delimConfigured = inDelimStr != null && inDelimStr.length() > 0;
    if (notFileSystemDest && delimConfigured) {			
      Object[] params = {inDelimStr, this.name};
      throw new WmAuditConfigException("4519", params,  getClass()  );
    }
  }
}
