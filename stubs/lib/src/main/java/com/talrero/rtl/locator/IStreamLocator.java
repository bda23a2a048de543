// Stand-in for the runtime library's stream locators (com.talrero.rtl.locator), which can't be
// had here: a locator opens the resources whose names start with its prefix.
package com.talrero.rtl.locator;

import java.io.IOException;
import java.io.InputStream;

public interface IStreamLocator {
    String getPrefix();

    InputStream open(String name) throws IOException;
}
