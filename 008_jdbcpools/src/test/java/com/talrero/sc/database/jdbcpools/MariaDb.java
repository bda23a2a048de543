package com.talrero.sc.database.jdbcpools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The test database (MariaDB through MySQL Connector/J) and a fresh configuration root. */
final class MariaDb {
    static final String URL = "jdbc:mysql://127.0.0.1:3306/sctest";
    static final String USER = "sctest";
    static final String PW = "sctest";
    static final String DRIVER = "com.mysql.cj.jdbc.Driver";

    /** Makes a configuration root holding the shipped shared password manager configuration. */
    static File newConfigRoot() throws Exception {
        Path root = Files.createTempDirectory("jdbcpools");
        Path pm = Files.createDirectories(root.resolve("security/passman"));
        Files.copy(Path.of("../015_security/config/security/passman/scPassMan.config.xml"),
                   pm.resolve("scPassMan.config.xml"), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("com.talrero.sc.config.configRoot", root.toString());
        System.setProperty("java.naming.factory.initial", "com.talrero.sc.stubs.naming.MemoryContextFactory");
        return root.toFile();
    }

    private MariaDb() {
    }
}
