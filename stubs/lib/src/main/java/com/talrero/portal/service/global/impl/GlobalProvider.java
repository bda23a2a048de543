// Stand-in for the portal server's global settings provider
// (com.talrero.portal.service.global.impl.GlobalProvider): the portal host can't be had here. It
// reads the settings file named by the component data's "configFile" (class:/ resource or file
// path) as simple <name>value</name> or name="value" pairs of its root element.
package com.talrero.portal.service.global.impl;

import com.talrero.portal.service.global.IGlobalProvider;
import com.talrero.portal.system.IComponentData;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GlobalProvider implements IGlobalProvider {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public void init(IComponentData data, String s) throws Exception {
        Object file = data.getData().get("configFile");
        if (file == null) {
            return;
        }
        String f = file.toString();
        try (InputStream in = f.startsWith("class:/") ? GlobalProvider.class.getResourceAsStream(f.substring(6))
                : new FileInputStream(f)) {
            if (in == null) {
                throw new java.io.FileNotFoundException(f);
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
            NamedNodeMap attrs = root.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                values.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            }
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n instanceof Element) {
                    values.put(n.getNodeName(), n.getTextContent().trim());
                }
            }
        }
    }

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }
}
