package com.fenlavan.system.classloader;

import com.fenlavan.reflect.Tools;
import com.fenlavan.system.ArrayUtils;

import java.io.ByteArrayOutputStream;

///A class file which has been resolved and loaded (mostly) into RAM.
public class Class_File
{
	//A LOT (if not all) of the fields needed to be public
	//so that the native functions could get at them easily.

  public static final int PUBLIC   = 0x0001;
  public static final int FINAL    = 0x0010;
  public static final int SUPER    = 0x0020;
  public static final int INTERFACE  = 0x0200;
  public static final int ABSTRACT  = 0x0400;

	/**
	 * The number of bytes in a constant pool entry for TINI format
	 * code.
	 */
	private static final int TINI_POOL_ENTRY_SIZE = 5;

  public static final byte CONSTANT_Class = 7;
  public static final byte CONSTANT_Fieldref = 9;
  public static final byte CONSTANT_Methodref = 10;
  public static final byte CONSTANT_InterfaceMethodref = 11;
  public static final byte CONSTANT_String = 8;
  public static final byte CONSTANT_Integer = 3;
  public static final byte CONSTANT_Float = 4;
  public static final byte CONSTANT_Long = 5;
  public static final byte CONSTANT_Double = 6;
  public static final byte CONSTANT_NameAndType = 12;
  public static final byte CONSTANT_Utf8 = 1;
	public static final byte CONSTANT_KClass = 13;

  public int cp_count;
  public int cp_indexes[];

  public int flags;
  protected int interfaces[];

  public InfoStructure fields[];
  public InfoStructure methods[];

  //5 byte entries, one for each constant that isn't a Utf8 or NameAndType
  //constant (longs and doubles take two).
	public byte[] tini_pool;
  public byte[] strings;

  ////////FILE RESIDENT VARIABLES/////////////

  //The raw class file bytes.
  public byte[] classfile;

	//fully qualified class name (e.g. "java/lang/Object");
	public String cname = null;
	public String s_cname = null;


	protected ClassLoader loader = null;


  public Class_File(byte[] cbytes, ClassLoader loader) {
	this.loader = loader;
    classfile = cbytes;

    // Magic and version numbers fill bytes 0-7, so constant_pool_count is at 8 and the pool starts
    // at 10. The count is one more than the number of entries, hence -1. cp_indexes[i] is the byte
    // offset of pool entry i+1.
    cp_count = ArrayUtils.getShort(cbytes, 8)-1;
    int offset = 10;
    int filled_slots = 0;
    cp_indexes = new int[cp_count];

		//figure out the real number of entries
		//filled_slots starts at cp_count and is diminished for each descriptor that isn't mentioned
		filled_slots = cp_count;

    for(int i = 0; i < cp_count; i++) {
      cp_indexes[i] = offset;
      //want to add the length of the constant in bytes
			byte poolType = cbytes[offset];
			// Utf8 and NameAndType entries get no TINI slot. The second index of a Long or Double
			// is skipped, so its cp_indexes entry stays 0.
			if(poolType == CONSTANT_NameAndType || poolType == CONSTANT_Utf8)
				--filled_slots; //not mentioned in TINI constant pool
			else if(poolType==CONSTANT_Double || poolType==CONSTANT_Long)
				i++; //skip next spot

			// getCPLength gives the byte size of the entry at offset, so offset always lands on
			// the next tag.
			offset += getCPLength(cbytes, offset);
    }

    // The pool is followed by access_flags, this_class, super_class and the interface count, two
    // bytes each.
    flags = ArrayUtils.getShort(cbytes, offset);
    offset += 2;
    int this_class = ArrayUtils.getShort(cbytes, offset);
    cname = getCPClassName(this_class);
    offset += 2;
    s_cname = getCPClassName(ArrayUtils.getShort(cbytes, offset));
    offset += 2;

    //interfaces
    int icount = ArrayUtils.getShort(cbytes, offset);
    offset+=2;
    interfaces = new int[icount];
    for(int i = 0; i < icount; i++) {
      interfaces[i] = ArrayUtils.getShort(cbytes, offset);
      offset += 2;
    }

    //we need both fields and methods - the first pass fills fields, the second methods
    while(methods == null) {
      short fcount = ArrayUtils.getShort(cbytes, offset);
      offset+=2;
      InfoStructure list[] = new InfoStructure[fcount];
      for(int i = 0; i < fcount; i++) {
        list[i] = new InfoStructure(cbytes, offset, this);
        offset = list[i].next;
      }

      if(fields == null)
        fields = list;
      else
        methods = list;
    }

    //now, complete the strings
    ByteArrayOutputStream strings_buf = new ByteArrayOutputStream();
    //put the class name
		{ int clen = cname.length();
    // strings begins with the class name as a 2-byte big-endian length followed by its dotted
    // bytes, so offset 0 always names this class.
    strings_buf.write(clen >> 8);
    strings_buf.write(clen); }
    // cname.length() bytes are written, which matches the encoded length only when each character
    // takes one byte.
    strings_buf.write(cname.replace('/', '.').getBytes(), 0, cname.length());


    //string constants naming the class itself point to offset 0
    int name_cp_index = ArrayUtils.getShort(cbytes, cp_indexes[this_class-1]+1);
    for(int i = 0; i < cp_count; i++) {
      int czero = cp_indexes[i];
			byte curType = cbytes[czero];

      if(curType == CONSTANT_String) {
        czero++;
				{ //put the CORRECT string offset into the constant
        short index = ArrayUtils.getShort(cbytes, czero);
        // The String constant is rewritten in place so that its Utf8 index becomes an offset into
        // strings. Example: with 10 bytes buffered, the string gets offset 10. A string equal to
        // the class name gets 0.
        ArrayUtils.setShort(cbytes, czero, (short)(index == name_cp_index? 0 : strings_buf.size()));
        // index was read before the overwrite, so this still finds the original Utf8 entry.
        czero = cp_indexes[index-1];
				}

				{ //add the string to the list
        int utfPoolOffset = czero+1;
        short slen = ArrayUtils.getShort(cbytes, utfPoolOffset);
        // The 2-byte length is copied along with slen bytes, giving each string the same
        // length-prefixed form as the class name.
        strings_buf.write(cbytes, utfPoolOffset, slen+2);
				}
      }
			else if(curType == CONSTANT_Double || curType == CONSTANT_Long)
				i++;
    }

    strings = strings_buf.toByteArray();
		// Long and Double keep two slots because both of their indexes remain counted in
		// filled_slots. Example: 10 indexes with 4 Utf8 and 1 NameAndType give 5 slots, or 25
		// bytes.
		tini_pool = new byte[filled_slots*TINI_POOL_ENTRY_SIZE];
  }


  //Fills tini_pool from the class file's constant pool and returns
  //the mapping from old (1-based) pool indexes to new ones.
  public int[] cleanseCP() throws Exception {

		//index 0 is unused, so this is one bigger than cp_count
		int cp_len = cp_count+1;
		// old_to_new[k] is the 1-based TINI slot for class file index k. Utf8, NameAndType and the
		// second half of a Long or Double stay 0.
		int[] old_to_new = new int[cp_len];

		int curVarPool = 0;
		//all constants _except_ nameandtype and utf8 are put into the tini_pool.
		for(int i = 0; i < cp_count; i++)
		{
			int index = cp_indexes[i];
			byte tag = classfile[index];

			if(tag == CONSTANT_Utf8 || tag == CONSTANT_NameAndType)
			{
				continue;
			}

			//put it in
			int poolEntry = curVarPool*TINI_POOL_ENTRY_SIZE;
			// tinify reads cp_indexes, so it must run before cp_indexes is cleared below. After
			// that, readUTF and getCPClassName can no longer be used.
			tinify(poolEntry, index);

			// Slots are numbered from 1 to match class file numbering. Example: the first kept
			// constant maps to 1.
			old_to_new[i+1] = ++curVarPool;

			//doubles/longs take up 2 pool entries
			if(tag == CONSTANT_Double || tag == CONSTANT_Long)
			{
				// This skips the pair's second index and reserves the next slot, which tinify has
				// already filled.
				i++;
				curVarPool++;
			}
		}

		//the constant pool offsets aren't needed anymore
		cp_indexes = null;
		return old_to_new;

  }

  private static native int getCPLength(byte[] class_info, int arrayindex);
  private static native int getNMRet(String full_method_descriptor);


  //Read a UTF8 constant from the given
  //cp index.
  public String readUTF(int index) {
    // A Utf8 entry is a tag, a 2-byte length, then the bytes, so the length is at +1 and the data
    // at +3.
    int cp_zero = cp_indexes[index-1];
    int len = ArrayUtils.getShort(classfile, cp_zero+1);
    return new String(classfile, cp_zero+3, len);
  }

  //Read class information from the particular offset (class)
  public String getCPClassName(int index) {
    int czero = cp_indexes[index-1];
    // A KClass entry holds a class number directly instead of a name index.
    if(classfile[czero] == CONSTANT_KClass)
		{
			short ncnum = ArrayUtils.getShort(classfile, czero+1);
			// Numbers with both top bits set come from SourceFileResolver, which starts at 0xC000,
			// and their names are in CNAMES. Example: 0xC003 reads CNAMES[3].
			if((ncnum&0xC000) == 0xC000) //top two bits set - return the recorded class name
				return Resolver.CNAMES[ncnum&0x3FFF];
			else
		    return Tools.getClassNameFromNum(ncnum).replace('.','/');
    }
		else //regular class constants
		{
			return readUTF(ArrayUtils.getShort(classfile, czero+1));
    }
  }

	//Returns the number of arguments of this method
  public static native int countNargs(String fmethod);

  /**
   * methods, interfaces and the names are kept.
   */
  public void reset() {
    classfile = null;
    tini_pool = null;
    strings = null;
    fields = null;
  }

	/**
	 * Turn whatever's at the <code>classfile_index</code> location in this classfile and place it in
	 * the tinied constant pool at location <code>tinied_index</code>.
	 */
	private void tinify(final int tinied_index, final int classfile_index) throws Exception
	{
		//OK, first, the tmp buffers
		final byte[] tmpPool = tini_pool;
		final byte[] cbytes = classfile;
		final Class_File rawdog = this;
		int pool_entry = tinied_index; //base index

		//initialize a few prims for later on
		byte poolIcon = 0;
		int high = 0;
		int low = 0;
		int flags = 0;

		{ //basic variable declarations
		byte rawdogIcon = cbytes[classfile_index];
		int high_index = classfile_index+1;
		int low_index = classfile_index+3;

		//first, do integer/float/double/long since they don't need to be resolved...
		switch(rawdogIcon)
		{
			case CONSTANT_Integer:
			case CONSTANT_Float:
				// Integer and Float are copied as they are: the tag plus the 4 value bytes.
				tmpPool[pool_entry] = rawdogIcon;
				System.arraycopy(cbytes, high_index, tmpPool,
								++pool_entry, TINI_POOL_ENTRY_SIZE-1);
				return;
			case CONSTANT_Double:
			case CONSTANT_Long:
				//the second half goes into the next pool entry
				tmpPool[pool_entry+TINI_POOL_ENTRY_SIZE] = rawdogIcon;
				System.arraycopy(cbytes, high_index+4, tmpPool,
								pool_entry+TINI_POOL_ENTRY_SIZE+1, TINI_POOL_ENTRY_SIZE-1);
				// The first slot gets the high 4 bytes. Both slots carry the same tag.
				tmpPool[pool_entry] = rawdogIcon;
				System.arraycopy(cbytes, high_index, tmpPool,
								++pool_entry, TINI_POOL_ENTRY_SIZE-1);
				return;
			case CONSTANT_String:
				poolIcon = CONSTANT_String;
				// This is the strings offset the constructor wrote into the constant, not a Utf8
				// index.
				high = ArrayUtils.getShort(cbytes, high_index);
				break;
			case CONSTANT_Fieldref:
			case CONSTANT_Methodref:
			case CONSTANT_InterfaceMethodref:
				String cname = rawdog.getCPClassName(ArrayUtils.getShort(cbytes, high_index));
				// This is the offset of the NameAndType body, whose name and descriptor indexes
				// sit at +0 and +2.
				int name_and_type = cp_indexes[ArrayUtils.getShort(cbytes, low_index)-1]+1;

				String fmethod =
					rawdog.readUTF(ArrayUtils.getShort(cbytes, name_and_type))+":"+
					rawdog.readUTF(ArrayUtils.getShort(cbytes, name_and_type+2));

        // Resolution may create and cache an APIResolver. A null result means neither this
        // loader's resolvers nor the JVM know the class.
        Resolver r = Resolver.getResolver(cname, loader);
				if(r == null)
					throw new NoClassDefFoundError(cname);
				
				int cnum = r.cnum; //class identifier
				int index = 0; //field/method number
				poolIcon = rawdogIcon;
				
				if(rawdogIcon == CONSTANT_Fieldref)
				{
					//first, get the category (double or long?)
					char cat = fmethod.charAt(fmethod.indexOf(':')+1);
					// 0x40 marks a two-slot long or double field, and 0x80 marks a static one.
					if(cat == 'D' || cat == 'J')
						flags |= 0x40;
					//now, get the field number
					index = r.getFieldNumber(fmethod);
					// Bit 11 of a field number is the static mark that SourceFileResolver sets
					// with 0x800.
					if((index>>8&0x08) != 0) //static field
						flags |= 0x80; //set as static
					if(index == -1)
						throw new NoSuchFieldException(fmethod);
				}
				else
				{
					//get the nargs
					flags = countNargs(fmethod);
					// The argument count shares the flags byte with 0x40 and 0x80, so it must fit
					// in 6 bits (0 to 63).
					if(flags > 0x3F)
						throw new RuntimeException("64+ args found");
					
					index = r.getMethodNumber(fmethod);
					if(rawdogIcon == CONSTANT_Methodref)
					{
						if(index == -1)
						{
							//not a Java method - look for a native one
							index = Resolver.getNativeMethodNumber(fmethod);
							// 0x80 marks a native target. For these, high no longer holds the
							// class number.
							flags |= 0x80;

							// 0x2000 is set when bit 15 of the class number was set, then ORed
							// with getNMRet's value for the descriptor.
							cnum = ((cnum&0x8000) != 0? 0x2000 : 0)|
											getNMRet(fmethod);
						}
						else if((r.getJavaMethodFlags(index) & InfoStructure.SYNCHRONIZED) != 0)
							flags |= 0x40;

						if(index == -1)
							throw new NoSuchMethodException(cname+"."+fmethod);

						// For a Methodref, the tag byte carries the high byte of the method number
						// and low carries the low byte. Example: 0x0123 stores 0x01 and 0x23.
						poolIcon = (byte)(index >> 8); //high byte of the method number
					}
					else //interface
					{
						if(index == -1)
							throw new NoSuchMethodException(fmethod);

						// Interface references carry no class number.
						cnum = 0;
					}
				}

				high = cnum;
				low = index;
				
				break;
			default:
				if(rawdogIcon == CONSTANT_KClass)
				{
					high = ArrayUtils.getShort(cbytes, high_index);

					//flags:
					//0x40 - this is an interface
					//0x80 - otherwise
					flags = Resolver.isInterfaceClass(high)? 0x40 : 0x80;
				}
				else
				{
					// Other tags must have bit 7 set and bit 3 clear. Example: 0x81 passes, 0x88
					// is rejected.
					if((rawdogIcon&0x88) != 0x80)
						throw new ClassFormatError("BOGUS CP-TYPE: "+rawdogIcon);

					high = ArrayUtils.getShort(cbytes, high_index);
					flags = 0x20;

					// With bit 6 clear, 0x10 is added together with the interface or class mark.
					// Otherwise flags stays 0x20.
					if((rawdogIcon&0x40) == 0)
					{
						if(Resolver.isInterfaceClass(high))
							flags = 0x40|0x10;
						else
							flags = 0x80|0x10;
					}
					
					// The low 3 bits of the tag become the low byte.
					low = rawdogIcon&0x07; //strip out the non-number info
				}
				poolIcon = CONSTANT_Class;
				break;
		}} //end switch()

		// Every resolved slot is laid out as tag, 2-byte big-endian high, flags, then one byte of
		// low. Only the low 8 bits of low are kept.
		tmpPool[pool_entry++] = poolIcon; //tag byte
		tmpPool[pool_entry++] = (byte)(high >> 8); //first byte of high order
		tmpPool[pool_entry++] = (byte)(high); //second byte of high order
		tmpPool[pool_entry++] = (byte)flags; //flags
		tmpPool[pool_entry] = (byte)low; //low order
	}
}
