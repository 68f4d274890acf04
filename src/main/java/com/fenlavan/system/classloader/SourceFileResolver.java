package com.fenlavan.system.classloader;

/**
 * A resolver for classes loaded from class files.
 */
public class SourceFileResolver extends Resolver {

  ///The class file this resolver was built from.
  private Class_File classfile = null;

  ///fields - all keys migrated from classfile structure - e.g. "name:(type)"
	private transient java.util.Hashtable fields = new java.util.Hashtable();

  ///methods - same (transient)
  private transient java.util.Hashtable methods = new java.util.Hashtable();

  ///All of the flags for each of the methods
  private transient int[] flags;


  ////////////MAJOR COUNTERS/////////////////

  ///next instance and static field numbers
  public int next_instance_num = 0,
             next_static_num = 0;

  ///total number of methods, private ones included
  public int full_method_count = 0;

	/**
	 * Cached list of interface names.
	 */
	private transient String[][] interface_list = null;

	/**
	 * This is the primary constructor for new SourceFileResolver objects with a
	 * specific class file to base itself upon.  It does pretty
	 * much all of the resolution there is.
	 * @param classfile The class file object to base it all upon.
	 */
  public SourceFileResolver(Class_File classfile) {

		int private_mcount = 0;
		int public_mcount = 0; //new public methods only
    
		// The superclass must be resolvable through this loader or the JVM. A null result fails on
		// the next line.
		superresolver = Resolver.getResolver(classfile.s_cname, classfile.loader);
		int super_public_mcount = superresolver.public_mcount;

		//the mtable needs to be filled EXACTLY along the same lines as the
		//method descriptors themselves (i.e. private and new public methods
		//are after the ancestor's)
		//allocate enough for both since we can't tell until after the loop
		flags = new int[super_public_mcount+classfile.methods.length];

		//initialize all of the super flags
		for(int i = 0; i < super_public_mcount; i++)
			flags[i] = superresolver.getJavaMethodFlags(i);

		//flags of the private methods, copied behind the public ones later
    final int[] privateFlags = new int[flags.length];

		int private_count = 0; //amount of private methods in class file
		final int mlen = classfile.methods.length;

		//interface methods get interface hash numbers instead
		boolean fill_in_numbers = (classfile.flags & Class_File.INTERFACE) != 0;

		for(int i = 0; i < mlen; i++) {
			final InfoStructure method = classfile.methods[i];

			String mId = method.name;

			if((method.flags & InfoStructure.NATIVE) != 0)
			{
				throw new RuntimeException("No native declarations allowed");
			}

			int mcnum_index = -1;
			// Interface methods other than the class initializer get interface hash numbers. Class
			// methods and <clinit> use the method table.
			if(!fill_in_numbers || mId.equals(Resolver.CLINIT))
			{
				//first, look in the superresolver for it
				mcnum_index = superresolver.getMethodNumber(mId);
				// An override reuses the ancestor's number and replaces its flags. A private
				// ancestor method, numbered at or above super_public_mcount, is not overridden, so
				// the method counts as new.
				if(mcnum_index != -1 && mcnum_index < super_public_mcount) //already exists in the super, not private there
					flags[mcnum_index] = method.flags;
				else if((method.flags & InfoStructure.PRIVATE) == 0)
				{
					//a new public method
					public_mcount++;
					// Example: if the super has 10 public methods, the third new public method
					// gets 12.
					mcnum_index = super_public_mcount + public_mcount - 1;
					flags[mcnum_index] = method.flags;
				}
				else //private
				{
					private_count++;
					//having 0x1 in front of the number indicates a
					//second area of methods - the private methods
					mcnum_index = 0x10000 | private_count-1;
					privateFlags[private_count-1] = method.flags;
				}

			}
			else //interface methods take the next free interface hash number
			{
				// Interface hash numbers are shared by every interface, start at 64 and are never
				// reused.
				mcnum_index = nextAvailableInterfaceHash++;
			}

			// The hashtable keeps the provisional private number. getMethodNumber and
			// getJavaMethodFlags convert it when read.
			methods.put(mId, new Integer(mcnum_index));
			method.number = mcnum_index;

		}

		this.public_mcount = super_public_mcount + public_mcount;

		//private methods are numbered behind all public methods
		if(!fill_in_numbers)
		{
			for(int i = 0; i < mlen; i++)
			{
				InfoStructure method = classfile.methods[i];
				
				// Example: with 12 public methods in total, 0x10001 becomes 13.
				if(method.number > 0xFFFF) //private method
					method.number = this.public_mcount+(method.number&0xFFFF);
			}

		}

		//establish the rest of the private flags now that the
		//public method count is known
    System.arraycopy(privateFlags, 0, flags,
											super_public_mcount+public_mcount,
											private_count);

    //by doing the fields this late, we keep methods in front
		int fcount = classfile.fields.length;
		for (int i=0; i<fcount; i++) {

			final InfoStructure field = classfile.fields[i];

			String fId = field.name;

			// Long and double fields take two numbers, and cat 0 marks them.
			char cat = fId.charAt(fId.indexOf(':')+1);
			if(cat == 'D' || cat == 'J')
				cat = 0;
			
			
			int anum = 0;
			if((field.flags & InfoStructure.STATIC) != 0) //static - mark w/ bit 11
			{
				// Static numbers carry 0x800, which tinify tests to flag a static field. Example:
				// static number 2 becomes 0x802.
				anum = (next_static_num++) | 0x800;
				if(cat == 0)
					next_static_num++;
			}
			else
			{
	      anum = next_instance_num++;
				if(cat == 0)
					next_instance_num++;
			}

      fields.put(fId, new Integer(anum));
      field.number = anum;
    }


    //now, fill the resolver values
		this.classfile = classfile;
    // Class numbers start at 0xC000, so both top bits are set. getCPClassName relies on this to
    // read the name from CNAMES through the low 14 bits.
    cnum = nextClassNumber++;

		//set access flags finally
		Resolver.addAccessFlags(cnum, classfile.flags);
		CNAMES[cnum&0x3FFF] = classfile.cname;

		// Private methods count here but not in public_mcount, which is what subclasses build on.
		full_method_count = private_count + this.public_mcount;
  }

	/**
	 * Read the sets of interface names from the given resolver and add to
	 * the Vector/Hashtable appropriately.
	 */
	private void addInterfaces(final Resolver check, final java.util.Hashtable hash,
			final java.util.Vector vctr, final ClassLoader loader)
	{
		String[][] list = check.getInterfaceList();

		// Both the direct and the full list of each resolver are merged. The hash drops duplicates
		// and interfaces already listed directly.
		for(int j = 0; j < 2; j++) {
		String[] list2 = list[j];

    for(int i = 0; i < list2.length; i++) {
			String c = list2[i];
			if(hash.get(c) == null) {
				vctr.addElement(c);
				hash.put(c, c);
			}
		}
    }
	}

	/**
	 * Fill the given table with the full names of this class' methods,
	 * indexed by method number.
	 */
	public void fillInterfaceTable(String ifaces[])
	{
		InfoStructure methods[] = classfile.methods;

		int len = methods.length;
		for(int i = 0; i < len; i++)
		  ifaces[methods[i].number] = methods[i].name;
	}

	/**
	 * Return the field number for a given field descriptor of <i>field-name:field-descriptor</i>.
	 */
	public int getFieldNumber(String fname) {
		Integer out = (Integer)fields.get(fname);
		if(out == null)
			return -1;

		return out.intValue();
	}

	/**
	 * Get a complete list of ALL of the interfaces implemented by the given class
	 *
	 * @return The String[][] array.  There are two arrays in the array.  The first
	 *         contains the first level-only interfaces this class implements, from an
	 *         instanceof perspective (excluding special primitive-specific types).
	 *         The second contains ALL interfaces implemented, including those of
	 *         super-classes.
	 */
	public String[][] getInterfaceList() {
		if(interface_list == null)
		{
			//we need to chain this up...
	    java.util.Vector ilist = new java.util.Vector();
  	  java.util.Hashtable hash = new java.util.Hashtable();


			interface_list = new String[2][];
			{ //close all things local
			// getCPClassName reads cp_indexes, which cleanseCP clears, so the first call must come
			// before that.
			String[] list = new String[classfile.interfaces.length];
	    //first, add the default interfaces that come WITH this class
			//and log them
  	  for(int i = 0; i < list.length; i++) {
	  	  String i_cname = classfile.getCPClassName(classfile.interfaces[i]);
		  	hash.put(i_cname, i_cname);
				list[i] = i_cname;
  	  }

			interface_list[0] = list;
			}

			//now add the interfaces of the direct interfaces and the super classes

			ClassLoader loader = classfile.loader;
			for(int j = 0; j < interface_list[0].length; j++)
				addInterfaces(Resolver.getResolver(interface_list[0][j], loader), hash, ilist, loader);

			// This walks every ancestor up to the resolver that has no superresolver.
			for(Resolver sup = superresolver; sup != null; sup = sup.superresolver)
				addInterfaces(sup, hash, ilist, loader);

			//we're done with the vector/hash -> create array
			String[] ilist_out = new String[ilist.size()];
			ilist.copyInto(ilist_out);
			interface_list[1] = ilist_out;
		}

		return interface_list;
	}

	/**
	 * Get the Java access flags of a method.
	 * @param method_num The number of the method to get the flags for
	 */
	public int getJavaMethodFlags(int method_num)
	{
		// Example: with 12 public methods, 0x10000 maps to 12.
		if(method_num > 0xFFFF) //private - offset accordingly
			method_num = public_mcount+(method_num&0xFFFF);

		return flags[method_num];
	}

  //Number of the method with the given
  //full ID, name:descriptor

	public int getMethodNumber(String mId) {
		Integer out = (Integer)methods.get(mId);
		if(out == null)
		{
			// A number at or above the super's public count belongs to a private ancestor method.
			int inherited = superresolver.getMethodNumber(mId);
			//a private method of an ancestor is not inherited, and its number means nothing here
			return inherited < superresolver.public_mcount ? inherited : -1;
		}

		int imethod_num = out.intValue();
		// Provisional private numbers are converted the same way as in the constructor.
		if(imethod_num > 0xFFFF)
			imethod_num = public_mcount+(imethod_num&0xFFFF);
		//else public - no change

		return imethod_num;
	}

  /**
   * These are static counters shared by all resolvers and are never reset.
   */
  private static int nextClassNumber = 0xC000;
	private static int nextAvailableInterfaceHash = 64;

}
