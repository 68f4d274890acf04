package java.lang.reflect;

import com.fenlavan.reflect.Tools;

/**
 * Constructor is a class utility for examining and creating classes.  It encapsulates a reference to a <code>Method</code> so that
 * <code>newInstance</code> will work.  Other information may be retrieved such as parameter and access types.
 *
 *@see         java.lang.reflect.Method
 *@see         java.lang.reflect.AccessibleObject
 *@see         java.lang.reflect.Modifier
 *@see         com.fenlavan.reflect.Tools
 *@see         java.lang.reflect.Field
 *@see         java.lang.reflect.Array
 *@see         java.lang.reflect.InvocationTargetException
 */
public class Constructor extends AccessibleObject
{
    /**
     * These two numbers alone identify the constructor, and equals compares only them.
     */
    private int classnum,
                methodnum; //basic information
    /**
     * Filled in on first use by each accessor, so every accessor must load it before reading it.
     */
    Method cons; //base "model"

    private Constructor ()
    {}

    /**
     * Determines whether two constructors are equal. Constructors are equal only when they have the same
     * class and method numbers.
     *
     *@param obj the object to test against
     *@return true if the constructors are the same.
     */
    public boolean equals (Object obj)
    {
        if (obj instanceof Constructor)
        {
            Constructor other = (Constructor) obj;

            // Two constructors are equal only when both the class number and the method number
            // match.
            return (classnum == other.classnum) && (methodnum == other.methodnum);
        }
        else return false;
    }


    /**
     * Returns the Class which declared this Constructor.
     *
     *@return Return the Class which declared this Constructor.
     */
    public Class getDeclaringClass ()
    {
        if (cons == null) cons = getMethod();

        return cons.getDeclaringClass();
    }

    private Method getMethod ()
    {
        // Note the argument order: method number first, then class number.
        return Tools.getMethodClass(methodnum, classnum);
    }


    /**
     * Returns the Java language access modifiers for this Constructor.
     *
     *@return Return the Java language access modifiers for this Constructor.
     */
    public int getModifiers ()
    {
        if (cons == null) cons = getMethod();

        return cons.getModifiers();
    }

    /**
     * Returns the name of the underlying constructor as a String.
     *
     *@return Return the name of the underlying constructor as a String
     */
    public String getName ()
    {
        // The simple name is taken from the class name, so "java.lang.String" gives "String" and a
        // name without a dot is returned whole.
        String name = Tools.getClassNameFromNum(classnum);
        int         p = name.lastIndexOf('.');

        if (p == -1) return name;
        else return name.substring(p + 1);
    }

    /**
     * Each array level represents a parsed parameter with the field being the base type.
     *
     *@return an Array information of the parameters
     */
    public Class [] getParameterTypes ()
    {
        if (cons == null) cons = getMethod();

        return cons.getParameterTypes();
    }


    /**
     * Constructs a new instance of the class using the parameters from the list specified in the arguments. If the required parameters do not match the type or size,
     * an exception will be thrown.
     *
     *@param o the parameter to the constructor listed in an array.  Primitive types must have their wrapper classes
     *@return Return a new instance of the class using the parameters from the list specified in the arguments.
     *@exception IllegalAccessException If the underlying constructor is inaccessible (i.e. protected/private)
     *@exception IllegalArgumentException If there is a parameter mismatch in the constructor call
     *@exception InvocationTargetException If the constructor call was unsuccessful for some other cause including an exception thrown in the constructor body.  Get the cause.
     *@exception InstantiationException If the class cannot be instantiated
     */
    public Object newInstance (Object [] o)
    throws IllegalAccessException,
           IllegalArgumentException,
           InvocationTargetException,
           InstantiationException
    {
        if (cons == null) cons = getMethod();

        Class c;

        // Any failure to look up the stored class becomes an InternalError rather than one of the
        // declared exceptions.
        try       { c = Tools.getStoredClass(classnum); }
        catch (Exception e) { throw new InternalError("Could not find class specified"); }

        // The object is allocated before the constructor body runs. If invoke throws, the
        // allocated object is discarded and the exception propagates.
        Object c2 = Tools.allocateClass(c);

        // The value returned by invoke is ignored; the object allocated above is the result.
        cons.invoke (c2, o);

        return c2;
    }


    /**
     * Get a String representation of the constructor
     *
     *@return the constructor in the form modifiers declaringclass (parameters) i.e. "public Object(java.lang.String)".  Note that if the parameter type has an array, it will
     *be of form: [I the array dimensions with the base type added at the end.
     */
    public String toString ()
    {
        if (cons == null) cons = getMethod();

        // numArgs and params are read directly from the Method fields.
        int len = cons.numArgs, i;
        StringBuffer buf = new StringBuffer();

        buf.append (Modifier.toString (cons.getModifiers()));
        buf.append (' ');
        buf.append (cons.getDeclaringClass().getName());
        buf.append ('(');

        // Parameter names are joined with commas and no spaces, and the last one is appended after
        // the loop so there is no trailing comma. For example, this gives "public
        // Foo(int,java.lang.String)", and a constructor with no parameters gives "()".
        for (i = 0; i < (len - 1); i++)
        {
            buf.append (cons.params[i].getName());
            buf.append (',');
        }

        if (len > 0) buf.append (cons.params[i].getName());

        buf.append (')');

        return buf.toString();
    }

}
