// Stand-in for the portal server's SimpleComponentData (com.talrero.portal.system.impl.SimpleComponentData): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.system.impl;

import com.talrero.portal.system.IComponentData;
import java.util.Map;

public class SimpleComponentData implements IComponentData {
    private final Map<String, Object> data;
    private final Object provider;

    public SimpleComponentData(Map<String, Object> data, Object provider) {
        this.data = data;
        this.provider = provider;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object getProvider() {
        return provider;
    }
}
