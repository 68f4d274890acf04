package com.fenlavan.system.classloader;

import com.fenlavan.reflect.Tools;

///A class representing a single class file resolver.
public abstract class Resolver
{

	/**
	 * Name and descriptor of the class initializer.
	 */
	public static final String CLINIT = "<clinit>:()V";

	/**
	 * Names of the classes defined by source file resolvers, indexed by
	 * the low 14 bits of their class number.
	 */
	public static String[] CNAMES = new String[0x4000];

  ///The number of public methods.
  protected int public_mcount = 0;

  ///The class number of this Resolver (the JVM class number)
  public int cnum = 0;

	///The resolver for the super class (or null if this is java.lang.Object's APIResolver)
	public Resolver superresolver = null;


	///The source file resolvers of each class loader, keyed by class name
  private static java.util.Hashtable sf_resolvers = new java.util.Hashtable();

	///A cache hash of already loaded APIResolvers (get rid of expensive creation operations)
	///Mapping is by classname (String)
  private static java.util.Hashtable api_resolvers = new java.util.Hashtable();


	///A hashtable of all the native methods added to the system
	private static java.util.Hashtable nativeMethods = new java.util.Hashtable();

	///A hashtable of all the interfaces added to the system
	private static java.util.Hashtable interfaceMethods = new java.util.Hashtable();


	//native methods/////////////

	/**
	 * Set the access flags of the given class.
	 */
	public static native void addAccessFlags(int classnum, int flags);



	//METHOD DEFINITIONS///////////////////////////

	/**
	 * Record the number of a native method, unless a number is
	 * already recorded for that name.
	 * The number of the method is given by the runtime.
	 */
  public static void addNativeMethod(String fmethod, int cnum_index) {
    // The first number recorded for a name wins, and later calls with that name change nothing.
    if(nativeMethods.get(fmethod) == null)
      nativeMethods.put(fmethod, new Integer(cnum_index));
  }


	/**
	 * Add another resolver to the resolver hashtable of its
	 * class file's class loader.
	 */
  public static void addResolver(SourceFileResolver sf, Class_File root) {
    // Resolvers are grouped per loader so that removeClassLoader can drop all of them at once.
    ClassLoader l = root.loader;

    java.util.Hashtable h = (java.util.Hashtable)sf_resolvers.get(l);
    if(h == null) { //add a new resolver hash
      h = new java.util.Hashtable();
      sf_resolvers.put(l, h);
    }

    // Resolvers are keyed by the slash-form class name, the same form getResolver is given.
    h.put(root.cname, sf);
  }
	
	/**
	 * Fill the given table with the full names of this class' methods,
	 * indexed by method number.
	 */
	public abstract void fillInterfaceTable(String[] interfaces);

	/**
	 * Get the field number of a field descriptor.
	 */
	public abstract int getFieldNumber(String descriptor);

	/**
	 * Get all the interfaces available to this class/instance
	 *
	 * @return The String[][] array.  There are two arrays in the array.  The first
	 *         contains the first level-only interfaces this class implements, from an
	 *         instanceof perspective (excluding special primitive-specific types).
	 *         The second contains ALL interfaces implemented, including those of
	 *         super-classes.
	 */
	public abstract String[][] getInterfaceList();

	/**
	 * Get the Java access flags of the given method.
	 */
	public abstract int getJavaMethodFlags(int cnum_index);

	/**
	 * Get the number of the method <i>name:descriptor</i>, looking in
	 * this resolver and its super resolvers.  If nothing was found, -1.
	 */
	public abstract int getMethodNumber(String descriptor);


	///Get the number of the native method having the given name/signature,
	///or -1 if none was recorded
	public static int getNativeMethodNumber(String nmethod) {
    // addNativeMethod stores dotted names, so slash-form lookups match too.
    Integer n = (Integer)nativeMethods.get(nmethod.replace('/','.'));
    if(n == null)
      return -1;

    return n.intValue();
  }

	/**
	 * Get the instance of the resolver associated with a particular
	 * class (and set of caches for the class loader).
	 * If the class is in the internal hash tables, fine.  If not, the Java
	 * class name is looked up in the {@link Tools} class information.  If it's
	 * not there, null is returned.
	 * @param classname The full class name.
	 * @param loader The class loader whose resolvers are searched.
	 */
	public static Resolver getResolver(String classname, ClassLoader loader) {
    // The JVM-class cache is shared by all loaders and checked first, so a name cached here is
    // never looked up among a loader's own resolvers.
    Resolver r = (Resolver)api_resolvers.get(classname);
    if(r != null)
    	return r;

		//look in this loader's source file resolvers
    java.util.Hashtable h = (java.util.Hashtable)sf_resolvers.get(loader);
    if(h != null) {
			r = (Resolver)h.get(classname);
      if(r != null)
        return r;
    }

		//otherwise, ask the JVM
		int cnum = Tools.getClassNumber(classname.replace('/','.'));
    if(cnum == -1)
    {
      return null; //give up
		}
		// The constructor resolves the superclass through getResolver, so the first lookup of a
		// class also caches its ancestors.
		r = new APIResolver(cnum, loader);

		//add this to the resolver hash
		api_resolvers.put(classname, r);
		return r;
	}

	/**
	 * Return whether or not the given class number identifies an interface.
	 */
	public static native boolean isInterfaceClass(int cnum);


	/**
	 * Remove all the resolvers corresponding to a particular
	 * class loader.
	 */
	public static void removeClassLoader(ClassLoader cl)
	{
		// api_resolvers is left as is, because it belongs to no loader.
		sf_resolvers.remove(cl);
	}

	/**
	 * Remove the source file resolver of a class whose definition
	 * failed.
	 */
	public static void removeResolver(String classname, ClassLoader loader)
	{
		// A missing table means the loader never registered a source file resolver, so there is
		// nothing to remove.
		java.util.Hashtable h = (java.util.Hashtable)sf_resolvers.get(loader);
		if(h != null)
			h.remove(classname);
	}
}
