// Stand-in for the runtime library's directory locator (com.talrero.rtl.locator.impl), which
// can't be had here: "<prefix>a/b" opens the file <dir>/a/b.
package com.talrero.rtl.locator.impl;

import com.talrero.rtl.locator.IStreamLocator;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;

public class FileLocator implements IStreamLocator {
    private final String dir;
    private final String prefix;

    public FileLocator(String dir, String prefix) {
        this.dir = dir;
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public InputStream open(String resource) throws IOException {
        return new FileInputStream(Paths.get(dir, resource.substring(prefix.length())).toFile());
    }
}
