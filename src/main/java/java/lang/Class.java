package java.lang;

import com.fenlavan.reflect.Tools;
import com.fenlavan.system.classloader.TINIClassLoader;

import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Class class represents a class, interface, primitive type or array in
 * the system. The VM creates these objects as they are needed, which is why
 * the constructor is private. The object layout is as follows:
 *
 * <UL>
 * <LI>magicNumber - the upper 8 bits hold the object type (primitive, user
 * class or array), the lowest byte holds the attributes (upper nibble) and
 * the number of array dimensions (lower nibble).
 * <LI>type - for user classes the class number in the upper 16 bits, for
 * primitives the primitive number in the upper 8 bits.
 * <LI>componentType - for multi-dimensional arrays the component class number
 * or primitive number.
 * </UL>
 *
 * @see java.lang.ClassLoader
 * @see java.lang.Object
 * @see java.lang.reflect.Array
 */
public final class Class implements Serializable {
    /** Types and masks used within the Class Object class */
    private static final int CLASS_TYPE_PRIMITIVE = 0x8b000000, CLASS_TYPE_USER = 0x34000000, CLASS_TYPE_ARRAY_PRIMITIVE = 0xc9000000, CLASS_TYPE_ARRAY_CLASS = 0xd5000000, CLASS_TYPE_VOID = 0x03000000, CLASS_TYPE_MASK = 0xff000000, CLASS_ATTR_MASK = 0x00ff0000, CLASS_NUMBER_MASK = 0x0000ffff;

    /** A list of all the get class objects */
    private transient static Hashtable classes = null;

    /** A list of the primitives */
    private transient static Hashtable primitives = null;

    /** The magic number */
    private transient int magicNumber;

    /** The object number (for objects) */
    private transient int type;

    /** The object information (primitive type for arrays) */
    private transient int componentType;

    /** The class loader system */
    private transient static ClassLoader systemClassLoader = new TINIClassLoader();

    /** The current class loader for this class object */
    private transient ClassLoader cl = null;

    static {
        // Both caches are also created lazily in every method that uses them, so code that runs
        // before this block still finds a table.
        if( classes == null )
            classes = new Hashtable();

        if( primitives == null )
            primitives = new Hashtable();
    }

    private static final long serialVersionUID = 3206093459760846163L;

    private static final ObjectStreamField[] serialPersistentFields = ObjectStreamClass.NO_FIELDS;

    private static String[] fullnames = { null, null, null, "void", "boolean", "char", "float", "double", "byte", "short", "int", "long" };

    private static String[] shortnames = { null, null, null, "V", "Z", "C", "F", "D", "B", "S", "I", "J" };

    /**
     * Constructs a Class.
     */
    private Class() {
    }

    static void addClassToCache(String className, Class cl) {
        // Primitive classes are kept in the primitives table instead, so they are not written to
        // the name-keyed class cache.
        if( cl.isPrimitive() )
            return;

        if( classes == null )
            classes = new Hashtable();

        synchronized( classes ) {
            classes.put(className, cl);
        }
    }

    /**
     * Builds an object value given the class that we have. The upper 8 bits
     * hold the object type, the next 8 bits the attributes and dimensions, and
     * the lower 16 bits the class or primitive number.
     *
     * @return The object value of the class
     */
    int buildObjectInfo() {
        // p is the top byte of magicNumber (object kind) and d its lowest byte (attribute nibble
        // plus dimension nibble); t is filled below from type or componentType depending on the
        // kind.
        int t = 0, p = ((magicNumber & CLASS_TYPE_MASK) >>> 24), d = (magicNumber & 0xff);

        // get the class or primitive number
        if( p == (CLASS_TYPE_PRIMITIVE >>> 24) )
            t = ((type & CLASS_TYPE_MASK) >>> 24);
        else if( p == (CLASS_TYPE_ARRAY_PRIMITIVE >>> 24) )
            t = (type & CLASS_TYPE_MASK) >>> 24;
        else if( p == (CLASS_TYPE_ARRAY_CLASS >>> 24) ) {
            // Multi-dimensional primitive arrays are marked by type == CLASS_TYPE_ARRAY_PRIMITIVE.
            // Their primitive number is in the top byte of componentType, while class arrays keep
            // the class number in its upper 16 bits.
            if( type == CLASS_TYPE_ARRAY_PRIMITIVE )
                t = (componentType & CLASS_TYPE_MASK) >>> 24;
            else
                t = (componentType & ~CLASS_NUMBER_MASK) >>> 16;
        } else
            t = (type & ~CLASS_NUMBER_MASK) >>> 16;

        // The result is packed as kind << 24 | attributes/dimensions << 16 | number, the same
        // layout getObjectInfoNative returns for instances. For example, forName("[I") builds
        // magicNumber 0xc9000021 and type 0x0a000000, which gives 0xc9 << 24 | 0x21 << 16 | 0x0a =
        // 0xc921000a.
        return ((p << 24) | (d << 16) | t);
    }

    /**
     * Determines whether a value of type "to" can be assigned to type "from".
     * This returns true when "to" and "from" are the same class.
     *
     * @return true if "from" is assignable from "to"
     */
    boolean checkCast(int from, int to) {
        // Identical packed values (same kind, attributes, dimensions and number) are always
        // assignable, which also covers identical primitive arrays.
        if( from == to )
            return true;

        // Number wide correct class numbers
        int f = (from & Class.CLASS_NUMBER_MASK), t = (to & Class.CLASS_NUMBER_MASK), // attributes
        fa = (from >>> 16), ta = (to >>> 16);

        // primitive check
        if( ((fa & 0xff00) == (Class.CLASS_TYPE_PRIMITIVE >>> 16)) || ((ta & 0xff00) == (Class.CLASS_TYPE_PRIMITIVE >>> 16)) )
            return false;

        // attribute nibbles (0x20 = primitive component, 0x40 = interface)
        int fk = fa & 0xf0, tk;
        // A "from" whose component is primitive (attribute nibble 0x20) is rejected here.
        // Identical primitive arrays were already accepted by the equality test above.
        if( fk == 0x20 )
            return false;

        // The "to" attribute nibble is read only after "from" is known not to be a primitive
        // array, because it is only needed in the equal-dimension branch.
        tk = ta & 0xf0;

        // dimensions
        fa &= 0xf;
        // From here on fa and ta hold just the dimension counts (low nibble), so the comparisons
        // below are by array depth.
        ta &= 0xf;

        // dimensions are equal
        if( ta == fa ) {
            // At the same depth, a primitive-component "to" can only match an identical "from",
            // and that case returned true at the start.
            if( tk == 0x20 )
                return false;

            // do we have an interface?
            if( (fk & 0x40) != 0 )
                return Tools.isInterfaceAssignableFrom(t, f);

            // object check
            if( getSuperclassNumberNative(f) == -1 ) {
                // from is an object
                return true;
            }

            // check inheritence
            while( t != -1 ) {
                // Walks the superclass chain of "to" until getSuperclassNumberNative returns -1,
                // which is the marker for having passed the root class.
                if( t == f )
                    return true;

                // get the parent
                t = getSuperclassNumberNative(t);
            }
        }

        // dimension are not equal
        else if( fa < ta ) {
            // array covariance rules
            if( getSuperclassNumberNative(f) == -1 )
                // from is an object
                return true;
            else if( (f == Tools.serializableClassNum) || (f == Tools.cloneableClassNum) )
                return true;
        }

        // Covers fewer dimensions on "to" than on "from", and every equal-depth case that found no
        // match.
        return false;
    }

    /**
     * Looks up the method with the given name and parameter types in the
     * specified class.
     *
     * @return The method's index, or -1 if it is not found
     */
    private int findMethod(int currentClass, String name, Class[] parameterTypes) {
        int offset;
        // A class with no methods cannot match, so the signature string is not built.
        if( Tools.getMethodCount(currentClass) <= 0 )
            return -1;

        // initialize the method name
        StringBuffer methodName = new StringBuffer().append(name);

        // build the method name
        if( (parameterTypes == null) || (parameterTypes.length == 0) )
            methodName.append("()");
        else {
            // append in all the parameter types
            for( offset = 0; offset < parameterTypes.length; offset++ ) {
                int obj = parameterTypes[offset].buildObjectInfo();
                // Each parameter is appended in short form ("I", "[I", "Lpkg.Name;") with no
                // surrounding parentheses. Only an empty or null parameter list produces "()". A
                // method foo(int) is looked up as "fooI@".
                methodName.append(getNameFromInfo((obj & Class.CLASS_TYPE_MASK) >>> 24, (obj & Class.CLASS_ATTR_MASK) >>> 16, obj & Class.CLASS_NUMBER_MASK, false));
            }
        }

        // search by method signature
        return Tools.findMethodByName(currentClass, methodName.append('@').toString());
    }

    /**
     * Returns the Class object associated with the class, interface or array
     * with the given string name. Classes unknown to the VM are loaded by the
     * system class loader.
     *
     * @param fqcn the fully qualified name of the desired class.
     *
     * @return The Class object for the class with the specified name.
     *
     * @throws IllegalArgumentException if an array of an unknown primitive type
     *             or of void is requested.
     * @throws ClassNotFoundException if the class cannot be located.
     */
    public static Class forName(String fqcn) throws ClassNotFoundException {
        Class cz = null;
        int array = 0;
        boolean isObject = true;

        // Make a class cache if we need it
        if( classes == null )
            classes = new Hashtable();

        // The cache lookup and the insert at the end run under one lock, so two threads asking for
        // the same name end up with the same Class object.
        synchronized( classes ) {
            // check by fully qualified class name
            if( (cz = (Class) classes.get(fqcn)) == null ) {
                // the string length
                int len = fqcn.length(), lc = 0;
                // name starts as the whole string and is narrowed only for array forms. For a
                // plain class name it is the fully qualified name passed in.
                String name = fqcn;

                // get the dimension by character array length
                while( (lc < len) && (fqcn.charAt(lc) == '[') )
                    lc++;

                // set the multi dimension
                array = lc;

                // non-object?
                if( lc != 0 ) {
                    // is this what we think it is? hope so...
                    if( (fqcn.charAt(lc) == 'L') && fqcn.endsWith(";") )
                        name = fqcn.substring(lc + 1, len - 1);
                    else {
                        isObject = false;
                        // Any array whose element is not in "L...;" form is treated as primitive.
                        // The remaining text must be a short descriptor such as "I" or "J".
                        name = fqcn.substring(lc, len);
                    }
                }

                // Object arrays take this branch even when the element class number is -1. In that
                // case lc stays -1 and is stored in componentType.
                if( isObject ) {
                    // is this a class number?
                    if( ((lc = getClassNumberNative(name)) != -1) || (array != 0) ) {
                        // are we object? (when the developer wants to force load a class)
                        if( array == 0 ) {
                            // set up the class
                            cz = Tools.getStoredClass(lc);
                            // Requesting a known class by name runs its static initializer before
                            // the Class is returned.
                            Tools.runInitializer(lc);
                        } else {
                            // build the array class
                            cz = new Class();

                            // check the interface attribute
                            if( (getAccessFlagsNative(lc) & Modifier.INTERFACE) != 0 )
                                cz.magicNumber |= (CLASS_TYPE_ARRAY_CLASS | 0x40 | array);
                            else
                                cz.magicNumber |= (CLASS_TYPE_ARRAY_CLASS | 0x80 | array);

                            // store some information
                            cz.type |= CLASS_TYPE_ARRAY_CLASS;
                            // The element class number goes in the upper 16 bits. buildObjectInfo
                            // reads it back with >>> 16.
                            cz.componentType = lc << 16; // upper two bytes
                        }
                    }
                    // look up the class
                    else {
                        // load the class
                        cz = systemClassLoader.loadClass(name);
                        // The loader is recorded only for classes loaded through this path.
                        // Classes found by number keep whatever loader getStoredClass gives them.
                        cz.cl = systemClassLoader;

                        // mark as findable by reflection
                        Tools.markClassFindable(Tools.getClassNumberFromClass(cz));
                    }
                } else // primitive, can we have multi-dimensions?
                {
                    // lc now holds the primitive number shifted into the top byte, or -1 for an
                    // unknown short name.
                    if( (lc = getPrimitiveType(name, false)) == -1 ) // no
                        throw new IllegalArgumentException();
                    else if( lc == Class.CLASS_TYPE_VOID ) // whoops...
                        throw new IllegalArgumentException();
                    else {
                        // build class
                        cz = new Class();

                        // multi or single
                        if( array == 1 ) {
                            // store the object information
                            cz.magicNumber = (CLASS_TYPE_ARRAY_PRIMITIVE | 0x20 | array);
                            // For a one-dimensional primitive array, type holds the primitive
                            // number in its top byte, e.g. 0x0a000000 for int.
                            cz.type = lc;
                        } else {
                            // store the object information
                            cz.magicNumber = (CLASS_TYPE_ARRAY_CLASS | 0x20 | array);
                            // For deeper primitive arrays this marker value in type tells
                            // buildObjectInfo and getComponentType to read the primitive from
                            // componentType.
                            cz.type = CLASS_TYPE_ARRAY_PRIMITIVE;
                            // The top byte of componentType holds the primitive number; the
                            // dimension count stays in the magicNumber low nibble.
                            cz.componentType = lc;
                        }
                    }
                }

                // store in class hashtable
                classes.put(fqcn, cz);
            }
        }
        // return
        return cz;
    }

    private static native int getAccessFlagsNative(int n);

    /**
     * Returns the Class object from the Class cache. Class cache is a global
     * place to cache all the class objects so that different classloaders in
     * the system can look up to find a specific class, instead of creating
     * duplicated Class objects.
     */
    static Class getClassFromCache(String className) {
        if( classes == null )
            classes = new Hashtable();

        synchronized( classes ) {
            return (Class) classes.get(className);
        }
    }

    /**
     * Returns the ClassLoader used to load this class object.
     *
     * @return The classloader object.
     */
    public ClassLoader getClassLoader() {
        return cl;
    }

    /**
     * Gets the class name from the objects class magic number.
     *
     * @return The name of the object's class
     */
    static String getClassName(Object o) {
        int obj = getObjectInfoNative(o);
        return getNameFromInfo((obj & Class.CLASS_TYPE_MASK) >>> 24, (obj & Class.CLASS_ATTR_MASK) >>> 16, obj & Class.CLASS_NUMBER_MASK, true);
    }

    private static native String getClassNameByClassNumber(int ccn);

    private static native int getClassNumberNative(String cn);

    /**
     * Returns an array containing Class objects representing the public member
     * classes and interfaces of this class. Member classes are not tracked, so
     * this always returns an array of length 0.
     *
     * @return An array of all public classes
     */
    public Class[] getClasses() {
        return new Class[0];
    }

    /**
     * Returns the Class representing the component type of an array. If this
     * class does not represent an array class this method returns null.
     *
     * @return The component type of an array
     */
    public Class getComponentType() {
        // Make sure we're an array
        if( !isArray() )
            return null;

        // Build a new array
        Class cl = new Class();

        // Check our type
        int t = (magicNumber & Class.CLASS_TYPE_MASK) >>> 24;
        if( t == (Class.CLASS_TYPE_ARRAY_CLASS >>> 24) ) {
            // Pick different component types from the native type
            t = (type & Class.CLASS_TYPE_MASK) >>> 24;

            // Array of array
            if( (t == (Class.CLASS_TYPE_ARRAY_CLASS >>> 24)) || (t == (Class.CLASS_TYPE_ARRAY_PRIMITIVE >>> 24)) ) {
                // dims is the depth of the component, e.g. 2 for the component of a
                // three-dimensional array.
                int dims = (magicNumber & 0xf) - 1;

                // Single level deep
                if( dims == 0 ) {
                    // One deep without any information
                    if( t == (Class.CLASS_TYPE_ARRAY_PRIMITIVE >>> 24) )
                        cl.magicNumber = Class.CLASS_TYPE_PRIMITIVE;
                    else
                        cl.magicNumber = (Class.CLASS_TYPE_USER | 0x80);

                    // Store the class info
                    cl.type = componentType;
                } else if( (dims == 1) && (t == (Class.CLASS_TYPE_ARRAY_PRIMITIVE >>> 24)) ) {
                    // The component of a two-dimensional primitive array is a one-dimensional
                    // primitive array. Its primitive number moves from componentType into type.
                    cl.magicNumber = (Class.CLASS_TYPE_ARRAY_PRIMITIVE | 0x20 | 0x01);
                    cl.type = componentType;
                } else {
                    // keep the type and attributes, replace the dimensions
                    cl.magicNumber = magicNumber & ~0x00ffff0f;
                    // The attribute nibble is cleared together with the dimensions, so the
                    // component keeps only its kind and new depth.
                    cl.magicNumber |= dims;

                    // Store the class info
                    cl.componentType = componentType;
                    // The kind byte is kept in type so the next getComponentType call can again
                    // tell class arrays from primitive arrays.
                    cl.type = (t << 24);
                }
            } else
                cl = null;
        } else if( t == (Class.CLASS_TYPE_ARRAY_PRIMITIVE >>> 24) ) // Single level
        {
            // The element of a one-dimensional primitive array is the primitive itself.
            // isPrimitive requires magicNumber to equal CLASS_TYPE_PRIMITIVE exactly, so nothing
            // else is or-ed in.
            cl.magicNumber = Class.CLASS_TYPE_PRIMITIVE;
            cl.type = type;
        } else
            cl = null;

        // Get the name and take a look in our class cache
        String cn = cl.getName();

        // Add an array Class to our cache (search it first)
        Hashtable hash = null; // shut up javac

        // Primitives and reference types live in separate tables because their names may collide
        // with user class names.
        if( !cl.isPrimitive() ) {
            if( classes == null )
                classes = new Hashtable();

            hash = classes;
        } else {
            if( primitives == null )
                primitives = new Hashtable();

            hash = primitives;
        }

        // When an object with this name is already cached, it is returned instead of the new one,
        // so repeated calls yield the same Class instance.
        synchronized( hash ) {
            Object obj = hash.get(cn);
            if( obj == null )
                hash.put(cn, cl);
            else
                cl = (Class) obj;
        }

        return cl;
    }

    /**
     * Returns a Constructor object that reflects the specified public
     * constructor of the class represented by this Class object.
     *
     * @param parameterTypes The parameter array
     *
     * @return The Constructor object for the constructor with the specified
     *         parameter list, or null if this is not a user class
     *
     * @throws NoSuchMethodException if a matching public constructor is not
     *             found.
     */
    public Constructor getConstructor(Class[] parameterTypes) throws NoSuchMethodException, SecurityException {
        // make sure we can actually have a constructor
        if( (magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER )
            return null;

        // get the method
        int m, c = (type >> 16) & Class.CLASS_NUMBER_MASK;

        // get the method by searching
        if( ((m = findMethod(c, "<init>", parameterTypes)) != -1) && ((Tools.getMethodPrimitive(c, m, 3) & Modifier.PUBLIC) != 0) )
            return Tools.getConstructorClass(m, c);
        else
            throw new NoSuchMethodException("Constructor could not be found");
    }

    /**
     * Returns an array containing Constructor objects reflecting all the public
     * constructors of the class represented by this Class object.
     *
     * @return The public constructors of the class
     */
    public Constructor[] getConstructors() throws SecurityException {
        // Matching constructors are gathered first because their count is not known until the
        // method table has been scanned.
        Vector v = new Vector();

        // get the method
        if( (magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER )
            return new Constructor[0];

        // The class number sits in bits 16-31 of type. It is shifted down and masked to 16 bits.
        int cs, c = (type >> 16) & Class.CLASS_NUMBER_MASK;

        if( (cs = Tools.getMethodCount(c)) > 0 ) {
            // get the method
            for( int i = 0; i < cs; i++ ) {
                // is this a constructor?
                if( Tools.getMethodString(c, i, 0).equals("<init>") )
                    if( (Tools.getMethodPrimitive(c, i, 3) & Modifier.PUBLIC) != 0 )
                        v.addElement(Tools.getConstructorClass(i, c));
            }
        }

        Constructor[] cc = new Constructor[v.size()];
        for( cs = 0; cs < v.size(); cs++ )
            cc[cs] = (Constructor) v.elementAt(cs);

        return cc;
    }

    /**
     * Returns an array of Class objects reflecting all the classes and
     * interfaces declared as members of the class represented by this Class
     * object. Member classes are not tracked, so this always returns an array
     * of length 0.
     *
     * @return An array of all declared classes
     */
    public Class[] getDeclaredClasses() throws SecurityException {
        return new Class[0];
    }

    /**
     * Returns a Constructor object that reflects the specified constructor of
     * the class represented by this Class object.
     *
     * @param parameterTypes The parameter array
     *
     * @return The Constructor object for the constructor with the specified
     *         parameter list, or null if this is not a user class
     *
     * @throws NoSuchMethodException if a matching constructor is not found.
     */
    public Constructor getDeclaredConstructor(Class[] parameterTypes) throws NoSuchMethodException, SecurityException {
        // Make sure we can actually have a constructor
        if( (magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER )
            return null;

        // Get the method
        int m, c = (type >> 16) & Class.CLASS_NUMBER_MASK;

        // Get the method by searching
        if( (m = findMethod(c, "<init>", parameterTypes)) != -1 )
            return Tools.getConstructorClass(m, c);
        else
            throw new NoSuchMethodException("Constructor could not be found");
    }

    /**
     * Returns an array containing Constructor objects reflecting all the
     * declared constructors of the class represented by this Class object.
     *
     * @return The declared constructors of the class
     */
    public Constructor[] getDeclaredConstructors() throws SecurityException {
        Vector v = new Vector();

        // get the method
        if( (magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER )
            return new Constructor[0];

        int cs, c = (type >> 16) & Class.CLASS_NUMBER_MASK;

        if( (cs = Tools.getMethodCount(c)) > 0 ) {
            // get the method
            for( int i = 0; i < cs; i++ ) {
                // is this a constructor?
                if( Tools.getMethodString(c, i, 0).equals("<init>") )
                    v.addElement(Tools.getConstructorClass(i, c));
            }
        }

        Constructor[] cc = new Constructor[v.size()];
        for( cs = 0; cs < v.size(); cs++ )
            cc[cs] = (Constructor) v.elementAt(cs);

        return cc;
    }

    /**
     * Returns a Field object that reflects the specified declared field of the
     * class or interface represented by this Class object. The name parameter
     * is a String specifying the simple name of the desired field.
     *
     * @param name The name of the desired field
     *
     * @return The Field object.
     *
     * @throws NoSuchFieldException if a field with the specified name is not
     *             found.
     */
    public Field getDeclaredField(String name) throws NoSuchFieldException, SecurityException {
        int f, c;

        // get the field
        if( (magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER )
            throw new NoSuchFieldException("The specified field does not exist");

        c = (type >> 16) & Class.CLASS_NUMBER_MASK;

        // the field count is read but not used
        Tools.getFieldCount(c);

        // -1 means no field of that name is declared in this class itself; superclasses are not
        // searched.
        if( (f = Tools.findFieldByName(c, name)) != -1 )
            return Tools.getFieldClass(f, c);
        else
            throw new NoSuchFieldException("the specified field does not exist");
    }

    /**
     * Returns an array of Field objects reflecting all the fields declared by
     * the class or interface represented by this Class object. This includes
     * public, protected, default (package) access, and private fields, but
     * excludes inherited fields.
     *
     * @return An array to declared fields.
     */
    public Field[] getDeclaredFields() throws SecurityException {
        int c, t, s;

        // get the field
        if( (magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER )
            return new Field[0];

        // get the names
        t = Tools.getFieldCount((s = type >> 16) & Class.CLASS_NUMBER_MASK);
        // The array is sized from this class's own field count only. Inherited fields are not
        // included.
        Field[] flds = new Field[t];

        // build the fields
        for( c = 0; c < t; c++ )
            flds[c] = Tools.getFieldClass(c, s & Class.CLASS_NUMBER_MASK);

        return flds;
    }

    /**
     * Returns a Method object that reflects the specified declared method of
     * the class or interface represented by this Class object. The name
     * parameter is a String specifying the simple name of the desired method.
     *
     * @param name The name of the desired method
     * @param parameterTypes The parameter array
     *
     * @return The Method object for the method of the specified name, or null
     *         if this is not a user class
     *
     * @throws NoSuchMethodException if a matching method is not found or if the
     *             name is "<init>".
     */
    public Method getDeclaredMethod(String name, Class[] parameterTypes) throws NoSuchMethodException, SecurityException {
        int m, c;

        // make sure it is an object
        if( (magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER )
            return null;

        c = (type >> 16) & Class.CLASS_NUMBER_MASK;

        // Constructors are looked up through getDeclaredConstructor; asking for "<init>" by method
        // name is refused before any search.
        if( name.equals("<init>") )
            throw new NoSuchMethodException("<init> is not a Method");

        // get the method by searching
        if( (m = findMethod(c, name, parameterTypes)) != -1 )
            return Tools.getMethodClass(m, c);
        else
            throw new NoSuchMethodException("Method could not be found");
    }

    /**
     * Returns an array containing Method objects reflecting all the declared
     * methods of the class or interface represented by this Class object,
     * including public, protected, default (package) access, and private
     * methods, but excluding inherited methods.
     *
     * @return The methods of the class, excluding inherited methods
     */
    public Method[] getDeclaredMethods() throws SecurityException {
        Vector v = new Vector();
        int i, c;

        // Arrays and other non-user kinds search class number 0 for their methods.
        if( (magicNumber & Class.CLASS_TYPE_MASK) == Class.CLASS_TYPE_PRIMITIVE )
            // primitive? -- give up
            return new Method[0];
        else
            // check if the number is valid
            c = ((magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER) ? 0 : ((type >> 16) & Class.CLASS_NUMBER_MASK);

        // get the list of the methods
        if( (i = Tools.getMethodCount(c)) > 0 ) {
            // get the method
            for( int l = 0; l < i; l++ ) {
                // get the method name
                String s = Tools.getMethodString(c, l, 0);
                if( !s.equals("<init>") && !s.equals("<clinit>") )
                    v.addElement(Tools.getMethodClass(l, c));
            }
        }

        Method[] ms = new Method[v.size()];
        for( i = 0; i < v.size(); i++ )
            ms[i] = (Method) v.elementAt(i);

        return ms;
    }

    /**
     * Returns the Class object representing the class or interface that
     * declares the class represented by this Class object. Declaring classes
     * are not tracked, so this always returns null.
     *
     * @return The owner class of this class
     */
    public Class getDeclaringClass() {
        return null;
    }

    /**
     * Builds the descriptor for the method sent to the method.
     *
     * @return The method's descriptor
     */
    private static String getDescriptorAsString(int c, int m) {
        StringBuffer sb = new StringBuffer();
        // Each descriptor entry is either 1 byte or 3 bytes. Bits 4-6 give the array depth and bit
        // 7 marks a primitive, whose index is in the low nibble. A class entry carries its 16-bit
        // class number in the next two bytes, high byte first.
        byte[] d = Tools.getMethodByteArray(c, m, 1);
        // Index order here is the primitive index from the descriptor bytes. It is not the
        // shortnames order, which starts with three null slots.
        char[] p = { 'V', 'Z', 'C', 'F', 'D', 'B', 'S', 'I', 'J', 'G' };
        int i = 0, j, k;

        // append the method name
        sb.append(Tools.getMethodString(c, m, 0)).append(':');

        // parse constructed string
        while( i < d.length ) {
            // Non-zero bits 4-6 mean an array; one '[' is written per dimension before the element
            // type.
            if( (d[i] & 0x70) != 0 ) {
                j = ((d[i] >> 4) & 0x07);
                for( k = 0; k < j; k++ )
                    sb.append('[');
            }

            // add the primitive
            if( (d[i] & 0x80) != 0 ) {
                // add the primitive character and increment
                sb.append(p[(d[i++] & 0xf)]);
            } else {
                // add the class name and increment
                sb.append(Tools.getClassNameFromNum(((d[i + 1] & 0xff) << 8) | (d[i + 2] & 0xff)));
                // A class entry uses a flag byte plus a two-byte class number, so the index skips
                // 3.
                i += 3; // 3 bytes
            }
        }

        // return the descriptor
        return sb.toString();
    }

    /**
     * Returns a Field object that reflects the specified public field of the
     * class or interface represented by this Class object. The name parameter
     * is a String specifying the simple name of the desired field. Note that
     * the field that is returned may be declared by this class, or may be
     * inherited from a superclass. Therefore the field that is returned may not
     * be a member of the class represented by this Class object.
     *
     * @param className The name of the desired field
     *
     * @return The Field object, or null if no matching field is found.
     */
    public Field getField(String className) throws NoSuchFieldException, SecurityException {
        int f, c;

        // get the field
        if( (magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER )
            c = 0;
        else
            c = (type >> 16) & Class.CLASS_NUMBER_MASK;

        // set field in no context
        Field field = null;

        // get the field by searching
        do {
            // The search starts at this class and moves up the superclass chain. It stops at the
            // first match or when the next class number is 0.
            if( (f = Tools.findFieldByName(c, className)) != -1 ) {
                field = Tools.getFieldClass(f, c);
                break;
            }
        } while( (c = getSuperclassNumberNative(c)) != 0 );

        return field;
    }

    /**
     * Returns an array of Field objects reflecting all the accessible public
     * fields of the class or interface represented by this Class object. The
     * elements in the array returned are not sorted and are not in any
     * particular order.
     *
     * @return An array of accessable fields.
     */
    public Field[] getFields() throws SecurityException {
        // get the field
        if( (magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER )
            return new Field[0];

        // figure out how many fields total
        int c = 0, f = 0, d, e = type >> 16 & Class.CLASS_NUMBER_MASK;

        // loop the class counting the fields
        while( e != 0 ) {
            // The first pass only sizes the array. A class with 2 fields whose superclass has 3
            // gives 5 slots.
            f += Tools.getFieldCount(e);
            e = getSuperclassNumberNative(e);
        }

        // build an array for the fields
        Field[] flds = new Field[f];

        // get the names
        f = 0;
        // The walk starts again at this class so the second pass visits classes in the same order
        // the first pass counted them.
        e = type >> 16 & Class.CLASS_NUMBER_MASK;

        // loop the class collecting the fields
        while( e != 0 ) {
            // start at the current base
            d = f;

            // fetch this class's fields
            f += Tools.getFieldCount(e);
            // d - c turns the overall slot into this class's own field index. With 2 local and 3
            // inherited fields, slots 0-1 map to indices 0-1 of the class, then c becomes 2 and
            // slots 2-4 map to indices 0-2 of the superclass.
            while( d < f )
                flds[d] = Tools.getFieldClass(d++ - c, e);

            // set the class number and the base count (next super set)
            c = d;
            e = getSuperclassNumberNative(e);
        }

        // return the array of fields
        return flds;
    }

    /**
     * Determines the interfaces implemented by the class or interface
     * represented by this object.
     * <p>
     * If this object represents an array class, the array contains
     * Serializable and Cloneable.
     * <p>
     * If this object represents a class or interface that implements no
     * interfaces, the method returns an array of length 0.
     * <p>
     * If this object represents a primitive type or void, the method returns an
     * array of length 0.
     *
     * @return An array of interfaces implemented by this class.
     */
    public Class[] getInterfaces() {
        int t = (magicNumber & Class.CLASS_TYPE_MASK) >>> 24;

        // check type
        if( (t == (Class.CLASS_TYPE_ARRAY_CLASS >>> 24)) || (t == (Class.CLASS_TYPE_ARRAY_PRIMITIVE >>> 24)) ) {
            // Every array reports exactly Serializable and Cloneable, in that order.
            Class[] ba = new Class[2];
            ba[0] = Tools.getStoredClass(Tools.serializableClassNum);
            ba[1] = Tools.getStoredClass(Tools.cloneableClassNum);
            return ba;
        } else if( t == (Class.CLASS_TYPE_USER >>> 24) ) {
            // get the interfaces
            int[] cn = Tools.getInterfacesNative((type & ~Class.CLASS_NUMBER_MASK) >>> 16);

            // A null list from getInterfacesNative means the class implements no interfaces.
            if( cn != null ) {
                int i;
                Class[] cells = new Class[cn.length];
                String str;

                // Make a hashtable for classes if we have not already
                if( classes == null )
                    classes = new Hashtable();

                // Build the classes
                for( i = 0; i < cn.length; i++ ) {
                    str = getClassNameByClassNumber(cn[i]);

                    // Lookup the class from the global hashtable
                    synchronized( classes ) {
                        cells[i] = (Class) classes.get(str);
                        if( cells[i] == null ) {
                            // Fill the cell with an interface object
                            cells[i] = new Class();
                            // Attribute 0x40 marks an interface, matching the bit checkCast tests
                            // to route interface checks to Tools.isInterfaceAssignableFrom.
                            cells[i].magicNumber = (Class.CLASS_TYPE_USER | 0x40);
                            cells[i].type = (cn[i] << 16);

                            // Add the object
                            classes.put(str, cells[i]);
                        }
                    }
                }

                return cells;
            } else
                return new Class[0];
        } else
            return new Class[0];
    }

    /**
     * Returns a Method object that reflects the specified public member method
     * of the class or interface represented by this Class object. The name
     * parameter is a String specifying the simple name of the desired method.
     *
     * @param name The name of the desired method
     * @param parameterTypes The parameter array
     *
     * @return The Method object for the method of the specified name, or null
     *         for a primitive type
     *
     * @throws NoSuchMethodException if a matching method is not found or if the
     *             name is "<init>".
     */
    public Method getMethod(String name, Class[] parameterTypes) throws NoSuchMethodException, SecurityException {
        int m, c;

        // check to see if we're only a primitive type
        if( (magicNumber & Class.CLASS_TYPE_PRIMITIVE) == Class.CLASS_TYPE_PRIMITIVE )
            return null;
        else
            // check to see if we can have methods
            c = ((magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER) ? 0 : ((type >> 16) & Class.CLASS_NUMBER_MASK);

        if( name.equals("<init>") )
            throw new NoSuchMethodException("<init> is not a Method");

        // search this class and then its superclasses up to class number 0 for a public method
        while( true ) {
            // get the method by searching
            if( ((m = findMethod(c, name, parameterTypes)) != -1) && ((Tools.getMethodPrimitive(c, m, 3) & Modifier.PUBLIC) != 0) )
                return Tools.getMethodClass(m, c);

            if( c == 0 )
                // we got here to error
                throw new NoSuchMethodException("Method could not be found");

            c = getSuperclassNumberNative(c);
        }
    }

    /**
     * Returns an array containing Method objects reflecting all the public
     * member methods of the class or interface represented by this Class
     * object, including those declared by the class or interface and those
     * inherited from superclasses and superinterfaces.
     *
     * @return The method of the class, including inherited methods
     */
    public Method[] getMethods() throws SecurityException {
        String s;

        // check primitives
        if( (magicNumber & Class.CLASS_TYPE_MASK) == Class.CLASS_TYPE_PRIMITIVE )
            // primitive? -- give up
            return new Method[0];

        // find all methods
        int a, b, c = ((magicNumber & Class.CLASS_TYPE_MASK) != Class.CLASS_TYPE_USER) ? 0 : ((type >> 16) & Class.CLASS_NUMBER_MASK);
        // Keys are "name:descriptor" strings, so overloads with different parameters are kept
        // apart.
        Hashtable ht = new Hashtable();

        // set up interfaces
        boolean inter = isInterface();
        int[] cn = null;
        if( inter )
            cn = Tools.getInterfacesNative(c);

        // set up looping variables
        b = 0;

        // Classes are visited from this class upward. The first method stored for a descriptor
        // wins, so a subclass's override hides the inherited one.
        while( true ) {
            // look for the method in this class
            a = Tools.getMethodCount(c);
            for( int i = 0; i < a; i++ ) {
                // only public methods are taken
                if( (Tools.getMethodPrimitive(c, i, 3) & Modifier.PUBLIC) == 0 )
                    continue;

                // get the method descriptor
                s = getDescriptorAsString(c, i);

                // append if it is a method, add the ones that do not have the
                // descriptor already in the database
                if( (s.indexOf("<init>") == -1) && (s.indexOf("<clinit>") == -1) )
                    // make sure the descriptor does not already exist
                    if( ht.get(s) == null )
                        // add the method
                        ht.put(s, Tools.getMethodClass(i, c));
            }

            // get the next class in the hiearchy
            if( inter ) {
                // For interfaces, only this interface and the ones listed by getInterfacesNative
                // are visited. Superclasses are not walked. A null list means there are none.
                if( (cn == null) || (b == cn.length) )
                    break;

                // process the interface
                c = cn[b++];
            } else {
                // Class number 0 is scanned before the loop stops, so its methods are always
                // included for non-interfaces.
                if( c == 0 )
                    break;

                // process the class
                c = Tools.getSuperclassNumber(c);
            }
        }

        // build the output buffer
        Method[] ms = new Method[ht.size()];
        a = 0;

        // build output
        Enumeration e = ht.keys();
        // Hashtable key order is unspecified, so the returned methods follow no particular order.
        while( e.hasMoreElements() )
            // append the methods
            ms[a++] = (Method) ht.get(e.nextElement());

        return ms;
    }

    /**
     * Returns the Java language modifiers for this class or interface,
     * encoded.
     *
     * @return Return the Java language modifiers for this class or interface,
     *         encoded.
     */
    public int getModifiers() {
        // arrays and primitives are public, final and abstract; classes drop the ACC_SUPER bit
        return ((magicNumber & Class.CLASS_TYPE_MASK) == Class.CLASS_TYPE_USER) ? (getAccessFlagsNative((type & ~Class.CLASS_NUMBER_MASK) >>> 16) & ~0x20) : (Modifier.PUBLIC | Modifier.FINAL | Modifier.ABSTRACT);
    }

    /**
     * Returns the fully qualified name of the class represented by this Class
     * object, as a String.
     *
     * @return String The fully qualified name
     */
    public String getName() {
        // The name is built from the packed info value, the same path getClassName uses for
        // objects.
        int obj = buildObjectInfo();
        return getNameFromInfo((obj & Class.CLASS_TYPE_MASK) >>> 24, (obj & Class.CLASS_ATTR_MASK) >>> 16, obj & Class.CLASS_NUMBER_MASK, true);
    }

    /**
     * Returns the name of a class, primitive, or array. This method handles all
     * cases and will return a valid class type name. When the short description
     * is desired, "fullname" should be set to false, when the fullname is
     * desired "fullname" should be set to true.
     *
     * @return String The name (fullname) of the specified class, primitive,
     *         array, etc...
     */
    private static String getNameFromInfo(int t, int o, int n, boolean fullname) {
        // An array kind that is neither class nor primitive falls through to return null below.
        String s = "";
        int k;

        if( t == (Class.CLASS_TYPE_PRIMITIVE >>> 24) ) {
            s = getPrimitiveName(n, fullname);
        } else if( (t == (Class.CLASS_TYPE_ARRAY_CLASS >>> 24)) || (t == (Class.CLASS_TYPE_ARRAY_PRIMITIVE >>> 24)) ) {
            // append all the [ first
            k = (o & 0xf);
            for( int i = 0; i < k; i++ )
                s += "[";

            // object or primitive
            if( t == (Class.CLASS_TYPE_ARRAY_CLASS >>> 24) ) {
                // Attribute nibble 0x20 marks a primitive component. n is then a primitive number
                // and not a class number.
                if( (o & 0xf0) == 0x20 )
                    s += getPrimitiveName(n, false);
                else {
                    // class component
                    s += "L" + getClassNameByClassNumber(n).replace('/', '.') + ";";
                }
            } else if( t == (Class.CLASS_TYPE_ARRAY_PRIMITIVE >>> 24) ) {
                // primitive type value
                s += getPrimitiveName(n, false);
            } else
                return null;
        } else {
            // append the object type to the short name
            if( !fullname )
                s += "L";

            // append the class name
            s += getClassNameByClassNumber(n).replace('/', '.');

            // append the object type to the short name
            if( !fullname )
                s += ";";
        }

        return s;
    }

    private static native int getObjectInfoNative(Object o);

    /**
     * Returns the Class object representing the specified primitive type. The
     * primitive types may be represented by the following:
     *
     * <UL>
     * <LI>"boolean"
     * <LI>"char"
     * <LI>"byte"
     * <LI>"short"
     * <LI>"int"
     * <LI>"long"
     * <LI>"float"
     * <LI>"double"
     * <LI>"void"
     * </UL>
     *
     * @param s The name of the primitive type desired
     *
     * @return The Class object for the desired primitive type (or void)
     */
    static Class getPrimitiveClass(String s) {
        // Allocate the primitive hashtable if we have not yet
        if( primitives == null )
            primitives = new Hashtable();

        // synchronize on primitives
        synchronized( primitives ) {
            // get the primitive
            Class ret = (Class) primitives.get(s);

            // did we actually get one
            if( ret == null ) {
                // The entry is cached only when the name is recognised, so unknown names yield
                // null again on every call.
                ret = new Class();

                // setup the constructor standard
                ret.magicNumber = Class.CLASS_TYPE_PRIMITIVE;

                // store the primitive type
                ret.type = getPrimitiveType(s, true);

                // did we not actually get a primitive type?
                if( ret.type == -1 )
                    ret = null;

                // place the primitive in our list
                if( ret != null )
                    primitives.put(s, ret);
            }

            // return the class
            return ret;
        }
    }

    /**
     * Gets the primitive name from the specified primitive number.
     *
     * @param p Primitive number
     * @param fullname Return short or long names
     *
     * @return String Name of the primitive
     */
    private static String getPrimitiveName(int p, boolean fullname) {
        // p indexes the name tables directly. Numbers at or past the end of the table give "??"
        // instead of throwing.
        String[] s = null;

        if( fullname )
            s = fullnames;
        else
            s = shortnames;

        // is this an un-known primitive type
        if( p < s.length )
            return s[p];
        else
            return "??"; // unknown
    }

    /**
     * Gets the primitive type from the specified string.
     *
     * @param type String name of the primitive
     * @param fullname Should it be short or long names
     *
     * @return int Primitive number
     */
    private static int getPrimitiveType(String type, boolean fullname) {
        String[] s = null;

        if( fullname )
            s = fullnames;
        else
            s = shortnames;

        // go through the primitive
        for( int i = 0; i < s.length; i++ ) {
            // The null slots never match, so only indices 3 through 11 can be returned. The index
            // is shifted into the top byte, e.g. "int" gives 10 << 24 = 0x0a000000 and "void"
            // gives 0x03000000, which equals CLASS_TYPE_VOID.
            if( type.equals(s[i]) )
                // return primitive number
                return (i << 24);
        }

        // not found
        return -1;
    }

    /**
     * Returns the Class representing the superclass of the entity (class,
     * interface, primitive type or void) represented by this Class. If this
     * Class represents either the Object class, an interface, a primitive type,
     * or void, then null is returned. If this object represents an array class
     * then the Class object representing the Object class is returned.
     *
     * @return The Class object for the super of the class which this represents
     */
    public Class getSuperclass() {
        int t = (magicNumber & Class.CLASS_TYPE_MASK) >>> 24;

        if( t == (Class.CLASS_TYPE_PRIMITIVE >>> 24) )
            return null;
        else if( t != (Class.CLASS_TYPE_USER >>> 24) ) {
            try {
                // Every array type reports java.lang.Object as its superclass.
                return forName("java.lang.Object");
            } catch( ClassNotFoundException e ) {
                return null;
            }
        }

        if( isInterface() )
            return null;

        // Get the super class name
        int cn = getSuperclassNumberNative((type & ~Class.CLASS_NUMBER_MASK) >>> 16);
        // -1 is the no-superclass marker returned for the root class.
        if( cn == -1 )
            return null;

        String name = getClassNameByClassNumber(cn);
        Class c;

        // Allocate the class hashtable if we have not already
        if( classes == null )
            classes = new Hashtable();

        // Lookup the new name in the list of classes
        synchronized( classes ) {
            c = (Class) classes.get(name);
            if( c == null ) {
                c = new Class();
                // Superclass objects are made with attribute 0x80, the value forName also uses for
                // non-interface arrays, and are cached under the name from
                // getClassNameByClassNumber.
                c.magicNumber = (Class.CLASS_TYPE_USER | 0x80);
                c.type = (cn << 16);
                classes.put(name, c);
            }
        }

        return c;
    }

    /**
     * Gets the superclass number from the superclass array.
     *
     * @return The superclass number
     */
    private static native int getSuperclassNumberNative(int n);

    /**
     * Determines if this Class object represents an array class.
     *
     * @return true if this class represents an array; otherwise false.
     */
    public boolean isArray() {
        int t = (magicNumber & Class.CLASS_TYPE_MASK) >>> 24;
        return (t == (Class.CLASS_TYPE_ARRAY_CLASS >>> 24)) || (t == (Class.CLASS_TYPE_ARRAY_PRIMITIVE >>> 24));
    }

    /**
     * Determines if the class or interface represented by this Class object is
     * either the same as, or is a superclass or superinterface of, the class or
     * interface represented by the specified Class parameter. It returns true
     * if so; otherwise it returns false.
     *
     * @param cls The Class object to be chekced
     *
     * @return the boolean value indicting whether objects of the type cls can
     *         be assigned to objects of this class
     *
     * @throws NullPointerException if the specified Class parameter is null.
     */
    public boolean isAssignableFrom(Class cls) {
        // The identity test answers repeated queries without packing either class into an info
        // value.
        if( this == cls )
            return true;
        else
            return checkCast(buildObjectInfo(), cls.buildObjectInfo());
    }

    /**
     * Determines if a particular object is a "Class" object.
     *
     * @param obj the object
     *
     * @return true if the specified object is a class
     */
    static boolean isClass(Object obj) {
        // Only the kind byte of the object's info value is compared.
        return (getObjectInfoNative(obj) & Class.CLASS_TYPE_MASK) == Class.CLASS_TYPE_USER;
    }

    /**
     * Determines if the specified Object is assignment-compatible with the
     * object represented by this Class. This method is the dynamic equivalent
     * of the Java language instanceof operator. The method returns true if the
     * specified Object argument is non-null and can be cast to the reference
     * type represented by this Class object without raising a ClassCastExcep't.
     * It returns false otherwise, and always for primitive types.
     *
     * @return A boolean indicating is the specified Object is assignment-
     *         compatible with the object represented by this Class.
     */
    public boolean isInstance(Object o) {
        // Only a Class whose magicNumber equals CLASS_TYPE_PRIMITIVE exactly counts as primitive
        // here; primitive arrays go on to checkCast.
        if( magicNumber == Class.CLASS_TYPE_PRIMITIVE )
            return false;

        // Null return false always
        if( o == null )
            return false;

        // Check casting rules
        return checkCast(buildObjectInfo(), getObjectInfoNative(o));
    }

    /**
     * Determines if the specified Class object represents an interface type.
     *
     * @return true if this class represents an interface; otherwise false.
     */
    public boolean isInterface() {
        boolean inter = false;

        // Check if are not a user
        if( ((magicNumber & Class.CLASS_TYPE_MASK) >>> 24) != (Class.CLASS_TYPE_USER >>> 24) )
            return false;

        // Now, check the interface access flag
        if( (getAccessFlagsNative((type & ~Class.CLASS_NUMBER_MASK) >>> 16) & Modifier.INTERFACE) != 0x00 )
            inter = true;

        return inter;
    }

    /**
     * Determines if the specified Class object represents a primitive type.
     *
     * @return true if this class represents a primitive type; otherwise, it
     *         returns false.
     */
    public boolean isPrimitive() {
        // The comparison is exact: only classes built with magicNumber set to CLASS_TYPE_PRIMITIVE
        // alone count, not arrays whose kind byte shares its bits.
        return magicNumber == Class.CLASS_TYPE_PRIMITIVE;
    }

    /**
     * Creates a new instance of the class represented by this Class object. The
     * class is instantiated as if by a new expression with an empty argument
     * list. To create a new instance of a class with specified arguments,
     * Constructor's newInstance() method should be used.
     *
     * @return A newly allocated object of the class represented by this class
     *         object.
     *
     * @throws IllegalAccessException if the class or its nullary constructor is
     *             not accessible.
     * @throws InstantiationException if the class has no constructor taking no
     *             parameters, if this class does not represent a user class,
     *             or if the constructor fails.
     */
    public Object newInstance() throws InstantiationException, IllegalAccessException {
        // make sure it is an object
        if( (magicNumber & CLASS_TYPE_USER) != CLASS_TYPE_USER )
            throw new InstantiationException(getName());

        // figure out the constructor
        try {
            // A null parameter array is searched as the signature "<init>()", the no-argument
            // constructor.
            return getDeclaredConstructor(null).newInstance(new Object[0]);
        } catch( NoSuchMethodException e ) {
            // A missing no-argument constructor is reported as an InstantiationException, not a
            // NoSuchMethodException.
            throw new InstantiationException("No argument constructor does not exist.");
        } catch( InvocationTargetException f ) {
            // The constructor's own exception is not passed on; only this message remains.
            throw new InstantiationException("Object creation failed");
        }
    }

    /**
     * Returns the name of the entity (class, interface, primitive type or void)
     * represented by this Class, as a String, prefixed by "interface " or
     * "class " where applicable.
     *
     * @return The name of the class
     */
    public String toString() {
        // Primitive classes get no prefix; every non-interface, non-primitive type, including
        // arrays, is prefixed with "class ".
        return ((isInterface() ? "interface " : (isPrimitive() ? "" : "class "))) + getName();
    }
} /* End of class Class */
