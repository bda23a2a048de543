// Stand-in for the runtime library's class-path locator (com.talrero.rtl.locator.impl), which
// can't be had here: "<prefix>a/b" opens the class-path resource <name>/a/b.
package com.talrero.rtl.locator.impl;

import com.talrero.rtl.locator.IStreamLocator;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ClassLocator implements IStreamLocator {
    private final String name;
    private final String prefix;

    public ClassLocator(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public InputStream open(String resource) throws IOException {
        String path = name + "/" + resource.substring(prefix.length());
        InputStream in = ClassLocator.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        return in;
    }
}
