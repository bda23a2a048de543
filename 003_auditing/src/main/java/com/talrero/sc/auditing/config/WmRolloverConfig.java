package com.talrero.sc.auditing.config;

import com.talrero.sc.auditing.api.config.IWmRolloverConfig;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Defines the log rollover attributes for rollover.
 */
public class WmRolloverConfig extends ConfigurableNode implements IWmRolloverConfig
{
	/**
	 * Attribute and element names read and written by this class; renaming any of them breaks
	 * parsing of existing configuration.
	 */
	public final static String ROOT_TAG= "rollover";            //$NON-NLS-1$
	public final static String FREQ_ATTR= "frequency";          //$NON-NLS-1$
	public final static String	THRESH_ATTR = "threshold";      //$NON-NLS-1$
	public final static String MAX_FILES__ATTR = "maxfiles";    //$NON-NLS-1$
	
	/**
	 * Accepts digits with an optional KB or MB suffix, in any case and optionally after one
	 * whitespace character: "64KB" gives 65536, "2 mb" gives 2097152 and "40000" gives 40000.
	 */
	private static Pattern thPattern = Pattern.compile("([0-9]+)(\\s?+(MB|KB))?+",Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private final static long DEFAULT_THRESHOLD = 0;
	/**
	 * Smallest BYSIZE threshold; "32KB" parses to exactly this value (32 * 1024).
	 */
	private final static long MIN_SIZE_THRESHOLD = 32768;
	/**
	 * HOURLY thresholds are accepted from 0 to 59 inclusive.
	 */
	private final static long MAX_HOURLY_THRESHOLD = 59;
	/**
	 * DAILY thresholds are accepted from 0 to 23 inclusive.
	 */
	private final static long MAX_DAILY_THRESHOLD = 23;

	private RolloverFreq frequency;
	private long	threshold;
	/**
	 * True when a threshold was supplied. setThreshold derives it from the sign, so a negative
	 * threshold counts as absent.
	 */
	private boolean isThresholdPresent; 
	private	int		maxFiles;
	
	private final static int DEFAULT_MAX_FILES = 0;

	/**
	 * Creates a new rollover configuration object that reflects the input object Note that the resulting configuration
	 * object's node will not reflect to the input object.
	 * @param doc - Document that new object will belong to.
	 * @param other - Config object to copy
	 * @return - A new configuration object that reflects the state of the input object
	 * @throws WmAuditConfigException
	 */
	static WmRolloverConfig copyToDoc(Document doc, WmRolloverConfig other) throws WmAuditConfigException
	{
		// Goes through the four-argument constructor, so the copy always counts its threshold as
		// present and is validated again; an invalid source makes this throw.
		RolloverFreq freq = other.getFrequency();
		long thresh = other.getThreshold();
		int maxF = other.getMaxFiles();
		other = new WmRolloverConfig(doc,freq,thresh, maxF);
		return other;
	}
	
	static void initInElem(Element inElem,WmRolloverConfig inCfg)
	{
		// Appends a new rollover child to inElem. inCfg's frequency must be non-null. maxfiles is
		// always written, threshold only when marked present.
		Element newElem = inElem.getOwnerDocument().createElement(ROOT_TAG);
		inElem.appendChild(newElem);
		RolloverFreq freq = inCfg.getFrequency();
		initElementFrequency(freq,newElem,inElem.getOwnerDocument());
		if (inCfg.isThresholdPresent)
			initElementThreshold(inCfg.threshold,newElem,inElem.getOwnerDocument());
		initElementMaxFiles(inCfg.maxFiles,newElem,inElem.getOwnerDocument());
	}

	/**
	 * No-arg constructor
	 */
	WmRolloverConfig() throws WmAuditConfigException
	{
	}
	
	/**
	 * Constructor that instantiates this object from an existing node
	 * @param node - Node to instantiate this object from
	 */
	WmRolloverConfig(Node node) throws WmAuditConfigException
	{
		if (node != null)
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element ne = (Element) node;
				// Must run before validate, because extractThreshold sets isThresholdPresent as a
				// side effect. An unparsable threshold still counts as present with the value -1,
				// so the range check rejects it instead of defaulting it.
				threshold = extractThreshold(ne);
				frequency = extractFrequency(ne);
				maxFiles = extractMaxFiles(ne);
				this.validate();
			}
			else
			{
				// A node that is not an element is rejected with 4602.
				throw new WmAuditConfigException("4602",this.getClass());
			}
		}
		else
		{
			// A null node is rejected with 4601.
			throw new WmAuditConfigException("4601",this.getClass());
		}
		
	}
	
	/**
	 * Constructor used when frequency alone is known. Frequency must not be BYSIZE
	 * @param doc - Document to create new rollover node under
	 * @param freq - Rollover frequency
	 * @throws WmAuditConfigException
	 */
	WmRolloverConfig(Document doc, RolloverFreq freq) throws WmAuditConfigException
	{
		try
		{
			setFrequency(freq);
			// BYSIZE is refused here because it needs a size threshold, which this constructor has
			// no way to take.
			if (freq == RolloverFreq.BYSIZE)
			{
				throw new WmAuditConfigException("4604",this.getClass());
			}
			// setThreshold(0) marks the threshold present, so the flag is cleared on the next
			// line. validate then resets the threshold to 0 for HOURLY or DAILY and rejects any
			// other frequency with 4606.
			setThreshold(DEFAULT_THRESHOLD);
			isThresholdPresent = false;
			this.validate();
		}
		catch (WmAuditConfigException e)
		{
			// Configuration errors pass through unchanged; any other failure is reported as 4603.
			throw e;
		}
		catch (Exception e)
		{
			throw new WmAuditConfigException("4603",this.getClass());
		}
	}
	
	/**
	 * Creates a new WmRolloverConfig object which builds the corresponding xml node within the passed-in Document.
	 * @param doc - Document to build child element within
	 * @param freq - Rollover frequency (Cannot be null)
	 * @param thresh - Rollover threshold.
	 * @throws WmAuditConfigException
	 */
	WmRolloverConfig(Document doc, RolloverFreq freq, long thresh) throws WmAuditConfigException
	{
		this(doc,freq,thresh,DEFAULT_MAX_FILES);
	}
	
	/**
	 * Creates a new WmRolloverConfig object which builds the corresponding xml node within the passed-in Document.
	 * @param doc - Document to build child element within
	 * @param freq - Rollover frequency (Cannot be null)
	 * @param thresh - Rollover threshold.
	 * @param maxFiles - Maximum number of files in rotation before start over
	 * @throws WmAuditConfigException
	 */
	WmRolloverConfig(Document doc, RolloverFreq freq, long thresh, int maxFiles) throws WmAuditConfigException
	{
		try
		{
			setFrequency(freq);
			setThreshold(thresh);
			// Forced true after setThreshold, so a negative thresh is range-checked and rejected
			// rather than treated as missing.
			isThresholdPresent = true;
			setMaxFiles(maxFiles);
			this.validate();
		}
		catch (WmAuditConfigException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new WmAuditConfigException("4603",this.getClass());
		}
	}
	
	/**
	 * Retrieves the Element node representation of this rollover configuration object
	 * @return - Returns the element node
	 * @throws WmAuditConfigException
	 */
	@Override
    public Element getElement()
	{
		// Builds a new element on every call; edits to the returned element do not change this
		// object.
		return buildElement();
	}

	/**
	 * Accessor for the rollover frequency
	 * @return - Enumerated type that describes how often log should be rolled
	 */
	@Override
    public RolloverFreq getFrequency()
	{
		return frequency;
	}
	
	/**
	 * Sets the rollover frequency.
	 * @param inFreq - Frequency to set this configuration object to
	 */
	@Override
    public void setFrequency(RolloverFreq inFreq) throws WmAuditConfigException
	{
		// A null frequency is rejected with 4607.
		if (inFreq == null)
		{
			throw new WmAuditConfigException("4607",this.getClass());
		}
		frequency = inFreq;
	}
	
	/**
	 * Provides the rollover threshold
	 * @return Rollover threshold
	 */
	@Override
    public long getThreshold()
	{
		return threshold;
	}
	
	/**
	 * Used to change the threshold setting for this object
	 * @param inThresh New log threshold
	 * @throws WmAuditConfigException
	 */
	@Override
    public void setThreshold(long inThresh) throws WmAuditConfigException
	{
		threshold = inThresh;
		isThresholdPresent = (inThresh >= 0);
	}
	
	/**
	 * Provide the maximum number of files to retain before cycling back over first
	 * @return Number of files maximum to retain.
	 */
	@Override
    public int getMaxFiles()
	{
		return maxFiles;
	}
	
	/**
	 * Used to change the maximum number of files setting for this object
	 * @param inNewMax New maximum number of files
	 * @throws WmAuditConfigException
	 */
	@Override
    public void setMaxFiles(int inNewMax) throws WmAuditConfigException
	{
		// No range check here; a negative value is rejected only when validate runs (4612).
		maxFiles = inNewMax;
	}
	
	/**
	 * Creates a deep copy of this object that does not reflect the state of the original object.
	 * @return A new configuration object with the same settings
	 */
	public WmRolloverConfig deepCopy() throws WmAuditConfigException
	{
		WmRolloverConfig cfg;
		cfg = new WmRolloverConfig();
		cfg.setFrequency(this.getFrequency());
		cfg.setThreshold(this.getThreshold());
		// Copied after setThreshold, because that setter recomputes the flag from the sign of the
		// threshold. The copy is not validated.
		cfg.isThresholdPresent = this.isThresholdPresent;
		cfg.setMaxFiles(this.getMaxFiles());
		
		return cfg;
	}

	/**
	 * Provides a hash of the rollover values (frequency,threshold)
	 */
	@Override
	public int hashCode()
	{
		// Only frequency and threshold feed the hash; maxFiles and the presence flag are ignored.
		// Frequency must be non-null.
		return new String(this.getFrequency().toString()+String.valueOf(this.getThreshold())).hashCode();
	}
	
	/**
	 * Compares this object to another rollover configuration object. It does so by comparing both
	 * frequency,threshold pairs.
	 */
	@Override
    public boolean equals(Object other)
	{
		if (other == null || other.getClass() != this.getClass())
		{
			return false;
		}
		else
		{
			// Equality compares the frequency and threshold that the hash is built from, so
			// configurations that differ only in maxFiles compare equal.
			WmRolloverConfig o = (WmRolloverConfig) other;
			return (this.getFrequency() == o.getFrequency()) && (this.getThreshold() == o.getThreshold());
		}
	}
	
	/**
	 * Extracts the logging frequency from the passed-in element
	 * @param inNode XML element that contains frequency attribute
	 * @return Log rollover frequency
	 */
	private RolloverFreq extractFrequency(Element inNode)
	{
		Attr attr = inNode.getAttributeNode(FREQ_ATTR);
		if (attr != null)
		{
			return RolloverFreq.fromString(attr.getTextContent());
		}
		else
		{
			// A missing attribute yields null, which validate rejects with 4605.
			return null;
		}
		
	}
	
	/**
	 * Extracts the logging threshold from the passed-in element
	 * @param inNode XML element that contains threshold attribute
	 * @return Log rollover threshold (must be extrapolated in combination with frequency.)
	 */
	private long extractThreshold(Element inNode)
	{
		Attr attr = null;
		// Stays -1 when the attribute is absent.
		long thresh = -1;
		
		attr = inNode.getAttributeNode(THRESH_ATTR);
		isThresholdPresent = (attr != null);
		if (isThresholdPresent)
		{
			thresh = parseThreshold(attr.getTextContent());
		}
		
		return thresh;
	}
	
	/**
	 * Extracts the maximum number of files to rotate though before starting over
	 * @param inNode XML element that contains maxfiles attribute
	 * @return	Maximum number of files
	 */
	private int extractMaxFiles(Element inNode)
	{
		Attr attr = null;

		attr = inNode.getAttributeNode(MAX_FILES__ATTR);
		
		// An absent attribute gives 0. Unparsable text gives -1 from parseMaxFiles, which validate
		// rejects with 4612.
		return (attr == null) ? DEFAULT_MAX_FILES : parseMaxFiles(attr.getTextContent());
	}
	
	/**
	 * Builds the node for this object
	 * @return wM Element represented by this object
	 * @throws WmAuditConfigException
	 */
	private Element buildElement() throws WmAuditConfigException
	{
		Element returnElem = null;
		
		try
		{
			returnElem = buildConfigElement(ROOT_TAG);
			Document doc = returnElem.getOwnerDocument();
			initElementFrequency(returnElem,doc);
			initElementThreshold(returnElem,doc);
			initElementMaxFiles(returnElem,doc);

		}
		catch (ParserConfigurationException e)
		{
			// A parser setup failure while building the element is reported as 4611.
			throw new WmAuditConfigException("4611",this.getClass());
		}
		return returnElem;
	}
	
	
	/**
	 * Initializes the rollover node's frequency attribute
	 * @param inElem - new rollover element
	 * @param inDoc - owning Document for the new element
	 */
	private void initElementFrequency(Element inElem, Document inDoc)
	{
		initElementFrequency(frequency,inElem,inDoc);
	}
	
	/**
	 * Initializes the passed-in element's frequency attribute
	 * @param inFreq - Rollover frequency
	 * @param inElem - Element used to create rollover element
	 * @param inDoc - Owning document of above element 
	 */
	private static void initElementFrequency(RolloverFreq inFreq,Element inElem, Document inDoc)
	{
		Attr attr = inDoc.createAttribute(FREQ_ATTR);
		attr.setTextContent(inFreq.toString());
		inElem.setAttributeNode(attr);
	}

	/**
	 * Initializes the rollover node's threshold attribute
	 * @param inElem - new rollover element
	 * @param inDoc - owning Document for the new element
	 */
	private void initElementThreshold(Element inElem, Document inDoc)
	{
		if (isThresholdPresent)
		{
			initElementThreshold(threshold,inElem,inDoc);
		}
	}
	
	/**
	 * Initializes the rollover node's threshold attribute
	 * @param inThreshold - value for threshold
	 * @param inElem - new rollover element
	 * @param inDoc - owning Document for the new element
	 */
	private static void initElementThreshold(long inThreshold,Element inElem, Document inDoc)
	{
		Attr attr = inDoc.createAttribute(THRESH_ATTR);
		attr.setTextContent(String.valueOf(inThreshold));
		inElem.setAttributeNode(attr);
	}

	/**
	 * Initializes the rollover node's maxfiles attribute
	 * @param inElem - new rollover element
	 * @param inDoc - owning Document for the new element
	 */
	private void initElementMaxFiles(Element inElem, Document inDoc)
	{
		initElementMaxFiles(maxFiles,inElem,inDoc);
	}

	/**
	 * Initializes the rollover node's maxfiles attribute
	 * @param inMax - value to set max to
	 * @param inElem - new rollover element
	 * @param inDoc - owning Document for the new element
	 */
	private static void initElementMaxFiles(int inMax,Element inElem, Document inDoc)
	{
		Attr attr = inDoc.createAttribute(MAX_FILES__ATTR);
		attr.setTextContent(String.valueOf(inMax));
		inElem.setAttributeNode(attr);
	}


	/**
	 * Checks the frequency, threshold and maximum number of files of this object
	 * @throws WmAuditConfigException - If any of them is invalid
	 */
	@Override
	public void validate() throws WmAuditConfigException
	{
		RolloverFreq freq = this.getFrequency();
		if (freq == null)
		{
			throw new WmAuditConfigException("4605",this.getClass());
		}
		else if (freq == RolloverFreq.HOURLY || freq == RolloverFreq.DAILY)
		{
			// HOURLY and DAILY default to threshold 0 when none was given; every other frequency
			// must have one.
			if (!isThresholdPresent)
			{
				this.setThreshold(0);
			}
		}
		else
		{
			if (!isThresholdPresent)
			{
				throw new WmAuditConfigException("4606",this.getClass());
			}
		}
		validate(freq,this.getThreshold());
		
		int maxFiles = this.getMaxFiles();
		if (maxFiles < 0)
		{
			throw new WmAuditConfigException("4612",new Object[] {maxFiles},this.getClass());
		}
		
	}
	
	/**
	 * Frequencies other than HOURLY, DAILY and BYSIZE get no range check.
	 */
	private void validate(RolloverFreq freq, long thresh) throws WmAuditConfigException
	{
		if (freq == RolloverFreq.HOURLY)
		{
			if (thresh < 0 || thresh > MAX_HOURLY_THRESHOLD)
			{
				throw new WmAuditConfigException("4608",new Object[] {thresh,0,MAX_HOURLY_THRESHOLD},this.getClass());
			}
		}
		else if (freq == RolloverFreq.DAILY)
		{
			if (thresh < 0 || thresh > MAX_DAILY_THRESHOLD)
			{
				throw new WmAuditConfigException("4609",new Object[] {thresh,0,MAX_DAILY_THRESHOLD},this.getClass());
			}
		}
		else if (freq == RolloverFreq.BYSIZE)
		{
			if (thresh < MIN_SIZE_THRESHOLD)
			{	
				throw new WmAuditConfigException("4610",new Object[] {thresh,MIN_SIZE_THRESHOLD},this.getClass());
			}
		}
		
	}
	
	/**
	 * Returns -1 for null, empty or non-matching text, and for digits too long for a long. A KB
	 * suffix multiplies by 1024 and an MB suffix by 1048576.
	 */
	static long parseThreshold(String threshStr)
	{
		long thresh = -1;
		if (threshStr != null && threshStr.length() >0)
		{
			Matcher m = thPattern.matcher(threshStr);
			if (m.matches())
			{
				if (m.start(1) >-1)
				{
					try
					{
						 thresh = Long.parseLong(m.group(1)); 
					}
					catch (NumberFormatException e)
					{
						// Too many digits for a long; thresh stays -1
					}
					if (m.start(3) >-1)
					{
						String scale = m.group(3);
						if (scale.equalsIgnoreCase("KB")) //$NON-NLS-1$
						{
							thresh *= 1024;
						}
						else
						{
							thresh *= 1048576;
						}
					}
				}
			}
		}
		return thresh;
	}
	
	private int parseMaxFiles(String maxFilesStr)
	{
		int returnMax=-1;
		
		try
		{
			 returnMax = Integer.parseInt(maxFilesStr);
		}
		catch (NumberFormatException nfe)
		{
			// The failure is logged as 4613 and -1 is returned.
			_pjl.getLogger().error("4613", new Object[] {maxFilesStr,nfe},nfe);
		}
		
		return returnMax;
	}

}
