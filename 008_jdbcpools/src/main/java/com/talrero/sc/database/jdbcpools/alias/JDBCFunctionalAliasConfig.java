package com.talrero.sc.database.jdbcpools.alias;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.config.api.ConfigurationException;
import com.talrero.sc.xml.DocHelper;
import com.talrero.sc.xml.XmlHelperException;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to manipulate JDBC functional alias XML configurations.
 */
public class JDBCFunctionalAliasConfig
{ 

    //
    // Constant values to define transaction isolation levels.
    //

    public enum TxnIsolationLevel {
        /**
         * The numbers equal the java.sql.Connection TRANSACTION_* constants. Declaration order is
         * not numeric order, so compare with getLevel(), not ordinal(). UNDEFINED (-1) has no JDBC
         * counterpart.
         */
        NONE               (0),
        READ_COMMITTED     (2),
        READ_UNCOMMITTED   (1),
        REPEATABLE_READ    (4),
        SERIALIZABLE       (8),
        UNDEFINED          (-1);
        
        private final int _level;
        TxnIsolationLevel (int level) {  _level = level;  }
        public int getLevel() { return _level;  }
    }

    private final String BUNDLE_NAME = ResourceHelper.getBundleName(this);
    private final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader();
    
    //
    // JDBC functional alias configuration tags
    //
    
    /*package*/ static final String ROOT_TAG = "database-component";
    /*package*/ static final String NAME_TAG = "name";
    /*package*/ static final String DESC_TAG = "description";
    /*package*/ static final String VERSION_TAG = "version";
    /*package*/ static final String POOL_TAG = "connection-pool";
    /*package*/ static final String AUTOCOMMIT_TAG = "auto-commit";
    /*package*/ static final String TXNLEVEL_TAG = "txn-isolation";
    /*package*/ static final String READONLY_TAG = "readOnly";
    /*package*/ static final String CATALOG_TAG = "default-catalog";

    //
    // These values are the valid XML values for the txn-isolation element.
    //
    
    private static final String _TIL_NONE             = "NONE";
    private static final String _TIL_READ_COMMIT      = "READ_COMMITTED";
    private static final String _TIL_READ_UNCOMMIT    = "READ_UNCOMMITTED";
    private static final String _TIL_READ_REPEAT      = "REPEATABLE_READ";
    private static final String _TIL_SERIALIZABLE     = "SERIALIZABLE";
    private static final String _TIL_UNDEF            = "UNDEFINED";
    
    //
    // The root node of the XML configuration
    //
    
    private Element _node;

    /**
     * Construct a new, empty configuration.
     */
    public JDBCFunctionalAliasConfig() throws AliasConfigException
    {
        // Every child element is created up front and empty, so each getter returns "" rather than
        // finding no element. A fresh config fails validate() until a name is set.
        buildDoc();
    }

    /**
     * Copy constructor.
     */
    public JDBCFunctionalAliasConfig( JDBCFunctionalAliasConfig other )
    throws AliasConfigException
    {
        // The copy gets its own new document, so later changes to either object do not affect the
        // other.
        buildDoc();
        // copy() goes through setName, so copying a config with an empty name fails with 0102.
        copy(other);
    }

    /**
     * Build a new document 
     */
    private void buildDoc() throws AliasConfigException
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // These factory settings only affect parsing. This builder only creates an empty
            // document, so they have no effect here.
            factory.setExpandEntityReferences(true);
            factory.setIgnoringComments(true);
            factory.setNamespaceAware(true);
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            docBuilder.setErrorHandler(null);
            Document doc = docBuilder.newDocument();

            // Build the default configuration tree
            Node root = doc.createElement(ROOT_TAG);
            doc.appendChild(root);
            _node = doc.getDocumentElement();
            _node.appendChild(doc.createElement(NAME_TAG));
            _node.appendChild(doc.createElement(DESC_TAG));
            _node.appendChild(doc.createElement(VERSION_TAG));
            _node.appendChild(doc.createElement(POOL_TAG));
            _node.appendChild(doc.createElement(AUTOCOMMIT_TAG));
            _node.appendChild(doc.createElement(TXNLEVEL_TAG));
            _node.appendChild(doc.createElement(READONLY_TAG));
            _node.appendChild(doc.createElement(CATALOG_TAG));
            
        } catch( ParserConfigurationException e ) {
            throw new AliasConfigException(BUNDLE_NAME,"0111",e,CLASS_LOADER);
        }
    }

    /**
     * Construct a new configuration, using the JDBC document saved in the
     * specified file.
     */
    public JDBCFunctionalAliasConfig( String fileName ) throws AliasConfigException
    {
        loadFromXML(fileName);
    }

    /**
     * Construct a new configuration, using specified JDBC document. 
     */
    public JDBCFunctionalAliasConfig( Node node ) throws AliasConfigException
    {
        if( node == null ) {
            throw new AliasConfigException(BUNDLE_NAME,"0114",CLASS_LOADER);
        }

        if( node.getNodeType() != Node.ELEMENT_NODE ) {
            throw new AliasConfigException(BUNDLE_NAME,"0113",CLASS_LOADER);                                    
        }

        // The caller's element is used directly, not copied. Setters then change the caller's DOM
        // tree, and validation failures surface here at construction.
        Element element = (Element) node;
        _node = element;
        validate();
        return;
    }

    /**
     * Validate JDBC configuration. The configuration is validated by checking
     * that the configured values agree with the enumerated values.
     * Also, the configuration must have a name attribute.
     *
     * @throws AliasConfigException if validation fails.
     */
    public void validate() throws AliasConfigException
    {        
        // getName() returns "", never null, when the element is missing, so the length check
        // catches both a missing and an empty name.
        if( getName() == null || getName().length() < 1 ) {
            throw new AliasConfigException(BUNDLE_NAME,"0102",CLASS_LOADER);
        }

        // Will throw an exception if the string value of the transaction isolation
        // level is invalid
        getTxnIsolationLevel();
    }

    
    /**
     * Store this configuration to an XML file using the specified
     * file name.
     */
    public void storeToXML( String fileName ) throws AliasConfigException
    {

        if( fileName == null || fileName.length() <= 0 ) {
            throw new AliasConfigException(BUNDLE_NAME,"0115",CLASS_LOADER);
        }

        // Validation runs before anything is written, so an unnamed config or an invalid isolation
        // level never reaches the store.
        validate();

        // Convert the configuration into an XML document and save it.
        try {

            DocHelper dh = new DocHelper();
            byte[] data = dh.docToBytes(_node);
            getConfigAgent().write(makeFilePath(fileName),data);
            
        } catch(Exception e) {
            // Every failure, including a rejected path from makeFilePath, is reported as 0104 with
            // the file name and the cause's message.
            throw new AliasConfigException(BUNDLE_NAME,"0104",
                                 new Object[]{fileName,e.getMessage()}, e,CLASS_LOADER);
        }
    }


    /**
     * Loads the configuration from a provided file name.  
     */
    public void loadFromXML( String fileName ) throws AliasConfigException
    {

        if( fileName == null || fileName.length() <= 0 ) {
            throw new AliasConfigException(BUNDLE_NAME,"0115",CLASS_LOADER);
        }

        byte[] data = null;
        try {
            data = getConfigAgent().read(makeFilePath(fileName));
            Document doc = (Document) DocHelper.parse(data);
            // _node is replaced before validate(). If validation then fails, this object keeps the
            // invalid document it just read.
            _node = doc.getDocumentElement();
            validate();
            
        } catch ( XmlHelperException xhe ){
            throw new AliasConfigException(BUNDLE_NAME,"0112",
                                 new Object[]{fileName},xhe,CLASS_LOADER); 

        } catch ( Exception e ){
            throw new AliasConfigException(BUNDLE_NAME,"0112",
                                 new Object[]{fileName},e,CLASS_LOADER);
        }
    }

    
    /**
     * Remove an existing configuration from the file system
     */
    public boolean deleteConfig( String fileName ) throws AliasConfigException
    {
        boolean success = false;
        // A null or empty name is not an error here; it just returns false.
        if( fileName != null && fileName.length() > 0 ) {
            try {
                success = getConfigAgent().delete(makeFilePath(fileName));
            } catch(ConfigurationException e) {
                throw new AliasConfigException(BUNDLE_NAME,"0121",
                                     new Object[]{fileName,e.getMessage()},e,CLASS_LOADER);
            }
        }
        return success;
    }


    public String[] listConfigFiles() throws AliasConfigException
    {
        return listConfigFiles(false);
    }
    
    /**
     * List the configuration files for JDBC aliases
     */
    public String[] listConfigFiles( boolean recurse ) throws AliasConfigException
    {
        String[] configFiles = null;
        
        try {
            // Listing is relative to the same root that makeFilePath prefixes. Each entry is cut
            // back to a name relative to that root, so it can be passed straight to loadFromXML.
            configFiles = getConfigAgent().listFiles("JDBC/components", recurse);
            for( int i = 0; i < configFiles.length; ++i ) {
                configFiles[i] = normalizeFileName(configFiles[i]);
            }
        } catch(Exception e) {
            // Any failure, including one inside normalizeFileName, becomes 0120, and the cause is
            // not attached.
            throw new AliasConfigException(BUNDLE_NAME,"0120", CLASS_LOADER);
        }

        return configFiles;
    }

    /**
     * Create a deep copy of this configuration.  The new alias configuration is
     * stored in a file having the path equal to the specified newPath
     * parameter.
     *     
     * @param newPath The path of the file to contain the cloned
     * configuration.
     * 
     * @return A new JDBCFunctionalAliasConfig with the imported
     * configuration.
     */
    public JDBCFunctionalAliasConfig clone( String newPath )
    throws AliasConfigException
    {
        // This writes the current state to newPath, replacing any file there, and then reads it
        // back. The clone therefore requires a valid config and a writable store, and it shares no
        // DOM with this object.
        storeToXML(newPath);
        return new JDBCFunctionalAliasConfig(newPath);
    }

    /*
     * Accessor methods for JDBC functional alias attributes
     */
    
    
    /**
     * Get the name attribute of this JNDI alias configuration.
     */
    public String getName()
    {
        String name = new String();
        // getTextContent joins all descendant text, so markup nested inside the element would be
        // flattened into the name.
        Element tag = getChildElement(NAME_TAG);
        if( tag != null ) {
            name = tag.getTextContent();
        }
        return name;
    }


    /**
     * Set the name attribute of this JNDI alias configuration.
     * 
     * @param name The name to be used for the name attribute.
     */
    public void setName( String name ) throws AliasConfigException
    {
        // The name is the only field that rejects empty input. The other string setters store ""
        // for null.
        if( name == null || name.length() < 1 ) {
            throw new AliasConfigException(BUNDLE_NAME,"0102",CLASS_LOADER);
        }

        Element tag = getChildElement(NAME_TAG);
        if( tag == null ) {
            tag = _node.getOwnerDocument().createElement(NAME_TAG);
            _node.appendChild(tag);
        }
        tag.setTextContent(name);
    }


    /**
     * Get the description of this JNDI alias configuration.
     */
    public String getDescription()
    {
        String name = new String();
        Element tag = getChildElement(DESC_TAG);
        if( tag != null ) {
            name = tag.getTextContent();
        }
        return name;
    }


    /**
     * Set the description attribute of this JNDI alias configuration.
     * 
     * @param desc The text to be used for the description attribute.
     */
    public void setDescription( String desc )
    {
        Element tag = getChildElement(DESC_TAG);
        if( tag == null ) {
            tag = _node.getOwnerDocument().createElement(DESC_TAG);
            _node.appendChild(tag);
        }
        tag.setTextContent(desc != null ? desc : new String());
    }


    /**
     * Get the version of this JNDI alias configuration.
     */
    public String getVersion()
    {
        String version = new String();
        Element tag = getChildElement(VERSION_TAG);
        if( tag != null ) {
            version = tag.getTextContent();
        }
        return version;
    }


    /**
     * Set the version of this JNDI alias configuration.
     * 
     * @param ver The version string to be used for the vesrion attribute.
     */
    public void setVersion( String ver )
    {
        Element tag = getChildElement(VERSION_TAG);
        if( tag == null ) {
            tag = _node.getOwnerDocument().createElement(VERSION_TAG);
            _node.appendChild(tag);
        }
        tag.setTextContent(ver != null ? ver : new String());
    }


    /**
     * Get the name of the connection pool attribute for this JNDI alias configuration.
     */
    public String getPoolName()
    {
        String name = new String();
        Element tag = getChildElement(POOL_TAG);
        if( tag != null ) {
            name = tag.getTextContent();
        }
        return name;
    }


    /**
     * Set the name of the connection pool attribute of this JNDI alias
     * configuration.  This method does not validate that a connection pool
     * exists with the specified name.
     * 
     * @param name The name of the connection pool to be used for this JNDI
     * alias configuration.
     */
    public void setPoolName( String name )
    {
        Element tag = getChildElement(POOL_TAG);
        if( tag == null ) {
            tag = _node.getOwnerDocument().createElement(POOL_TAG);
            _node.appendChild(tag);
        }
        tag.setTextContent(name != null ? name : new String());
    }


    /**
     * Get the autocommit attribute of this JNDI alias configuration.
     */
    public boolean getAutocommit()
    {
        boolean autocommit = false;
        Element tag = getChildElement(AUTOCOMMIT_TAG);
        if( tag != null ) {
            String val = tag.getTextContent();
            // Only "true", in any case, gives true. An empty, missing or misspelled value reads as
            // false.
            autocommit = Boolean.parseBoolean(val);
        }
        return autocommit;
    }


    /**
     * Set the autocommit attribute of this JNDI alias configuration.
     * 
     * @param ac The value of the autocommit attribute.
     */
    public void setAutocommit( boolean ac )
    {
        Element tag = getChildElement(AUTOCOMMIT_TAG);
        if( tag == null ) {
            tag = _node.getOwnerDocument().createElement(AUTOCOMMIT_TAG);
            _node.appendChild(tag);
        }
        tag.setTextContent(new Boolean(ac).toString());
    }


    /**
     * Get the transaction isolation level attribute of this JNDI alias
     * configuration. The XML value is converted to the TxnIsolationLevel
     * enumerated value.
     */
    public TxnIsolationLevel getTxnIsolationLevel()
    {
        String val = null;
        Element tag = getChildElement(TXNLEVEL_TAG);
        if( tag != null ) {
            val = tag.getTextContent();
        }
        // A missing or empty element reads as UNDEFINED. An unknown value makes txnIsolationHelper
        // throw 0107 out of this getter.
        return txnIsolationHelper(val);
    }


    /**
     * Set the transaction isolation level attribute of this JNDI alias
     * configuration. The enumerated value is converted to the XML
     * representation.
     * 
     * @param til The enumerated value for the transaction isolation
     * level attribute.
     */
    public void setTxnIsolationLevel( TxnIsolationLevel til )
    {
        Element tag = getChildElement(TXNLEVEL_TAG);
        if( tag == null ) {
            tag = _node.getOwnerDocument().createElement(TXNLEVEL_TAG);
            _node.appendChild(tag);
        }
        // The enum name is written, and it matches the _TIL_ constants, so it reads back
        // unchanged. Null writes "", which reads back as UNDEFINED.
        tag.setTextContent(til != null ? til.toString() : new String());
    }

    
    /**
     * Set the transaction isolation level attribute of this JNDI alias
     * configuration using a string value.  This method converts the string value
     * to a TxnIsolationLevel enum and then delegates to the appropriate setter
     * method.
     * 
     * @param tilStr String containing a valid string representation of TxnIsolationLevel
     * @throws AliasConfigException If an invalid string representation is
     * provided.
     */
    public void setTxnIsolationLevel(String tilStr) throws AliasConfigException
    {
        // Matching is case-insensitive, so "serializable" is accepted. The setter then stores the
        // canonical "SERIALIZABLE".
        TxnIsolationLevel til = txnIsolationHelper(tilStr);
        setTxnIsolationLevel(til);
    }

    
    /**
     * Get the read-only attribute of this JNDI alias configuration.
     */
    public boolean getReadonly()
    {
        boolean readonly = false;
        Element tag = getChildElement(READONLY_TAG);
        if( tag != null ) {
            String val = tag.getTextContent();
            readonly = Boolean.parseBoolean(val);
        }
        return readonly;
    }


    /**
     * Set the read-only attribute of this JNDI alias configuration.
     * 
     * @param ro The value of the read-only attribute.
     */
    public void setReadonly( boolean ro )
    {
        Element tag = getChildElement(READONLY_TAG);
        if( tag == null ) {
            tag = _node.getOwnerDocument().createElement(READONLY_TAG);
            _node.appendChild(tag);
        }
        tag.setTextContent(new Boolean(ro).toString());
    }


    /**
     * Get the catalog name attribute of this JDBC alias configuration.
     */
    public String getCatalog()
    {
        String name = new String();
        Element tag = getChildElement(CATALOG_TAG);
        if( tag != null ) {
            name = tag.getTextContent();
        }
        return name;
    }


    /**
     * Set the catalog name attribute of this JDBC alias configuration.
     * 
     * @param cat Name of the catalog to be used for the name attribute.  Null
     * values may be provided and will cause the empty string to be used.
     */
    public void setCatalog( String cat )
    {
        Element tag = getChildElement(CATALOG_TAG);
        if( tag == null ) {
            tag = _node.getOwnerDocument().createElement(CATALOG_TAG);
            _node.appendChild(tag);
        }
        tag.setTextContent(cat != null ? cat : new String());
    }


    /**
     * Indicates whether some other object is "equal to" this JDBC alias
     * configuration.  This method compares each configuration attribute,
     * and returns true if all of them are equal.
     * 
     * @return True if the specified object is equal to this
     * JDBCFunctionalAliasConfig.
     */
    @Override
    public boolean equals( Object o )
    {
        if( this == o ) {
            return true;
        }
        if( !(o instanceof JDBCFunctionalAliasConfig) ) {
            return false;
        }
        JDBCFunctionalAliasConfig other = (JDBCFunctionalAliasConfig) o;
        return getName().equals(other.getName())
            && getDescription().equals(other.getDescription())
            && getVersion().equals(other.getVersion())
            && getPoolName().equals(other.getPoolName())
            && getTxnIsolationLevel() == other.getTxnIsolationLevel()
            && getCatalog().equals(other.getCatalog())
            && getAutocommit() == other.getAutocommit()
            && getReadonly() == other.getReadonly();
    }


    /**
     * Returns the hash code value for this JDBC alias configuration.  The
     * hashCode implementation concatenates string representations of this the
     * JNDI alias configuration attributes into a single string, and then calls
     * the string hashCode method to obtain a value.  The hashCode method may be
     * used to compare this alias configuration to other configurations.
     *
     * @return This JDBC functional alias configurations hash code value.
     */
    @Override
    public int hashCode()
    {
        // Fields are joined without separators. For example, name "ab" with description "c" yields
        // the same string as name "a" with description "bc". equals() compares the fields
        // themselves.
        String str = new String( getName()
                               + getDescription()
                               + getVersion()
                               + getPoolName()
                               + getTxnIsolationLevel()
                               + getCatalog()
                               + String.valueOf(getAutocommit())
                               + String.valueOf(getReadonly()));

        return str.hashCode();
    }

    /*
     * Internal helper methods
     */

    /**
     * Copy the specified JDBC alias configuration to this configuration.  The
     * original configuration object is &quot;deep&quot; copied.
     * 
     * @param other The source JDBC alias configuration to be copied.
     * 
     * @throws AliasConfigException If the other parameter is null
     */
    private void copy( JDBCFunctionalAliasConfig other ) throws AliasConfigException
    {
        if( other != null )
        {
            setName(new String(other.getName()));
            setDescription(new String(other.getDescription()));
            setVersion(new String(other.getVersion()));
            setPoolName(new String(other.getPoolName()));
            setAutocommit(other.getAutocommit());
            // The level is converted to its name and parsed back; an invalid level in other throws
            // 0107 from its getter.
            setTxnIsolationLevel(txnIsolationHelper(other.getTxnIsolationLevel().toString()));
            setReadonly(other.getReadonly());
            setCatalog(new String(other.getCatalog()));        

        } else {
            throw new AliasConfigException(BUNDLE_NAME,"0103",CLASS_LOADER);
        }
    }


    /**
     * Helper used for getting any internal child XML element.
     * 
     * @param tagName The name of the element to be returned.
     */
    private Element getChildElement( String tagName )
    {
        // getElementsByTagName searches all descendants in document order, and the first match
        // wins. A nested element with the same tag could therefore be picked if it comes first.
        NodeList nl = _node.getElementsByTagName(tagName);
        if( nl != null && nl.getLength() > 0 ) {
            return (Element) nl.item(0);
        }
        return null;
    }


    /**
     * Get the enumerated value for the transaction isolation
     * level attribute having the specified XML value.
     *  
     * @param val The XML value to be converted.
     *
     * @throws AliasConfigException If the XML value is not valid.
     */
    private TxnIsolationLevel txnIsolationHelper(String val) throws AliasConfigException
    {
        TxnIsolationLevel til = null;

        // A null or empty txn isolation level is treated the same as UNDEFINED.
        if( val == null || val.length() < 1 ) {
            val = _TIL_UNDEF;
        }
            
        if( val.equalsIgnoreCase(_TIL_UNDEF) ) {
            til = TxnIsolationLevel.UNDEFINED;
        } else if( val.equalsIgnoreCase(_TIL_NONE) ) {
            til = TxnIsolationLevel.NONE;
        } else if( val.equalsIgnoreCase(_TIL_READ_COMMIT) ) {
            til = TxnIsolationLevel.READ_COMMITTED;
        } else if( val.equalsIgnoreCase(_TIL_READ_UNCOMMIT) ) {
            til = TxnIsolationLevel.READ_UNCOMMITTED;
        } else if( val.equalsIgnoreCase(_TIL_READ_REPEAT) ) {
            til = TxnIsolationLevel.REPEATABLE_READ;
        } else if( val.equalsIgnoreCase(_TIL_SERIALIZABLE) ) {
            til = TxnIsolationLevel.SERIALIZABLE;
        } else {
            throw new AliasConfigException(BUNDLE_NAME,"0107",val,CLASS_LOADER);
        }
        return til;
    }

    /**
     * Provide a common accessor to the Config API from within this class.
     */
    private ConfigurationAgent getConfigAgent()
    {
        return ConfigurationAgent.getInstance();
    }

    /**
     * Build the configuration path for the specified relative file name.
     */
    private String makeFilePath( String path ) throws AliasConfigException
    {
        // Path must be relative -- no leading separator and no parent
        // directory segments
        if( path.startsWith("/") || hasParentSegment(path) ) {
            // For example, "a.xml" becomes "JDBC/components/a.xml", while "/a.xml" and
            // "x/../a.xml" are rejected. Callers must rule out null first.
            throw new AliasConfigException(BUNDLE_NAME,"0122",path,CLASS_LOADER);
        }
        return new String("JDBC/components/" + path);
    }

    /**
     * Check whether the specified relative path contains a ".." segment.
     */
    private static boolean hasParentSegment( String path )
    {
        // Splits on both '/' and '\\'. Only a whole ".." segment counts, so a name like "..a.xml"
        // is allowed.
        for( String segment : path.split("[/\\\\]") ) {
            if( segment.equals("..") ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Strip everything up to and including the JDBC components directory
     * from the specified path.
     */
    private String normalizeFileName(String fullPath)
    {
        //
        // Compute the actual offset
        //
        String aliasDir = "JDBC" + File.separatorChar  + "components";
        // For example, on a '/' platform aliasDir is "JDBC/components" (15 chars). For
        // "/cfg/JDBC/components/a/b.xml", indexOf gives 5, and substring(5+15+1) is "a/b.xml".
        int len = aliasDir.length();
        // Uses the platform separator, unlike makeFilePath's fixed "/". Only the first occurrence
        // is used.
        int i = fullPath.indexOf(aliasDir);

        //
        // Return the substring minus one more character for the path
        // separator
        //
        return fullPath.substring(i + len + 1);
    }
    


}
