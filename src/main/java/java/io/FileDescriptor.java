package java.io;

/**
 * The board's file descriptor. It holds the handle a File opened (fd) and that File, which
 * reads through the handle. The standard descriptors in, out and err hold no handle and are told
 * apart by specialType (0, 1 and 2); FileInputStream reads standard input for specialType 0.
 */
public final class FileDescriptor
{
    /** The standard input descriptor. */
    public static final FileDescriptor in = new FileDescriptor(0);

    /** The standard output descriptor. */
    public static final FileDescriptor out = new FileDescriptor(1);

    /** The standard error descriptor. */
    public static final FileDescriptor err = new FileDescriptor(2);

    /** The File's internal handle, null for a standard descriptor. */
    Object fd;

    /** The File that opened fd. */
    File file;

    /** For a descriptor without a handle: 0 standard input, 1 standard output, 2 standard error. */
    int specialType;

    private FileDescriptor(int specialType)
    {
        // fd and file stay null; specialType alone tells which standard stream this is.
        this.specialType = specialType;
    }

    FileDescriptor(Object fd, File file)
    {
        // specialType keeps its default 0 here, the same value as standard input; only the
        // non-null fd tells the two apart.
        this.fd = fd;
        this.file = file;
    }
}
