// Stand-in for the runtime library's file helpers (com.talrero.rtl.util.FileUtil), which can't be
// had here: the shared locator registry and a properties file loader.
package com.talrero.rtl.util;

import com.talrero.rtl.locator.StreamLocatorFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileUtil {
    private static final StreamLocatorFactory FACTORY = new StreamLocatorFactory();

    public static StreamLocatorFactory getStreamLocatorFactory() {
        return FACTORY;
    }

    /**
     * Loads the properties named by a registered locator prefix (e.g. config:/...) or a file path;
     * with ignoreMissing, a name that can't be opened gives empty properties.
     */
    public static Properties loadPropertiesFile(String name, boolean ignoreMissing) throws IOException {
        Properties p = new Properties();
        InputStream in;
        try {
            in = FACTORY.open(name);
        } catch (IOException e) {
            try {
                in = new FileInputStream(name);
            } catch (IOException missing) {
                if (ignoreMissing) {
                    return p;
                }
                throw missing;
            }
        }
        try (InputStream s = in) {
            p.load(s);
        }
        return p;
    }
}
