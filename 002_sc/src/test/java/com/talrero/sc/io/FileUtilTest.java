/*
 * Exercises the FileUtil, StreamUtil and FileName helpers on files in a JUnit temporary folder and
 * on in-memory streams. The first test takes one file through write, append, two backups, a
 * directory copy and a recursive delete. The second checks the containment test against dot
 * segments and look-alike prefixes. The third checks whole, bounded and piped stream reads, and
 * path separator normalization.
 */
package com.talrero.sc.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writeAppendBackupCopyAndRemoveATree() throws Exception {
        File dir = tmp.newFolder("src");
        File f = new File(dir, "sub/f.txt");
        f.getParentFile().mkdirs();
        FileUtil.write(f, "one".getBytes());
        FileUtil.append(f, "+two".getBytes());
        // Appending null is expected to leave the content unchanged, since the backup made next
        // still holds "one+two".
        FileUtil.append(f, null);
        FileUtil.backup(f);
        FileUtil.write(f, "three".getBytes());
        // A second backup while f.txt.bak already exists moves the older backup to f.txt.bak.bak.
        // Afterwards .bak holds "three" and .bak.bak holds "one+two".
        FileUtil.backup(f);
        assertEquals("three", new String(FileUtil.readFully(new File(dir, "sub/f.txt.bak"))));
        assertEquals("one+two", new String(FileUtil.readFully(new File(dir, "sub/f.txt.bak.bak"))));
        File copy = new File(tmp.getRoot(), "copy");
        assertTrue(FileUtil.copy(dir, copy));
        assertEquals("three", new String(FileUtil.readFully(new File(copy, "sub/f.txt"))));
        // Copying a single file onto the existing copy directory is expected to return false.
        assertFalse(FileUtil.copy(f, copy));
        assertTrue(FileUtil.rmrf(copy));
        assertFalse(copy.exists());
        // A second rmrf on a path that no longer exists returns false.
        assertFalse(FileUtil.rmrf(copy));
    }

    @Test
    public void childMeansInsideTheRootAfterResolvingDots() throws Exception {
        File root = tmp.newFolder("data", "config");
        assertTrue(FileUtil.isChildOf(root, new File(root, "a/b")));
        assertTrue(FileUtil.isChildOf(root, root));
        // A sibling whose path only starts with the root's text, such as ".../configX", does not
        // count as inside the root.
        assertFalse(FileUtil.isChildOf(root, new File(root.getPath() + "X")));
        // root/../other resolves to a sibling of root, so the check must resolve dot segments
        // before comparing paths.
        assertFalse(FileUtil.isChildOf(root, new File(root, "../other")));
        // A null root gives false rather than an exception.
        assertFalse(FileUtil.isChildOf(null, root));
    }

    @Test
    public void streamsAreReadWholeInPartOrUpToALimit() throws Exception {
        byte[] data = new byte[5000];
        // A nonzero last byte makes the array comparison catch a read that stops short of the end.
        data[4999] = 7;
        assertArrayEquals(data, StreamUtil.readFully(new ByteArrayInputStream(data)));
        assertEquals(1500, StreamUtil.readBytes(new ByteArrayInputStream(data), 1500).length);
        // A limit past the end returns only the 5000 bytes that exist.
        assertEquals(5000, StreamUtil.readBytes(new ByteArrayInputStream(data), 9000).length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With the arguments 1, 1000 and false, pipe is expected to stop after 2048 bytes, short
        // of the 5000 available.
        StreamUtil.pipe(new ByteArrayInputStream(data), out, 1, 1000, false);
        assertEquals(2048, out.size());
        out.reset();
        StreamUtil.pipe(new ByteArrayInputStream(data), out);
        assertEquals(5000, out.size());
        // Both the backslash and the slash become the platform separator.
        assertEquals("a" + File.separator + "b" + File.separator + "c", FileName.normalize("a\\b/c"));
    }
}
