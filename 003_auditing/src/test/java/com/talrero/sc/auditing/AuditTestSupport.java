package com.talrero.sc.auditing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.naming.Context;

import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.stubs.naming.MemoryContextFactory;

/**
 * The host's part, shared by the tests: a config root in a temporary directory holding the shipped
 * auditing configuration (file paths pointed into the directory), the LWQ store beside it, a
 * naming context, and the caller's record type.
 */
final class AuditTestSupport {
    static final File ROOT = makeRoot();
    static final Context CTX = new MemoryContextFactory().getInitialContext(new Hashtable<>());

    private AuditTestSupport() {
    }

    private static File makeRoot() {
        try {
            final String given = System.getProperty("audit.test.root"); // a child JVM's
            final File root = given != null ? new File(given) : Files.createTempDirectory("audit").toFile();
            if (given == null) {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(root)));
            }
            final File aud = new File(root, "config/auditing");
            aud.mkdirs();
            for (final String f : new String[] {"auditing.xml", "transient.sql.errors.xml"}) {
                final String xml = new String(Files.readAllBytes(new File("config/auditing/" + f).toPath()),
                        StandardCharsets.UTF_8);
                write(new File(aud, f), xml.replace(":logs/", ":" + root.getPath() + "/logs/"));
            }
            System.setProperty("com.talrero.sc.config.configRoot", new File(root, "config").getPath());
            System.setProperty("com.talrero.lwq.storeDir", new File(root, "lwq").getPath());
            new OrderRecord();
            return root;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes config/auditing/<name> with the given body inside auditingConfig; paths under ROOT. */
    static void config(String name, String body) throws Exception {
        write(new File(ROOT, "config/auditing/" + name), "<auditingConfig><server-id>server1</server-id>"
                + body.replace(":logs/", ":" + ROOT.getPath() + "/logs/") + "</auditingConfig>");
    }

    /** The required parts: FailedAuditLog and the two retry queues (backoff 10 ms, 1 retry). */
    static final String ROLL = "<rollover frequency=\"daily\" threshold=\"0\" maxfiles=\"7\"/>";
    static final String FAILED = "<logDestination><name>FailedAuditLog</name><uri>file:logs/failed.log</uri>" + ROLL
            + "</logDestination>";
    static final String RETRY_QUEUES = "<default-max-size>1000</default-max-size><read-timeout-millisecs>50</read-timeout-millisecs>"
            + "<queue><name>GuaranteedRetryQueue</name><type>guaranteed</type>"
            + "<num-retries>1</num-retries><backoff-millisecs>10</backoff-millisecs></queue>"
            + "<queue><name>VolatileRetryQueue</name><type>volatile</type>"
            + "<num-retries>1</num-retries><backoff-millisecs>10</backoff-millisecs></queue>";

    /** The administrator, after the config root and store are set up. */
    static com.talrero.sc.auditing.api.IWmAuditingAdministrator admin() throws Exception {
        return WmAuditingComponent.getAdministrator();
    }

    private static void delete(File f) {
        final File[] kids = f.listFiles();
        for (final File k : kids == null ? new File[0] : kids) {
            delete(k);
        }
        f.delete();
    }

    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A record of the test type. */
    static IWmAuditRecord order(String id, int amount) throws Exception {
        final IWmAuditTypeManager tm = WmAuditingComponent.getTypeManager();
        return tm.createAuditRecord(OrderRecord.class.getName(), new IWmAuditField[] {
            tm.createAuditField(id, OrderRecord.OrderId.class.getName()),
            tm.createAuditField(Integer.valueOf(amount), OrderRecord.Amount.class.getName())});
    }

    /** All text of the files under dir whose names start with prefix. */
    static String readAll(File dir, String prefix) throws Exception {
        final StringBuilder sb = new StringBuilder();
        final File[] fs = dir.listFiles((d, n) -> n.startsWith(prefix));
        for (final File f : fs == null ? new File[0] : fs) {
            sb.append(read(f));
        }
        return sb.toString();
    }

    /** Waits up to 10 s for text to show up in the files under dir starting with prefix. */
    static String await(File dir, String prefix, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            final String all = readAll(dir, prefix);
            if (all.contains(text)) {
                return all;
            }
            Thread.sleep(100);
        }
        return readAll(dir, prefix);
    }
}
