package com.talrero.sc.auditing.config;

import com.talrero.sc.auditing.api.config.IWmAltOutputConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides an implementation of the <code>IWmLoggerConfig</code>
 * interface. This implementation creates the <code>logger</code> XML element
 * for a single Logger configuration in the Audit Configuration structure.
 */
public class WmLoggerConfig extends ConfigurableNode implements
        IWmLoggerConfig {

    static final String ROOT_TAG = "logger";

    static final String NAME_TAG = "name";

    static final String DEST_TAG = "destination";

    static final String QUEUE_TAG = "queue";

    static final String VALIDATE_TAG = "validate";

    static final String ALT_OUTPUT_TAG = "altOutput";

    private String name;

    private String destinationName;

    private String qName;

    private boolean validate;

    private IWmAltOutputConfig altOutputCfg;

    static WmLoggerConfig copyToDoc(Document doc, WmLoggerConfig other)
            throws WmAuditConfigException {
        String name = other.getName();
        String dest = other.getDestination();
        String qName = other.getQueue();
        boolean validate = other.getValidate();
        IWmAltOutputConfig otherCfg = null;
        if (other.altOutputCfg != null) {
            // The alternate output is copied into the target document first, then attached after
            // the new logger has passed validation.
            otherCfg = WmAltOutputConfig.copyToDoc(doc, other.altOutputCfg);
        }
        // The parameter is reused to hold the new config. The constructor skips an empty
        // destination or queue, so a source with neither fails validation here with 4305.
        other = new WmLoggerConfig(doc, name, dest, qName, validate);
        if (otherCfg != null) {
            other.setAltOutputConfig(otherCfg);
        }
        return other;
    }

    static void initInElem(Element inElem, WmLoggerConfig inCfg) {
        // The new logger element is appended to the parent before its children are added. Getter
        // values are used, so absent fields are written as empty strings.
        Document ownerDoc = inElem.getOwnerDocument();
        Element newElem = ownerDoc.createElement(ROOT_TAG);
        inElem.appendChild(newElem);
        initElementString(NAME_TAG, inCfg.getName(), newElem, ownerDoc);
        // Children are written in the order name, queue, destination, validate, alternate output,
        // matching buildElement.
        initElementString(QUEUE_TAG, inCfg.getQueue(), newElem, ownerDoc);
        initElementString(DEST_TAG, inCfg.getDestination(), newElem, ownerDoc);
        initElementString(VALIDATE_TAG, String.valueOf(inCfg.getValidate()),
                newElem, ownerDoc);
        initAltOutput(inCfg, newElem, ownerDoc);
    }

    /**
     * This constructor creates a new WmLoggerConfig object
     * 
     * @throws WmAuditConfigException
     */
    WmLoggerConfig() throws WmAuditConfigException {
        // A logger built this way has no name, destination or queue until the setters are called.
        setValidate(false); // default value
    }

    /**
     * This constructor builds and initializes a new WmLoggerConfig object from
     * a supplied Element.
     */
    WmLoggerConfig(Node node) throws WmAuditConfigException {
        if (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                // These fields are set directly, bypassing the setters' checks; the validate()
                // call at the end applies the same name, destination and queue rules.
                name = extractText(elem, NAME_TAG);
                destinationName = extractText(elem, DEST_TAG);
                qName = extractText(elem, QUEUE_TAG);
                // This value is always overwritten below, where the validate text is also checked
                // for being a valid boolean.
                validate = extractBoolean(elem, VALIDATE_TAG);
                Element tag = getChildElement(elem, VALIDATE_TAG);
                if (tag != null) {
                    String val = tag.getTextContent();
                    validateValidate(val);
                    setValidate(stringToBool(val));
                } else {
                    // A missing validate element means false.
                    setValidate(false); // default value
                }
                tag = getChildElement(elem, ALT_OUTPUT_TAG);
                if (tag != null) {
                    WmAltOutputConfig altOutCfg = new WmAltOutputConfig(tag);
                    // The alternate output is validated before it is attached, so an invalid one
                    // rejects the whole logger.
                    altOutCfg.validate();
                    setAltOutputConfig(altOutCfg);
                }
                validate();
            } else {
                // Error 4302 means a node that is not an element; 4301 below means a null node.
                throw new WmAuditConfigException("4302", getClass());
            }
        } else {
            throw new WmAuditConfigException("4301", getClass());
        }
    }

    /**
     * This constructor creates and initializes a new WmLoggerConfig object from
     * supplied parameters.
     */
    WmLoggerConfig(Document doc, String name, String destName, String qName,
            boolean validate) throws WmAuditConfigException {
        try {
            setName(name);
            // An empty destination or queue is left unset rather than rejected, so its getter
            // returns an empty string.
            if (destName != null && destName.length() > 0) {
                setDestination(destName);
            }
            if (qName != null && qName.length() > 0) {
                setQueue(qName);
            }
            setValidate(validate);
            validate();
        } catch (WmAuditConfigException e) {
            throw (e);
        } catch (Exception e) {
            throw new WmAuditConfigException("4303", getClass());
        }
    }

    public Element getElement() {
        // A new element is built on every call, so changes made to a returned element do not
        // affect this object.
        return buildElement();
    }

    /**
     * The hash is taken over the concatenated text of name, destination, queue and validate flag;
     * for example name "L1", destination "D", no queue and validate true hash the string
     * "L1Dtrue". The alternate output takes no part in it.
     */
    public int hashCode() {
        return new String(getName() + getDestination() + getQueue()
                + String.valueOf(getValidate())).hashCode();
    }

    public boolean equals(Object other) {
        if (other != null && other.getClass() == this.getClass()) {
            // Two configs of the same class count as equal exactly when their name, destination,
            // queue and validate flag match; the alternate output is ignored.
            WmLoggerConfig o = (WmLoggerConfig) other;
            return getName().equals(o.getName())
                    && getDestination().equals(o.getDestination())
                    && getQueue().equals(o.getQueue())
                    && getValidate() == o.getValidate();
        }
        return false;
    }

    public void validate() throws WmAuditConfigException {
        validateName(getName());
        String dest = getDestination();
        String queue = getQueue();
        // A logger must name at least a destination or a queue; with neither, error 4305 is raised
        // carrying the logger name.
        if (dest.length() < 1 && queue.length() < 1) {
            throw new WmAuditConfigException("4305", getName(), getClass());
        }
        if (dest.length() > 0) {
            validateDestination(getDestination());
        }
        if (queue.length() > 0) {
            validateQueue(getQueue());
        }
    }

    /**
     * Returns the name of this <code>logger</code> as a
     * <code>java.lang.String</code>. If the <b>name</b> XML element does not
     * exist for this <code>logger</code>, this call returns an empty
     * <code>java.lang.String</code>.
     * 
     * @return A <code>java.lang.String</code> containing the text of the
     *         <b>name</b> element in this <b>logger</b> element.
     */
    public String getName() {
        return (name == null ? "" : name);
    }

    /**
     * Sets the name of this <code>IWmLoggerConfig</code> object.
     * 
     * @param inName
     *            A <code>java.lang.String</code> containing the text of this
     *            logger's <b>name</b> element.
     * @throws WmAuditConfigException
     *             if the supplied name is not suitably well-formed.
     */
    public void setName(String inName) throws WmAuditConfigException {
        // The value is checked before it is stored, so a rejected name leaves the previous one in
        // place.
        validateName(inName);
        name = inName;
    }

    /**
     * Returns the name of the <code>destination</code> element of this
     * <code>logger</code> as a <code>java.lang.String</code>. If the
     * <b>destination</b> XML element does not exist for this <code>logger</code>,
     * this call returns an empty <code>java.lang.String</code>.
     * 
     * @return A <code>java.lang.String</code> containing the name of the
     *         <b>destination</b> element in this <b>logger</b> element.
     */
    public String getDestination() {
        return (destinationName == null ? "" : destinationName);
    }

    /**
     * Sets the name of the <b>destination</b> element of this <code>IWmLoggerConfig</code>
     * object.
     * 
     * @param inDestName
     *            A <code>java.lang.String</code> containing the text of this
     *            logger's <b>destination</b> element.
     * @throws WmAuditConfigException
     *             if the supplied name is not suitably well-formed.
     */
    public void setDestination(String inDestName)
            throws WmAuditConfigException {
        // A rejected destination leaves the previous value in place.
        validateDestination(inDestName);
        destinationName = inDestName;
    }

    /**
     * Returns the name of the <b>queue</b> element of this <code>logger</code>
     * as a <code>java.lang.String</code>. If the <b>queue</b> XML element
     * does not exist for this <code>logger</code>, this call returns an
     * empty <code>java.lang.String</code>.
     * 
     * @return A <code>java.lang.String</code> containing the name of the
     *         <b>queue</b> element in this <b>logger</b> element.
     */
    public String getQueue() {
        return (qName == null ? "" : qName);
    }

    /**
     * Sets the name of the <code>queue</code> element of this
     * <code>logger</code> object.
     * 
     * @param inQName
     *            A <code>java.lang.String</code> containing the text of this
     *            logger's <b>queue</b> element.
     * @throws WmAuditConfigException
     *             if the supplied name is not suitably well-formed.
     */
    public void setQueue(String inQName) throws WmAuditConfigException {
        // A rejected queue leaves the previous value in place.
        validateQueue(inQName);
        qName = inQName;
    }

    /**
     * Returns an indication of the type of output specified by this
     * configuration
     * 
     * @return <code>true</code> if this <code>config</code> object is for
     *         output via a queue only
     */
    public boolean isAsynchronous() {
        // For a validated config exactly one of isAsynchronous, isSynchronous and isComposite is
        // true; if neither destination nor queue is set, all three are false.
        return (getQueue().length() > 0) && (getDestination().length() < 1);
    }

    /**
     * Returns an indication of the type of output specified by this
     * configuration
     * 
     * @return <code>true</code> if this <code>config</code> object is for
     *         output via a destination only
     */
    public boolean isSynchronous() {
        return (getDestination().length() > 0) && (getQueue().length() < 1);
    }

    /**
     * Returns an indication of the type of output specified by this
     * configuration
     * 
     * @return <code>true</code> if this <code>config</code> object supports
     *         "composite" format (i.e. both a destination and a queue)
     */
    public boolean isComposite() {
        return (getDestination().length() > 0) && (getQueue().length() > 0);
    }

    /**
     * Indicates if this logger is for "validated" audits.
     * 
     * @return True if the "validate" tag is set for this logger.
     */
    public boolean getValidate() {
        return validate;
    }

    /**
     * Sets or clears the "validate" tag for this <code>logger</code>.
     * 
     * @param b
     *            <code>true</code> to set this logger to include "validate"
     *            output, <code>false</code>to output the audit messages in an
     *            "unvalidated" mode.
     */
    public void setValidate(boolean b) {
        validate = b;
    }

    public IWmAltOutputConfig getAltOutputConfig() {
        return altOutputCfg;
    }

    /**
     * No validation is done here, and null clears the alternate output.
     */
    public void setAltOutputConfig(IWmAltOutputConfig inCfg) {
        altOutputCfg = inCfg;
    }

    /**
     * Creates a new <code>WmLoggerConfig</code> object that has the same name
     * and state as this <code>WmLoggerConfig</code> object.
     * 
     * @return A new logger object initialized with the same name as this
     *         <code>logger</code> object, and containing copies of its
     *         configuration data. The alternate output configuration is
     *         shared, not copied.
     * @throws WmAuditConfigException
     *             if a new <code>logger</code> object cannot be created.
     */
    public WmLoggerConfig deepCopy() throws WmAuditConfigException {
        // The no-argument constructor runs no validation, so the copy is only as valid as this
        // object.
        WmLoggerConfig cfg = new WmLoggerConfig();
        cfg.setName(getName());
        // Destination and queue are copied according to the output mode; when neither is set,
        // neither is copied.
        if (isComposite()) {
            cfg.setDestination(getDestination());
            cfg.setQueue(getQueue());
        } else if (isSynchronous()) {
            cfg.setDestination(getDestination());
        } else if (isAsynchronous()) {
            cfg.setQueue(getQueue());
        }
        cfg.setValidate(getValidate());
        IWmAltOutputConfig myAltCfg = this.getAltOutputConfig();
        if (myAltCfg != null) {
            // The alternate output object is shared with the copy, not duplicated.
            cfg.setAltOutputConfig(myAltCfg);
        }
        return cfg;
    }

    /**
     * This method does all the work of building the internal <code>logger</code>
     * element from the current state of this object.
     * 
     * @return The newly built element.
     * 
     * @throws WmAuditConfigException
     *             if there has been an error building the element.
     */
    private Element buildElement() throws WmAuditConfigException {
        Element returnElem = null;
        try {
            // A parser configuration failure while creating the element is reported as error 4312.
            returnElem = buildConfigElement(ROOT_TAG);
            // Once the element has been created add the elements
            // contained by our configuration attributes
            Document doc = returnElem.getOwnerDocument();
            initElementName(returnElem, doc);
            initElementQueue(returnElem, doc);
            initElementDestination(returnElem, doc);
            initElementValidate(returnElem, doc);
            initElementAltOutput(returnElem, doc);
            return returnElem;
        } catch (ParserConfigurationException e) {
            throw new WmAuditConfigException("4312", getClass());
        }
    }

    /**
     * Adds the <b>name</b> element to the supplied element.
     */
    private void initElementName(Element inElem, Document inDoc) {
        // Raw fields are passed here, unlike initInElem, so an unset value reaches
        // initElementString as null.
        initElementString(NAME_TAG, name, inElem, inDoc);
    }

    /**
     * Adds the <b>queue</b> element to the supplied element.
     */
    private void initElementQueue(Element inElem, Document inDoc) {
        initElementString(QUEUE_TAG, qName, inElem, inDoc);
    }

    /**
     * Adds the <b>destination</b> element to the supplied element.
     */
    private void initElementDestination(Element inElem, Document inDoc) {
        initElementString(DEST_TAG, destinationName, inElem, inDoc);
    }

    /**
     * Adds the <b>validate</b> element to the supplied element.
     */
    private void initElementValidate(Element inElem, Document inDoc) {
        initElementString(VALIDATE_TAG, String.valueOf(validate), inElem,
                inDoc);
    }

    /**
     * Adds the alternate output element to the supplied element, if one is
     * configured.
     */
    private void initElementAltOutput(Element inElem, Document inDoc) {
        if (altOutputCfg != null) {
            initAltOutput(this, inElem, inDoc);
        }
    }

    private static void initAltOutput(WmLoggerConfig inCfg, Element inElem,
            Document inDoc) {
        // If an alternate output was defined add it to the doc
        IWmAltOutputConfig altCfg = inCfg.getAltOutputConfig();
        if (altCfg != null) {
            WmAltOutputConfig.initInElem(inElem, altCfg);
        }
    }

    /**
     * Checks that the supplied logger name is not null or empty.
     * 
     * @param name
     *            The name of this logger
     * @throws WmAuditConfigException
     *             if the name is not valid.
     */
    private void validateName(String name) throws WmAuditConfigException {
        if (name == null || name.length() < 1) {
            throw new WmAuditConfigException("4306", getClass());
        }
    }

    /**
     * Checks that the supplied destination name is valid.
     * 
     * @param name
     *            The destination name
     * @throws WmAuditConfigException
     *             if the name is not valid.
     */
    private void validateDestination(String name)
            throws WmAuditConfigException {
        // valid name must have at least 1 char, and cannot be "FailedAuditLog"
        if (name == null || name.length() < 1) {
            throw new WmAuditConfigException("4307", getClass());
        } else if (name.equals("FailedAuditLog")) {
            // Only an exact, case-sensitive match of the reserved name is rejected.
            throw new WmAuditConfigException("4308", name, getClass());
        }
    }

    /**
     * Checks that the supplied queue name is valid.
     * 
     * @param name
     *            The queue name
     * @throws WmAuditConfigException
     *             if the name is not valid.
     */
    private void validateQueue(String name) throws WmAuditConfigException {
        // valid name must have at least 1 char, and cannot be "GuaranteedRetryQueue"
        // or "VolatileRetryQueue"
        if (name == null || name.length() < 1) {
            throw new WmAuditConfigException("4309", getClass());
        } else if (name.equals("GuaranteedRetryQueue")) {
            // Both reserved queue names raise the same error code, 4310.
            throw new WmAuditConfigException("4310", name, getClass());
        } else if (name.equals("VolatileRetryQueue")) {
            throw new WmAuditConfigException("4310", name, getClass());
        }
    }

    /**
     * Checks that the supplied text is a valid boolean value.
     * 
     * @param val
     *            The text of the <b>validate</b> element
     * @throws WmAuditConfigException
     *             if the value is not a valid boolean.
     */
    private void validateValidate(String val) throws WmAuditConfigException {
        if (!isValidBoolValue(val)) {
            throw new WmAuditConfigException("4311", getClass());
        }
    }
}
