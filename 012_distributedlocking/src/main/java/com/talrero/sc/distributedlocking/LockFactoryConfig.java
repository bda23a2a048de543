package com.talrero.sc.distributedlocking;

import com.talrero.sc.distributedlocking.util.Configurable;

import javax.naming.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This interface defines the contract between factories and the configuration of said factories.
 * Basically a factory creator is needed to abstract the type of factory created into the properties that
 * drive the factory.  This allows generic creation of factories by ID, treasuring the properties, etc of 
 * these objects.
 */
public interface LockFactoryConfig extends Configurable
{
	
	/**
	 * Shared prefix for the keys below; LockManagerConfig.KEY_PREF holds the same string.
	 */
	public static final String KEY_PREF = "com.talrero.sc.distributed.lock.";
	/**
	 * For example, this gives com.talrero.sc.distributed.lock.factory.name.
	 */
	public static final String FACT_NAME_KEY = KEY_PREF + "factory.name";
	public static final String FACT_CLASS_NAME_KEY = KEY_PREF + "factory.class.name";
	public static final String FACT_DESC_KEY = KEY_PREF + "factory.description";

	/**
	 * Returns a factory without need for a JNDI look up.
	 * @return
	 */
	public LockFactory getFactory();

	/**
	 * Returns a factory and uses the provided JNDI context
	 * @param inCtx
	 * @return
	 */
	public LockFactory getFactory(Context inCtx);

	/**
	 * The node must be created from inDoc, because LockManagerConfig.saveToXML appends the result
	 * to an element of that document.
	 */
	public Node saveToXML(Document inDoc);

}
