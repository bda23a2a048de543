package com.talrero.sc.distributedlocking.util;

import org.w3c.dom.Node;

/**
 * Configurable component interface. Implementations populate themselves from an XML node.
 */
public interface Configurable
{

    /**
     * Populates the instance by setting values to its attributes extracted from passed XML node.
     * @param inNode Node which attributes to be used
     */
    public void loadFromXML(Node inNode);

}
