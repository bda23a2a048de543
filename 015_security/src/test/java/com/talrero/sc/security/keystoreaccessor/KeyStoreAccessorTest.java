/*
 * Tests the keystore accessor against real PKCS12 files. makeStores runs the JRE's keytool to make
 * an RSA key pair and copies its certificate into a separate trust store. It then points the
 * default entries of the shared keystores.config.xml at both files and stores their passwords in
 * the shared password manager. The tests read keys and certificates, check that a rewritten config
 * reaches a live helper, and pass a line over a loopback TLS connection. They also register a
 * provider from configuration and expect KeyStoreAccessorException for an unknown provider class
 * or a missing config file.
 */
package com.talrero.sc.security.keystoreaccessor;

import static org.junit.Assert.*;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.TestRoot;
import com.talrero.sc.security.keystoreaccessor.api.HelperFactory;
import com.talrero.sc.security.keystoreaccessor.api.KeyStoreAccessorException;
import com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper;
import com.talrero.sc.security.keystoreaccessor.api.KeyStoresHelper;
import com.talrero.sc.security.keystoreaccessor.api.SecureSocketHelper;
import com.talrero.sc.security.keystoreaccessor.api.config.SecurityConfigParams;
import com.talrero.sc.security.keystoreaccessor.api.config.TrustStoreConfig;
import com.talrero.sc.security.keystoreaccessor.api.config.XmlParamsConverter;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.sc.security.passman.PasswordManagerFactory;
import com.talrero.sc.xml.DocHelper;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyStoreAccessorTest {
    private static final String CFG = "security/keystore/keystores.config.xml";
    /**
     * Set once by makeStores, then reached by every test through the config file it rewrites.
     */
    private static File ks, ts;

    /** The shipped keystores.config.xml, with its stores made by keytool and passwords in the shared manager. */
    @BeforeClass
    public static void makeStores() throws Exception {
        File root = TestRoot.get();
        ks = new File(root, "keystore.p12");
        ts = new File(root, "truststore.p12");
        // The alias server and password ksPass1 chosen here must match the password-manager
        // handles stored at the end of makeStores.
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "ksPass1");
        // The trust store is loaded from a null stream, so it starts empty and gets only the
        // server certificate; the client then trusts exactly what the server presents.
        KeyStore k = KeyStore.getInstance(ks, "ksPass1".toCharArray()), t = KeyStore.getInstance("PKCS12");
        t.load(null, null);
        t.setCertificateEntry("server", k.getCertificate("server"));
        try (FileOutputStream out = new FileOutputStream(ts)) {
            t.store(out, "tsPass1".toCharArray());
        }
        SecurityConfigParams params = XmlParamsConverter.configFromXmlFile();
        // Only the locations of the two default stores change; every other setting is kept as
        // read.
        params.getKeyStoreConfig("default").setLocation(ks.getPath());
        params.getTrustStoreConfig("default").setLocation(ts.getPath());
        XmlParamsConverter.configToXmlFile(params, CFG);
        PasswordManager pm = PasswordManagerFactory.getSharedComponentPasswordManager();
        pm.storePassword("keystore.default", new WmSecureString("ksPass1"));
        // Handles take the forms keystore.<store>, keystore.<store>.<alias> and
        // truststore.<store>; the alias password equals the store password because keytool was
        // given only a store password.
        pm.storePassword("keystore.default.server", new WmSecureString("ksPass1"));
        pm.storePassword("truststore.default", new WmSecureString("tsPass1"));
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        // Uses the keytool of the running JRE, and a non-zero exit code fails the whole class
        // setup.
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    @Test
    public void keyStoresGiveKeysCertificatesAndReloadOnChange() throws Exception {
        KeyStoresHelper ksh = HelperFactory.getKeyStoresHelper(CFG);
        // At this point only the default store exists; the trust store named other is added later
        // in this test.
        assertArrayEquals(new String[] {"default"}, ksh.listKeyStoreNames());
        KeyStoreWrapper kw = ksh.getKeyStoreWrapper("default");
        assertArrayEquals(new String[] {"server"}, kw.getAliases());
        assertTrue(kw.getKey("server") instanceof PrivateKey);
        assertEquals("CN=localhost", ((X509Certificate) kw.getCertificate("server")).getSubjectX500Principal().getName());
        assertEquals(1, kw.getCertificateChain("server").length);
        // The alias password is looked up through the password-manager handle
        // keystore.default.server.
        assertEquals("ksPass1", kw.lookupAliasPassword("server").toString());
        assertTrue(ksh.getTrustStoreWrapper("default").getKeyStore().isCertificateEntry("server"));
        // a configuration written through the ConfigurationAgent reloads the stores
        SecurityConfigParams params = XmlParamsConverter.configFromXmlFile(CFG);
        // The clone keeps the default trust store's location and passwords; only the name and the
        // map key differ.
        TrustStoreConfig other = (TrustStoreConfig) params.getTrustStoreConfig("default").clone();
        other.setName("other");
        params.addTrustStoreConfig("other", other);
        XmlParamsConverter.configToXmlFile(params, CFG);
        assertNotNull(ksh.getTrustStoreWrapper("other"));
        ksh.close();
    }

    @Test
    public void secureSocketsTalkOverLoopback() throws Exception {
        SecureSocketHelper ssh = HelperFactory.getSecureSocketHelper(XmlParamsConverter.configFromXmlFile(CFG));
        assertEquals(1, ssh.getKeyManagers().length);
        assertEquals(1, ssh.getTrustManagers().length);
        // Port 0 lets the system pick a free port, which the client reads back through
        // getLocalPort.
        try (ServerSocket server = ssh.getServerSocketFactory().createServerSocket(0)) {
            // The server accepts and reads on another thread because the TLS handshake needs both
            // ends running. Any exception becomes the returned string, so a failure shows in the
            // assertion message.
            CompletableFuture<String> got = CompletableFuture.supplyAsync(() -> {
                try (Socket s = server.accept()) {
                    return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                } catch (Exception e) {
                    return e.toString();
                }
            });
            try (Socket c = ssh.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
                // println with autoflush sends the line at once, and the server's readLine ends at
                // its newline.
                new PrintWriter(c.getOutputStream(), true).println("hello over TLS");
                // The ten-second bound stops a stuck handshake from hanging the test run.
                assertEquals("hello over TLS", got.get(10, TimeUnit.SECONDS));
            }
        }
        ssh.close();
    }

    /**
     * Public and built from one String, which the configuration test expects to receive the ctor01
     * parameter as its info text.
     */
    public static class TestProvider extends Provider {
        private static final long serialVersionUID = 1L;

        public TestProvider(String info) {
            super("SecTest", "1.0", info);
        }
    }

    @Test
    public void providerParamWithoutValueStillLoads() throws Exception {
        // A param element without a value must still appear as a key in the provider parameter
        // map.
        SecurityConfigParams params = XmlParamsConverter.configFromXml(DocHelper.parse(
            "<x><security-provider name=\"P\"><param name=\"flag\"/></security-provider></x>".getBytes()));
        assertEquals("P", params.getSecurityProviderName());
        assertTrue(params.getSecurityProviderParams().containsKey("flag"));
    }

    @Test
    public void configuredProviderIsRegisteredAndBadOnesRefused() throws Exception {
        SecurityConfigParams params = XmlParamsConverter.emptyParams();
        params.setSecurityProviderName("SecTest");
        params.setSecurityProviderClassName(TestProvider.class.getName());
        params.addSecurityProviderParam("ctor01", "from config");
        // Building a helper registers the configured provider as a side effect, and
        // Security.getProvider then returns it.
        HelperFactory.getKeyStoresHelper(params, PasswordManagerFactory.getSharedComponentPasswordManager());
        assertEquals("from config", Security.getProvider("SecTest").getInfo());
        // The same params object now names a class that does not exist, so building a
        // SecureSocketHelper must throw KeyStoreAccessorException.
        params.setSecurityProviderName("NoSuch");
        params.setSecurityProviderClassName("no.such.Provider");
        try {
            HelperFactory.getSecureSocketHelper(params);
            fail();
        } catch (KeyStoreAccessorException expected) {
        }
        try {
            HelperFactory.getKeyStoresHelper("security/keystore/missing.xml");
            fail();
        } catch (KeyStoreAccessorException expected) {
        }
    }
}
