package com.fenlavan.system.classloader;

import com.fenlavan.system.ArrayUtils;

/**
 * Builds the field and method entry tables of a class being defined, and
 * gathers the "name:descriptor" strings those entries point at.  The VM
 * reads the names of the class's fields and methods for reflection from the
 * heap, which the class loader copies out and registers with
 * TINIClassLoader.addTrashHeap.
 * <p>
 * Each string in the heap is a 2-byte length and its bytes.  A field entry
 * is 7 bytes: field number (2), access flags (1), constant pool index of its
 * ConstantValue or 0 (2) and heap offset of its name (2).  A method entry is
 * 7 bytes: method number (2), access flags (2), heap offset of its name (2)
 * and its count of argument words (1).
 */
public class TrashHeap
{
  /** The strings gathered, sizeOfHeap bytes of them. */
  public byte[] HEAP = new byte[256];
  public int sizeOfHeap = 0;

  /** The size of an entry of either table. */
  public static final int ENTRY_SIZE = 7;

  /**
   * Returns the VM's number (newarray type code) for a primitive
   * descriptor character, or -1 if it names no primitive.
   */
  public static int primType(char c)
  {
    switch (c)
    {
      case 'Z': return 4;
      case 'C': return 5;
      case 'F': return 6;
      case 'D': return 7;
      case 'B': return 8;
      case 'S': return 9;
      case 'I': return 10;
      case 'J': return 11;
    }
    return -1;
  }

  /** Adds a string to the heap; returns its offset. */
  private int addString(String s)
  {
    byte[] b = s.getBytes();
    int pos = sizeOfHeap;
    if (pos + 2 + b.length > HEAP.length)
    {
      // Grows to twice the size needed; e.g. with 250 bytes used, adding a 10-byte string needs
      // 262 and the heap becomes 524 bytes.
      byte[] bigger = new byte[(pos + 2 + b.length) * 2];
      System.arraycopy(HEAP, 0, bigger, 0, pos);
      HEAP = bigger;
    }
    // The 2-byte length comes first and the returned offset points at it; e.g. "a:I" added at 0
    // fills bytes 0 to 4 and the next string starts at 5.
    ArrayUtils.setShort(HEAP, pos, (short)b.length);
    System.arraycopy(b, 0, HEAP, pos + 2, b.length);
    sizeOfHeap = pos + 2 + b.length;
    return pos;
  }

  /**
   * Writes the field entry table of the class at dest[pos].
   * @param cp_lookup_table maps class file pool indexes to the class's pool
   * @return the number of bytes written
   */
  public int createFieldEntryTable(Class_File cfile, int[] cp_lookup_table, byte[] dest, int pos)
  {
    InfoStructure[] fields = cfile.fields;
    for (int i = 0; i < fields.length; i++, pos += ENTRY_SIZE)
    {
      InfoStructure f = fields[i];
      ArrayUtils.setShort(dest, pos, (short)f.number);
      dest[pos + 2] = (byte)f.flags;
      // A field without a ConstantValue has constant -1 and stores 0; otherwise the class file
      // index is mapped into the class's own pool.
      ArrayUtils.setShort(dest, pos + 3, (short)(f.constant == -1 ? 0 : cp_lookup_table[f.constant]));
      // Each entry appends its name again; equal names are never shared in the heap.
      ArrayUtils.setShort(dest, pos + 5, (short)addString(f.name));
    }
    // Computed from the count alone; the caller advances its own offset by this amount.
    return fields.length * ENTRY_SIZE;
  }

  /**
   * Writes the method entry table of the class at dest[pos].
   * @return the number of bytes written
   */
  public int createMethodEntryTable(Class_File cfile, byte[] dest, int pos)
  {
    InfoStructure[] methods = cfile.methods;
    for (int i = 0; i < methods.length; i++, pos += ENTRY_SIZE)
    {
      InfoStructure m = methods[i];
      ArrayUtils.setShort(dest, pos, (short)m.number);
      ArrayUtils.setShort(dest, pos + 2, (short)m.flags);
      ArrayUtils.setShort(dest, pos + 4, (short)addString(m.name));
      // The argument word count comes from the same "name:descriptor" string and must fit one
      // byte.
      dest[pos + 6] = (byte)Class_File.countNargs(m.name);
    }
    return methods.length * ENTRY_SIZE;
  }
}
