/*
 * Tests DSFile's path building, permission bits and long listing, touch, mounting of a
 * FileSystemDriver, and running scripts as tasks. Files live in a fresh JUnit temporary directory
 * for each test. Tests that swap the static TINIOS shell restore the previous one in finally so
 * that later tests see it.
 */
package com.fenlavan.fs;

import static org.junit.jupiter.api.Assertions.*;

import com.fenlavan.shell.DefaultTINIShell;
import com.fenlavan.shell.TINIShell;
import com.fenlavan.shell.server.Session;
import com.fenlavan.system.TINIOS;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DSFileTest {
    @TempDir Path dir;

    /**
     * buildAbsolutePath returns a buffer whose bytes 0 and 1 hold the path's start offset and
     * bytes 4 and 5 its length, both little-endian; for example 0x10 0x00 gives start 16. The
     * helper turns that slice back into a String.
     */
    static String path(String parent, String child) {
        byte[] b = DSFile.buildAbsolutePath(parent, child);
        int start = b[0] & 0xFF | (b[1] & 0xFF) << 8, len = b[4] & 0xFF | (b[5] & 0xFF) << 8;
        return new String(b, start, len);
    }

    @Test
    void absolutePathsResolveDotsAndSlashes() {
        // Traced from x/y: .. gives x, the empty segment and . are skipped, a and b are appended,
        // the second .. drops b, then c; the result has no leading slash.
        assertEquals("x/a/c", path("/x/y", "..//a/./b/../c"));
        // .. at the root stays at the root.
        assertEquals("q", path("/x", "../../q"));
        assertEquals("", path(null, "/"));
        // With no parent the current directory is used; substring(1) drops its leading character
        // to match the slash-free form.
        String cwd = TINIOS.getFromCurrentEnvironment(Session.CURRENT_DIRECTORY).substring(1);
        assertEquals(cwd + "/a", path(null, "./a//b/.."));
        assertEquals(cwd + "/p/c", path("p", "c"));
    }

    @Test
    void permissionsAreSetReadBackAndListed() throws IOException {
        Files.createFile(dir.resolve("f"));
        DSFile f = new DSFile(dir.toString(), "f");
        // 6 and 5 are rwx bit sets: rw- for the user and r-x for others, as the listing below
        // shows.
        f.setUserPermissions(6);
        f.setOtherPermissions(5);
        assertEquals(6, f.getUserPermissions());
        assertEquals(5, f.getOtherPermissions());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(new DSFile(dir.toString()).listLong(out, true));
        String list = out.toString();
        // The listing has three entries, the first a directory, with lines ending in CR LF and f
        // last, owned by root with one link.
        assertTrue(list.startsWith("total 3\r\nd"), list);
        assertTrue(list.matches("(?s).*\r\n-rw----r-x   1 root .* f\r\n"), list);
        // Asking for the permissions of a file that does not exist throws instead of returning a
        // value.
        assertThrows(FileNotFoundException.class, () -> new DSFile(dir.toString(), "none").getUserPermissions());
    }

    @Test
    void ownerWithoutUserNameIsListedByUIDOnEveryLine() throws IOException {
        Files.createFile(dir.resolve("f"));
        TINIShell old = TINIOS.getShell();
        // A shell that knows no user names makes the listing fall back to the UID.
        TINIOS.setShell(new DefaultTINIShell() {
            public String getUserNameByUID(byte uid) { return null; }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            assertTrue(new DSFile(dir.toString()).listLong(out, true));
        } finally {
            TINIOS.setShell(old);
        }
        // Each of the three lines has a 13-character mode field, a link count of 1 and the owner
        // shown as 000.
        assertTrue(out.toString().matches("total 3\r\n(.{13}1 000 {6}user .*\r\n){3}"), out.toString());
    }

    @Test
    void touchCreatesAFileOrUpdatesItsTime() throws IOException {
        DSFile f = new DSFile(new File(dir.toString()), "t");
        f.touch();
        assertTrue(f.isFile());
        // Setting the time back to 1000 ms makes the update from touching an existing file
        // visible.
        f.setLastModified(1000);
        f.touch();
        assertTrue(f.lastModified() > 1000);
    }

    @Test
    void mountedDriverAnswersUnderItsName() throws IOException {
        // A name containing a slash and the name tmp are both refused as mount points.
        assertThrows(IOException.class, () -> DSFile.mount("a/b", Driver.class.getName(), null));
        assertThrows(IOException.class, () -> DSFile.mount("tmp", Driver.class.getName(), null));
        DSFile.mount("dsfile-mnt", Driver.class.getName(), new String[] {"arg"});
        assertTrue(Arrays.asList(DSFile.getMountPoints()).contains("dsfile-mnt"));
        DSFile f = new DSFile("/dsfile-mnt/a/b");
        // 3 is the length of a/b, so the driver receives the path below the mount point, without
        // the mount name or leading slash.
        assertEquals(3, f.getUserPermissions());
        assertEquals("arg", Driver.args[0]);
        DSFile.unmount("dsfile-mnt");
        assertTrue(Driver.unmounted);
        assertThrows(FileNotFoundException.class, f::getUserPermissions);
    }

    @Test
    void executeFileRunsAScriptAsATaskWithItsArguments() throws Exception {
        // The script writes its argument count and first two arguments to out, relative to its
        // working directory.
        Files.write(dir.resolve("s"), "#!/bin/sh\necho \"$# $1 $2\" > out\n".getBytes());
        DSFile s = new DSFile(dir.toString(), "s");
        // 7 gives the user rwx, so the script can be run.
        s.setUserPermissions(7);
        // The last argument sets the working directory, so out lands in the temporary directory;
        // the returned task id must exceed 1.
        int id = s.executeFile(System.in, System.out, System.err, new String[] {"one", "two"}, true, dir.toString());
        assertTrue(id > 1);
        assertEquals("2 one two\n", new String(Files.readAllBytes(dir.resolve("out"))));
    }

    @Test
    void executeFileWithoutArgumentsRunsInTheCurrentDirectory() throws Exception {
        Files.write(dir.resolve("s"), ("#!/bin/sh\npwd > " + dir.resolve("out") + "\n").getBytes());
        DSFile s = new DSFile(dir.toString(), "s");
        s.setUserPermissions(7);
        TINIShell old = TINIOS.getShell();
        // Every environment lookup, the current directory included, answers the temporary
        // directory, which the no-argument executeFile then runs in.
        TINIOS.setShell(new DefaultTINIShell() {
            public String getFromCurrentEnvironment(String key) { return dir.toString(); }
        });
        try {
            assertTrue(s.executeFile() > 1);
        } finally {
            TINIOS.setShell(old);
        }
        assertEquals(dir.toString() + "\n", new String(Files.readAllBytes(dir.resolve("out"))));
    }

    /** A file system whose files' user permissions are their path lengths. */
    public static class Driver implements FileSystemDriver {
        static String[] args;
        /**
         * Set by unmount so the test can see the driver was told.
         */
        static boolean unmounted;
        public void init(String[] a) { args = a; }
        public void unmount() { unmounted = true; }
        public int getUserPermissions(String path) { return path.length(); }
        public boolean canExec(String p, byte u) { return false; }
        public byte[] getContents(String p, byte u) { return null; }
        public int getUser(String p) { return 0; }
        public void setUser(String p, byte user, byte u) {}
        public void setUserPermissions(String p, int perm, byte u) {}
        public int getOtherPermissions(String p) { return 0; }
        public void setOtherPermissions(String p, int perm, byte u) {}
        public void touch(String p, byte u) {}
        public boolean canRead(String p, byte u) { return false; }
        public boolean canWrite(String p, byte u) { return false; }
        public boolean delete(String p, byte u) { return false; }
        public boolean exists(String p) { return false; }
        public boolean isDirectory(String p) { return false; }
        public boolean isFile(String p) { return false; }
        public long lastModified(String p) { return 0; }
        public long length(String p) { return 0; }
        public String[] list(String p, byte u) { return null; }
        public boolean mkdir(String p, byte u) { return false; }
        public boolean rename(String from, String to, byte u) { return false; }
        public Object openReadingFD(String p, byte u) { return null; }
        public Object openWritingFD(String p, boolean append, byte u) { return null; }
        public Object openRandomFD(String p, byte u) { return null; }
        public int available(Object fd) { return 0; }
        public int readBytes(Object fd, byte[] b, int off, int len) { return -1; }
        public void writeBytes(Object fd, byte[] b, int off, int len) {}
        public long skipBytes(Object fd, long n) { return 0; }
        public void seek(Object fd, long pos) {}
        public long getOffset(Object fd) { return 0; }
        public long getLength(Object fd) { return 0; }
        public void close(Object fd) {}
    }
}
