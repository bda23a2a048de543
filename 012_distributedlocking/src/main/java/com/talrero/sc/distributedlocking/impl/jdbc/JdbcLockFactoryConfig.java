/*
 * Holds the settings for the JDBC lock factory, read from an XML node, and builds JdbcLockFactory
 * instances that receive this object. loadFromXML fills the alias and timeout fields and copies
 * them, with name, description and className, into a string map that getAttribute reads and
 * saveToXML writes back out as XML. Before loadFromXML runs, the alias is null, the timeout is 0
 * and the map is empty.
 */
package com.talrero.sc.distributedlocking.impl.jdbc;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.distributedlocking.LockFactory;
import com.talrero.sc.distributedlocking.LockFactoryConfig;
import com.talrero.sc.xml.XPathHelper;

import java.util.HashMap;
import java.util.Iterator;

import javax.naming.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The configuration for the <code>JdbcLockFactory</code> implementation.
 *
 */
public class JdbcLockFactoryConfig implements LockFactoryConfig {

	private static final Class MY_CLASS = JdbcLockFactoryConfig.class;
    private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
    private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);

    private String jdbcFunctionalAlias;
    private int connectionTimeout;
    
    /**
     * Holds every loaded setting as text; the map's iteration order is also the order of the child
     * elements written by saveToXML.
     */
    private HashMap<String, String> map = new HashMap<String, String>();
    
    public String getJdbcFuncionalAlias() {
    	return jdbcFunctionalAlias;
    }
    
    public int getConnectionTimeout() {
    	return connectionTimeout;
    }
    
    public String getAttribute(String key) {
    	return map.get(key);
    }

	public LockFactory getFactory(Context inContext) {
		// Each call builds a new factory, and the context reaches its database manager right after
		// construction.
		JdbcLockFactory factory = new JdbcLockFactory(this);
		factory.setContext(inContext);
		return factory;
	}

	public LockFactory getFactory() {
		return new JdbcLockFactory(this);
	}
	
	public void loadFromXML(Node inNode) {	
		if (inNode == null) {
			LocalizedMessage msg = new LocalizedMessage("JdbcLockFactoryConfig.nullConfigNode", BUNDLE_NAME,
                    LOADER);

            throw new IllegalArgumentException(msg.getMessage());
		}
		
		XPathHelper helper = new XPathHelper(inNode);
		
		// The paths use the descendant-or-self axis, so they search only inNode and the subtree
		// below it.
		jdbcFunctionalAlias = helper.get("descendant-or-self::lockFactory/functionalAlias/text()", String.class);
		// The value 0 is given to getInt as the fallback for a missing timeout.
		connectionTimeout = helper.getInt("descendant-or-self::lockFactory/connectionTimeout/text()", 0);
		
		map.put("functionalAlias", jdbcFunctionalAlias);
		// The timeout is stored as text, so a missing timeout is saved as "0".
		map.put("connectionTimeout", Integer.toString(connectionTimeout));
		
		map.put("name", helper.get("descendant-or-self::lockFactory/name/text()", String.class));
		map.put("description", helper.get("descendant-or-self::lockFactory/description/text()", String.class));
		map.put("className", helper.get("descendant-or-self::lockFactory/className/text()", String.class));
		
	}

	public Node saveToXML(Document doc) {		
		
		// The output is wrapped in lockFactoryConfig/lockFactory, so the lockFactory paths
		// in loadFromXML can read it back.
		Element lfc = doc.createElement("lockFactoryConfig");	
		// This attribute holds the runtime class name of this config object, independent of any
		// className element stored in the map.
		lfc.setAttribute("className", this.getClass().getName());
		
		Element lf = doc.createElement("lockFactory");
		lfc.appendChild(lf);
		
		Iterator keys = map.keySet().iterator();
		while(keys.hasNext()) {
			String key = (String) keys.next();
			String value = map.get(key);
			
			Element param = doc.createElement(key);
			param.appendChild(doc.createTextNode(value));
			lf.appendChild(param);
		}
		
		// The element comes from doc.createElement but is not attached, so the caller must insert
		// it into the document.
		return lfc;
		
	}


}
