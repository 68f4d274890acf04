package java.io;

import com.fenlavan.fs.DSFile;
import com.fenlavan.fs.FileSystemDriver;
import com.fenlavan.system.TINIOS;

/**
 * Objects of the class <code>File</code> represent files and directories within
 * the file system. The <code>File</code> class provides methods for managing
 * files, as well as a means to obtain information about a file. Files can be
 * created, deleted, and changed; their modification dates, size, and attributes
 * may be obtained.
 * <p>
 * <code>File</code> objects are immutable, that is, once created, the abstract
 * path name represented by a <code>File</code> object never changes.
 */
public class File implements Serializable {

    /**
     * Fixed so that streams written by writeObject stay readable. Only path is serialized by
     * default; the other instance fields are transient and are rebuilt in readObject.
     */
    private static final long serialVersionUID = 301077366599181567L;

    /**
     * The system-dependent character used to separate path segments. This
     * character is "/".
     */
    public static final String separator = "/";

    /**
     * The system-dependent character used to separate path segments. This
     * character is '/'.
     */
    public static final char separatorChar = separator.charAt(0);

    /**
     * The system-dependent character used to separate entries in the
     * <code>CLASSPATH</code> environment variable. This character is :.
     */
    public static final String pathSeparator = ":";

    /**
     * The system-dependent character used to separate entries in the
     * <code>CLASSPATH</code> environment variable. This character is :.
     */
    public static final char pathSeparatorChar = pathSeparator.charAt(0);

    /**
     * buffer used to hold the path
     */
    private String path;

    /**
     * buffer used to hold the native absolute path
     */
    private transient String absolutePath;
    /**
     * buffer that holds the byte representation of the canonical
     * absolute path that this object represents
     */
    private transient byte[] nameBytes;
    /**
     * buffer that holds the parsed mountName from the absolute path
     */
    private transient String mountName;
    /**
     * the part of the absolute path following the mountName
     */
    private transient String mountNameRemainder;

    /** root directory
     */
    private static final String ROOT_DIR_NAME = "/";

    /**
     * buffer for clock (date) call junk
     */
    private static byte[] clockJunk = new byte[8];

    /**
     * Constructs a <code>File</code> object with the specified parent and name.
     * 
     * @param parent a <code>File</code> object representing the parent
     *            directory, or <code>null</code>.
     * @param child a <code>String</code> object naming the file or directory to
     *            represent by this <code>File</code> object.
     * @throws NullPointerException if <code>child</code> is <code>null</code>.
     */
    public File(File parent, String child) {

        // child is checked before anything is built. A null parent is allowed and means the child
        // is taken alone.
        if (child == null) {
            throw new NullPointerException();
        }

        // The parent's path as given, not its absolute path, is joined with the child, both for
        // nameBytes and for path.
        if (parent == null) {
            nameBytes = DSFile.buildAbsolutePath(null, child);
            setPath(null, child);
        } else {
            nameBytes = DSFile.buildAbsolutePath(parent.getPath(), child);
            setPath(parent.getPath(), child);
        }
        // Every constructor must call this after nameBytes is set. It fills absolutePath,
        // mountName and mountNameRemainder, which getName, getParent, getCanonicalPath and the
        // driver lookups read directly without a null check.
        getAbsolutePath();
    }

    /**
     * Constructs a <code>File</code> object with the specified
     * <code>pathName</code>. If the pathName begins with the path separator it
     * is considered absolute; otherwise it is considered relative to the
     * current/working directory.
     * 
     * @param pathName A string naming the file or directory.
     * @throws NullPointerException if <code>pathName</code> is
     *             <code>null</code>.
     */
    public File(String pathName) {

        if (pathName == null) {
            throw new NullPointerException();
        }

        nameBytes = DSFile.buildAbsolutePath(null, pathName);
        // The order relative to setPath does not matter, because getAbsolutePath reads only
        // nameBytes.
        getAbsolutePath();
        setPath(null, pathName);
    }

    /**
     * Constructs a <code>File</code> object with the specified parent and name.
     * 
     * @param parent A string naming the directory part in which the file or
     *            directory resides, or <code>null</code>.
     * @param child A string naming the file or directory to represent by this
     *            <code>File</code> object.
     * @throws NullPointerException if <code>child</code> is <code>null</code>.
     */
    public File(String parent, String child) {

        if (child == null) {
            throw new NullPointerException();
        }

        // A null parent is passed on to buildAbsolutePath and setPath, where it means no parent.
        nameBytes = DSFile.buildAbsolutePath(parent, child);
        getAbsolutePath();
        setPath(parent, child);
    }

    // native methods
    private static native boolean canReadNative(byte[] absPath, byte currentUID);

    private static native boolean canWriteNative(byte[] absPath,
            byte currentUID);

    private static native boolean deleteNative(byte[] absPath, byte currentUID);

    private static native boolean existsNative(byte[] absPath);

    /**
     * Return the remaining number of bytes that can be read (or skipped over)
     * from this <code>File</code> without blocking by the next invocation of a
     * method for this <code>File</code>.
     * <p>
     * <code>java.io.File@available(Object)</code> will call as delegation if
     * configured.
     * 
     * @param Object - The <code>File</code>'s internal handle to read from.
     * @throws IOException - If the desired <code>File</code> is not (yet)
     *             readable.
     * @return the number of bytes that may be read (or skipped over) from this
     *         <code>File</code> without blocking by the next invocation of a
     *         method for this <code>File</code>.
     */
    int available(Object fd) throws IOException {

        // A handle must be passed back to the File that opened it. The driver is looked up again
        // from this File's mount name, so a handle a driver opened goes to that driver and a
        // natively opened one goes to the native call.
        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.available(fd);
        }
        return availableNative(fd);
    }

    static native int availableNative(Object fd);

    /**
     * convert a bcd value to an integer
     * 
     * @param data the bcd value
     * 
     * @return the integer value
     */
    private static int bcdToInt(int data) {

        // Only the low byte is used, as two BCD digits: 0x59 gives 5 * 10 + 9 = 59. Nibbles above
        // 9 are not rejected (0x1A gives 20), so callers range-check the result.
        int retVal = data & 0xff;

        retVal = (retVal & 0x0f) + (((retVal & 0xf0) >>> 4) * 10);

        return retVal;
    }

    // public methods
    // Access

    /**
     * Tests whether or not the application can read the file denoted by this
     * abstract path name. The application's effective user ID must be
     * <code>root</code> or equal to the <code>UID</code> of the file. The file
     * must have read permission set.
     * 
     * @return <code>true</code> if and only if the file specified by this
     *         abstract path name exists and can be read by the application;
     *         <code>false</code> otherwise.
     */
    public boolean canRead() {
        // Path-based operations give the driver the path relative to its mount, for example
        // "data/x" for "/flash/data/x". The native call gets the whole absolute path as nameBytes.
        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.canRead(mountNameRemainder, TINIOS.getCurrentUID());
        }
        return canReadNative(nameBytes, TINIOS.getCurrentUID());
    }

    /**
     * Tests whether or not the application can write to the file denoted by
     * this abstract path name. The application's effective user ID must be
     * <code>root</code> or equal to the <code>UID</code> of the file. The file
     * must have write permission set.
     * 
     * @return <code>true</code> if and only if the file specified by this
     *         abstract path name exists and the application is allowed to write
     *         to the file; <code>false</code> otherwise.
     */
    public boolean canWrite() {
        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.canWrite(mountNameRemainder, TINIOS.getCurrentUID());
        }
        return canWriteNative(nameBytes, TINIOS.getCurrentUID());
    }

    /**
     * Perform an array bounds check.
     * 
     * @param b The byte array.
     * @param off The offset.
     * @param len The length to test.
     * @throws IndexOutOfBoundsException if the range is invalid relative to the
     *             array.
     */
    static void checkBounds(byte b[], int off, int len) {

        // check length
        if (len == 0) {
            // A zero length returns before off or b are looked at, so any offset, and even a null
            // array, is accepted when len is 0.
            return;
        }

        // With len > 0, off must index an element of b, so an offset equal to b.length is
        // rejected.
        if (off < 0 || off >= b.length) {
            throw new IndexOutOfBoundsException();
        }

        // Example: with b.length 10, off 8 and len 3 end at 11 and are rejected; off 8 and len 2
        // are accepted.
        if (len < 0 || (off + len) > b.length) {
            throw new IndexOutOfBoundsException();
        }
    }

    /** Close the file given by the parameter.
     * 
     * @param Object the <code>File</code> to close.
     * 
     * @throws IOException if the file cannot be closed.
     */
    void close(Object fd) throws IOException {

        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            m.close(fd);
        } else {
            closeNative(fd);
        }
    }

    static native void closeNative(Object fd);

    /**
     * Deletes the file denoted by this abstract file name. If this file name is
     * a path name representing a directory then the file name is removed only
     * if this directory is empty.
     * 
     * @return <code>true</code> if the named file or directory is successfully
     *         removed; <code>false</code> otherwise.
     */
    public boolean delete() {
        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.delete(mountNameRemainder, TINIOS.getCurrentUID());
        }
        return deleteNative(nameBytes, TINIOS.getCurrentUID());
    }

    /**
     * Tests this <code>File</code> for equality with the given object. The
     * result is true if and only if the argument is not <code>null</code> and
     * is a <code>File</code> object that represents the same file or directory
     * as this object.
     * 
     * @param obj The object to be compared with this object.
     * @return <code>true</code> if the objects are the same; <code>false</code>
     *         otherwise.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof File)) {
            return false;
        }
        // This compares resolved absolute paths, so two Files whose getPath() differs are equal
        // when they resolve to the same location. hashCode uses the same string.
        return getAbsolutePath().equals(((File)obj).getAbsolutePath());
    }

    /**
     * Tests whether the file or directory denoted by this abstract path name
     * exists.
     * 
     * @return <code>true</code> if and only if the file or directory denoted by
     *         this abstract path name exists; <code>false</code> otherwise.
     */
    public boolean exists() {
        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.exists(mountNameRemainder);
        }
        return existsNative(nameBytes);
    }

    /**
     * Returns the absolute path of this abstract path name.
     * 
     * @return The absolute path name string denoting the same file or directory
     *         as this abstract path name.
     */
    public String getAbsolutePath() {

        // have we already identified our absolutePath?
        if (absolutePath == null) {

            // no, so get it
            int len = 0;
            // nameBytes starts with two little-endian ints: the offset of the name at bytes 0-3
            // and its length at bytes 4-7. The fields below are set together on the first call
            // only; the path never changes, so the cache is never cleared.
            int nbstart = 0;

            // get the length
            len = intFromByteArray(nameBytes, 4);

            // is it a zero length string ?
            if (len == 0) {

                // yes, then return the root directory.
                absolutePath = ROOT_DIR_NAME;
            } else {

                // construct the string
                nbstart = intFromByteArray(nameBytes, 0);
                // The string starts one byte before the stored offset and is one byte longer than
                // the stored length, so it takes in the character just ahead of the name. The
                // mount parsing below skips that index 0.
                absolutePath = new String(nameBytes, nbstart - 1, len + 1);
            }

            // parse out the mountName
            int firstSep = absolutePath.indexOf(separatorChar, 1);

            // The mount name is the first segment after the leading character. "/flash/data/x"
            // gives mount "flash" and remainder "data/x"; "/flash" gives mount "flash" and an
            // empty remainder.
            if (firstSep == -1) {
                mountName = absolutePath.substring(1);
                mountNameRemainder = "";
            } else {
                mountName = absolutePath.substring(1, firstSep);
                mountNameRemainder = absolutePath.substring(firstSep + 1);
            }
        }

        return absolutePath;
    }

    /**
     * Returns the canonical form of this abstract path name. A canonical path
     * name is both absolute and unique. This implementation returns the
     * absolute path computed when the object was created.
     * 
     * @return The canonical absolute path name string denoting the same file or
     *         directory as this abstract path name.
     * @throws IOException IO error occurs
     */
    public String getCanonicalPath() throws IOException {

        // Returns the path cached at construction without touching the file system; nothing here
        // throws.
        return absolutePath;
    }

    /**
     * Return the length of the file given by the internal handle.
     * <p>
     * <code>java.io.File@getLength(Object)</code> will call as delegation if
     * configured.
     * 
     * @param The <code>File</code>'s internal handle to read from.
     * @throws IOException - If the desired <code>File</code> is not (yet)
     *             readable.
     * @return Returns the length of the file.
     */
    long getLength(Object fd) throws IOException {

        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.getLength(fd);
        }
        return getLengthNative(fd);
    }

    static native long getLengthNative(Object fd);

    private static native byte[] getListPointersNative(byte[] absPath,
            byte currentUID);

    /**
     * Returns the name of the file or directory denoted by this abstract path
     * name. This is just the last name in the path name's name sequence. For
     * the root directory the root directory name is returned.
     * 
     * @return The name of the file or directory denoted by this abstract path
     *         name.
     */
    public String getName() {
        // A length of 1 is the root "/", which is returned as its own name.
        if (absolutePath.length() == 1) {
            return absolutePath;
        }

        // get the slash
        int slash = absolutePath.lastIndexOf(separatorChar);
        if (slash == -1) {
            return absolutePath;
        }

        // Example: "/flash/a.txt" gives "a.txt".
        return absolutePath.substring(slash + 1);
    }

    /**
     * Return the current absolute position of the file's imaginary pointer.
     * <p>
     * <code>java.io.File@getOffset(Object)</code> will call as delegation if
     * configured.
     * 
     * @param The <code>File</code>'s internal handle to read from.
     * @throws IOException - If the desired <code>File</code> is not (yet)
     *             readable.
     * @return Returns the offset of the file's imaginary pointer.
     */
    long getOffset(Object fd) throws IOException {

        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.getOffset(fd);
        }
        return getOffsetNative(fd);
    }

    static native long getOffsetNative(Object fd);

    /**
     * Returns the pathname string of this abstract path name's parent. The
     * root directory name is returned if this path name has no parent
     * directory.
     * 
     * @return The pathname string of the parent directory named by this abstract
     *         path name, or the root directory name if there is none.
     */
    public String getParent() {
        // The root is its own parent.
        if (absolutePath.length() == 1) {
            return ROOT_DIR_NAME;
        }

        // get the slash
        int slash = absolutePath.lastIndexOf(separatorChar);

        // invalid absolute path??? A name just under the root ("/flash") has the root as parent.
        if (slash <= 0) {
            return ROOT_DIR_NAME;
        }

        // Example: "/flash/a.txt" gives "/flash". No branch of this method returns null.
        return absolutePath.substring(0, slash);
    }

    /**
     * Converts this abstract path name into a path name string. The resulting
     * string uses the {@link #separator default name-separator character} to
     * separate the names in the name sequence.
     * 
     * @return The string form of this abstract path name.
     */
    public String getPath() {
        return path;
    }

    private static native void getFileNameNative(int pointer, byte buffer[]);

    private static native long lastModifiedNative(byte[] absPath);

    private static native boolean mkdirNative(byte[] absPath, byte currentUID);

    private static native Object openWritingFDNative(byte[] absPath,
            boolean append, byte currentUID);

    /**
     * Returns a hash code value for this abstract path name. Because equals
     * compares the absolute path names, the hash code is the exclusive or
     * (XOR) of the hash code of that string and the constant 1234321.
     * 
     * @return A hash code for this abstract path name.
     */
    public int hashCode() {
        return getAbsolutePath().hashCode() ^ 0x12D591;
    }

    /**
     * create an int from the given bytes
     * 
     * @param bytes the bytes
     * 
     * @param offset the offset into the bytes
     * 
     * @return the int
     */
    private int intFromByteArray(byte[] bytes, int offset) {

        // Little-endian: the bytes {0x10, 0x01, 0, 0} give 0x0110 = 272. It reads offset through
        // offset + 3, which must lie inside the array.
        return ((bytes[offset + 3] & 0xff) << 24)
                | ((bytes[offset + 2] & 0xff) << 16)
                | ((bytes[offset + 1] & 0xff) << 8)
                | (bytes[offset] & 0xff);
    }

    /**
     * Tests whether this abstract path name is absolute. A path name is
     * absolute if its prefix is <code>"/"</code>.
     * 
     * @return <code>true</code> if this abstract path name is absolute,
     *         <code>false</code> otherwise.
     */
    public boolean isAbsolute() {
        // This tests the path as given, not the absolute path, so a File built from a relative
        // name reports false even though it resolves to an absolute location.
        return path.startsWith(ROOT_DIR_NAME);
    }

    // Creation, deletion and query of files

    /**
     * Tests whether the file denoted by this abstract path name is a directory.
     * 
     * @return <code>true</code> if and only if the file denoted by this abstract
     *         path name exists <em>and</em> is a directory;
     *         <code>false</code> otherwise.
     */
    public boolean isDirectory() {

        // are we a driver ?
        FileSystemDriver m = DSFile.getMountPoint(mountName);

        // yes
        if (m != null) {
            return m.isDirectory(mountNameRemainder);
        }
        // A second argument of 1 asks for a directory; isFile passes 0 to ask for a regular file.
        return isFileNative(nameBytes, 1);
    }

    /**
     * Tests whether the file denoted by this abstract path name is a normal
     * file. A file is <em>normal</em> if it is not a directory.
     * 
     * @return <code>true</code> if and only if the file denoted by this abstract
     *         path name exists <em>and</em> is a normal file;
     *         <code>false</code> otherwise.
     */
    public boolean isFile() {

        // are we a driver ?
        FileSystemDriver m = DSFile.getMountPoint(mountName);

        // yes
        if (m != null) {
            return m.isFile(mountNameRemainder);
        }

        return isFileNative(nameBytes, 0);
    }

    private static native boolean isFileNative(byte[] absPath, int fileOrDir);

    /**
     * Returns the time that the file denoted by this abstract path name was
     * last modified.
     * <p>
     * <code>java.io.File@lastModified()</code> will call as delegation if
     * configured.
     * 
     * @return A <code>long</code> value representing the time the file was last
     *         modified, measured in milliseconds since the epoch (00:00:00 GMT,
     *         January 1, 1970), or <code>0L</code> if the file does not exist or
     *         if an I/O error occurs.
     */
    public long lastModified() {
        long result = 0;

        FileSystemDriver m = DSFile.getMountPoint(mountName);

        /* if we're a driver call the mount point */
        if (m != null) {
            return m.lastModified(mountNameRemainder);
        }
        // The native value packs eight BCD bytes from high to low: year (two digits, counted from
        // 2000), month, day of month, day of week, hour, minute, second, and a last field counted
        // in 10 ms units (0 to 99). Each byte is cut through a signed byte, and bcdToInt masks it
        // back to 0-255.
        result = lastModifiedNative(nameBytes);

        // if we have no date just return it
        if (result == 0L) {
            return result;
        }

        // an RTC query result of 1024 means the raw value is returned as is
        if (getRTCNative(clockJunk) == 1024) {
            return result;
        }

        // convert the result into a date in milliseconds
        // get the date
        int year = (byte)(result >> 56);
        byte month = (byte)(result >> 48);
        byte dayOfMonth = (byte)(result >> 40);
        byte dayOfWeek = (byte)(result >> 32);
        int hourDigital = (byte)(result >> 24);
        boolean is12Hour = false;
        boolean isPM = false;
        byte hour24 = 0;
        byte minute = (byte)(result >> 16);
        byte second = (byte)(result >> 8);
        byte hundredths = (byte)result;
        long calendar;

        // convert and validate the data
        year = bcdToInt(year);

        month = (byte)bcdToInt(month);

        // An out-of-range field falls back to a default instead of failing: month and day to 1,
        // hour to 1 (12-hour) or 0 (24-hour), and minute, second and the last field to 0. The day
        // is checked only against 1-31, not against the length of its month.
        if (month < 1 || month > 12) {
            month = 1;
        }

        dayOfMonth = (byte)bcdToInt(dayOfMonth);

        if (dayOfMonth < 1 || dayOfMonth > 31) {
            dayOfMonth = 1;
        }

        dayOfWeek = (byte)bcdToInt(dayOfWeek);

        if (dayOfWeek < 1 || dayOfWeek > 7) {

            // don't care in calculations
            dayOfWeek = 1;
        }

        // determine 12 or 24 hr time
        hourDigital = hourDigital & 0xff;

        // is this 12 hour mode
        if (hourDigital > 127) {
            // Bit 7 of the hour byte selects 12-hour mode. In that mode bit 5 is the PM flag and
            // the low five bits hold the BCD hour 1-12. Example: 0xB1 is 11 PM, which becomes hour
            // 23 further down.
            is12Hour = true;

            if ((hourDigital & 0x20) == 0x20) {
                isPM = true;
            }

            hour24 = (byte)bcdToInt((byte)(hourDigital & 0x1F));

            if (hour24 < 1 || hour24 > 12) {
                hour24 = 1;
            }
        } else {

            // determine a 24 hour mode value
            hour24 = (byte)bcdToInt((byte)(hourDigital & 0x3f));

            // In 24-hour mode the low six bits hold the BCD hour 0-23.
            if (hour24 < 0 || hour24 > 23) {
                hour24 = 0;
            }

            if (hour24 < 12) {
                isPM = false;
            } else {
                isPM = true;
            }
        }

        // calculate the remaining fields
        minute = (byte)bcdToInt(minute);
        second = (byte)bcdToInt(second);
        hundredths = (byte)bcdToInt(hundredths);

        if (minute < 0 || minute > 59) {
            minute = 0;
        }

        if (second < 0 || second > 59) {
            second = 0;
        }

        if (hundredths < 0 || hundredths > 99) {
            hundredths = 0;
        }

        // determine if this is a leap year and the date is past February
        int realyear = year + 2000;
        boolean isLeapDay = false;

        // The current year's leap day only shifts dates from March on. Leap days of earlier years
        // come from the year term of the day count.
        if (month > 2) {
            if ((realyear % 4 == 0) && (realyear % 100 != 0)
                    || (realyear % 400 == 0)) {
                isLeapDay = true;
            }
        }

        // calculate the cumulative days to the start of the month
        int[] tempCumulDays = new int[12];
        // Days of a common year before the first of each month, indexed by month - 1; January
        // stays 0.
        tempCumulDays[1] = 31;
        tempCumulDays[2] = 59;
        tempCumulDays[3] = 90;
        tempCumulDays[4] = 120;
        tempCumulDays[5] = 151;
        tempCumulDays[6] = 181;
        tempCumulDays[7] = 212;
        tempCumulDays[8] = 243;
        tempCumulDays[9] = 273;
        tempCumulDays[10] = 304;
        tempCumulDays[11] = 334;

        // calculate the day
        calendar = 365 * (realyear - 1970) + ((realyear - 1969) >> 2);
        calendar = calendar + tempCumulDays[month - 1];
        // Example: 15 March 2004 is 12418 + 59 + 14, plus 1 below for the leap day, = 12492 days.
        calendar = calendar + dayOfMonth - 1;

        if (isLeapDay) {

            // add a day for this year
            calendar = calendar + 1;
        }

        // calendar is a long, so the millisecond product cannot overflow an int. No time-zone
        // offset is applied; the clock fields are counted as if they were UTC.
        result = (calendar * 24 * 60 * 60 * 1000);

        // add the time according to 12 or 24 hours
        if (is12Hour) {
            if (isPM) {

                // 12 PM stays 12, other PM hours get 12 added
                if (hour24 != 12) {
                    hour24 = (byte)(hour24 + 12);
                }
            } else if (hour24 == 12) {

                // 12 AM is midnight
                hour24 = 0;
            }
        }
        result = result + hour24 * 3600000L;

        // add the minutes, seconds and hundredths
        result = result + (minute * 60000L) + (second * 1000L)
                + (hundredths * 10L);

        return result;
    }

    /**
     * Reads the clock into the shared 8-byte buffer. Only the return value is used here.
     */
    private static native int getRTCNative(byte[] globalClockJunk);

    /**
     * Returns the length of the file denoted by this abstract path name.
     * 
     * @return The length, in bytes, of the file denoted by this abstract path
     *         name, or <code>0L</code> if the file does not exist.
     */
    public long length() {
        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.length(mountNameRemainder);
        }
        return length0Native(nameBytes);
    }

    private static native long length0Native(byte[] absPath);

    /**
     * Returns an array of strings naming the files and directories in the
     * directory denoted by this abstract path name.
     * 
     * @return An array of strings naming the files and directories in the
     *         directory denoted by this abstract path name. The array will be
     *         empty if the directory is empty. Returns <code>null</code> if this
     *         abstract path name does not denote a directory, or if an I/O error
     *         occurs.
     */
    public String[] list() {
        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.list(mountNameRemainder, TINIOS.getCurrentUID());
        }

        // A null result, meaning the path cannot be listed, is passed on to the caller.
        byte[] fileList = getListPointersNative(nameBytes,
                TINIOS.getCurrentUID());

        if (fileList == null) {
            return null;
        }

        // The native result packs 3-byte little-endian pointers, one per entry. Any bytes past the
        // last full triple are ignored.
        int len = fileList.length / 3;
        String[] retList = null;
        String[] mountPoints = null;
        int btmcnt = 0;

        // if we're in the root list then we need to first
        // get our list of mountPoints
        if (absolutePath.equals(ROOT_DIR_NAME)) {
            // In the root, the registered mount points are appended after the native entries.
            // Three files and two mounts give five names, with the mounts at indices 3 and 4.
            mountPoints = DSFile.getMountPoints();
            retList = new String[len + mountPoints.length];
            btmcnt = len;
        } else {
            retList = new String[len];
        }

        // This buffer is reused for each entry. getFileNameNative writes the name's offset at
        // bytes 0-3 and its length at bytes 4-7, but here the string starts exactly at that
        // offset, unlike in getAbsolutePath.
        byte[] nameAndLength = new byte[256];
        int loc;
        int point;
        for (int i = 0; i < len; i++) {

            point = i * 3;
            loc = (((fileList[2 + point] & 0xff) << 16)
                    | ((fileList[1 + point] & 0xff) << 8)
                    | (fileList[point] & 0xff));

            // get the name of the file
            getFileNameNative(loc, nameAndLength);

            // get the length of the string from the list
            int nbstart = intFromByteArray(nameAndLength, 0);
            int length = intFromByteArray(nameAndLength, 4);

            // make the string and put it in the list
            retList[i] = new String(nameAndLength, nbstart, length);
        }

        // append the mount points after the directory entries
        if (mountPoints != null) {
            for (int i = 0; i < mountPoints.length; i++) {
                retList[i + btmcnt] = mountPoints[i];
            }

            return retList;
        }
        return retList;
    }

    /**
     * Returns an array of strings naming the files and directories in the
     * directory denoted by this abstract path name that satisfy the specified
     * filter. The behavior of this method is the same as that of the
     * {@link #list} method, except that the strings in the returned array must
     * satisfy the filter. If the given <code>filter</code> is <code>null</code>
     * then all names are accepted. Otherwise, a name satisfies the filter if
     * and only if the value <code>true</code> results when the
     * {@link FilenameFilter#accept(File, String)} method of the filter is
     * invoked on this abstract path name and the name of a file or directory in
     * the directory that it denotes.
     * <p>
     * For this class this method is a wrapper call to the <code>list()</code>
     * method and a linear search through the returned array.
     * 
     * @param filter A filename filter
     * @return An array of strings naming the files and directories in the
     *         directory denoted by this abstract path name that were accepted by
     *         the given <code>filter</code>. The array will be empty if the
     *         directory is empty or if no names were accepted by the filter.
     *         Returns <code>null</code> if this abstract path name does not
     *         denote a directory, or if an I/O error occurs.
     */
    public String[] list(FilenameFilter filter) {
        String names[] = list();

        // A null filter returns list()'s own array unchanged, and a null listing stays null.
        if ((filter == null) || (names == null)) {
            return names;
        }

        // Two passes: first mark the accepted names, then copy them into an array of exactly that
        // size, keeping the listing order. The filter is called once per name.
        boolean[] accept = new boolean[names.length];
        int cnt = 0;

        // find which names we accept
        for (int j = 0; j < names.length; j++) {
            if (filter.accept(this, names[j])) {
                accept[j] = true;
                ++cnt;
            }
        }

        // copy the accepted names
        String[] retval = new String[cnt];
        int k = 0;

        for (int j = 0; j < accept.length; j++) {
            if (accept[j]) {
                retval[k++] = names[j];
            }
        }

        return retval;
    }

    /**
     * Creates the directory named by this abstract path name.
     * 
     * @return <code>true</code> if and only if the directory was created;
     *         <code>false</code> otherwise.
     */
    public boolean mkdir() {
        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.mkdir(mountNameRemainder, TINIOS.getCurrentUID());
        }

        return mkdirNative(nameBytes, TINIOS.getCurrentUID());
    }

    /**
     * Creates the directory named by this abstract path name, including any
     * necessary but nonexistent parent directories. Note that if this operation
     * fails it may have succeeded in creating some of the necessary parent
     * directories.
     * 
     * @return <code>true</code> if and only if the directory was created,
     *         along with all necessary parent directories; <code>false</code>
     *         otherwise.
     */
    public boolean mkdirs() {
        // Anything already at this path makes mkdirs() return false, since nothing was created.
        if (exists()) {
            return false;
        }

        if (mkdir()) {
            return true;
        }

        // The parents are created first and then this directory is tried again. If the parent
        // already exists, its mkdirs() returns false, so a failed first mkdir() with an existing
        // parent ends without a second attempt.
        String parent = getParent();

        return (parent != null)
                && ((new File(parent)).mkdirs() && mkdir());
    }

    /**
     * Open a <code>File</code> for random access.
     * <p>
     * <code>java.io.File@openRandomFD()</code> will call as delegation if
     * configured.
     * 
     * @return Returns a file descriptor.
     * @throws IOException - If the desired <code>File</code> is not (yet)
     *             accessible.
     */
    Object openRandomFD() throws IOException {

        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.openRandomFD(mountNameRemainder, TINIOS.getCurrentUID());
        }
        return openRandomFDNative(nameBytes, TINIOS.getCurrentUID());
    }

    /**
     * Native implementation for openRandomFD().
     * 
     * @param absPath the absolute path of the file
     * @param currentUID the current user ID
     * 
     * @return the native file handle
     */
    private static native Object openRandomFDNative(byte[] absPath,
            byte currentUID);

    /**
     * Open a <code>File</code> for reading.
     * <p>
     * <code>java.io.File@openReadingFD()</code> will call as delegation if
     * configured.
     * 
     * @return Returns a file descriptor.
     * @throws FileNotFoundException - If the desired <code>File</code> is not
     *             (yet) accessible.
     */
    Object openReadingFD() throws FileNotFoundException {

        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.openReadingFD(mountNameRemainder, TINIOS.getCurrentUID());
        }
        return openReadingFDNative(nameBytes, TINIOS.getCurrentUID());
    }

    private static native Object openReadingFDNative(byte[] absPath,
            byte currentUID);

    /**
     * Open a <code>File</code> for writing.
     * <p>
     * <code>java.io.File@openWritingFD()</code> will call as delegation if
     * configured.
     * 
     * @param append the value of <b>true</b> if data written should be appended
     *            to the end of the <b>File</b>.
     * @return Returns a file descriptor.
     * @throws IOException - If the desired <code>File</code> is not (yet)
     *             accessible.
     */
    Object openWritingFD(boolean append) throws IOException {
        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.openWritingFD(mountNameRemainder, append,
                    TINIOS.getCurrentUID());
        }
        return openWritingFDNative(nameBytes, append,
                TINIOS.getCurrentUID());
    }

    /**
     * Reads to the data byte array, starting at the array offset, up to length
     * bytes.
     * <p>
     * <code>java.io.File@readBytes(Object,byte[],int,int)</code> will call as
     * delegation if configured.
     * 
     * @param Object - The <code>File</code>'s internal handle to read from.
     * @param data - The byte array to fill from the stream.
     * @param offset - The starting position in the byte array.
     * @param length - The number of bytes to read.
     * @throws IOException - If the desired <code>File</code> is not (yet)
     *             readable.
     * @return Returns the number of bytes read or -1 if end of file.
     */
    int readBytes(Object fd, byte[] b, int off, int len) throws IOException {

        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.readBytes(fd, b, off, len);
        }
        return readBytesNative(fd, b, off, len);
    }

    static native int readBytesNative(Object fd, byte[] b, int off, int len);

    /**
     * Internal method for reading a file object from disk.
     * 
     * @param s the <code>ObjectInputStream</code> to read from.
     * 
     * @throws ClassNotFoundException if a class of a serialized object cannot
     *            be found.
     * @throws IOException if the object cannot be read from the specified
     *             stream <code>s</code>
     */
    private synchronized void readObject(ObjectInputStream s)
            throws ClassNotFoundException, IOException {

        // read the defaults
        s.defaultReadObject();

        // get the separator char from the stream
        char sc = s.readChar();

        // change the separators?
        if (sc != File.separatorChar) {

            // change the path
            path = path.replace(sc, File.separatorChar);
        }

        // initialize absolute path
        nameBytes = DSFile.buildAbsolutePath(null, path);
        // Transient fields come back null after deserialization, so this rebuilds absolutePath and
        // the mount fields through the same cache check the constructors use.
        getAbsolutePath();
    }

    private static native boolean renameNative(byte[] oldAbsPath,
            byte[] newAbsPath, byte currentUID);

    /**
     * Renames the file denoted by this abstract path name. Many aspects of the
     * behavior of this method are inherently platform-dependent: the rename
     * operation might not be able to move a file from one filesystem to another
     * or into a pre-existing directory, it may not be atomic, and it may not
     * succeed if a file with the destination abstract path name already exists.
     * The return value should always be checked to make sure that the rename
     * operation was successful.
     * 
     * @param dest the new filename.
     * @return <code>true</code> if the rename succeeded, else <code>false</code>.
     */
    public boolean renameTo(File dest) {
        FileSystemDriver m = DSFile.getMountPoint(mountName);
        // dest must not be null, because its mount name is read directly.
        FileSystemDriver d = DSFile.getMountPoint(dest.mountName);

        // can't rename across mounts
        if (m != d) {
            // Drivers are compared by reference, so a rename is only attempted within one driver
            // or when neither path is on a driver. A move between a driver and the native file
            // system returns false.
            return false;
        }

        if (m != null) {
            // The driver receives both paths relative to its mount.
            return m.rename(mountNameRemainder, dest.mountNameRemainder,
                    TINIOS.getCurrentUID());
        }

        return renameNative(nameBytes, dest.nameBytes,
                TINIOS.getCurrentUID());
    }

    /**
     * Sets the offset at which the next read or write occurs.
     * <p>
     * <code>java.io.File@seek(Object,long)</code> will call as delegation if
     * configured.
     * 
     * @param Object - The <code>File</code>'s internal handle.
     * @param long - The offset position within the stream.
     * @throws IOException - If an I/O error occurs or an attempt is made to
     *             position the stream at a negative offset.
     */
    void seek(Object fd, long pos) throws IOException {

        // A negative position is rejected before dispatch, for drivers and the native call alike.
        if (pos < 0) {
            throw new IOException();
        }

        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            m.seek(fd, pos);
        } else {
            // The native call takes an int, so on this path the position is narrowed to its low 32
            // bits.
            seekNative(fd, (int)pos);
        }
    }

    private static native void seekNative(Object fd, int pos);

    /**
     * set the path to a canonical path
     * 
     * @param parentPath the parent pathname, may be null
     * 
     * @param childPath the child pathname, must be non-null
     */
    private void setPath(String parentPath, String childPath) {

        // assume no parent path name
        if (parentPath == null) {
            // A null parent keeps the child exactly as given, relative or absolute.
            path = childPath;
        } else {

            // we have a parent path name, check for a trailing slash
            if (parentPath.endsWith(separator)) {

                // if the child starts with a slash, don't add one
                if (childPath.startsWith(separator)) {
                    // Exactly one separator joins parent and child. ("/a/", "/b"), ("/a/", "b"),
                    // ("/a", "/b") and ("/a", "b") all give "/a/b".
                    path = new StringBuffer(parentPath).append(
                            childPath.substring(1)).toString();
                } else {
                    path = new StringBuffer(parentPath).append(childPath)
                            .toString();
                }
            } else {

                // no trailing slash, so check for a leading slash
                if (childPath.startsWith(separator)) {
                    path = new StringBuffer(parentPath).append(childPath)
                            .toString();
                } else {
                    path = new StringBuffer(parentPath).append(separator)
                            .append(childPath).toString();
                }
            }
        }

        // got a weird case where we're not the root but we ended up
        // with a trailing slash
        if (!path.equals(ROOT_DIR_NAME) && path.endsWith(separator)) {
            // One trailing separator is dropped, so ("/a", "b/") gives "/a/b". The root itself is
            // kept, and so is the case where the child is exactly "/": ("/a", "/") keeps "/a/".
            if (!childPath.equals(ROOT_DIR_NAME)) {
                path = path.substring(0, path.length() - 1);
            }
        }
    }

    /**
     * Skips <code>amount</code> bytes on the defined stream.
     * <p>
     * <code>java.io.File@skipBytes(Object,long)</code> will call as delegation
     * if configured.
     * 
     * @param Object - The <code>File</code>'s internal handle to read from.
     * @param long - The number of bytes to skip in the file.
     * @throws IOException - If the desired <code>File</code> is not (yet)
     *             skippable.
     * @return Returns the number of bytes actually skipped.
     */
    long skipBytes(Object fd, long n) throws IOException {

        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            return m.skipBytes(fd, n);
        }
        // The native call takes an int count, so n is narrowed to its low 32 bits; the int result
        // widens back to a long.
        return skipBytesNative(fd, (int)n);

    }

    static native int skipBytesNative(Object fd, int amount);

    /**
     * Returns the pathname string of this abstract path name. This is just the
     * string returned by the
     * {@link #getPath} method.
     * 
     * @return The string form of this abstract path name.
     */
    public String toString() {
        return getPath();
    }

    /**
     * Write the specified array of bytes to the target.
     * <p>
     * <code>java.io.File@writeBytes(Object,byte[],int,int)</code> will call as
     * delegation if configured.
     * 
     * @param Object the <code>File</code>'s internal handle to write to.
     * @param b the array of bytes to write to the <code>File</code>'s internal
     *            handle.
     * @param off the offset within <code>byte</code> <code>b</code> at
     *            which to start writing the bytes.
     * @param len the number of bytes to write.
     * @exception IOException if the bytes cannot be written to the
     *                <code>File</code>'s internal handle.
     */
    void writeBytes(Object fd, byte[] b, int off, int len)
            throws IOException {

        FileSystemDriver m = DSFile.getMountPoint(mountName);

        if (m != null) {
            m.writeBytes(fd, b, off, len);
        } else {
            writeBytesNative(fd, b, off, len);
        }
    }

    static native void writeBytesNative(Object fd, byte[] b, int off, int len);

    /**
     * Internal method for writing a file object to disk.
     * 
     * @param s the <code>ObjectOutputStream</code> to write to.
     * 
     * @throws IOException if the object cannot be written to the specified
     *             stream <code>s</code>
     */
    private synchronized void writeObject(ObjectOutputStream s)
            throws IOException {

        // write the defaults
        s.defaultWriteObject();

        // write the separator char
        s.writeChar(File.separatorChar);
    }
}
