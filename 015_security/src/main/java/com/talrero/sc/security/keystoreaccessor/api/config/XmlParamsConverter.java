package com.talrero.sc.security.keystoreaccessor.api.config;

import com.softwareag.g11n.util.wmResourceBundleLoader;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;
import com.talrero.sc.security.keystoreaccessor.logging.AccessorLogConstants;
import com.talrero.sc.xml.DocHelper;
import com.talrero.sc.xml.ListValue;
import com.talrero.sc.xml.XPathHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Converts a <code>SecurityConfigParams</code> object to and from an XML file or XML <code>Node</code> object.
 */
public class XmlParamsConverter implements AccessorLogConstants {

	// =========================================================================
	// Class Level Fields
	// =========================================================================

	static final String NL = System.getProperty("line.separator");
    /**
     * This is the platform separator. Incoming file names have it replaced with "/" before any
     * matching.
     */
    static final String FS = System.getProperty("file.separator");

    /**
     * This class is used to locate the resource bundle and class loader for log and exception
     * messages, so the message keys used below must exist in that bundle.
     */
    private static final Class<?> MY_CLASS = XmlParamsConverter.class;
	private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
	private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);
	private static final ResourceBundle BUNDLE = wmResourceBundleLoader.getBundle(BUNDLE_NAME, Locale.getDefault(),
																				  LOADER);

    /**
     * The trailing slash lets this string serve both as a relative prefix for config file names
     * and as the marker searched for when stripping or detecting the config directory.
     */
    public static final String ACCESSOR_CONFIG_SUBDIR = "security/keystore/";
    private static String CONFIG_ROOT_DIR;
    private static String ACCESSOR_CONFIG_DIR;

    public static final String DEFAULT_FILE_NAME = "keystores.config.xml";
    public static final String DEFAULT_KS_NAME = "";
    public static final String DEFAULT_TS_NAME = "";

	// =========================================================================
	// Member Fields
	// =========================================================================

	private WmJournalLogger _logger =
        WmLoggerFactory.getInstance().create(BUNDLE_NAME,
                                             LOADER,
                                             "KSA",
                                             "Config");


	// =========================================================================
	// Element and attribute names
	// =========================================================================

	private static final String SEC_PROV_TAG         = "security-provider";
	private static final String KEYSTORE_TAG         = "keystore";
	private static final String TRUSTSTORE_TAG       = "truststore";
	private static final String ALIASES_TAG          = "aliasHandles";
	private static final String HANDLE_TAG           = "handle";
	private static final String PARAM_TAG            = "param";

	private static final String NAME_ATTR            = "name";
	private static final String CLASS_NAME_ATTR      = "classname";
	private static final String FILE_ATTR            = "file";
	private static final String LOCATION_ATTR        = "location";
	private static final String TYPE_ATTR            = "type";
	private static final String HANDLE_ATTR          = "handle";
	private static final String STORE_PROVIDER_ATTR  = "storeProviderName";
	private static final String MGR_PROVIDER_ATTR    = "managerProviderName";
	private static final String ALGORITHM_ATTR       = "managerFactoryAlgorithm";
	private static final String ALIAS_ATTR           = "alias";
	private static final String DESC_ATTR            = "desc";
	private static final String VALUE_ATTR           = "value";

    private static final String AT                   = "@";
    private static final String SLASH                = "/";
    private static final String SLASH_2              = "//";

    /**
     * The leading "//" searches all descendants of the node handed to XPathHelper, so these
     * elements are found at any depth. The root element name is never checked when reading.
     */
    private static final String SEC_PROV_PATH = SLASH_2 + SEC_PROV_TAG;
    private static final String SEC_PROV_NAME_PATH = SEC_PROV_PATH + SLASH + AT + NAME_ATTR;
    private static final String SEC_PROV_CLASS_NAME_PATH = SEC_PROV_PATH + SLASH + AT + CLASS_NAME_ATTR;
    private static final String SEC_PROV_PARAM_PATH = SEC_PROV_PATH + SLASH + PARAM_TAG;
    private static final String KEYSTORE_PATH = SLASH_2 + KEYSTORE_TAG;
    private static final String KEYSTORE_NAME_PATH = KEYSTORE_PATH + SLASH + AT + NAME_ATTR;
    private static final String KEYSTORE_NAME_PATH_PREFIX = KEYSTORE_PATH + "[@name = '";
    private static final String PATH_SUFFIX = "']";
    private static final String TRUSTSTORE_PATH = SLASH_2 + TRUSTSTORE_TAG;
    private static final String TRUSTSTORE_NAME_PATH = TRUSTSTORE_PATH + SLASH + AT + NAME_ATTR;
    private static final String TRUSTSTORE_NAME_PATH_PREFIX = TRUSTSTORE_PATH + "[@name = '";
    private static final String NAME_PATH = SLASH + AT + NAME_ATTR;
    private static final String DESC_PATH = SLASH + AT + DESC_ATTR;
    private static final String LOCATION_PATH = SLASH + AT + LOCATION_ATTR;
    private static final String TYPE_PATH = SLASH + AT + TYPE_ATTR;
    private static final String HANDLE_PATH = SLASH + AT + HANDLE_ATTR;
    private static final String STORE_PROVIDER_PATH = SLASH + AT + STORE_PROVIDER_ATTR;
    private static final String MGR_PROVIDER_PATH = SLASH + AT + MGR_PROVIDER_ATTR;
    private static final String ALGORITHM_PATH = SLASH + AT + ALGORITHM_ATTR;
    private static final String ALIAS_HANDLES_PATH_TAIL = SLASH + ALIASES_TAG + SLASH + HANDLE_TAG;

	// the root element used for generating the returned configuration document
	private static final String DOC_ROOT = "webm_security_store_management";

	// =========================================================================
	// Private Constructor
	// =========================================================================

	private XmlParamsConverter() {}

	// =========================================================================
	// Public Methods
	// =========================================================================

    /**
     *  <p>
     *  Get the absolute path to the root configuration directory.
     *  e.g.  <tt>[iS HOME]\common\conf\</tt>
     *  </p>
     *  
     *  @return Absolute path to root configuration directory.
     */
    public static  String getConfigRootDirectory() {

        // The value is resolved once and cached for the life of the class. The canonical form
        // resolves "." and ".." segments. If canonicalising fails, the empty string is cached and
        // no later call retries.
        if(CONFIG_ROOT_DIR == null)  {
            String rawDir;
            try {
                rawDir = ConfigurationAgent.getInstance().getConfigRoot();
                File canonicalFile = new File(rawDir);
                CONFIG_ROOT_DIR = canonicalFile.getCanonicalPath();
            } catch (IOException ioe) {
                CONFIG_ROOT_DIR = "";
            }
        }

        return CONFIG_ROOT_DIR;
    }

    /**
     *  <p>
     *  Get the absolute path to the <tt>COMMOM_CONF</tt> directory used by the
     *  {@link XmlParamsConverter#configFromXmlFile()} and
     *  {@link XmlParamsConverter#configToXmlFile(SecurityConfigParams)} methods.
     *  Guaranteed to be non-null.
     *  </p>
     *
     *  @return
     *     Absolute path to <tt>COMMON_CONF</tt> directory used by the
     *     {@link XmlParamsConverter#configFromXmlFile()} and
     *     {@link XmlParamsConverter#configToXmlFile(SecurityConfigParams)}.
     *     e.g.  <tt>[iS HOME]/common/conf/security/keystore/</tt>
     */
    public static String getAccessorConfigDirectory() {
        // The directory is built from the cached root, so it can be no more current than the root.
        // Example: root "/opt/x/common/conf" gives "/opt/x/common/conf/security/keystore"; the
        // canonical path drops the trailing separator. On IOException the empty string is cached,
        // as with the root.
        if(ACCESSOR_CONFIG_DIR == null)   {
            try {
                File parent = new File(getConfigRootDirectory() + FS + ACCESSOR_CONFIG_SUBDIR);
                ACCESSOR_CONFIG_DIR = parent.getCanonicalPath();
            }  catch(IOException ioe) {
                ACCESSOR_CONFIG_DIR = "";
            }
        }

        return ACCESSOR_CONFIG_DIR;
    }

    /**
	 * Generate an empty configuration object.
	 *
	 * @return A new empty configuration object.
	 */
	public static SecurityConfigParams emptyParams() { return new SecurityConfigParams(); }

    /**
     *  Read the configuration using the default configuration file.
     *
     *  @see XmlParamsConverter#configFromXmlFile(String)
     */
    public static SecurityConfigParams configFromXmlFile() {
        return configFromXmlFile(DEFAULT_FILE_NAME);
    }

    /**
     *  <p>
     *  Read a file containing the security configuration and convert it to a
     *  <code>SecurityConfigParams</code> object.  The file is read from the standard
     *  directory for storing keystore config files, which is assumed to be located in the
     *  configuration root directory:  [iS HOME]#common#conf#security#keystore#.
     *  </p>
     *
     *  <p>
     *  Note that you can include a relative path as part of <code>inFileName</code> to
     *  load the resource from a subdirectory under the keystore config directory.
     *  </p>
     *
     *  <p>
     *  Example:  loading <code>abc.xml</code> from:
     *  [iS HOME]#common#conf#security#keystore#myDir#abc.xml
     *  <br />
     *  Call:  <code>XmlParamsConverter.configFromXmlFile("myDir/abc.xml");</code>
     *  </p>
     *
    *  @throws ConfigHelperException
    *     if unrecoverable problems occur during processing
	 *
	 * @param inFileName  Name of a file containing the security configuration.
     *                    Note that you can include a relative path off of the keystore config directory.
	 * @return            The security configuration.
	 */
	public static SecurityConfigParams configFromXmlFile(String inFileName) {

		// Each call builds its own converter and logger. The only state shared between calls is
		// the two cached directory paths.
		return new XmlParamsConverter().convertFileToConfig(inFileName);
	}


	/**
	 * Convert a DOM node in the correct structure to a <code>SecurityConfigParams</code> object.
	 *
	 * @param inNode The DOM node to use to obtain the configuration parameters.
	 * @return The security configuration.
	 */
	public static SecurityConfigParams configFromXml(Node inNode) {

		return new XmlParamsConverter().convertXmlToConfig(inNode);
	}

	/**
	 * Convert a file name from Windows to Unix standard and make
	 * it relative to the Config Directory (not the Config Root).
	 * e.g. <tt>security\keystore\myFile.xml</tt>
	 *      -->  <tt>security/keystore/myFile.xml</tt>
	 *      <tt>myFile.xml</tt>
	 *      -->  <tt>security/keystore/myFile.xml</tt>
	 *
	 * @param inFileName  Original file name to translate.
	 * @return Translated file name.
	 */
	public static String fileToConfigDir(String inFileName) {

		// On platforms where FS is "/", this replace does nothing. On Windows, "myDir\abc.xml"
		// becomes "myDir/abc.xml".
		String fileName = inFileName.replace(FS, SLASH);
		String returnName = fileName;
		boolean prependDir = false;

		if (inFileName != null) {

			// look for the default config directory first..
			prependDir = (fileName.indexOf(ACCESSOR_CONFIG_SUBDIR) < 0);
		}

		// if we can't find the security/keystore directory
		//	then assume it's relative
		if (prependDir) { returnName = ACCESSOR_CONFIG_SUBDIR + SLASH + returnName; }

		// Prepending adds a doubled slash, which this collapses. Example: "myDir/abc.xml" becomes
		// "security/keystore//myDir/abc.xml" and then "security/keystore/myDir/abc.xml". Names
		// that already contain "security/keystore/" anywhere are left relative as given.
		return returnName.replace(SLASH_2, SLASH);
	}

	/**
	 * Strips the accessor config directory and the standard
	 * <tt>security/keystore/</tt> directory from a config file name.
	 * e.g. <tt>abc/security/keystore/myFile.xml</tt> -->  myFile.xml
	 *      <tt>abc.xml</tt>                      --> abc.xml
	 *
	 * @param inFileName  File name to strip/translate.
	 * @return Translated/stripped file name.
	 */
	public static String stripConfigDir(String inFileName) {

		String fileName = inFileName.replace(FS, SLASH);
		String returnName = fileName;
		int stripLen = 0;
		int rootNdx;
		int dirNdx;

		String cfgRootDir = getAccessorConfigDirectory();

		if (inFileName != null) {

			// The canonical accessor directory is matched anywhere in the name, not only at its
			// start, and everything up to its end is removed. Example:
			// "/opt/x/common/conf/security/keystore/myDir/abc.xml" becomes "/myDir/abc.xml",
			// keeping the leading slash.
			rootNdx = fileName.indexOf(cfgRootDir);
			if (rootNdx >= 0) {
				stripLen = rootNdx + cfgRootDir.length();
				returnName = fileName.substring(stripLen);
			}

			dirNdx = returnName.indexOf(ACCESSOR_CONFIG_SUBDIR);
			if (dirNdx >= 0) {
				stripLen = dirNdx + ACCESSOR_CONFIG_SUBDIR.length();
				returnName = returnName.substring(stripLen);
			}
		}

		return returnName;
	}

	/**
	 * Load the security configuration and convert it to a
	 * SecurityConfigParams object
	 *
	 * @param inFileName Name of a file containing the security configuration.
	 * @return The security configuration.
	 */
	private SecurityConfigParams convertFileToConfig(String inFileName) {

		Node domNode = null;
		String fileName = fileToConfigDir(inFileName);
		_logger.debug("xmlConvert.ConfigDirFile", fileName);

		ConfigurationAgent ca = ConfigurationAgent.getInstance();
		try {
			// The path is relative to the configuration root and goes through ConfigurationAgent
			// rather than direct file access. An IOException is rethrown as ConfigHelperException
			// carrying the file name, the exception class and the message.
			byte[] bytes = ca.read(fileName);
			domNode = DocHelper.parse(bytes);
		} catch(IOException ioe) {
			Object[] params = {fileName, ioe.getClass().getName(), ioe.getMessage()};
			throw new ConfigHelperException(BUNDLE_NAME, "xmlConvert.LoadFileProblem", params, LOADER);
		}

		// This goes through the public entry point, so a fresh converter handles the node. A null
		// node yields empty params.
		return configFromXml(domNode);
	}


	/**
	 * Convert an XML node object to a SecurityConfigParams object.
	 *
	 * @param inNode XML node containing the security configuration
	 * @return The security configuration.
	 */
	private SecurityConfigParams convertXmlToConfig(Node inNode) {

		SecurityConfigParams returnParams = new SecurityConfigParams();

		// A null node gives empty params instead of an exception.
		if (inNode != null) {
			loadTheParams(inNode, returnParams);
		}

		return returnParams;
	}

	/**
	 * Write a SecurityConfigParams to the default configuration file in the default
     *  configuration location.
	 *
	 * @param inParams SecurityConfigParams object.
	 */
	public static void configToXmlFile(SecurityConfigParams inParams) {

		configToXmlFile(inParams, DEFAULT_FILE_NAME);
	}


	/**
	 * Generate an XML file from a <code>SecurityConfigParams</code> object.
     *
	 * @param inParams SecurityConfigParams object to convert
	 * @param inFileName Name of the file to write the security configuration to
	 */
	public static void configToXmlFile(SecurityConfigParams inParams, String inFileName) {
		new XmlParamsConverter().convertConfigToFile(inParams, inFileName);
	}

	/**
	 * Convert a SecurityConfigParams object to an XML Node object.
	 *
	 * @param inParams SecurityConfigParams object.
	 * @return XML Node containing the security configuration.
	 */
	public static Node configToXmlNode(SecurityConfigParams inParams) {

		// Only the root element is returned. It still belongs to the generated Document, so it
		// must be imported before use in another document.
		Document configDoc = new XmlParamsConverter().convertConfigToXmlDoc(inParams);

		// return the document element within the document for the descriptor
		// since we only use the node
		return configDoc.getDocumentElement();
	}

	/**
	 * Convert a SecurityConfigParams object to an XML file.
	 *
	 * @param inParams SecurityConfigParams object.
	 * @param inFileName name of the file to write to.
	 */
	private void convertConfigToFile(SecurityConfigParams inParams, String inFileName) {

		_logger.debug("xmlConvert.CvtToFile", inFileName);
		String fileName = fileToConfigDir(inFileName);
		_logger.debug("xmlConvert.ConfigDirFile", fileName);

		ConfigurationAgent ca = ConfigurationAgent.getInstance();
		DocHelper dh = new DocHelper();
		Document domDoc = convertConfigToXmlDoc(inParams);

		// If docToBytes returns null, nothing is written and no exception is raised.
		byte[] bytes = dh.docToBytes(domDoc);
		if (bytes != null) {
			try {
				ca.write(fileName, bytes);
			} catch(IOException ioe) {
				Object[] params = {fileName, ioe.getClass().getName(), ioe.getMessage()};
				throw new ConfigHelperException(BUNDLE_NAME, "xmlConvert.SaveFileProblem", params, LOADER);
			}
		}
	}

	/**
	 * Convert a SecurityConfigParams object to a full XML document
	 *
	 * @param inParams SecurityConfigParams object.
	 * @return Document object
	 */
	private Document convertConfigToXmlDoc(SecurityConfigParams inParams)  {

		DocHelper dh = new DocHelper();
		Document domDoc = paramsToDoc(inParams, dh);

		return domDoc;

	}

	/////////////////////////////////////////////////////////////////////////
	// Methods which generate SecurityConfigParams from XML input
	/////////////////////////////////////////////////////////////////////////

	private void loadTheParams(Node inNode, SecurityConfigParams inParams) {

		// The three transfers read independent parts of the tree, and each adds to inParams
		// without clearing it first.
		XPathHelper xPath = new XPathHelper(inNode);

		//  get the security provider/param info
		transferSecurityProviderInfo(xPath, inParams);

		//  get the key store info
		transferKeyStoreInfo(xPath, inParams);

		//  get the trust store info
		transferTrustStoreInfo(xPath, inParams);
	}


	/**
	 * Extract and set security provider params from XML.
	 *
	 * @param inPath   XML access helper.
	 * @param inParams Output results are placed here.
	 */
	private void transferSecurityProviderInfo(XPathHelper inPath, SecurityConfigParams inParams) {

		if (inPath != null && inParams != null) {
			// A missing name or class name leaves the value already in inParams untouched, unlike
			// the store attributes, which are always set.
			String secProvName = inPath.get(SEC_PROV_NAME_PATH, String.class);
			if (secProvName != null) {
				inParams.setSecurityProviderName(secProvName);
				_logger.debug("xmlConvert.XferSecProvName", secProvName);
			}

			String className = inPath.get(SEC_PROV_CLASS_NAME_PATH, String.class);
			if (className != null) {
				inParams.setSecurityProviderClassName(className);
				_logger.debug("xmlConvert.XferSecProvClassName", className);
			}

			// List entries that carry an exception are skipped without logging.
			List<ListValue<Node>> paramNodes = inPath.getList(SEC_PROV_PARAM_PATH, Node.class);

			if (paramNodes != null) {
				for (ListValue<Node> nextVal : paramNodes) {
					if (nextVal.getException() == null) {
						Node nextNode = nextVal.getValue();

						String nextParam = extractParam(inPath, nextNode);
						String nextValue = extractParamValue(inPath, nextNode);
						// Only entries with a name are added. The value is passed through even
						// when it is null.
						if (nextParam != null) {
							inParams.addSecurityProviderParam(nextParam, nextValue);
							// The guard avoids building the argument array when debug output is
							// off.
							if(_logger.isDebugEnabled()) {
								Object[] params = {nextParam, nextValue};
								_logger.debug("xmlConvert.XferSecProvProp", params);
							}
						}
					}
				}
			}

		} else {
			_logger.debug("xmlConvert.NoSecProvXfer");
		}
	}


	/**
	 * Get a parameter name from an XML node.
	 *
	 * @param inPath   XML access helper.
	 * @param inNode   Node containing parameter.
	 */
	private static String extractParam(XPathHelper inPath, Node inNode) {

		String returnStr = null;

		if (inNode != null) {
			NamedNodeMap attrs = inNode.getAttributes();

			returnStr = attrs.getNamedItem(NAME_ATTR).getNodeValue();
		}

		return returnStr;
	}


	/**
	 * Get a parameter value
	 *
	 * @param inPath   XML access helper.
	 * @param inNode   Node containing the parameter.
	 */
	private static String extractParamValue(XPathHelper inPath, Node inNode) {

		String returnStr = null;

		if (inNode != null) {
			NamedNodeMap attrs = inNode.getAttributes();

			Node valueNode = attrs.getNamedItem(VALUE_ATTR);
			returnStr = (valueNode == null) ? null : valueNode.getNodeValue();
		}

		return returnStr;
	}


	/**
	 * Extract key stores from XML.
	 *
	 * @param inPath   XML access helper.
	 * @param inParams Output results are placed here.
	 */
	private void transferKeyStoreInfo(XPathHelper inPath, SecurityConfigParams inParams) {

		if (inPath != null && inParams != null) {
			// get the list of key store names..
			String storePath = KEYSTORE_NAME_PATH;
			// Store names are collected first. Each store is then looked up again by name through
			// a predicate path, and the attribute values come from that lookup. The config is
			// added under the name read back from the store element itself.
			List<ListValue<String>> storeNodes = inPath.getList(storePath, String.class);
			String nextName;

			if (storeNodes != null) {
				for (ListValue<String> nextVal : storeNodes) {
					if (nextVal.getException() == null) {
						nextName = nextVal.getValue();

						if (nextName != null) {
							// create a store for this key store + populate it
							KeyStoreConfig newCfg = createKeyStoreConfig(inPath, nextName);

							// add to the output parameters
							if (newCfg != null) { inParams.addKeyStoreConfig(newCfg.getName(), newCfg); }
						}
					}
				}
			}

		} else {
			_logger.debug("xmlConvert.NoKeyStoreXfer");
		}
	}


	/**
	 * Extract trust stores from XML.
	 *
	 * @param inPath   XML access helper.
	 * @param inParams Output results are placed here.
	 */
	private void transferTrustStoreInfo(XPathHelper inPath, SecurityConfigParams inParams) {

		if (inPath != null && inParams != null) {
			// get the list of trust store names..
			String storePath = TRUSTSTORE_NAME_PATH;
			List<ListValue<String>> storeNodes = inPath.getList(storePath, String.class);
			String nextName;

			if (storeNodes != null) {
				for (ListValue<String> nextVal : storeNodes) {
					if (nextVal.getException() == null) {
						nextName = nextVal.getValue();

						if (nextName != null) {
							// create a store for this trust store + populate it
							TrustStoreConfig newCfg = createTrustStoreConfig(inPath, nextName);

							// add to the output parameters
							if (newCfg != null) { inParams.addTrustStoreConfig(newCfg.getName(), newCfg); }
						}
					}
				}
			}

		} else {
			_logger.debug("xmlConvert.NoKeyStoreXfer");
		}
	}


	/**
	 * Create a single trust store configuration
	 *
	 * @param inPath XML access helper.
	 * @param inName  new name for the trust store
	 * @return new configuration object
	 */
	private TrustStoreConfig createTrustStoreConfig(XPathHelper inPath, String inName) {

		TrustStoreConfig returnCfg = new TrustStoreConfig();

		// Every attribute path hangs off this predicate. Example: "//truststore[@name = 'ts1']" +
		// "/@desc" gives "//truststore[@name = 'ts1']/@desc".
		String storePrefix = TRUSTSTORE_NAME_PATH_PREFIX + inName + PATH_SUFFIX;
		populateTrustStoreConfig(returnCfg, inPath, storePrefix);

		return returnCfg;
	}

	/**
	 * Create a single key store configuration
	 *
	 * @param inPath XML access helper.
	 * @param inName  new name for the key store
	 * @return new configuration object
	 */
	private KeyStoreConfig createKeyStoreConfig(XPathHelper inPath, String inName) {

		KeyStoreConfig returnCfg = new KeyStoreConfig();

		String storePrefix = KEYSTORE_NAME_PATH_PREFIX + inName + PATH_SUFFIX;
		// A KeyStoreConfig is passed where a TrustStoreConfig is expected, so both store kinds
		// read the same eight attributes. Only the alias handles below are specific to key stores.
		populateTrustStoreConfig(returnCfg, inPath, storePrefix);


		// handle the alias handles
		String aliasesPath = storePrefix + ALIAS_HANDLES_PATH_TAIL;
		List<ListValue<Node>> aliasNodes = inPath.getList(aliasesPath, Node.class);
		String nextAlias;
		String nextHandle;

		if (aliasNodes != null) {
			for (ListValue<Node> nextVal : aliasNodes) {
				if (nextVal.getException() == null) {

					Node nextNode = nextVal.getValue();

					nextAlias = extractAlias(inPath, nextNode);
					nextHandle = extractAliasHandle(inPath, nextNode);

					// Entries with no handle value are not added. An alias that is null is still
					// passed through.
					if (nextHandle != null) {
						returnCfg.addAliasHandle(nextAlias, nextHandle);

						if(_logger.isDebugEnabled()) {
							Object[] params = {nextAlias, nextHandle};
							_logger.debug("xmlConvert.XferAlias", params);
						}
					}
				}
			}
		}

		return returnCfg;
	}


	/**
	 * Extract trust store info from XML into a config object.
	 * @param inCfg      Output configuration object.
	 * @param inHelper   XML access helper.
	 * @param inPath     Prefix Path to the store node
	 */
	private void populateTrustStoreConfig(TrustStoreConfig inCfg, XPathHelper inHelper, String inPath) {

		// Every setter is called whether or not the attribute is present, so whatever get returns
		// for a missing attribute replaces the field's current value.
		String path;
		String attrValue;

		if (inCfg != null) {
			path = inPath + NAME_PATH;
			attrValue = inHelper.get(path, String.class);
			_logger.debug("xmlConvert.XferStoreName", attrValue);
			inCfg.setName(attrValue);

			path = inPath + DESC_PATH;
			attrValue = inHelper.get(path, String.class);
			_logger.debug("xmlConvert.XferStoreDesc", attrValue);
			inCfg.setDescription(attrValue);

			path = inPath + LOCATION_PATH;
			attrValue = inHelper.get(path, String.class);
			_logger.debug("xmlConvert.XferStoreLoc", attrValue);
			inCfg.setLocation(attrValue);

			path = inPath + TYPE_PATH;
			attrValue = inHelper.get(path, String.class);
			_logger.debug("xmlConvert.XferStoreType", attrValue);
			inCfg.setType(attrValue);

			path = inPath + HANDLE_PATH;
			attrValue = inHelper.get(path, String.class);
			_logger.debug("xmlConvert.XferStoreHandle", attrValue);
			inCfg.setPasswordHandle(attrValue);

			path = inPath + STORE_PROVIDER_PATH;
			attrValue = inHelper.get(path, String.class);
			_logger.debug("xmlConvert.XferStoreSecProv", attrValue);
			inCfg.setKeyStoreProviderName(attrValue);

			path = inPath + MGR_PROVIDER_PATH;
			attrValue = inHelper.get(path, String.class);
			_logger.debug("xmlConvert.XferMgrSecProv", attrValue);
			inCfg.setKeyManagerProviderName(attrValue);

			path = inPath + ALGORITHM_PATH;
			attrValue = inHelper.get(path, String.class);
			_logger.debug("xmlConvert.XferMgrFactAlg", attrValue);
			inCfg.setManagerFactoryAlgorithm(attrValue);

		}

	}


	/**
	 * Get an alias value from an XML node.
	 *
	 * @param inPath   XML access helper.
	 * @param inNode   Node containing the alias.
	 */
	private static String extractAlias(XPathHelper inPath, Node inNode) {

		String returnStr = null;

		if (inNode != null) {
			NamedNodeMap attrs = inNode.getAttributes();

			returnStr = attrs.getNamedItem(ALIAS_ATTR).getNodeValue();
		}

		return returnStr;
	}


	/**
	 * Get an alias handle value from an XML node.
	 *
	 * @param inPath   XML access helper.
	 * @param inNode   Node containing the alias.
	 */
	private static String extractAliasHandle(XPathHelper inPath, Node inNode) {

		String returnStr = null;

		if (inNode != null) {
			NamedNodeMap attrs = inNode.getAttributes();

			returnStr = attrs.getNamedItem(VALUE_ATTR).getNodeValue();
		}

		return returnStr;
	}


	/////////////////////////////////////////////////////////////////////////
	// Methods which generate XML from a SecurityConfigParams object
	/////////////////////////////////////////////////////////////////////////


	/**
	 * Extract security config params to DOM Document.
	 *
	 * @param inParams Config params.
	 * @param inHelper Doc helper for creating DOM elements
	 */
	private Document paramsToDoc(SecurityConfigParams inParams,
								 DocHelper     inHelper) {

		Document returnDoc = null;

		if (inHelper != null) {

			returnDoc = inHelper.newDocument();
			// The writer uses this fixed root. The reader ignores the root name because its paths
			// start with "//".
			Element root = returnDoc.createElement(DOC_ROOT);
			returnDoc.appendChild(root);

			paramsToDoc(inParams, returnDoc, root, true);
		}

		return returnDoc;
	}


	/**
	 * Extract security config params to DOM Document.
	 *
	 * @param inParams Config params.
	 * @param inDoc    Document to which this data is added.
	 * @param inRoot   Root element for XML data.
	 * @param inDropPrefixFlag currently unused.
	 */
	private void paramsToDoc(SecurityConfigParams inParams,
								 Document      inDoc,
								 Element       inRoot,
								 boolean       inDropPrefixFlag) {

		// The provider comes first, then key stores, then trust stores. The reader finds each kind
		// by element name, so this order is not required for reading.
		if (inRoot != null && inDoc != null) {

			// transfer the security provider params
			secProviderDetailsToDoc(inParams, inDoc, inRoot);

			// transfer the key stores
			transferKeyStore(inParams, inDoc, inRoot);

			// transfer the trust stores
			transferTrustStore(inParams, inDoc, inRoot);
		}

	}


	/**
	 * Transfer security provider params from config to XML.
	 *
	 * @param inParams Structure data containing security config params
	 * @param inDoc    Document to which this data is added.
	 * @param inNode   Parent node for the output.
	 *
	 */
	private void secProviderDetailsToDoc(SecurityConfigParams inParams,
										 Document             inDoc,
										 Node                 inNode) {

		if (inDoc != null && inParams != null) {

			String secProv = inParams.getSecurityProviderName();

			// The provider element is written only for a non-empty provider name. Without one, the
			// class name and the provider params are not written either, and they are lost when
			// the file is read back.
			if (secProv != null && secProv.length() > 0) {
				Element secProvElem = inDoc.createElement(SEC_PROV_TAG);
				secProvElem.setAttribute(NAME_ATTR, secProv);

				_logger.debug("xmlConvert.SecProvNameToDoc", secProv);

				String secProvClass = inParams.getSecurityProviderClassName();
				if (secProvClass != null && secProvClass.length() > 0) {
  				  secProvElem.setAttribute(CLASS_NAME_ATTR, secProvClass);
				  _logger.debug("xmlConvert.SecProvClassToDoc", secProvClass);
				}

				Map<String, String> params = inParams.getSecurityProviderParams();
				if (params != null && params.size() > 0) {
					String nextValue;

					// Params are written in the map's iteration order.
					for (String nextName : params.keySet()) {
						Element paramElem = inDoc.createElement(PARAM_TAG);
						paramElem.setAttribute(NAME_ATTR, nextName);

						nextValue = params.get(nextName);
						paramElem.setAttribute(VALUE_ATTR, nextValue);
						if(_logger.isDebugEnabled()) {
							Object[] subs = {nextName, nextValue};
							_logger.debug("xmlConvert.SecProvPropToDoc", subs);
						}

						secProvElem.appendChild(paramElem);
					}
				}

				inNode.appendChild(secProvElem);
			}
		}
	}

	/**
	 * Tranfer trust store definitions from config to XML.
	 *
	 * @param inParams Structure data containing security config params
	 * @param inDoc    Document to which this data is added.
	 * @param inNode   Parent node for the output.
	 *
	 */
	private void transferTrustStore(SecurityConfigParams inParams,
									 Document             inDoc,
									 Node                 inNode) {

		TrustStoreConfig cfg;
		Element storeElem;

		if (inDoc != null && inParams != null) {

			String[] names = inParams.listTrustStoreConfigNames();

			for (String nextName : names) {
				cfg = inParams.getTrustStoreConfig(nextName);

				if (cfg != null) {
					storeElem = inDoc.createElement(TRUSTSTORE_TAG);
					trustStoreDetailsToDoc(cfg, storeElem);

					inNode.appendChild(storeElem);
				}
			}
		}
	}

	/**
	 * Extract trust store params into internal XML object.
	 *
	 * @param inCfg     Store configuration to transfer.
	 * @param inElement Element to which this data is added.
	 *
	 */
	private void trustStoreDetailsToDoc(TrustStoreConfig inCfg, Element inElement) {

		String attrVal;

		if (inCfg != null && inElement != null) {

			attrVal = inCfg.getName();
			// Null values are omitted rather than written as empty attributes. Reading a file back
			// then gives the store whatever get returns for an absent attribute.
			setUnlessNull(inElement, NAME_ATTR, attrVal);
			_logger.debug("xmlConvert.StoreNameToDoc", attrVal);

			attrVal = inCfg.getDescription();
			setUnlessNull(inElement, DESC_ATTR, attrVal);
			_logger.debug("xmlConvert.StoreDescToDoc", attrVal);

			attrVal = inCfg.getLocation();
			setUnlessNull(inElement, LOCATION_ATTR, attrVal);
			_logger.debug("xmlConvert.StoreLocToDoc", attrVal);

			attrVal = inCfg.getType();
			setUnlessNull(inElement, TYPE_ATTR, attrVal);
			_logger.debug("xmlConvert.StoreTypeToDoc", attrVal);

			attrVal = inCfg.getPasswordHandle();
			setUnlessNull(inElement, HANDLE_ATTR, attrVal);
			_logger.debug("xmlConvert.StoreHandleToDoc", attrVal);

			attrVal = inCfg.getKeyStoreProviderName();
			setUnlessNull(inElement, STORE_PROVIDER_ATTR, attrVal);
			_logger.debug("xmlConvert.StoreSecProvToDoc", attrVal);

			attrVal = inCfg.getKeyManagerProviderName();
			setUnlessNull(inElement, MGR_PROVIDER_ATTR, attrVal);
			_logger.debug("xmlConvert.MgrSecProvToDoc", attrVal);

			attrVal = inCfg.getManagerFactoryAlgorithm();
			setUnlessNull(inElement, ALGORITHM_ATTR, attrVal);
			_logger.debug("xmlConvert.MgrFactAlgToDoc", attrVal);
		}
	}

	/**
	 * Set an attribute value in an element unless that value is <code>null</code>.
	 *
	 * @param inElem  The element.
	 * @param inName  Name of the attribute.
	 * @param inValue Value to set.
	 */
	private static void setUnlessNull(Element inElem, String inName, String inValue)  {

		// A null element or a null value does nothing. An empty string is still written as an
		// attribute.
		if (inElem != null && inValue != null) {
			inElem.setAttribute(inName, inValue);
		}
	}

	/**
	 * Tranfer key store definitions from config to XML.
	 *
	 * @param inParams Structure data containing security config params
	 * @param inDoc    Document to which this data is added.
	 * @param inNode   Parent node for the output.
	 *
	 */
	private void transferKeyStore(SecurityConfigParams inParams,
									 Document             inDoc,
									 Node                 inNode) {

		KeyStoreConfig cfg;
		Element storeElem;

		if (inDoc != null && inParams != null) {

			String[] names = inParams.listKeyStoreConfigNames();

			for (String nextName : names) {
				cfg = inParams.getKeyStoreConfig(nextName);

				if (cfg != null) {
					storeElem = inDoc.createElement(KEYSTORE_TAG);
					// A key store element carries the same attributes as a trust store element,
					// plus an aliasHandles child.
					trustStoreDetailsToDoc(cfg, storeElem);
					transferKeyStoreAliasHandles(cfg, inDoc, storeElem);

					inNode.appendChild(storeElem);
				}
			}
		}
	}


	/**
	 * Extract key store alias-handle info into internal XML object.
	 *
	 * @param inCfg      Key store configuration containing the alias handles.
	 * @param inDoc      Document to which this data is added.
	 * @param inElem     Parent node for the output.
	 */
	private void transferKeyStoreAliasHandles(KeyStoreConfig inCfg,
											   Document             inDoc,
											   Element inElem) {

		String nextAlias;
		String nextHandle;
		Element nextElem;

		if (inDoc != null && inCfg != null && inElem != null) {

			String[] aliases = inCfg.getKeyAliasNames();

			// The aliasHandles element is written only when there is at least one alias. The
			// reader treats a missing list as no aliases.
			if (aliases != null && aliases.length > 0) {
				Element handlesElem = inDoc.createElement(ALIASES_TAG);

				for (String element : aliases) {

					nextAlias = element;
					// Each handle is looked up by alias, so the written pairs follow the order of
					// getKeyAliasNames.
					nextHandle = inCfg.lookupAliasHandle(nextAlias);

					nextElem = inDoc.createElement(HANDLE_TAG);
					nextElem.setAttribute(ALIAS_ATTR, nextAlias);
					nextElem.setAttribute(VALUE_ATTR, nextHandle);
					if(_logger.isDebugEnabled()) {
						Object[] subs = {nextAlias, nextHandle};
						_logger.debug("xmlConvert.AliasToDoc", subs);
					}

					handlesElem.appendChild(nextElem);
				}

				inElem.appendChild(handlesElem);
			}
		}
	}
}
