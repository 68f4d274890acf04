package com.fenlavan.system.classloader;

import com.fenlavan.system.ArrayUtils;

/**
 * A class holding information about a specific code attribute.
 */
public class CodeAttribute
{
  public int start = 0;
  public int length;

  /**
   * The constant pool offsets of the classes of
   * the exceptions caught by the method.
   */
  public int exceptions[];

  public CodeAttribute(byte[] class_file, int index, int[] cp_indexes)
  {
    // Name index (2), length (4), max_stack (2), max_locals (2) and code_length (4) take 14 bytes
    // before the bytecode.
    start = index + 14; //start of bytecodes
    length = ArrayUtils.getInt(class_file, index+10);
    // This is written as start > class_file.length - length so that a large length cannot overflow
    // the sum.
    if(length < 0 || start < 0 || start > class_file.length - length)
      throw new ClassFormatError("Code length out of range: "+length);

    //store the low bytes of max_stack and max_locals over the code length
    class_file[index+10] = class_file[index+7];
    class_file[index+11] = class_file[index+9];

    //get the exceptions
    int asize = 14+length+index;
    int excnum = ArrayUtils.getShort(class_file, asize);
    exceptions = new int[excnum];
    for(int i = 0; i < excnum; i++) {
      // Entries start 2 bytes after the count and are 8 bytes long with catch_type last, so each
      // +8 lands on the next catch_type.
      asize+=8; //move to the catch type of the next entry
      short class_index = ArrayUtils.getShort(class_file, asize);
      // catch_type 0 catches everything, and its slot stays 0.
      if(class_index != 0)
        exceptions[i] = cp_indexes[class_index-1];
    }
  }

  /**
   * Translate the codes in this method to reflect the
   * correct entries in the constant pool.
   *
   * @return Size of the method and its attributes.
   */
  public int translateCPRefs(int cp_indexes[], byte[] class_file)
  {
    translateConstantPoolReferences(class_file, start, cp_indexes, length);
    // Example: 20 bytes of code and 2 handlers give 6+20+16 = 42.
    return 6+length+exceptions.length*8;
  }

  ///searches through code looking for constant pool variables
	///and replaces them with direct constant pool indexes
	private static native void translateConstantPoolReferences(final byte[] myfile,
														   final int start, final int[] cp_indexes, final int length);
}
