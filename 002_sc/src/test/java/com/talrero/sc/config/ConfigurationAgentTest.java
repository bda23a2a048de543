/*
 * Checks ConfigurationAgent over a temporary root: writes, reads, listings and deletes, the
 * listener events they raise, and changes made by others that the file monitor finds. Bad paths,
 * patterns and listeners are refused with set messages, and FilenamePattern matching is checked.
 */
package com.talrero.sc.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.config.api.ConfigurationEvent;
import com.talrero.sc.config.api.ConfigurationException;
import com.talrero.sc.config.api.ConfigurationListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationAgentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized because the file monitor may add events from its own thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each event becomes "TYPE path [data] [local]", so a whole sequence can be compared as a
     * list.
     */
    private final ConfigurationListener listener = e -> {
        events.add(e.getType() + " " + e.getPath()
                + (e.getData() == null ? "" : " " + new String(e.getData()))
                + (e.isLocal() ? " local" : ""));
        return null;
    };

    @Test
    public void writeReadListAndDeleteTellTheListener() throws Exception {
        File root = new File(tmp.getRoot(), "cfg");
        ConfigurationAgent agent = ConfigurationAgent.getInstance(root);
        agent.startListening("sub/*.xml", listener);
        agent.write("sub/a.xml", "<a/>".getBytes());
        agent.write("sub/a.xml", "<b/>".getBytes());
        agent.write("sub/deep/c.txt", "c".getBytes());
        assertEquals("<b/>", new String(agent.read("sub/a.xml")));
        // The plain listing returns bare names; the recursive forms return absolute paths.
        assertArrayEquals(new String[] {"a.xml"}, agent.listFiles("sub"));
        String[] all = agent.listFiles("sub", true);
        Arrays.sort(all);
        assertArrayEquals(new String[] {new File(root, "sub/a.xml").getAbsolutePath(),
                new File(root, "sub/deep/c.txt").getAbsolutePath()}, all);
        assertArrayEquals(new String[] {new File(root, "sub/deep/c.txt").getAbsolutePath()},
                agent.listFiles("sub", "*.txt", true));
        assertEquals(0, agent.listFiles("sub", "*.txt", false).length);
        assertTrue(agent.delete("sub/a.xml"));
        // A second delete of the same path returns false and raises no event.
        assertFalse(agent.delete("sub/a.xml"));
        agent.stopListening(listener);
        // Written after stopListening, so no event is expected.
        agent.write("sub/b.xml", "<b/>".getBytes());
        assertEquals(Arrays.asList("CREATED sub/a.xml <a/> local", "UPDATED sub/a.xml <b/> local",
                "DELETED sub/a.xml local"), events);
    }

    @Test
    public void changesMadeByOthersAreReportedOnce() throws Exception {
        // Set before getInstance so the monitor scans every 100 ms.
        System.setProperty("com.talrero.sc.config.fileMonitorInterval", "100");
        File root = tmp.newFolder("oob");
        ConfigurationAgent agent = ConfigurationAgent.getInstance(root);
        agent.startListening("**", listener);
        // The agent's own write must be reported once, as local, and not again by the scan.
        agent.write("own.xml", "<own/>".getBytes());
        File ext = new File(root, "d/ext.xml");
        ext.getParentFile().mkdirs();
        place(ext, "<x/>", System.currentTimeMillis());
        waitFor(2, 5000);
        // The later timestamp, 10 s ahead, lets the scan see a change even on coarse file times.
        place(ext, "<y/>", System.currentTimeMillis() + 10000);
        waitFor(3, 3000);
        ext.delete();
        waitFor(4, 3000);
        // A short extra wait so a duplicate event would show up in the list.
        Thread.sleep(300);
        assertEquals(Arrays.asList("CREATED own.xml <own/> local", "CREATED d/ext.xml <x/>",
                "UPDATED d/ext.xml <y/>", "DELETED d/ext.xml"), events);
    }

    /** Writes beside the root and moves the file in whole, so a scan never sees it half made. */
    private void place(File target, String content, long time) throws Exception {
        // The temp file sits in the temporary folder's root, outside the agent's "oob" folder, so
        // the scan never sees it before the move.
        File f = tmp.newFile();
        Files.write(f.toPath(), content.getBytes());
        f.setLastModified(time);
        Files.move(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Returns quietly on timeout; the caller's list check then reports what arrived.
     */
    private void waitFor(int count, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; events.size() < count
                && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
    }

    @Test
    public void uriOfANameWithASpaceReachesThatFile() throws Exception {
        File root = tmp.newFolder("uri");
        ConfigurationAgentBase agent = ConfigurationAgentBase.getInstance(root);
        // The URI escapes the space as %20, and the write must still reach "my file.xml".
        agent.write(new File(root, "my file.xml").toURI(), "<a/>".getBytes());
        assertEquals("<a/>", new String(agent.read("my file.xml")));
    }

    @Test
    public void badPathsPatternsAndListenersAreRefused() throws Exception {
        ConfigurationAgent agent = ConfigurationAgent.getInstance(tmp.newFolder("bad"));
        agent.write("dir/f.xml", "x".getBytes());
        // Paths that climb out of the root or are absolute are refused before any file access.
        expect("Illegal configuration path or pattern: ../etc/passwd", () -> agent.read("../etc/passwd"));
        expect("Illegal configuration path or pattern: /etc/passwd", () -> agent.read("/etc/passwd"));
        expect("Configuration path dir is a directory, not a file.", () -> agent.read("dir"));
        expect("Configuration path dir/f.xml is not a directory.", () -> agent.listFiles("dir/f.xml"));
        // An empty segment makes the pattern illegal.
        expect("Illegal configuration path or pattern: a//b", () -> agent.startListening("a//b", listener));
        expect("The configuration listener must not be null.", () -> agent.startListening("a", null));
        expect("The listener pattern must not be null or empty.", () -> agent.stopListening("", listener));
        // The root must be a directory; a plain file is refused.
        expect("Configuration path " + tmp.newFile("plain").getPath() + " is not a directory.",
                () -> ConfigurationAgent.getInstance(new File(tmp.getRoot(), "plain")));
    }

    @Test
    public void patternsMatchWithinOrAcrossSegments() {
        // ** spans zero or more folders, so a/x.xml and a/b/c/x.xml both match.
        FilenamePattern p = new FilenamePattern("a/**/*.xml");
        assertTrue(p.matches("a/x.xml"));
        assertTrue(p.matches("a/b/c/x.xml"));
        assertFalse(p.matches("b/x.xml"));
        assertFalse(p.matches("a/x.txt"));
        assertTrue(new FilenamePattern("**/a/b").matches("a/x/a/b"));
        assertTrue(new FilenamePattern("conf*").matches("config"));
        // A single * stays within one segment and does not cross a slash.
        assertFalse(new FilenamePattern("*").matches("a/b"));
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when call throws ConfigurationException with exactly this message.
     */
    private static void expect(String message, Call call) throws Exception {
        try {
            call.run();
            fail("no exception: " + message);
        } catch (ConfigurationException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
