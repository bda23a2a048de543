// Stand-in for the runtime library's locator registry (com.talrero.rtl.locator), which can't be
// had here: maps prefixes such as "mwsconfig:/" to the locators that open them.
package com.talrero.rtl.locator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StreamLocatorFactory {
    private final Map<String, IStreamLocator> locators = new ConcurrentHashMap<>();

    public void registerLocator(IStreamLocator locator) {
        locators.put(locator.getPrefix(), locator);
    }

    public InputStream open(String name) throws IOException {
        for (IStreamLocator l : locators.values()) {
            if (name.startsWith(l.getPrefix())) {
                return l.open(name);
            }
        }
        throw new FileNotFoundException("No locator for " + name);
    }
}
