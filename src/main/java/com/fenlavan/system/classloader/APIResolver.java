package com.fenlavan.system.classloader;

/**
 * A resolver for classes found in the JVM.
 */
class APIResolver extends Resolver
{
	/**
	 * Cached list of interface names.  (So we don't have to create
	 * the String-array every time.)
	 */
	private transient String interfaces[][] = null;

	/**
	 * The JVM's index of java.lang.Object in the class hierarchy table.
	 */
	private static final int JAVA_LANG_OBJECT_CNUM = 0;


	/**
	 * Create an APIResolver.
	 *
	 * @param cnum The class number of the class to search for.
	 * @param loader The class loader to use to look up the superresolver (if needed).
	 */
	public APIResolver(int cnum, ClassLoader loader)
	{
		this.cnum = cnum;
		// java.lang.Object has no superclass, so its resolver alone keeps superresolver null, and
		// every chain of superresolvers ends there.
		if(cnum != JAVA_LANG_OBJECT_CNUM)
		{
			// The JVM reports dotted class names, but resolvers are keyed by slash-separated
			// names, the form used inside class files.
			String s = com.fenlavan.reflect.Tools.getClassNameFromNum(com.fenlavan.reflect.Tools.getSuperclassNumber(cnum)).replace('.', '/');
			superresolver = Resolver.getResolver(s, loader);
		}

		public_mcount = getPublicMethodCount(cnum);
	}

	/**
	 * Get the number of a field with the given name from this class.
	 *
	 * @param name Full name and type descriptor of field to search for.
	 * @return Number of the field or -1 if not found.
	 */
	public int getFieldNumber(String name)
	{
		// Only the part before ':' is looked up, so the type descriptor is ignored. A name without
		// ':' makes indexOf return -1 and substring throw.
		String fieldname = name.substring(0, name.indexOf(':'));
		return com.fenlavan.reflect.Tools.findFieldByName2(cnum, fieldname);
	}

	/**
	 * Find all the interface names supported by this class.
	 *
	 * @return Array containing descriptors of all interfaces implemented.
	 *         The first entry will be the list of interfaces directly
	 *         implemented by this class.  The second entry will be the array
	 *         of ALL implemented interfaces (including those implemented by
	 *         super-classes or super-interfaces.  Note: this ordering and
	 *         structure is extremely important.
	 */
	public String[][] getInterfaceList()
	{
		// Built on the first call only; every later caller gets the same two arrays.
		if(interfaces == null)
		{
			interfaces = new String[2][];
			interfaces[0] = getStringListing(com.fenlavan.reflect.Tools.getInterfacesNative(cnum));
			interfaces[1] = getStringListing(getAllInterfaces(cnum));
		}
		return interfaces;
	}

	/**
	 * Get the Java access flags for a particular method.
	 */
	public int getJavaMethodFlags(int methodnum)
	{ return com.fenlavan.reflect.Tools.getMethodPrimitive(cnum, methodnum, 3); }

	/**
	 * Get the number of a particular method.  Native methods are
	 * registered with the Resolver and reported as not found.
	 *
	 * @param name Full name and type descriptor of method.
	 *             (e.g. <i>methodName:(I)J</i>)
	 * @return Method number or -1 if not found in
	 *         this class' method table.
	 */
	public int getMethodNumber(String name)
	{
		int methodnum = com.fenlavan.reflect.Tools.findMethodByName2(cnum, name);
		// Bit 15 set marks a special result: either -1 for not found, or a native method whose
		// number is in the low 15 bits.
		if((methodnum & 0x8000) != 0)
		{
			if(methodnum == -1) //no such method
			{
				if(superresolver != null)
					return superresolver.getMethodNumber(name);
				else
					return -1;
			}
			else //native method
			{
				// Recorded under the dotted name, the form getNativeMethodNumber looks up.
				// Returning -1 makes the caller fall back to that native record.
				Resolver.addNativeMethod(name.replace('/','.'), methodnum & 0x7FFF);
				return -1;
			}
		}
		else return methodnum & 0xFFFF;
	}

	/**
	 * Fill the given table with the full name and descriptor of each
	 * method of this class, indexed by the method's interface number.
	 */
	public void fillInterfaceTable(String table[])
	{
		int mcount = com.fenlavan.reflect.Tools.getMethodCount(cnum);
		for(int c = 0; c < mcount; c++)
		{
			String name = com.fenlavan.reflect.Tools.getMethodName(cnum, c)+":"+
							com.fenlavan.reflect.Tools.getFullMethodDescriptor(cnum, c);
			// Slots are indexed by method primitive 2, not by c, so the table must be large enough
			// for the highest such value.
			table[com.fenlavan.reflect.Tools.getMethodPrimitive(cnum, c, 2)] = name;
		}
	}


	////////////////////////////////////////////////////////////////////////
	//CONVENIENCE FUNCTIONS
	////////////////////////////////////////////////////////////////////////

	/**
	 * Return the number of the methods which are public that
	 * this class implements.
	 */
	private static native int getPublicMethodCount(int cnum);

	/**
	 * Get the name of a class whose JVM class number is
	 * the given value.
	 */
	private static native String getClassNameByClassNumber(int classnum);

	/**
	 * Get all the interfaces extended/implemented
	 * that this class implements.
	 */
	private static native int[] getAllInterfaces(int classnum);

	/**
	 * Turn an array of class numbers into an array of class names.
	 */
	private String[] getStringListing(int[] clnums)
	{
		// A null result from the native call means no interfaces, and it is returned as an empty
		// array.
		if(clnums == null)
			return new String[0];

		String out[] = new String[clnums.length];
		for(int c = 0; c < clnums.length; c++)
			out[c] = getClassNameByClassNumber(clnums[c]);
		return out;
	}
}
