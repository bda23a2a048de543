package com.talrero.sc.database.jdbcpools.pool;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.config.api.ConfigurationException;
import com.talrero.sc.database.jdbcpools.alias.AliasConfigException;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.sc.security.passman.PasswordManagerException;
import com.talrero.sc.security.passman.PasswordManagerFactory;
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
 * An object representation of the JDBC connection pool configuration XML.
 * This class is diagnostics independent. Method calls are not logged.
 */
public class JDBCConnectionPoolConfig 
{
	private final String BUNDLE_NAME = ResourceHelper.getBundleName(this);
	private final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader(this);
	
	/**
	 *  Tag names used in the configuration XML file.
	 */
	static final String ROOT_TAG = "connection-pool";
	static final String NAME_TAG = "name";
	static final String DESC_TAG = "description";
	static final String MINCON_TAG = "min-size";
	static final String MAXCON_TAG = "max-size";
	static final String IDLE_TAG = "idle-timeout";
	static final String RAMPUP_TAG = "rampup-delay";
	static final String ATTEMPTS_TAG = "create-attempts";
	static final String BACKOFF_TAG = "backoff-delay";
	static final String CACHE_TAG = "max-cached-statements";
	static final String CONN_TAG = "connection";
	static final String URL_TAG = "url";
	static final String DRIVER_TAG = "driver-class";
	static final String USER_TAG = "user-id";
	static final String PWHANDLE_TAG = "password-handle";
	static final String PASSMAN_TAG = "passman-id";					
					
	/**
	 * Default configuration values.
	 */
	static final int DEF_MIN_SIZE = 1;
	static final int DEF_MAX_SIZE = 1;
	static final int DEF_IDLE_TOUT = 60;
	static final long DEF_RAMP_UP = 500L;
	static final long DEF_BACK_OFF = 20L;
	static final int DEF_CONN_ATTEMPTS = 3;
	static final int DEF_CACHE_SIZE = 0;
	
	/**
	 * Element node that holds the configuration XML document.
	 */
	private Element _node;
	
	/**
	 * Constructs an empty configuration object populating it with
	 * default configuration values.
	 * @throws PoolConfigException if the configuration XML cannot be created.
	 */
	public JDBCConnectionPoolConfig() throws PoolConfigException
	{
		buildDoc();
	}
	
	/**
	 * Constructs a copy of an existing configuration.
	 * @throws PoolConfigException if the configuration XML cannot be created.
	 */
	public JDBCConnectionPoolConfig(JDBCConnectionPoolConfig other) throws PoolConfigException
	{
		// This starts from a default document and overwrites it field by field, so the two objects
		// never share DOM nodes.
		buildDoc();
		copy(other);
	}
	
	/**
	 * Builds the JDBC connection pool document structure.
	 * @throws PoolConfigException
	 */
	private void buildDoc() throws PoolConfigException
	{
		try
		{
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
	        factory.setExpandEntityReferences(true);
	        factory.setIgnoringComments(true);
	        factory.setNamespaceAware(true);	                        
	        DocumentBuilder docBuilder=factory.newDocumentBuilder();
	        docBuilder.setErrorHandler(null);
	    	Document doc=docBuilder.newDocument();
	    	Node rootTag=doc.createElement(ROOT_TAG);
	    	doc.appendChild(rootTag);
	    	_node=doc.getDocumentElement();

	    	// create top level nodes - outside of the connection tags
	    	_node.appendChild(doc.createElement(NAME_TAG));
	    	_node.appendChild(doc.createElement(DESC_TAG));
	    	// Each numeric default goes through its setter, which appends the element. The
	    	// resulting document still fails validate until name, URL and driver class are set.
	    	setMinConnections(DEF_MIN_SIZE);
	    	setMaxConnections(DEF_MAX_SIZE);
	    	setIdleSeconds(DEF_IDLE_TOUT);
	    	setRampUpMilliseconds(DEF_RAMP_UP);
	    	setCreateAttempts(DEF_CONN_ATTEMPTS);
	    	setBackOffMilliseconds(DEF_BACK_OFF);
	    	setMaxCachedStatements(DEF_CACHE_SIZE);
	    	
    		// create the connection tags
	    	Element connTag=createConnectionTag();
	    	// Empty connection children are created up front so later setters find and fill them
	    	// in place instead of appending.
	    	connTag.appendChild(doc.createElement(URL_TAG));
	    	connTag.appendChild(doc.createElement(DRIVER_TAG));
	    	connTag.appendChild(doc.createElement(USER_TAG));
	    	connTag.appendChild(doc.createElement(PWHANDLE_TAG));
	    	connTag.appendChild(doc.createElement(PASSMAN_TAG));
		}
		catch (ParserConfigurationException ex)
		{
			throw new PoolConfigException(BUNDLE_NAME, "2103", CLASS_LOADER);
		}
	}
	
	/**
	 * Constructs a configuration object loading the underlying
	 * structure from an XML file.
	 * @param fileName
	 * @throws PoolConfigException
	 */
	public JDBCConnectionPoolConfig(String fileName) throws PoolConfigException
	{
		loadFromXML(fileName);
	}

	/**
	 * Constructs a new configuration object assigning the XML
	 * document structure from an Element node.
	 * @param node
	 * @throws PoolConfigException
	 */
	public JDBCConnectionPoolConfig(Node node) throws PoolConfigException
	{
		// The given element is used directly, not copied, so setters on this object change the
		// caller's DOM. Validation runs at once, so an element without a name, URL or driver class
		// is rejected.
		if (node != null)
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element=(Element)node;
				_node=element;
				validate();
			}
			else
			{
				throw new PoolConfigException(BUNDLE_NAME, "2128", CLASS_LOADER);
			}
		}
		else
		{
			throw new PoolConfigException(BUNDLE_NAME, "2129", CLASS_LOADER);
		}
	}
	
	/**
	 * Validates the configuration.
	 * @throws PoolConfigException if the pool configuration is invalid.
	 */
	public void validate() throws PoolConfigException
	{
		// name, connection URL and driver class are required
		if (getName() == null || getName().length() < 1)
		{
			throw new PoolConfigException(BUNDLE_NAME, "2102", CLASS_LOADER);
		}
		if (getUrl() == null || getUrl().length() < 1)
		{
			throw new PoolConfigException(BUNDLE_NAME, "2104", CLASS_LOADER);
		}
		if (getDriverClass() == null || getDriverClass().length() < 1)
		{
			throw new PoolConfigException(BUNDLE_NAME, "2107", CLASS_LOADER);
		}
		// ensure min/max is correct
		if (getMinConnections() > getMaxConnections())
		{
			throw new PoolConfigException(BUNDLE_NAME, "2109", CLASS_LOADER);
		}
		// user ID and password are required together
		if (getUserId() != null && getUserId().length() > 0)
		{
			if (getPassword() == null || getPassword().length() < 1)
			{
				throw new PoolConfigException(BUNDLE_NAME, "2106", CLASS_LOADER);
			}
		}
		if (getPassword() != null && getPassword().length() > 0)
		{
			if (getUserId() == null || getUserId().length() < 1)
			{
				throw new PoolConfigException(BUNDLE_NAME, "2105", CLASS_LOADER);
			}
		}
	}
	
	/**
	 * Stores the configuration as an XML file.
	 * @param fileName
	 * @throws PoolConfigException if the configuration XML cannot be saved.
	 */
	public void storeToXML(String fileName) throws PoolConfigException
	{
		// Validation runs before anything is written, so an invalid configuration never reaches
		// the file. A null or empty name throws instead of writing.
		if (fileName != null && fileName.length() > 0)
		{
			// validate before saving
			validate();
			try
			{
				DocHelper docHelper=new DocHelper();
				byte[] data=docHelper.docToBytes(_node);
				getConfigAgent().write(makeFilePath(fileName), data);
			}
			catch (Exception ex)
			{
				throw new PoolConfigException(BUNDLE_NAME, "2115", new Object[] {fileName, ex.getMessage()}, ex, CLASS_LOADER);
			}
		}
		else
		{
			throw new PoolConfigException(BUNDLE_NAME, "2127", CLASS_LOADER);
		}
	}
	
	/**
	 * Loads the configuration to the underlying object from an XML file.
	 * @param fileName
	 * @throws PoolConfigException
	 */
	public void loadFromXML(String fileName) throws PoolConfigException
	{	
		if (fileName != null && fileName.length() > 0)
		{
			byte[] data=null;
			try
			{
				data=getConfigAgent().read(makeFilePath(fileName));
				Document doc=(Document)DocHelper.parse(data);
				// _node is replaced before validate runs, so a file that fails validation still
				// leaves this object holding the new document when the exception is thrown.
				_node=doc.getDocumentElement();
				validate();
			}
			catch (XmlHelperException ex)
			{
				throw new PoolConfigException(BUNDLE_NAME, "2126", new Object[] {fileName}, ex, CLASS_LOADER);
			}
			catch (PoolConfigException ex)
			{
				// This is rethrown unchanged so the specific validation message is not replaced by
				// the generic load error in the last catch.
				throw ex;
			}
			catch (Exception ex)
			{
				throw new PoolConfigException(BUNDLE_NAME, "2126", new Object[] {fileName}, ex, CLASS_LOADER);
			}
		}
		else
		{
			throw new PoolConfigException(BUNDLE_NAME, "2101", CLASS_LOADER);
		}
	}
	
	/**
	 * Deletes a configuration XML file.
	 * @param fileName
	 * @return true if the file was found and deleted.
	 * @throws PoolConfigException
	 */
	public boolean deleteConfig(String fileName) throws PoolConfigException
	{
		boolean success=false;
		// A null or empty name returns false without touching the configuration store.
		if (fileName != null && fileName.length() > 0)
		{
			try
			{
				success=getConfigAgent().delete(makeFilePath(fileName));
			}
			catch (ConfigurationException ex)
			{
				throw new PoolConfigException(BUNDLE_NAME, "2135", new Object[] {fileName, ex.getMessage()}, ex, CLASS_LOADER);
			}
		}
		return success;
	}
	
	/**
	 * Lists config files.
	 * @return
	 */
	public String[] listConfigFiles() throws AliasConfigException
	{
		return listConfigFiles(false);
	}
	
	/**
	 * Lists config files, optionally including those in sub-directories.
	 * @param recursive - when true, include sub-directories.
	 * @return
	 * @throws PoolConfigException
	 */
	public String[] listConfigFiles(boolean recursive) throws PoolConfigException
	{
		String[] configFiles=null;
		try
		{
			// Any failure while listing or normalizing, including a null array from the agent, is
			// reported as the one listing error.
			configFiles=getConfigAgent().listFiles("JDBC/pools", recursive);
			for (int i=0; i < configFiles.length; i++)
				configFiles[i]=normalizeFileName(configFiles[i]);
		}			
		catch (Exception ex)
		{
			throw new PoolConfigException(BUNDLE_NAME, "2130", CLASS_LOADER);
		}
		return configFiles;
	}
	
	/**
	 * Creates a clone (copy) of an existing configuration saved as an
	 * XML file, using a new file name.
	 * @param newPath
	 * @return
	 * @throws PoolConfigException
	 */
	public JDBCConnectionPoolConfig clone(String newPath) throws PoolConfigException
	{
		// This configuration is written to newPath first, then a fresh object parsed from that
		// file is returned. The file stays written even if reloading fails. The reloaded document
		// carries the same password handle as this one.
		storeToXML(newPath);
		return new JDBCConnectionPoolConfig(newPath);
	}

	/**
	 * Gets the pool name.
	 * @return
	 */
	public String getName()
	{
		Element tag=getChildElement(_node, NAME_TAG);
		return tag != null ? tag.getTextContent() : new String();
	}

	/**
	 * Sets the unique pool name.
	 * @param name
	 * @throws PoolConfigException
	 */
	public void setName(String name) throws PoolConfigException
	{
		if (name != null && name.length() >= 1)
		{
			Element tag=getChildElement(_node, NAME_TAG);
			if (tag == null)
			{
				tag=_node.getOwnerDocument().createElement(NAME_TAG);
				_node.appendChild(tag);
			}				
			tag.setTextContent(name);
		}			
		else
		{
			throw new PoolConfigException(BUNDLE_NAME, "2102", CLASS_LOADER);
		}
	}

	/**
	 * Gets the pool description.
	 */
	public String getDescription()
	{
		Element tag=getChildElement(_node, DESC_TAG);
		return tag != null ? tag.getTextContent() : new String();
	}
	
	/**
	 * Sets the pool description.
	 * @param desc
	 */
	public void setDescription(String desc)
	{
		Element tag=getChildElement(_node, DESC_TAG);
		if (tag == null)
		{
			tag=_node.getOwnerDocument().createElement(DESC_TAG);
			_node.appendChild(tag);
		}
		// A null description is stored as an empty string; the element is kept.
		tag.setTextContent(desc != null ? desc : new String());
	}
	
	/**
	 * Gets the JDBC connection URL.
	 * @return
	 */
	public String getUrl()
	{
		Element tag=getChildElement(getChildElement(_node, CONN_TAG), URL_TAG);
		return tag != null ? tag.getTextContent() : new String();
	}
	
	/**
	 * Sets the JDBC connection URL.
	 * @param url
	 * @throws PoolConfigException
	 */
	public void setUrl(String url) throws PoolConfigException
	{
		if (url != null && url.length() >= 1)
		{
			Element connTag=createConnectionTag();
			Element tag=getChildElement(connTag, URL_TAG);
			if (tag == null)
			{
				tag=_node.getOwnerDocument().createElement(URL_TAG);
				connTag.appendChild(tag);
			}
			tag.setTextContent(url);
		}
		else
		{
			throw new PoolConfigException(BUNDLE_NAME, "2104", CLASS_LOADER);
		}
	}

	/**
	 * Gets the ID used to login to the JDBC server.
	 * @return
	 */
	public String getUserId()
	{
		Element tag=getChildElement(getChildElement(_node, CONN_TAG), USER_TAG);
		return tag != null ? tag.getTextContent() : new String();
	}
	
	/**
	 * Saves the ID used to login to the JDBC server.
	 * @param id
	 */
	public void setUserId(String id) throws PoolConfigException
	{
		if (id != null && id.length() >= 1)
		{
			Element connTag=createConnectionTag();
			Element tag=getChildElement(connTag, USER_TAG);
			if (tag == null)
			{
				tag=_node.getOwnerDocument().createElement(USER_TAG);
				connTag.appendChild(tag);
			}
			tag.setTextContent(id);
		}
		else
		{
			throw new PoolConfigException(BUNDLE_NAME, "2105", CLASS_LOADER);
		}
	}
	
	/**
	 * Gets the ID used to retrieve and decrypt the JDBC login
	 * password from the appropriate password manager.
	 * @return
	 */
	public String getPassManId()
	{
		Element tag=getChildElement(getChildElement(_node, CONN_TAG), PASSMAN_TAG);
		return tag != null ? tag.getTextContent() : new String();
	}
	
	/**
	 * Saves the ID used to retrieve and decrypt the JDBC login
	 * password from the appropriate password manager.
	 * @param id
	 */
	public void setPassManId(String id) throws PoolConfigException
	{
		if (id != null && id.length() >= 1)
		{
			Element connTag=createConnectionTag();
			Element tag=getChildElement(connTag, PASSMAN_TAG);
			if (tag == null)
			{
				tag=_node.getOwnerDocument().createElement(PASSMAN_TAG);
				connTag.appendChild(tag);
			}
			tag.setTextContent(id);
		}
		else
		{
			throw new PoolConfigException(BUNDLE_NAME, "2121", CLASS_LOADER);
		}
	}
	
	/**
	 * Gets the password used to login to the JDBC server.
	 * @return
	 */
	public String getPassword()
	{
		// Each call asks the shared password manager to resolve the stored handle, because the
		// document holds only the handle. A missing handle element or a null result gives an empty
		// string. PoolConfigException is thrown here without a throws clause, so it is unchecked,
		// and validate, hashCode and equals can all fail with it.
		String pw=new String();
		Element tag=getChildElement(getChildElement(_node, CONN_TAG), PWHANDLE_TAG);
		if (tag != null)
		{
			String handle=tag.getTextContent();
			PasswordManager pwmgr=PasswordManagerFactory.getSharedComponentPasswordManager();
			try
			{
				WmSecureString secpw=pwmgr.retrievePassword(handle);
				if (secpw != null)
					pw=secpw.toString();
			}
			catch (PasswordManagerException ex)
			{
				throw new PoolConfigException(BUNDLE_NAME, "2134", new Object[] {ex.getMessage()}, ex, CLASS_LOADER);
			}
		}
		return pw;
	}
	
	/**
	 * Saves the password used to login to the JDBC server.
	 * @param password
	 */
	public void setPassword(String password) throws PoolConfigException
	{
		if (password != null && password.length() >= 1)
		{
			Element connTag=createConnectionTag();
			Element tag=getChildElement(connTag, PWHANDLE_TAG);
			if (tag == null)
			{
				tag=_node.getOwnerDocument().createElement(PWHANDLE_TAG);
				connTag.appendChild(tag);
			}
			WmSecureString secpw=new WmSecureString(password);
			PasswordManager pwmgr=PasswordManagerFactory.getSharedComponentPasswordManager();
			String handle=makeHandle();
			try
			{
				// The handle is written into the document only after the password manager accepts
				// it, so a failed store leaves the previous handle in place.
				if (!pwmgr.storePassword(handle, secpw))
				{
					throw new PoolConfigException(BUNDLE_NAME, "2124", getUserId(), CLASS_LOADER);
				}
				tag.setTextContent(handle);
			}
			catch (PasswordManagerException ex)
			{
				throw new PoolConfigException(BUNDLE_NAME, "2124", new Object[] {getUserId()}, ex, CLASS_LOADER);
			}
		}
		else
		{
			throw new PoolConfigException(BUNDLE_NAME, "2106", CLASS_LOADER);
		}
	}
	
	/**
	 * Make a unique password handle.
	 * @return unique password handle.
	 */
	private static long _handleSalt=0L;
	/**
	 * Handles have the form "<current millis>_<counter>". For example, a clock reading of 123456
	 * with the counter at 4 gives "123456_4". The counter is shared by all instances and resets to
	 * 0 at Long.MAX_VALUE instead of overflowing to a negative value.
	 */
	private synchronized String makeHandle()
	{
		synchronized (JDBCConnectionPoolConfig.class)
		{
			if (_handleSalt == Long.MAX_VALUE)
				_handleSalt=0L;
			long now=System.currentTimeMillis();
			return String.valueOf(now) + "_" + String.valueOf(_handleSalt++);
		}
	}	
	
	/**
	 * Gets the JDBC driver class name.
	 * @return
	 */
	public String getDriverClass()
	{
		Element tag=getChildElement(getChildElement(_node, CONN_TAG), DRIVER_TAG);
		return tag != null ? tag.getTextContent() : new String();
	}

	/**
	 * Sets the JDBC driver class name.
	 * @param cls
	 * @throws PoolConfigException
	 */
	public void setDriverClass(String cls) throws PoolConfigException
	{
		if (cls != null && cls.length() >= 1)
		{
			Element connTag=createConnectionTag();
			Element tag=getChildElement(connTag, DRIVER_TAG);
			if (tag == null)
			{
				tag=_node.getOwnerDocument().createElement(DRIVER_TAG);
				connTag.appendChild(tag);
			}
			tag.setTextContent(cls);
		}
		else
		{
			throw new PoolConfigException(BUNDLE_NAME, "2107", CLASS_LOADER);
		}
	}
	
	/**
	 * Gets the minimum number of connections.
	 * @return
	 */
	public int getMinConnections()
	{
		Element tag=getChildElement(_node, MINCON_TAG);
		if (tag != null)
		{
			String val=tag.getTextContent();
			// A missing element or non-numeric text both read as 0, so validate sees such a value
			// as 0. For example, a missing max-size with a min-size of 1 fails the min/max check.
			try { return Integer.parseInt(val); }
			catch (NumberFormatException ex) { return 0; }
		}
		return 0;
	}
	
	/**
	 * Sets the minimum number of connections.
	 * @param min
	 * @throws PoolConfigException
	 */
	public void setMinConnections(int min) throws PoolConfigException
	{
		if (min < 0)
		{
			throw new PoolConfigException(BUNDLE_NAME, "2108", CLASS_LOADER);
		}
		Element tag=getChildElement(_node, MINCON_TAG);
		if (tag == null)
		{
			tag=_node.getOwnerDocument().createElement(MINCON_TAG);
			_node.appendChild(tag);
		}
		tag.setTextContent(String.valueOf(min));
	}
	
	/**
	 * Gets the maximum number of connections.
	 * @return
	 */
	public int getMaxConnections()
	{
		Element tag=getChildElement(_node, MAXCON_TAG);
		if (tag != null)
		{
			String val=tag.getTextContent();
			try { return Integer.parseInt(val); }
			catch (NumberFormatException ex) { return 0; }
		}
		return 0;
	}
	
	/**
	 * Sets the maximum number of connections
	 * @param max
	 * @throws PoolConfigException
	 */
	public void setMaxConnections(int max) throws PoolConfigException
	{
		// This compares against whatever minimum is stored now; a missing or unparsable minimum
		// reads as 0.
		if (max < getMinConnections())
		{
			throw new PoolConfigException(BUNDLE_NAME, "2109", CLASS_LOADER);
		}
		Element tag=getChildElement(_node, MAXCON_TAG);
		if (tag == null)
		{
			tag=_node.getOwnerDocument().createElement(MAXCON_TAG);
			_node.appendChild(tag);
		}
		tag.setTextContent(String.valueOf(max));
	}
	
	/**
	 * Gets the number of inactive seconds before an idle connection
	 * is closed and removed from the pool.
	 * @return
	 */
	public int getIdleSeconds()
	{
		Element tag=getChildElement(_node, IDLE_TAG);
		if (tag != null)
		{
			String val=tag.getTextContent();
			try { return Integer.parseInt(val); }
			catch (NumberFormatException ex) { return 0; }
		}
		return 0;
	}
	
	/**
	 * Sets the number of inactive seconds before an idle connection 
	 * is closed and removed from the pool.
	 * @param s
	 * @throws PoolConfigException
	 */
	public void setIdleSeconds(int s) throws PoolConfigException
	{
		if (s < 0)
		{
			throw new PoolConfigException(BUNDLE_NAME, "2110", CLASS_LOADER);
		}
		Element tag=getChildElement(_node, IDLE_TAG);
		if (tag == null)
		{
			tag=_node.getOwnerDocument().createElement(IDLE_TAG);
			_node.appendChild(tag);
		}
		tag.setTextContent(String.valueOf(s));
	}
	
	/**
	 * Gets the number of connection create attempts.
	 * @return
	 */
	public int getCreateAttempts()
	{
		Element tag=getChildElement(_node, ATTEMPTS_TAG);
		if (tag != null)
		{
			String val=tag.getTextContent();
			try { return Integer.parseInt(val); }
			catch (NumberFormatException ex) { return 0; }
		}
		return 0;
	}
	
	/**
	 * Sets the number of connection create attempts.
	 * @param num
	 * @throws PoolConfigException
	 */
	public void setCreateAttempts(int num) throws PoolConfigException
	{
		// Create attempts must be at least 1, while the other numeric settings accept 0.
		if (num <= 0)
		{
			throw new PoolConfigException(BUNDLE_NAME, "2111", CLASS_LOADER);
		}
		Element tag=getChildElement(_node, ATTEMPTS_TAG);
		if (tag == null)
		{
			tag=_node.getOwnerDocument().createElement(ATTEMPTS_TAG);
			_node.appendChild(tag);
		}
		tag.setTextContent(String.valueOf(num));
	}
	
	/**
	 * Gets the wait time between connections for a pool ramp up.
	 * @return
	 */
	public long getRampUpMilliseconds()
	{
		Element tag=getChildElement(_node, RAMPUP_TAG);
		if (tag != null)
		{
			String val=tag.getTextContent();
			try { return Long.parseLong(val); }
			catch (NumberFormatException ex) { return 0L; }
		}
		return 0L;
	}
	
	/**
	 * Sets the wait time between connections for a pool ramp up.
	 * @param ms
	 * @throws PoolConfigException
	 */
	public void setRampUpMilliseconds(long ms) throws PoolConfigException
	{
		if (ms < 0L)
		{
			throw new PoolConfigException(BUNDLE_NAME, "2112", CLASS_LOADER);
		}
		Element tag=getChildElement(_node, RAMPUP_TAG);
		if (tag == null)
		{
			tag=_node.getOwnerDocument().createElement(RAMPUP_TAG);
			_node.appendChild(tag);
		}
		tag.setTextContent(String.valueOf(ms));
	}
	
	/**
	 * Gets the number of milliseconds to wait before a retry 
	 * when creating a new connection.
	 * @return
	 */
	public long getBackOffMilliseconds()
	{
		Element tag=getChildElement(_node, BACKOFF_TAG);
		if (tag != null)
		{
			String val=tag.getTextContent();
			try { return Long.parseLong(val); }
			catch (NumberFormatException ex) { return 0L; }
		}
		return 0L;
	}
	
	/**
	 * Sets the number of milliseconds to wait before a retry 
	 * when creating a new connection.
	 * @param ms
	 * @throws PoolConfigException
	 */
	public void setBackOffMilliseconds(long ms) throws PoolConfigException
	{
		if (ms < 0L)
		{
			throw new PoolConfigException(BUNDLE_NAME, "2113", CLASS_LOADER);
		}
		Element tag=getChildElement(_node, BACKOFF_TAG);
		if (tag == null)
		{
			tag=_node.getOwnerDocument().createElement(BACKOFF_TAG);
			_node.appendChild(tag);
		}
		tag.setTextContent(String.valueOf(ms));
	}
	
	/**
	 * Gets the maximum number of cached statements.
	 * @return
	 */
	public int getMaxCachedStatements()
	{
		Element tag=getChildElement(_node, CACHE_TAG);
		if (tag != null)
		{
			String val=tag.getTextContent();
			try { return Integer.parseInt(val); }
			catch (NumberFormatException ex) { return 0; }
		}
		return 0;
	}
	
	/**
	 * Sets the maximum number of cached statements.
	 * @param num
	 * @throws PoolConfigException
	 */
	public void setMaxCachedStatements(int num) throws PoolConfigException
	{
		if (num < 0)
		{
			throw new PoolConfigException(BUNDLE_NAME, "2125", CLASS_LOADER);
		}
		Element tag=getChildElement(_node, CACHE_TAG);
		if (tag == null)
		{
			tag=_node.getOwnerDocument().createElement(CACHE_TAG);
			_node.appendChild(tag);
		}
		tag.setTextContent(String.valueOf(num));
	}
	
	/**
	 * Override the standard Java equals method.
	 */
	@Override
	public boolean equals(Object o)
	{
		// Two configurations are equal when every field matches. Because the password is compared,
		// both sides go through the password manager.
		if (this == o)
			return true;
		if (!(o instanceof JDBCConnectionPoolConfig))
			return false;
		JDBCConnectionPoolConfig other=(JDBCConnectionPoolConfig)o;
		return getName().equals(other.getName()) &&
			getDescription().equals(other.getDescription()) &&
			getUrl().equals(other.getUrl()) &&
			getUserId().equals(other.getUserId()) &&
			getPassManId().equals(other.getPassManId()) &&
			getPassword().equals(other.getPassword()) &&
			getDriverClass().equals(other.getDriverClass()) &&
			getMinConnections() == other.getMinConnections() &&
			getMaxConnections() == other.getMaxConnections() &&
			getIdleSeconds() == other.getIdleSeconds() &&
			getCreateAttempts() == other.getCreateAttempts() &&
			getRampUpMilliseconds() == other.getRampUpMilliseconds() &&
			getBackOffMilliseconds() == other.getBackOffMilliseconds() &&
			getMaxCachedStatements() == other.getMaxCachedStatements();
	}
	
	/**
	 * Override the standard Java hashCode method.
	 */
	@Override
	public int hashCode()
	{
		// The hash covers every field, concatenated without separators. It includes the resolved
		// password rather than its handle, so configurations that differ only in handle hash
		// alike.
		return new String(
			getName() +
			getDescription() +
			getUrl() +
			getUserId() +
			getPassManId() +
			getPassword() +
			getDriverClass() +
			String.valueOf(getMinConnections()) + 
			String.valueOf(getMaxConnections()) + 
			String.valueOf(getIdleSeconds()) +
			String.valueOf(getCreateAttempts()) +
			String.valueOf(getRampUpMilliseconds()) +
			String.valueOf(getBackOffMilliseconds()) +
			String.valueOf(getMaxCachedStatements())
			).hashCode();
	}

	/**
	 * Replaces the underlying document with a copy of another
	 * configuration, long hand.
	 * @param other
	 * @throws PoolConfigException
	 */
	private void copy(JDBCConnectionPoolConfig other) throws PoolConfigException
	{
		// Every value goes through its setter, so each one is checked again. Name, URL and driver
		// class are set unconditionally, so copying a configuration that lacks any of them throws.
		// Optional values are set only when non-empty because their setters reject empty input.
		if (other != null)
		{
    		setName(new String(other.getName()));
    		if (other.getDescription().length() > 0)
    			setDescription(new String(other.getDescription()));
    		setUrl(new String(other.getUrl()));
    		if (other.getUserId().length() > 0)
    			setUserId(new String(other.getUserId()));
    		if (other.getPassManId().length() > 0)
    			setPassManId(new String(other.getPassManId()));
    		// Reading the password and setting it again stores it under a newly made handle, so
    		// the copy does not carry the source's handle text.
    		if (other.getPassword().length() > 0)
    			setPassword(new String(other.getPassword()));
    		setDriverClass(new String(other.getDriverClass()));
    		// The minimum is set before the maximum because setMaxConnections rejects a value
    		// below the minimum stored at that moment.
    		setMinConnections(other.getMinConnections());
    		setMaxConnections(other.getMaxConnections());
    		setIdleSeconds(other.getIdleSeconds());
    		setCreateAttempts(other.getCreateAttempts());
    		setRampUpMilliseconds(other.getRampUpMilliseconds());
    		setBackOffMilliseconds(other.getBackOffMilliseconds());
    		setMaxCachedStatements(other.getMaxCachedStatements());
		}
		else
			throw new PoolConfigException(BUNDLE_NAME, "2114", CLASS_LOADER);
	}
	
	/**
	 * Create (if necessary) and return the connection tag.
	 * @return
	 */
	private Element createConnectionTag()
	{
		Element tag=getChildElement(_node, CONN_TAG);
		if (tag == null)
		{
			tag=_node.getOwnerDocument().createElement(CONN_TAG);
			_node.appendChild(tag);
		}
		return tag;
	}
	
	/**
	 * Returns the first descendant element with the given tag name.
	 * @param tagName
	 * @return
	 */
	private Element getChildElement(Element parent, String tagName)
	{
		// This uses getElementsByTagName, so the match is the first element with this name
		// anywhere below the parent in document order, not only a direct child. A null parent, as
		// when the connection element is absent, yields null, and the getters turn that into an
		// empty string.
		if (parent != null)
		{
			NodeList matches=parent.getElementsByTagName(tagName);
			if (matches != null && matches.getLength() > 0)
				return (Element)(matches.item(0));
		}
		return null;
	}

	
	/**
	 * Returns the configuration agent.
	 * @return
	 */
	private ConfigurationAgent getConfigAgent()
	{
		return ConfigurationAgent.getInstance();
	}

	/**
	 * Returns a full file path for the requested file name.
	 * @param fileName
	 * @return
	 * @throws PoolConfigException
	 */
	private String makeFilePath(String fileName) throws PoolConfigException
	{
		// Names are relative to the pool directory, so "mypool.xml" becomes
		// "JDBC/pools/mypool.xml". A name with a leading "/" is rejected.
		if (!fileName.startsWith("/"))
			return new String("JDBC/pools/" + fileName);
		else
			throw new PoolConfigException(BUNDLE_NAME, "2136", CLASS_LOADER);
	}
	
	/**
	 * Returns a normalized (file name only) config file name.
	 * @param name
	 * @return
	 */
	private String normalizeFileName(String name)
	{
		// The prefix is built with File.separatorChar, so listed names are matched using the
		// platform separator. Everything up to and including the separator after the pool
		// directory is dropped. On a '/' system, "x/JDBC/pools/sub/a.xml" becomes "sub/a.xml".
		String poolDir = "JDBC" + File.separatorChar + "pools";
		int len = poolDir.length();
		int i = name.indexOf(poolDir);
		return name.substring(i + len + 1);
	}
}
