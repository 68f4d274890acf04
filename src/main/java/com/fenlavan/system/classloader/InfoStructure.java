package com.fenlavan.system.classloader;

import com.fenlavan.system.ArrayUtils;

///A class holding information about methods and fields.
public class InfoStructure
{
  public static final int STATIC = 0x0008;
  public static final int PRIVATE = 0x0002;
	public static final int NATIVE = 0x0100;
	public static final int SYNCHRONIZED = 0x0020;

  public int constant = -1;
	public int flags;
	public int name_index = 0;
	public int descriptor_index = 0;
  public String name;
  public CodeAttribute code;

	/**
	 * The number of this method or field.
	 */
  public int number = -1;

  public int next = 0;

  public InfoStructure(byte[] cbytes, int offset, Class_File root) {
    // access_flags, name_index, descriptor_index and the attribute count are two bytes each.
    flags = ArrayUtils.getShort(cbytes, offset);
    offset+=2;
    name_index = ArrayUtils.getShort(cbytes, offset);
    offset+=2;
    descriptor_index = ArrayUtils.getShort(cbytes, offset);
    offset+=2;
    
		{ //name blocking
    name = root.readUTF(name_index)+":"+root.readUTF(descriptor_index);
    //now we replace the index with the actual offsets of the utf8 strings
    name_index = root.cp_indexes[name_index-1];
    descriptor_index = root.cp_indexes[descriptor_index-1];
    }

    int acount = ArrayUtils.getShort(cbytes, offset);
    offset+=2;

    //if this is true, we need a code attribute
    boolean method = (root.fields == null? false:true);

    while(acount != 0) {
      acount--;

			{ //codename blocking
			// This skips the Utf8 tag and length to reach the attribute name's bytes.
			int cname = root.cp_indexes[ArrayUtils.getShort(cbytes, offset)-1]+3;

      if(method) {
				// The attribute name is matched by its first four raw bytes.
				if(ArrayUtils.getInt(cbytes, cname) == 1131373669)
	        code = new CodeAttribute(cbytes, offset, root.cp_indexes);
			}
			else if(ArrayUtils.getLong(cbytes, cname) == 4859223956518956660L
					&& ArrayUtils.getInt(cbytes, cname+8) == 1449225333
					&& cbytes[cname+12] == 101)
			{
        	// The value's pool index follows the 6-byte attribute header. It stays -1 when the
        	// attribute is absent.
        	constant = ArrayUtils.getShort(cbytes, offset+6);
			} }

      //skip the attribute header and body
      offset += 6+ArrayUtils.getInt(cbytes, offset+2);
    }

    // next is where the following field or method begins.
    next = offset;
  }
}
