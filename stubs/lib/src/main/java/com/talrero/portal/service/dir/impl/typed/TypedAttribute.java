// Stand-in for the portal server's TypedAttribute (com.talrero.portal.service.dir.impl.typed.TypedAttribute): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir.impl.typed;

import java.util.Map;

public class TypedAttribute {
    private final String name;
    private final Object value;
    private final Map<String, Object> extendedTypeInfo;

    public TypedAttribute(String name, Object value, Map<String, Object> extendedTypeInfo) {
        this.name = name;
        this.value = value;
        this.extendedTypeInfo = extendedTypeInfo;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public Map<String, Object> getExtendedTypeInfo() {
        return extendedTypeInfo;
    }
}
