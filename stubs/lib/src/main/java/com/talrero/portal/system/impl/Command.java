// Stand-in for the portal server's built-in commands (com.talrero.portal.bizPolicy.command.ICommand):
// the portal host can't be had here. "ping" answers with the server's current time;
// "initializePrincipal" gives a principal its directory principal thing. A command's bean is
// the map of its parameters.
package com.talrero.portal.system.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.bizPolicy.command.ICommand;
import com.talrero.portal.system.IURI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Command implements ICommand {
    final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object createBean(IContext c, Map<String, Object> params) {
        return new HashMap<>(params);
    }

    @Override
    public Object handle(IContext c, Object bean) throws PortalException {
        Map<?, ?> args = (Map<?, ?>) bean;
        switch (name) {
            case "ping":
                return System.currentTimeMillis();
            case "initializePrincipal":
                Object uri = args.get("principalURI");
                Portal portal = Portal.get();
                Principal p = portal.requirePrincipal(uri instanceof IURI ? (IURI) uri : portal.acquireURI(String.valueOf(uri)));
                return portal.initializePrincipal(p).toString();
            default:
                throw new PortalException("Command " + name + " has no handler");
        }
    }

    /** Writes maps, collections, strings, numbers, booleans and null as JSON. */
    static String toJson(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Number || o instanceof Boolean) {
            return o.toString();
        }
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            b.append('{');
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator(); it.hasNext();) {
                Map.Entry<?, ?> e = it.next();
                b.append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
                b.append(it.hasNext() ? "," : "");
            }
            return b.append('}').toString();
        }
        if (o instanceof Collection) {
            b.append('[');
            for (Iterator<?> it = ((Collection<?>) o).iterator(); it.hasNext();) {
                b.append(toJson(it.next())).append(it.hasNext() ? "," : "");
            }
            return b.append(']').toString();
        }
        b.append('"');
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.append('"').toString();
    }
}
