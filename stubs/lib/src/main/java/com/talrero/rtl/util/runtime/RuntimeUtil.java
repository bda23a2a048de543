// Stand-in for the runtime library's runtime checks (com.talrero.rtl.util.runtime.RuntimeUtil),
// which can't be had here: an OSGi runtime is recognised by its bundle class loader.
package com.talrero.rtl.util.runtime;

public class RuntimeUtil {
    public static boolean isInOsgiRuntime() {
        for (Class<?> c = RuntimeUtil.class.getClassLoader().getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (i.getName().equals("org.osgi.framework.BundleReference")) {
                    return true;
                }
            }
        }
        return false;
    }
}
