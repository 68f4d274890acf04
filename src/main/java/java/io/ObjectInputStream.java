/*
 * Rebuilds an object graph from a serialization stream: the header is checked first, then the
 * stream enters block mode for primitive data. readObject0 leaves block mode, dispatches on the
 * next type code and restores the mode afterwards. Class descriptors, arrays and ordinary objects
 * recurse back into it for nested values. Each new object takes the next slot of handles so
 * TC_REFERENCE entries can be resolved. curObj and curDesc name the object and class level whose
 * fields defaultReadObject reads. Primitive reads go through din, which calls back into read, so
 * they follow the block framing.
 */
package java.io;

import com.fenlavan.reflect.Tools;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Reads objects written by ObjectOutputStream.  In block mode the data
 * methods read the contents of data blocks and find the end of data at the
 * next object or end marker.  ObjectStreamClass reads class descriptors and
 * field values through the package members.
 */
public class ObjectInputStream extends InputStream
    implements ObjectInput, ObjectStreamConstants
{
    /**
     * Pushback lets peek and the type-code dispatch look at a byte and leave it for the next
     * reader; each step pushes back at most the one byte it read.
     */
    private PushbackInputStream in;
    /**
     * Wraps this stream, not in, so every primitive read passes through read and is cut at block
     * boundaries while block mode is on.
     */
    private DataInputStream din = new DataInputStream(this);
    private boolean blockMode = false;
    /** Bytes left in the current data block */
    private int blockLeft = 0;

    /** Objects read so far, by handle */
    private Vector handles = new Vector();

    /** The object and class level defaultReadObject reads */
    private Object curObj;
    private ObjectStreamClass curDesc;

    /**
     * The header is read before block mode is turned on, so the two shorts come straight from the
     * stream; a mismatch in either one rejects the stream.
     */
    public ObjectInputStream(InputStream in) throws IOException, StreamCorruptedException
    {
        this.in = new PushbackInputStream(in);
        if (readShort() != STREAM_MAGIC || readShort() != STREAM_VERSION)
            throw new StreamCorruptedException("invalid stream header");
        setBlockMode(true);
    }

    /** Sets block mode and returns the mode before. */
    boolean setBlockMode(boolean mode)
    {
        boolean old = blockMode;
        blockMode = mode;
        return old;
    }

    /** Gives obj the next handle, or takes one for it if unshared; returns the handle. */
    int updateHandle(Object obj, boolean unshared)
    {
        // An unshared object still takes a number, stored as null, so later handle numbers stay
        // aligned with the writer while readReference refuses any back reference to it.
        handles.addElement(unshared ? null : obj);
        return handles.size() - 1;
    }

    /**
     * Returns the next byte without consuming it, or -1 at end of stream, in which case nothing is
     * pushed back.
     */
    private int peek() throws IOException
    {
        int b = in.read();
        if (b >= 0)
            in.unread(b);
        return b;
    }

    /** Steps into the next data block; false if the data ends there. */
    private boolean nextBlock() throws IOException
    {
        // A zero-length block loops on to the next header. A short block carries a one-byte
        // unsigned length, a long one a big-endian int. Any other byte (an object, an end marker
        // or -1) ends the data and is left unread. For example, TC_BLOCKDATA followed by 0x05
        // gives blockLeft 5.
        while (blockLeft == 0)
        {
            int tc = peek();
            if (tc == TC_BLOCKDATA)
            {
                in.read();
                blockLeft = in.read();
            }
            else if (tc == TC_BLOCKDATALONG)
            {
                in.read();
                for (int i = 0; i < 4; i++)
                    blockLeft = (blockLeft << 8) | in.read();
            }
            else
                return false;
            // Catches end of stream inside a short header, where read gives -1, and long lengths
            // with the top bit set.
            if (blockLeft < 0)
                throw new StreamCorruptedException("invalid block length");
        }
        return true;
    }

    public int read() throws IOException
    {
        // Outside block mode bytes come straight through; in block mode -1 means the block data
        // has run out, not necessarily the stream.
        if (blockMode)
        {
            if (!nextBlock())
                return -1;
            blockLeft--;
        }
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (blockMode)
        {
            if (!nextBlock())
                return -1;
            // Clamping to blockLeft keeps one read from running into the next header, so a caller
            // may get fewer bytes than it asked for even when more blocks follow.
            len = Math.min(len, blockLeft);
        }
        int n = in.read(b, off, len);
        if (blockMode && n > 0)
            blockLeft -= n;
        return n;
    }

    public int available() throws IOException
    {
        // Only the rest of the current block is counted; the underlying stream is never asked.
        return blockMode ? blockLeft : 0;
    }

    public void close() throws IOException
    {
        in.close();
    }

    public final Object readObject() throws OptionalDataException, ClassNotFoundException, IOException
    {
        return readObject0(false);
    }

    Object readObject0(boolean unshared) throws ClassNotFoundException, IOException
    {
        // Unread primitive data ahead of an object is not skipped; it is reported as
        // OptionalDataException carrying the length left in the current block.
        if (blockMode && (blockLeft > 0 || nextBlock()))
            throw new OptionalDataException(blockLeft);
        // Object contents (tags, descriptors, strings and field values) are framed raw, so block
        // mode stays off for the whole read and is restored afterwards.
        boolean oldMode = setBlockMode(false);
        Object obj;
        int tc = in.read();
        switch (tc)
        {
            case TC_NULL:
                obj = null;
                break;
            case TC_REFERENCE:
                obj = readReference();
                break;
            case TC_STRING:
                // readUTF runs in non-block mode here and reads the two-byte length and the bytes
                // raw. The handle is taken after them, which matches the writer because nothing in
                // between takes one.
                obj = readUTF();
                updateHandle(obj, unshared);
                break;
            case TC_CLASS:
                ObjectStreamClass desc = readClassDesc(false);
                obj = (desc == null) ? null : desc.forClass();
                updateHandle(obj, unshared);
                break;
            case TC_CLASSDESC:
                // Pushed back so readClassDesc can dispatch on the same tag.
                in.unread(tc);
                obj = readClassDesc(false);
                break;
            case TC_ARRAY:
                obj = readArray(unshared);
                break;
            case TC_OBJECT:
                obj = readOrdinaryObject(unshared);
                break;
            case TC_ENDBLOCKDATA:
                // The marker is left in place so that skipCustomData, or a caller reading custom
                // data, can consume it; the exception reports that the custom data has ended.
                in.unread(tc);
                throw new OptionalDataException(true);
            case -1:
                throw new EOFException();
            default:
                throw new StreamCorruptedException("invalid type code: " + tc);
        }
        setBlockMode(oldMode);
        return obj;
    }

    private Object readReference() throws IOException
    {
        // Wire handles start at baseWireHandle; for example, baseWireHandle + 2 names the third
        // object read.
        int h = readInt() - baseWireHandle;
        if (h < 0 || h >= handles.size())
            throw new StreamCorruptedException("invalid handle value: " + h);
        Object obj = handles.elementAt(h);
        if (obj == null)
            throw new InvalidObjectException("cannot read back reference to unshared object");
        return obj;
    }

    /** Reads a class descriptor (or null); with local set, one whose class is known here. */
    private ObjectStreamClass readClassDesc(boolean local) throws IOException, ClassNotFoundException
    {
        ObjectStreamClass desc;
        int tc = in.read();
        if (tc == TC_NULL)
            return null;
        else if (tc == TC_REFERENCE)
            desc = (ObjectStreamClass)readReference();
        else if (tc == TC_CLASSDESC)
        {
            desc = new ObjectStreamClass();
            desc.readDescriptor(this);
            // The class must be loadable here; otherwise the ClassNotFoundException from
            // Class.forName ends the read before the rest of the descriptor is consumed.
            desc.clazz = Class.forName(desc.name);
            // Class annotations sit between a descriptor and its superclass descriptor, and they
            // are discarded.
            skipCustomData();
            // Superclass descriptors follow recursively until TC_NULL or a reference.
            desc.superDesc = readClassDesc(false);
            if (desc.findLocalClassDesc())
                desc.isCompatible();
        }
        else
            throw new StreamCorruptedException("invalid class descriptor: " + tc);
        // Arrays and ordinary objects pass local, since they need a matching local class to build
        // an instance.
        if (local && desc.localDesc == null)
            throw new InvalidClassException(desc.name, "class invalid for deserialization");
        return desc;
    }

    /** Skips data blocks and objects up to and over the next end marker. */
    private void skipCustomData() throws IOException, ClassNotFoundException
    {
        // Drains every data block, reads and discards any object found between blocks, and stops
        // at the end marker, which the read below consumes. At end of stream peek gives -1, so
        // readObject0 throws EOFException and the loop cannot spin.
        boolean oldMode = setBlockMode(true);
        for (;;)
        {
            while (read() >= 0)
                ;
            if (peek() == TC_ENDBLOCKDATA)
                break;
            setBlockMode(false);
            readObject0(false);
            setBlockMode(true);
        }
        in.read();
        setBlockMode(oldMode);
    }

    private Object readArray(boolean unshared) throws IOException, ClassNotFoundException
    {
        ObjectStreamClass desc = readClassDesc(true);
        int len = readInt();
        // The handle is taken before the elements so that an element can refer back to the array
        // itself.
        Object array = Array.newInstance(desc.clazz.getComponentType(), len);
        updateHandle(array, unshared);
        // Array class names start with '[' followed by the element code. "[I" gives 'I', while
        // "[Ljava.lang.String;" and "[[I" give 'L' and '[' and fall through to readObject0.
        char type = desc.name.charAt(1);
        for (int i = 0; i < len; i++)
        {
            switch (type)
            {
                case 'Z': Array.setBoolean(array, i, readBoolean()); break;
                case 'B': Array.setByte(array, i, readByte()); break;
                case 'C': Array.setChar(array, i, readChar()); break;
                case 'S': Array.setShort(array, i, readShort()); break;
                case 'I': Array.setInt(array, i, readInt()); break;
                case 'J': Array.setLong(array, i, readLong()); break;
                case 'F': Array.setFloat(array, i, readFloat()); break;
                case 'D': Array.setDouble(array, i, readDouble()); break;
                default: Array.set(array, i, readObject0(false));
            }
        }
        return array;
    }

    private Object readOrdinaryObject(boolean unshared) throws IOException, ClassNotFoundException
    {
        ObjectStreamClass desc = readClassDesc(true);
        ObjectStreamClass local = desc.localDesc;
        // The object is made without a constructor of its own serializable
        // classes: only the no-arg constructor of the first class that is not
        // serializable runs (of the class itself if it is Externalizable).
        if (local.noArgNum == -1)
            throw new InvalidClassException(desc.name, "no valid constructor");
        // The instance is allocated without running constructors. The recorded no-arg constructor
        // is then run on it through Tools.invoke0, with the object passed as an int.
        Object obj = Tools.allocateClass(desc.clazz);
        Tools.invoke0(local.noArgCNum, local.noArgNum, new int[] { (int)Tools.obj2long(obj) });
        // Registered before its fields are read, so cycles that lead back to this object resolve.
        int handle = updateHandle(obj, unshared);

        // Saved so that a readObject method which reads nested objects finds its own level again
        // afterwards.
        Object oldObj = curObj;
        ObjectStreamClass oldDesc = curDesc;
        if ((desc.descFlag & SC_EXTERNALIZABLE) != 0)
        {
            // Whether the external data sits in blocks comes from the stream's descriptor flags;
            // if it does, any block data left unread and the end marker are skipped after
            // readExternal.
            boolean blocked = (desc.descFlag & SC_BLOCK_DATA) != 0;
            setBlockMode(blocked);
            ((Externalizable)obj).readExternal(this);
            if (blocked)
                skipCustomData();
        }
        else
        {
            // Class levels from the topmost serializable superclass down.
            Vector levels = new Vector();
            // Inserting at the front gives top-down order: for C extends B extends A, levels holds
            // A, B, C.
            for (ObjectStreamClass d = desc; d != null; d = d.superDesc)
                levels.insertElementAt(d, 0);
            for (int i = 0; i < levels.size(); i++)
            {
                ObjectStreamClass d = (ObjectStreamClass)levels.elementAt(i);
                // Set for every level so that defaultReadObject, called inside a readObject
                // method, reads that level's fields.
                curObj = obj;
                curDesc = d;
                // The local class's readObject method runs in block mode; levels without one read
                // their declared fields directly.
                if (d.localDesc != null && d.localDesc.readObjectNum != -1)
                {
                    setBlockMode(true);
                    d.localDesc.invoke1(new Object[] { obj, this }, ObjectStreamClass.INVOKE_READ_METHOD);
                }
                else
                    d.readObjectStreamField(this, obj);
                // data a writeObject method wrote past what was read
                if (d.writeObjectNum != -1)
                    skipCustomData();
                // Each level starts in non-block mode.
                setBlockMode(false);
            }
        }
        setBlockMode(false);
        curObj = oldObj;
        curDesc = oldDesc;

        // readResolve is taken from the local class. Its result replaces the handle entry so later
        // references get the replacement, while an unshared entry stays null.
        if (local.readResolveNum != -1)
        {
            obj = local.invoke0(obj, ObjectStreamClass.INVOKE_READRESOLVE_METHOD);
            if (!unshared)
                handles.setElementAt(obj, handle);
        }
        return obj;
    }

    /**
     * Reads the serializable fields of the object whose readObject method is
     * running.
     */
    public void defaultReadObject() throws IOException, ClassNotFoundException
    {
        // curObj is null unless some class level's fields are being read, because it is restored
        // on leaving each object.
        if (curObj == null)
            throw new NotActiveException("not in call to readObject");
        curDesc.readObjectStreamField(this, curObj);
    }

    /**
     * All data methods go through din, so in block mode they read only block contents, and an
     * EOFException marks the end of the custom data.
     */
    public void readFully(byte[] b) throws IOException { din.readFully(b); }
    public void readFully(byte[] b, int off, int len) throws IOException { din.readFully(b, off, len); }
    public int skipBytes(int n) throws IOException { return din.skipBytes(n); }
    public boolean readBoolean() throws IOException { return din.readBoolean(); }
    public byte readByte() throws IOException { return din.readByte(); }
    public int readUnsignedByte() throws IOException { return din.readUnsignedByte(); }
    public short readShort() throws IOException { return din.readShort(); }
    public int readUnsignedShort() throws IOException { return din.readUnsignedShort(); }
    public char readChar() throws IOException { return din.readChar(); }
    public int readInt() throws IOException { return din.readInt(); }
    public long readLong() throws IOException { return din.readLong(); }
    public float readFloat() throws IOException { return din.readFloat(); }
    public double readDouble() throws IOException { return din.readDouble(); }
    public String readLine() throws IOException { return din.readLine(); }
    public String readUTF() throws IOException { return din.readUTF(); }
}
