/*
 * Creates one temporary directory per JVM, copies the password-manager and keystore configuration
 * files into it from the working directory's config folder, and points the
 * com.talrero.sc.config.configRoot system property at it. Every test class that calls get
 * therefore shares the same root.
 */
package com.talrero.sc.security;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** One config root per test JVM (the ConfigurationAgent is a singleton), holding the shipped configs. */
public final class TestRoot {
    private static File root;

    public static synchronized File get() throws Exception {
        if (root == null) {
            root = Files.createTempDirectory("sec-root").toFile();
            for (String f : new String[] {"security/passman/scPassMan.config.xml", "security/keystore/keystores.config.xml"}) {
                Path to = root.toPath().resolve(f);
                Files.createDirectories(to.getParent());
                Files.copy(Paths.get("config", f), to, StandardCopyOption.REPLACE_EXISTING);
            }
            System.setProperty("com.talrero.sc.config.configRoot", root.getPath());
        }
        return root;
    }
}
