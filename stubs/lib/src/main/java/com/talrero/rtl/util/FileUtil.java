// Stand-in for the runtime library's file helpers (com.talrero.rtl.util.FileUtil), which can't be
// had here: the shared locator registry.
package com.talrero.rtl.util;

import com.talrero.rtl.locator.StreamLocatorFactory;

public class FileUtil {
    private static final StreamLocatorFactory FACTORY = new StreamLocatorFactory();

    public static StreamLocatorFactory getStreamLocatorFactory() {
        return FACTORY;
    }
}
