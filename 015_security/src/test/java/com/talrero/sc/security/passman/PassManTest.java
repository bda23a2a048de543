/*
 * Tests the password manager, building each administrator from properties. props names a
 * data-store file and a master-password file in one folder, lists encryptor classes by index, and
 * uses one code as both default and sanity code. The tests cover several areas: the shared manager
 * under TestRoot, and every master-password class with its matching encryptor across a master
 * change and a reopen. They also cover console login, administration rules, data-store rollback,
 * conversions between XML and properties configs, and the 8-to-9 upgrade that moves every handle
 * to the Entrust PBE code.
 */
package com.talrero.sc.security.passman;

import static org.junit.Assert.*;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.TestRoot;
import com.talrero.sc.security.passman.impl.PassManConfig;
import com.talrero.sc.security.passman.impl.Upgrade8To9;
import com.talrero.sc.security.passman.impl.datastore.DefaultDataStore;
import com.talrero.sc.security.passman.impl.masterpw.EncryptionHelper;
import com.talrero.sc.security.passman.impl.masterpw.LoginMasterPassword;
import com.talrero.sc.security.passman.masterpw.PasswordValidationException;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PassManTest {
    private static final String P = "com.talrero.sc.security.passman.";
    private static final String IMPL = P + "impl.";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Appended to config.name, so no two administrators opened by this test instance share a name,
     * even on the same folder.
     */
    private int names;

    private Properties props(File dir, String mpw, String code, String... encs) {
        Properties p = new Properties();
        p.setProperty(P + "config.name", "pm" + (names++) + dir.getName());
        p.setProperty(P + "ds.className", IMPL + "datastore.DefaultDataStore");
        p.setProperty(P + "ds.field.fileName", new File(dir, "ds.dat").getPath());
        p.setProperty(P + "mpw.className", IMPL + "masterpw." + mpw);
        p.setProperty(P + "mpw.field.fileName", new File(dir, "mpw.dat").getPath());
        // Encryptors are numbered from 0 in the order given, so enc.0 is the first class named.
        for (int i = 0; i < encs.length; i++)
            p.setProperty(P + "enc." + i + ".className", IMPL + "encryption." + encs[i]);
        p.setProperty(P + "enc.defaultCode", code);
        p.setProperty(P + "enc.sanityCode", code);
        return p;
    }

    private PasswordAdministrator open(Properties p) {
        // The factory's result is cast because the tests call administration methods on it.
        return (PasswordAdministrator) PasswordManagerFactory.createPasswordAdministrator(p);
    }

    private static WmSecureString s(String v) {
        return new WmSecureString(v);
    }

    @Test
    public void sharedManagerStoresUnderTheConfigRoot() throws Exception {
        File root = TestRoot.get();
        PasswordManager pm = PasswordManagerFactory.getSharedComponentPasswordManager();
        assertTrue(pm.storePassword("db.pw", s("s3cret")));
        assertEquals("s3cret", pm.retrievePassword("db.pw").toString());
        // The shared manager built from TestRoot's copied files encrypts new entries with
        // PbeSha256Aes256.
        assertEquals("PbeSha256Aes256", pm.retrieveEncryptionCode("db.pw"));
        // The first store creates both the data-store file and the master-password file under
        // security/passman of the config root.
        assertTrue(new File(root, "security/passman/passman.dat").isFile());
        assertTrue(new File(root, "security/passman/mpw.dat").isFile());
        assertTrue(pm.removePassword("db.pw"));
        // Once removed, a handle no longer counts as in use.
        assertFalse(pm.handleInUse("db.pw"));
    }

    @Test
    public void everyMasterPasswordKindWithItsEncryptorReopens() throws Exception {
        // Each row gives the master-password class, its encryptor class, and the code that
        // encryptor reports; both Entrust PBE rows report EntrustPbePlus.
        String[][] kinds = {
            {"DefaultMasterPassword", "EncryptorImpl", "None"},
            {"MasterPasswordImpl", "DefaultEncryptor", "Base64"},
            {"JceMasterPassword", "JceEncryptor", "PbeSha1Etc"},
            {"Jce256MasterPassword", "Jce256Encryptor", "PbeSha256Aes256"},
            {"AesCbcP5MasterPassword", "AesCbcP5Encryptor", "AesCbCPkcs5"},
            {"AesEcbP5MasterPassword", "AesEcbP5Encryptor", "AesEcbPkcs5"},
            {"entrust.EntrustMasterPassword", "entrust.EntrustEncryptor", "EntrustPbePlus"},
            {"entrust.Ent2JceMasterPassword", "entrust.Ent2JceEncryptor", "EntrustPbePlus"},
            {"entrust.EntrustAesMasterPassword", "entrust.EntrustAesEncryptor", "EntrustAes"},
            {"entrust.EntrustAesEcbMasterPassword", "entrust.EntrustAesEcbEncryptor", "EntrustAesEcb"}};
        for (String[] k : kinds) {
            // A fresh folder for each kind, so no row reads another row's files.
            File dir = tmp.newFolder();
            PasswordAdministrator pa = open(props(dir, k[0], k[2], k[1]));
            assertTrue(k[0], pa.storePassword("h", s("pw-" + k[2])));
            assertEquals(k[0], k[2], pa.retrieveEncryptionCode("h"));
            // Every new store here is opened with manage as its current master. The result is 1
            // with one stored handle, and 3 with three handles in administrationRules.
            assertEquals(1, pa.updateMasterPassword(s("manage"), s("newMaster1")));
            // Reopening the same files with the same properties shows the new master was saved and
            // still decrypts h.
            PasswordAdministrator again = open(props(dir, k[0], k[2], k[1]));
            assertEquals(k[0], "pw-" + k[2], again.retrievePassword("h").toString());
            assertTrue(k[0], again.verifyMasterPassword(s("newMaster1")));
        }
    }

    @Test
    public void loginMasterPasswordAsksOnTheConsole() throws Exception {
        String os = System.getProperty("os.name");
        java.io.InputStream in = System.in;
        // With this value LoginMasterPassword takes the plain console path, which reads System.in;
        // both values are restored in finally.
        System.setProperty("os.name", "Windows 10"); // the plain console, which reads System.in
        System.setIn(new java.io.ByteArrayInputStream("typed1\n".getBytes()));
        try {
            LoginMasterPassword lmp = new LoginMasterPassword();
            lmp.setUseGUI("false");
            // retrieve(true) returns the typed line without its trailing newline.
            assertEquals("typed1", lmp.retrieve(true).toString());
        } finally {
            System.setProperty("os.name", os);
            System.setIn(in);
        }
    }

    @Test
    public void seedSelfTestProgramRuns() {
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        // EncryptionHelper.main writes to System.err, which is captured here and restored even if
        // main throws.
        System.setErr(new java.io.PrintStream(buf, true));
        try {
            EncryptionHelper.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(buf.toString(), buf.toString().contains("...result (ACEGIKMOQSUWBDFH)"));
    }

    @Test
    public void entrustDataIsReadByTheEnt2JceKinds() throws Exception {
        File dir = tmp.newFolder();
        PasswordAdministrator first = open(props(dir, "entrust.EntrustMasterPassword", "EntrustPbePlus",
            "entrust.EntrustEncryptor"));
        first.storePassword("h", s("shared"));
        // a master the JDK's PBE key refuses (not ASCII): Ent2Jce falls back to the Entrust cipher
        assertEquals(1, first.updateMasterPassword(s("manage"), s("Gr\u00f6\u00dfe1")));
        // Same files, other classes: the Ent2Jce pair must read h under the master the Entrust
        // pair stored.
        PasswordAdministrator pa = open(props(dir, "entrust.Ent2JceMasterPassword", "EntrustPbePlus",
            "entrust.Ent2JceEncryptor"));
        assertEquals("shared", pa.retrievePassword("h").toString());
    }

    @Test
    public void administrationRules() throws Exception {
        File dir = tmp.newFolder();
        // Two encryptors are loaded, with JceEncryptor as default; DefaultEncryptor provides the
        // Base64 code used for app.b.
        PasswordAdministrator pa = open(props(dir, "JceMasterPassword", "PbeSha1Etc", "JceEncryptor",
            "DefaultEncryptor"));
        pa.storePassword("app.a", s("1"));
        pa.storePassword("app.b", s("2"), "Base64");
        pa.storePassword("other", s("3"));
        // Prefix matching leaves out other; the list is sorted because the order the call returns
        // is not part of the check.
        assertEquals(Arrays.asList("app.a", "app.b"), sorted(pa.listHandles("app.")));
        assertEquals(3, pa.listHandles().length);
        assertEquals(3, pa.listInternalHandles().length);
        assertEquals(3, pa.getEncryptors().length);
        // internal handles are refused
        try {
            // listInternalHandles gives three entries here, and storing under its first one must
            // throw.
            pa.storePassword(pa.listInternalHandles()[0], s("x"));
            fail();
        } catch (PasswordManagerException expected) {
        }
        // the new master must differ from the current one
        try {
            pa.updateMasterPassword(s("manage"), s("manage"));
            fail();
        } catch (PasswordValidationException expected) {
        }
        assertFalse(pa.verifyMasterPassword(s("wrong")));
        // expiry: 90 days by default, 1 day is expiring soon, beyond 366 refused
        assertEquals(PasswordAdministrator.MPW_STATE_ACTIVE, pa.getMasterPasswordState());
        assertEquals(90, pa.daysToMasterExpiration());
        pa.setMasterExpirationInterval(1);
        assertEquals(PasswordAdministrator.MPW_STATE_EXPIRING_SOON, pa.getMasterPasswordState());
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_YEAR, 2);
        // Two days ahead with a one-day interval is already past expiry, and the result is 0, not
        // a negative number.
        assertEquals(0, pa.daysToMasterExpiration(later.getTime()));
        try {
            pa.setMasterExpirationInterval(400);
            fail();
        } catch (PasswordManagerException expected) {
        }
        // A reset empties all three values but keeps the handles, so a retrieve afterwards gives
        // an empty string.
        assertEquals(3, pa.resetAllPasswords());
        assertEquals("", pa.retrievePassword("app.a").toString());
        // The master is still manage here, because the earlier update to the same value was
        // refused.
        assertEquals(3, pa.updateMasterPassword(s("manage"), s("other1")));
        try { // a stored code needs its encryptor loaded
            // Without DefaultEncryptor, nothing can handle the Base64 code stored for app.b.
            open(props(dir, "JceMasterPassword", "PbeSha1Etc", "JceEncryptor"));
            fail();
        } catch (PasswordManagerException expected) {
        }
        // a store whose master password file is lost fails its sanity check
        new File(dir, "mpw.dat").delete();
        // Both the file and its .bak copy are removed before the reopen.
        new File(dir, "mpw.dat.bak").delete();
        try {
            open(props(dir, "JceMasterPassword", "PbeSha1Etc", "JceEncryptor", "DefaultEncryptor"));
            fail();
        } catch (PasswordManagerException expected) {
            assertTrue(expected.getCause() instanceof PasswordSanityException);
        }
    }

    @Test
    public void rollbackBeforeAnyReadKeepsTheStoredPasswords() throws Exception {
        String file = new File(tmp.newFolder(), "ds.dat").getPath();
        // Two stores share one file: first writes kept at once, and ds starts a transaction before
        // it has read anything.
        DefaultDataStore first = new DefaultDataStore(), ds = new DefaultDataStore();
        first.setFileName(file);
        first.store("kept", new PasswordWrapper("v1", "None"));
        ds.setFileName(file);
        ds.beginTransaction();
        ds.store("new", new PasswordWrapper("v2", "None"));
        // Rolling back must leave the file as first wrote it, neither empty nor holding new.
        ds.rollbackTransaction();
        // A third store reads the file afresh, so the check sees what is on disk, not the state of
        // either earlier object.
        DefaultDataStore again = new DefaultDataStore();
        again.setFileName(file);
        assertEquals(Arrays.asList("kept"), Arrays.asList(again.listHandles()));
    }

    private static java.util.List<String> sorted(String[] a) {
        // Sorts the caller's array in place before wrapping it.
        Arrays.sort(a);
        return Arrays.asList(a);
    }

    @Test
    public void configFilesConvertBothWays() throws Exception {
        File dir = tmp.newFolder();
        PassManConfig cfg = ConfigProps.configFromProps(props(dir, "Jce256MasterPassword", "PbeSha256Aes256",
            "Jce256Encryptor"));
        File xml = new File(dir, "pm.xml"), txt = new File(dir, "pm.properties"), pxml = new File(dir, "pp.xml");
        ConfigXML.configToXMLFile(cfg, xml.getPath());
        ConfigProps.configToPropsFile(cfg, txt.getPath());
        // Properties written to a file named .xml must still be read back by configFromPropsFile
        // as the same config.
        ConfigProps.configToPropsFile(cfg, pxml.getPath());
        for (PassManConfig c : new PassManConfig[] {ConfigXML.configFromXMLFile(xml.getPath()),
                ConfigProps.configFromPropsFile(txt.getPath()), ConfigProps.configFromPropsFile(pxml.getPath())}) {
            // Compared through dump, so XML, plain properties and properties-in-.xml must all give
            // the same text.
            assertEquals(dump(cfg), dump(c));
        }
        // Both administrators come from files of one config and share its data store, so what
        // fromXml stores, fromTxt reads.
        PasswordAdministrator fromXml = PasswordManagerFactory.createPasswordAdministrator("x", xml.getPath());
        fromXml.storePassword("h", s("v"));
        PasswordAdministrator fromTxt = PasswordManagerFactory.createPasswordAdministrator("t", txt.getPath());
        assertEquals("v", fromTxt.retrievePassword("h").toString());
        // A config path that was never written gives null from createPasswordManager rather than
        // throwing.
        assertNull(PasswordManagerFactory.createPasswordManager("y", new File(dir, "pm.cfg").getPath()));
    }

    private static String dump(PassManConfig c) {
        StringBuffer b = new StringBuffer();
        c.dump(b);
        return b.toString();
    }

    @Test
    public void upgrade8To9ReencryptsEveryHandle() throws Exception {
        File dir = tmp.newFolder();
        PasswordAdministrator old = open(props(dir, "entrust.Ent2JceMasterPassword", "EntrustPbePlus",
            "entrust.Ent2JceEncryptor", "DefaultEncryptor"));
        // Handles are stored under Base64 and None before the upgrade, so each one must be
        // re-encrypted.
        old.storePassword("plain", s("p1"), "Base64");
        old.storePassword("none", s("p2"), "None");
        // The bytes of mpw.dat are kept to show that the upgrade rewrites the file.
        byte[] before = Files.readAllBytes(new File(dir, "mpw.dat").toPath());
        new Upgrade8To9(new File(dir, "ds.dat").getPath(), new File(dir, "mpw.dat").getPath()).update();
        assertFalse(Arrays.equals(before, Files.readAllBytes(new File(dir, "mpw.dat").toPath())));
        // This reopen loads no DefaultEncryptor, so it only works if no handle still carries
        // Base64; the next two lines check that both now report EntrustPbePlus.
        PasswordAdministrator now = open(props(dir, "entrust.Ent2JceMasterPassword", "EntrustPbePlus",
            "entrust.Ent2JceEncryptor"));
        assertEquals("EntrustPbePlus", now.retrieveEncryptionCode("plain"));
        assertEquals("EntrustPbePlus", now.retrieveEncryptionCode("none"));
        assertEquals("p1", now.retrievePassword("plain").toString());
        assertEquals("p2", now.retrievePassword("none").toString());
    }
}
