package com.talrero.sc.distributedlocking;

import com.softwareag.g11n.util.wmResourceBundleLoader;
import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.distributedlocking.util.Configurable;
import com.talrero.sc.xml.DocHelper;
import com.talrero.sc.xml.XPathHelper;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.naming.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class define the API for the creation of lock manager
 * configuration objects.  These objects provide the basis for 
 * creating a lock factory that will be used by a lock manager.
 */
public class LockManagerConfig implements Configurable
{
	
	/**
	 * The name of the resource bundle file.  This file is not included in the package,
	 * rather it is needed from the components that require the localized messages.
	 */
	private static final String				BUNDLE_NAME = ResourceHelper.getBundleName(LockManagerConfig.class);
	/**
	 * The loader for this class.
	 */
	private static final ClassLoader		LOADER = ResourceHelper.getClassLoader(LockManagerConfig.class);
	/**
	 * The resource bundle to use for translation.  Once loaded, these bundles are cached.
	 */
	private static final ResourceBundle		BUNDLE = wmResourceBundleLoader.getBundle(BUNDLE_NAME, Locale.getDefault(), LOADER);

	/**
	 * Same value as LockFactoryConfig.KEY_PREF.
	 */
	public static final String KEY_PREF = "com.talrero.sc.distributed.lock.";

	/**
	 * The configuration of the particular lock factory.
	 */
	protected LockFactoryConfig _factConfig;

	public LockManagerConfig()
	{
	}

	/**
	 * Returns the factory config data.
	 * @return
	 */
	public LockFactoryConfig getFactoryConfig()
	{
		return _factConfig;
	}

	/**
	 * Returns the factory for this config object.
	 */
	public LockFactory getFactory(Context inCtx)
	{
		// _factConfig is null until loadFromXML or a subclass sets it.
		return _factConfig.getFactory(inCtx);
	}
	
	/**
	 * Loads the configuration from the given XML node.
	 * 
	 * @param	inNode	The XML node from which load the lock factory creator configuration.
	 */
	@Override
	public void loadFromXML(Node inNode)
	{
		if (inNode == null)
		{
			LocalizedMessage msg = new LocalizedMessage(
				"LockManagerConfig.nullConfigNode", BUNDLE_NAME, LOADER);
			throw new IllegalArgumentException(msg.getMessage());
		}

		XPathHelper helper = new XPathHelper(inNode);
		// A path starting with .// is evaluated from inNode, so it only matches a
		// lockFactoryConfig element inside inNode.
		Node factoryNode = helper.get(".//lockFactoryConfig", Node.class);
		// The loaded object must implement LockFactoryConfig, otherwise this cast throws
		// ClassCastException.
		_factConfig = (LockFactoryConfig)com.talrero.sc.distributedlocking.util.ConfigHelper.loadConfig(factoryNode);
	}

	/**
	 * Returns the lockManagerConfig element, not the document root; the distributedLocking root
	 * element remains its parent.
	 */
	public Node saveToXML()
	{
		Document doc = new DocHelper().newDocument();
		Element root = doc.createElement("distributedLocking");
		doc.appendChild(root);
		
		Element lmc = doc.createElement("lockManagerConfig");
		// Records the runtime class, so a subclass is saved under its own name.
		lmc.setAttribute("className", this.getClass().getName());
		root.appendChild(lmc);
		
		// The factory node is built from doc, as appendChild requires; DOM rejects a node owned by
		// another document.
		lmc.appendChild(_factConfig.saveToXML(doc));
		
		return lmc;
	}
	
}
