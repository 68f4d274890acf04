package com.fenlavan.fs;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file system mounted in the root directory with {@link DSFile#mount}.
 * DSFile and java.io.File hand every path under the mount point to its
 * driver, relative to the mount point, with the current user's UID where
 * access rights matter. The file handles are the driver's own objects.
 */
public interface FileSystemDriver
{
    /** Called once, with the arguments given to mount, before first use. */
    void init(String[] args);

    /** Called when the mount point is removed. */
    void unmount();

    // DSFile

    boolean canExec(String path, byte uid);

    /** The whole contents of the file, to execute it. */
    byte[] getContents(String path, byte uid) throws IOException;

    /**
     * The getters take no UID. The setters below take the new value and also the caller's UID.
     */
    int getUser(String path) throws FileNotFoundException;

    void setUser(String path, byte user, byte uid) throws IOException;

    int getUserPermissions(String path) throws FileNotFoundException;

    void setUserPermissions(String path, int permission, byte uid) throws IOException;

    int getOtherPermissions(String path) throws FileNotFoundException;

    void setOtherPermissions(String path, int permission, byte uid) throws IOException;

    void touch(String path, byte uid) throws IOException;

    // java.io.File

    boolean canRead(String path, byte uid);

    boolean canWrite(String path, byte uid);

    boolean delete(String path, byte uid);

    /**
     * These queries take no UID. Only the calls that read, write or change a file take one.
     */
    boolean exists(String path);

    boolean isDirectory(String path);

    boolean isFile(String path);

    long lastModified(String path);

    long length(String path);

    String[] list(String path, byte uid);

    boolean mkdir(String path, byte uid);

    boolean rename(String from, String to, byte uid);

    /**
     * The returned object is the handle given back to available, readBytes and the other calls
     * below, and finally to close.
     */
    Object openReadingFD(String path, byte uid) throws FileNotFoundException;

    Object openWritingFD(String path, boolean append, byte uid) throws IOException;

    Object openRandomFD(String path, byte uid) throws IOException;

    /**
     * fd is always a handle from one of this driver's open calls.
     */
    int available(Object fd) throws IOException;

    int readBytes(Object fd, byte[] b, int off, int len) throws IOException;

    void writeBytes(Object fd, byte[] b, int off, int len) throws IOException;

    long skipBytes(Object fd, long n) throws IOException;

    void seek(Object fd, long pos) throws IOException;

    long getOffset(Object fd) throws IOException;

    long getLength(Object fd) throws IOException;

    void close(Object fd) throws IOException;
}
