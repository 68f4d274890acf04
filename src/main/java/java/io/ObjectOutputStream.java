/*
 * Writes an object graph in the serialization stream format: the header goes out raw, then the
 * stream enters block mode for primitive data. writeObject0 leaves block mode and writes a
 * reference for any object already in the identity hash table. Otherwise it dispatches on the
 * object's kind, recursing for descriptors, array elements and fields. Bytes collect in curBuf
 * until drain writes them, framed as a data block when block mode is on, and every mode switch
 * drains first. curObj and curDesc mark the level defaultWriteObject writes, and they are saved on
 * status around each writeObject.
 */
package java.io;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Writes objects in the serialization stream format.  Data is gathered in
 * <code>curBuf</code>; in block mode it leaves as data blocks, otherwise as it
 * is.  ObjectStreamClass writes class descriptors and field values through
 * the package members.
 */
public class ObjectOutputStream extends OutputStream
    implements ObjectOutput, ObjectStreamConstants
{
    private OutputStream out;
    /**
     * Wraps this stream, so primitive writes are buffered in curBuf and framed by the current
     * mode.
     */
    private DataOutputStream dout = new DataOutputStream(this);

    /** Bytes not yet sent, curCnt of them */
    byte[] curBuf = new byte[1024];
    int curCnt = 0;
    private boolean blockMode = false;

    /** Protocol version written by ObjectStreamClass.writeDescriptor */
    int protocolVersion = PROTOCOL_VERSION_2;

    /** Objects written so far and their handles, hashed by identity */
    private Object[] hObjs = new Object[64];
    /**
     * Parallel arrays: hNums[i] is the handle of hObjs[i], and an empty slot in hObjs ends a
     * probe.
     */
    private int[] hNums = new int[64];
    /**
     * Counts every handle given out, including unshared ones that have no table entry.
     */
    private int nextHandle = 0;

    /** The object and class level defaultWriteObject writes, and saved ones */
    private Object curObj;
    private ObjectStreamClass curDesc;
    private Vector status = new Vector();

    public ObjectOutputStream(OutputStream out) throws IOException
    {
        this.out = out;
        // Written in non-block mode, so setBlockMode(true) below drains them as plain bytes before
        // block mode begins.
        writeShort(STREAM_MAGIC);
        writeShort(STREAM_VERSION);
        setBlockMode(true);
    }

    public void useProtocolVersion(int version) throws IOException
    {
        if (version != PROTOCOL_VERSION_1 && version != PROTOCOL_VERSION_2)
            throw new IllegalArgumentException("unknown version: " + version);
        protocolVersion = version;
    }

    /**
     * Sets block mode and returns the mode before; data gathered under the old
     * mode is sent first.
     */
    boolean setBlockMode(boolean mode) throws IOException
    {
        boolean old = blockMode;
        // Draining before the switch keeps bytes under the mode they were written in. For example,
        // ten bytes written in block mode followed by a switch to false go out as TC_BLOCKDATA, 10
        // and the ten bytes.
        if (old != mode)
        {
            drain();
            blockMode = mode;
        }
        return old;
    }

    /** Makes room for n bytes in curBuf at curCnt. */
    void checkBuffer(int n) throws IOException
    {
        // Only a full drain frees space, so n must not exceed curBuf.length; the callers here ask
        // for 1.
        if (curCnt + n > curBuf.length)
            drain();
    }

    private void drain() throws IOException
    {
        if (curCnt == 0)
            return;
        if (blockMode)
        {
            // With a 1024-byte buffer a drain is at most 1024 bytes: up to 255 bytes take the
            // one-byte length, and 256 to 1024 take the four-byte form.
            if (curCnt <= 0xFF)
            {
                out.write(TC_BLOCKDATA);
                out.write(curCnt);
            }
            else
            {
                out.write(TC_BLOCKDATALONG);
                // Written straight to out, so the length does not pass through curBuf.
                new DataOutputStream(out).writeInt(curCnt);
            }
        }
        out.write(curBuf, 0, curCnt);
        curCnt = 0;
    }

    /** Gives obj the next handle. */
    void updateHandle(Object obj)
    {
        // The table is kept at most half full so probes stay short and isRepeated always meets an
        // empty slot; for example, 64 slots grow to 128 when the 33rd handle arrives. Entries are
        // rehashed because the slot depends on the array length.
        if (nextHandle * 2 >= hObjs.length)
        {
            Object[] objs = hObjs;
            int[] nums = hNums;
            hObjs = new Object[objs.length * 2];
            hNums = new int[objs.length * 2];
            for (int i = 0; i < objs.length; i++)
                if (objs[i] != null)
                    put(objs[i], nums[i]);
        }
        put(obj, nextHandle++);
    }

    private void put(Object obj, int handle)
    {
        // Masking drops the sign bit so the remainder is a valid index; collisions probe linearly.
        int i = (System.identityHashCode(obj) & 0x7FFFFFFF) % hObjs.length;
        while (hObjs[i] != null)
            i = (i + 1) % hObjs.length;
        hObjs[i] = obj;
        hNums[i] = handle;
    }

    /**
     * If obj was written before, writes a reference to it and returns true.
     */
    boolean isRepeated(Object obj) throws IOException
    {
        // Lookup is by identity, so objects that are equal but distinct get their own handles.
        int i = (System.identityHashCode(obj) & 0x7FFFFFFF) % hObjs.length;
        for (; hObjs[i] != null; i = (i + 1) % hObjs.length)
        {
            if (hObjs[i] == obj)
            {
                write(TC_REFERENCE);
                // Handle numbers start at 0 and go out offset by baseWireHandle, which the reader
                // subtracts.
                writeInt(baseWireHandle + hNums[i]);
                return true;
            }
        }
        return false;
    }

    void encodeString(String s) throws IOException
    {
        write(TC_STRING);
        // The handle is taken before the text, matching the reader, which registers the string
        // right after reading it with no handle taken in between. writeUTF limits the encoded
        // string to 65535 bytes.
        updateHandle(s);
        writeUTF(s);
    }

    /** Keeps the object and class level of defaultWriteObject over a nested write. */
    void saveStatus()
    {
        // Pushed as a pair and popped in reverse order by restoreStatus, so the calls must be
        // balanced.
        status.addElement(curObj);
        status.addElement(curDesc);
    }

    void restoreStatus()
    {
        int n = status.size();
        curDesc = (ObjectStreamClass)status.elementAt(n - 1);
        curObj = status.elementAt(n - 2);
        status.setSize(n - 2);
    }

    public final void writeObject(Object obj) throws IOException
    {
        // Without this, a writeObject called from inside a class's writeObject method would leave
        // curObj and curDesc pointing at the nested object, and a later defaultWriteObject would
        // write the wrong level.
        saveStatus();
        writeObject0(obj, false);
        restoreStatus();
    }

    void writeObject0(Object obj, boolean unshared) throws IOException
    {
        // Pending primitive data is drained as a block first, since type codes and object contents
        // are written raw.
        boolean oldMode = setBlockMode(false);
        // An unshared object skips the lookup and is always written in full; for a repeated one,
        // isRepeated has already written the reference.
        if (obj != null && (unshared || !isRepeated(obj)))
        {
            ObjectStreamClass desc = ObjectStreamClass.lookup(obj.getClass());
            if (desc != null && desc.writeReplaceNum != -1)
            {
                // The replacement is written in place of the original, and its own class decides
                // how; a null replacement writes TC_NULL.
                obj = desc.invoke0(obj, ObjectStreamClass.INVOKE_REPLACE_METHOD);
                desc = (obj == null) ? null : ObjectStreamClass.lookup(obj.getClass());
            }
            if (obj == null)
                write(TC_NULL);
            else if (obj instanceof String)
                encodeString((String)obj);
            else if (obj instanceof Class)
            {
                // a class that is not serializable still has its (cached) descriptor
                write(TC_CLASS);
                desc = ObjectStreamClass.lookup((Class)obj);
                writeClassDesc(desc != null ? desc : ObjectStreamClass.getDescFromCache((Class)obj));
                // The class object takes its handle after its descriptor, as the reader adds it
                // after readClassDesc.
                newHandle(obj, unshared);
            }
            else if (obj instanceof ObjectStreamClass)
                writeClassDesc((ObjectStreamClass)obj);
            else if (obj.getClass().isArray())
                writeArray(obj, desc, unshared);
            else if (desc == null)
                throw new NotSerializableException(obj.getClass().getName());
            else
                writeOrdinaryObject(obj, desc, unshared);
        }
        else if (obj == null)
            write(TC_NULL);
        setBlockMode(oldMode);
    }

    /**
     * The reader stores null for an unshared handle, so the numbers on both sides stay equal.
     */
    private void newHandle(Object obj, boolean unshared)
    {
        // An unshared object takes a handle number but can never be referred to.
        if (unshared)
            nextHandle++;
        else
            updateHandle(obj);
    }

    private void writeClassDesc(ObjectStreamClass desc) throws IOException
    {
        // A new descriptor ends with TC_ENDBLOCKDATA, which the reader's skipCustomData consumes
        // as the end of the class annotations. The superclass chain follows until a null or
        // repeated descriptor.
        if (desc == null)
            write(TC_NULL);
        else if (!isRepeated(desc))
        {
            write(TC_CLASSDESC);
            desc.writeDescriptor(this);
            // no class annotations
            write(TC_ENDBLOCKDATA);
            writeClassDesc(desc.superDesc);
        }
    }

    private void writeArray(Object array, ObjectStreamClass desc, boolean unshared) throws IOException
    {
        write(TC_ARRAY);
        writeClassDesc(desc);
        // The handle is taken before the elements so an element can refer to the array; the reader
        // also takes it before reading the elements.
        newHandle(array, unshared);
        int len = Array.getLength(array);
        writeInt(len);
        // The second character of the array class name picks the element code. Object elements and
        // nested arrays go through writeObject0, each with its own reference check.
        char type = desc.name.charAt(1);
        for (int i = 0; i < len; i++)
        {
            switch (type)
            {
                case 'Z': writeBoolean(Array.getBoolean(array, i)); break;
                case 'B': writeByte(Array.getByte(array, i)); break;
                case 'C': writeChar(Array.getChar(array, i)); break;
                case 'S': writeShort(Array.getShort(array, i)); break;
                case 'I': writeInt(Array.getInt(array, i)); break;
                case 'J': writeLong(Array.getLong(array, i)); break;
                case 'F': writeFloat(Array.getFloat(array, i)); break;
                case 'D': writeDouble(Array.getDouble(array, i)); break;
                default: writeObject0(Array.get(array, i), false);
            }
        }
    }

    private void writeOrdinaryObject(Object obj, ObjectStreamClass desc, boolean unshared) throws IOException
    {
        write(TC_OBJECT);
        writeClassDesc(desc);
        newHandle(obj, unshared);
        if ((desc.descFlag & SC_EXTERNALIZABLE) != 0)
        {
            // Version 1 writes external data as it is, version 2 in blocks ended by a marker.
            boolean blocked = protocolVersion == PROTOCOL_VERSION_2;
            setBlockMode(blocked);
            ((Externalizable)obj).writeExternal(this);
            // Turning block mode off drains the last block, so the end marker follows the data.
            setBlockMode(false);
            if (blocked)
                write(TC_ENDBLOCKDATA);
            return;
        }
        // Class levels from the topmost serializable superclass down.
        Vector levels = new Vector();
        // Front insertion lists the levels from the topmost serializable class down, the same
        // order the reader walks.
        for (ObjectStreamClass d = desc; d != null; d = d.superDesc)
            levels.insertElementAt(d, 0);
        for (int i = 0; i < levels.size(); i++)
        {
            ObjectStreamClass d = (ObjectStreamClass)levels.elementAt(i);
            // Set for each level so that defaultWriteObject, inside that level's writeObject,
            // writes this level's fields.
            curObj = obj;
            curDesc = d;
            if (d.writeObjectNum != -1)
            {
                // Custom data goes in blocks and is closed by the marker once the last block is
                // drained; the reader skips anything its side leaves unread up to that marker.
                setBlockMode(true);
                d.invoke1(new Object[] { obj, this }, ObjectStreamClass.INVOKE_WRITE_METHOD);
                setBlockMode(false);
                write(TC_ENDBLOCKDATA);
            }
            else
                d.writeObjectStreamField(this, obj);
        }
    }

    /**
     * Writes the serializable fields of the object whose writeObject method
     * is running.
     */
    public void defaultWriteObject() throws IOException
    {
        // curObj is null until a class level is being written, and writeObject restores the saved
        // value afterwards.
        if (curObj == null)
            throw new NotActiveException("not in call to writeObject");
        curDesc.writeObjectStreamField(this, curObj);
    }

    public void write(int b) throws IOException
    {
        checkBuffer(1);
        curBuf[curCnt++] = (byte)b;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            // checkBuffer(1) drains only when curBuf is full, so a large write goes out in
            // buffer-sized pieces. With curCnt 1000 and len 100, 24 bytes fill the buffer, a drain
            // sends 1024 bytes, and the remaining 76 are copied.
            checkBuffer(1);
            int n = Math.min(len, curBuf.length - curCnt);
            System.arraycopy(b, off, curBuf, curCnt, n);
            curCnt += n;
            off += n;
            len -= n;
        }
    }

    public void flush() throws IOException
    {
        // In block mode pending bytes leave as a block, so data written before a flush never
        // merges with later data into one block.
        drain();
        out.flush();
    }

    public void close() throws IOException
    {
        flush();
        out.close();
    }

    /**
     * Each of these goes through dout to write, so it is buffered and block-framed like any other
     * data.
     */
    public void writeBoolean(boolean v) throws IOException { dout.writeBoolean(v); }
    public void writeByte(int v) throws IOException { dout.writeByte(v); }
    public void writeShort(int v) throws IOException { dout.writeShort(v); }
    public void writeChar(int v) throws IOException { dout.writeChar(v); }
    public void writeInt(int v) throws IOException { dout.writeInt(v); }
    public void writeLong(long v) throws IOException { dout.writeLong(v); }
    public void writeFloat(float v) throws IOException { dout.writeFloat(v); }
    public void writeDouble(double v) throws IOException { dout.writeDouble(v); }
    public void writeBytes(String s) throws IOException { dout.writeBytes(s); }
    public void writeChars(String s) throws IOException { dout.writeChars(s); }
    public void writeUTF(String s) throws IOException { dout.writeUTF(s); }
}
