package java.lang.reflect;

import com.fenlavan.reflect.Tools;

/**
 * The Array class implements the creation of arrays and the accessing/modification of elements contained in the arrays.
 * A new array is created using the <code>newInstance</code> methods.  The length function returns the length by examining
 * the actual array structure on the heap.
 * <p>
 * All element access goes through <code>Tools.array_set</code>, whose operation codes are: 0-4 store
 * (boolean/byte, char/short, int/float, reference, long/double), 5-8 load (boolean/byte, char/short,
 * int/float/reference, long/double), 9 element type, 10 length, 11 subtype, 12 dimension.
 */
public class Array
{
    /** The boolean type */
    static final int BOOLEAN = 4;
    /** The char type */
    static final int CHAR = 5;
    /** The float type */
    static final int FLOAT = 6;
    /** The double type */
    static final int DOUBLE = 7;
    /** The byte type */
    static final int BYTE = 8;
    /** The short type */
    static final int SHORT = 9;
    /** The int type */
    static final int INT = 10;
    /** The long type */
    static final int LONG = 11;
    /** A reference type */
    static final int REF = 12;

    /**
     * Returns the element of the array as an object. The array seamlessly promotes the values into the corresponding
     * wrapper class for the element based upon its type. This method only works on one-dimensional arrays.
     *
     *@param array The array object
     *@param index position in the array
     *@return the element of the array
     *@exception IllegalArgumentException If the array is multidimensional, or null, or not an array at all.
     *@exception ArrayIndexOutOfBoundsException If index is less than zero, or if it is larger than the array size
     */
    public static Object get(Object array, int index)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        Object ret = null;

        // Op 9 returns the element type code, which is matched against this class's type
        // constants. Any code outside BOOLEAN..REF falls to the default branch.
        int type = (int)Tools.array_set(array, index, 9, 0, null, 0);

        switch (type)
        {
            case BOOLEAN:
            {
                // Op 5 is the one-byte load shared by boolean and byte. Any nonzero value reads as
                // true.
                boolean b = Tools.array_set(array, index, 5, 0, null, 0) != 0L;
                ret = new Boolean(b);
                break;
            }
            case CHAR:
            {
                char c = (char)(int)Tools.array_set(array, index, 6, 0, null, 0L);
                ret = new Character(c);
                break;
            }
            case BYTE:
            {
                byte c = (byte)(int)Tools.array_set(array, index, 5, 0, null, 0L);
                ret = new Byte(c);
                break;
            }
            case SHORT:
            {
                short c = (short)(int)Tools.array_set(array, index, 6, 0, null, 0L);
                ret = new Short(c);
                break;
            }
            case INT:
            {
                int c = (int)Tools.array_set(array, index, 7, 0, null, 0L);
                ret = new Integer(c);
                break;
            }
            case LONG:
            {
                long c = Tools.array_set(array, index, 8, 0, null, 0L);
                ret = new Long(c);
                break;
            }
            case FLOAT:
            {
                // Float shares op 7 with int. The 32 bits are reinterpreted rather than converted,
                // so 0x3F800000 reads as 1.0f.
                float c = Float.intBitsToFloat((int)Tools.array_set(array, index, 7, 0, null, 0L));
                ret = new Float(c);
                break;
            }
            case DOUBLE:
            {
                // Double shares op 8 with long. The 64 bits are reinterpreted, so
                // 0x3FF0000000000000 reads as 1.0.
                double c = Double.longBitsToDouble(Tools.array_set(array, index, 8, 0, null, 0L));
                ret = new Double(c);
                break;
            }
            case REF:
            {
                // References load through op 7 as a long handle, which long2obj turns back into
                // the object.
                ret = Tools.long2obj(Tools.array_set(array, index, 7, 0, null, 0L));
                break;
            }
            default:
                // Reached for any type code that the switch does not list.
                throw new IllegalArgumentException("cannot determine array type");
        }
        return ret;
    }

    /**
     * Returns the element of the array as an boolean. This method only works on one-dimensional arrays.
     *
     *@param array The array object
     *@param index position in the array
     *@return the element of the array as a boolean
     *@exception IllegalArgumentException If the array is multidimensional, or null, or not an array at all, or the type of
     *the array is not boolean.
     *@exception ArrayIndexOutOfBoundsException If index is less than zero, or if it is larger than the array size
     */
    public static boolean getBoolean(Object array, int index)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        // The type is verified before any element is read, so a mismatched array throws
        // IllegalArgumentException even when the index is also out of range.
        if (matchesType(array, BOOLEAN)) {
            long temp = Tools.array_set(array, index, 5, 0, null, 0L);
            return temp != 0L;
        }
        else throw new IllegalArgumentException("array of incorrect type");
    }


    /**
     * Returns the element of the array as an byte. This method only works on one-dimensional arrays.
     *
     *@param array The array object
     *@param index position in the array
     *@return the element of the array as a byte
     *@exception IllegalArgumentException If the array is multidimensional, or null, or not an array at all, or the type of
     *the array is not byte.
     *@exception ArrayIndexOutOfBoundsException If index is less than zero, or if it is larger than the array size
     */
    public static byte getByte(Object array, int index)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        // Only byte arrays pass; short or int arrays are refused rather than narrowed.
        if (matchesType(array, BYTE))
            return (byte)(int)Tools.array_set(array, index, 5, 0, null, 0L);
        else throw new IllegalArgumentException("array of incorrect type");
    }

    /**
     * Returns the element of the array as an char. This method only works on one-dimensional arrays.
     *
     *@param array The array object
     *@param index position in the array
     *@return the element of the array as a char
     *@exception IllegalArgumentException If the array is multidimensional, or null, or not an array at all, or the type of
     *the array is not char.
     *@exception ArrayIndexOutOfBoundsException If index is less than zero, or if it is larger than the array size
     */
    public static char getChar(Object array, int index)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        // Only char arrays pass; short arrays are refused because short to char is not a widening
        // conversion.
        if (matchesType(array, CHAR))
            return (char)(int)Tools.array_set(array, index, 6, 0, null, 0L);
        else throw new IllegalArgumentException("array of incorrect type");
    }


    /**
     * Returns the element of the array as an double, widening it from the array's element type.
     * This method only works on one-dimensional arrays.
     *
     *@param array The array object
     *@param index position in the array
     *@return the element of the array as a double
     *@exception IllegalArgumentException If the array is multidimensional, or null, or not an array at all, or the type of
     *the array cannot be widened to double.
     *@exception ArrayIndexOutOfBoundsException If index is less than zero, or if it is larger than the array size
     */
    public static double getDouble(Object array, int index)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        // Boolean and reference arrays fall to the default branch. Long to double widening can
        // round, so 2^53+1 reads as 2^53.
        int type = (int)Tools.array_set(array, index, 9, 0, null, 0L);

        long temp = 0L;
        float tf = 0.0f;
        double dret = 0.0D;

        switch (type)
        {
            case BYTE:
                temp = Tools.array_set(array, index, 5, 0, null, 0);
                dret = temp;
                break;
            case INT:
                temp = Tools.array_set(array, index, 7, 0, null, 0);
                dret = temp;
                break;
            case LONG:
                temp = Tools.array_set(array, index, 8, 0, null, 0);
                dret = temp;
                break;
            case CHAR:
            case SHORT:
                temp = Tools.array_set(array, index, 6, 0, null, 0);
                dret = temp;
                break;
            case FLOAT:
                // The float bits are decoded first and then widened to double, which is exact.
                tf = Float.intBitsToFloat((int)Tools.array_set(array, index, 7, 0, null, 0));
                dret = tf;
                break;
            case DOUBLE:
                dret = Double.longBitsToDouble(Tools.array_set(array, index, 8, 0, null, 0));
                break;
            default:
                throw new IllegalArgumentException("array of incorrect type");
        }

        return dret;
    }


    /**
     * Returns the element of the array as an float, widening it from the array's element type.
     * This method only works on one-dimensional arrays.
     *
     *@param array The array object
     *@param index position in the array
     *@return the element of the array as a float
     *@exception IllegalArgumentException If the array is multidimensional, or null, or not an array at all, or the type of
     *the array cannot be widened to float.
     *@exception ArrayIndexOutOfBoundsException If index is less than zero, or if it is larger than the array size
     */
    public static float getFloat(Object array, int index)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        // There is no DOUBLE case, so double arrays are refused because double to float would be
        // narrowing.
        int type = (int)Tools.array_set(array, index, 9, 0, null, 0L);

        float fret = 0.0f;

        switch (type)
        {
            case BYTE:
                fret = Tools.array_set(array, index, 5, 0, null, 0L);
                break;
            case INT:
                // Assigning an int to a float can round, so 16777217 reads as 16777216.0f.
                fret = Tools.array_set(array, index, 7, 0, null, 0L);
                break;
            case LONG:
                // Long to float widening can also round large values.
                fret = Tools.array_set(array, index, 8, 0, null, 0L);
                break;
            case CHAR:
            case SHORT:
                fret = Tools.array_set(array, index, 6, 0, null, 0L);
                break;
            case FLOAT:
                fret = Float.intBitsToFloat((int)Tools.array_set(array, index, 7, 0, null, 0L));
                break;
            default:
                throw new IllegalArgumentException("array of incorrect type");
        }

        return fret;
    }


    /**
     * Returns the element of the array as an int, widening it from the array's element type.
     * This method only works on one-dimensional arrays.
     *
     *@param array The array object
     *@param index position in the array
     *@return the element of the array as an int
     *@exception IllegalArgumentException If the array is multidimensional, or null, or not an array at all, or the type of
     *the array cannot be widened to int.
     *@exception ArrayIndexOutOfBoundsException If index is less than zero, or if it is larger than the array size
     */
    public static int getInt(Object array, int index)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        // Only byte, int, char and short arrays are accepted; long, float and double would be
        // narrowing.
        int type = (int)Tools.array_set(array, index, 9, 0, null, 0L);

        int ret = 0;

        switch (type)
        {
            case BYTE:
                ret = (int)Tools.array_set(array, index, 5, 0, null, 0);
                break;
            case INT:
                ret = (int)Tools.array_set(array, index, 7, 0, null, 0);
                break;
            case CHAR:
            case SHORT:
                ret = (int)Tools.array_set(array, index, 6, 0, null, 0);
                break;
            default:
                throw new IllegalArgumentException("array of incorrect type");
        }
        return ret;
    }

    /**
     * This method returns the length of the Array (first dimension only).
     *
     *@param array The Array object
     *@return The length of the array as an int
     */
    public static int getLength(Object array)
    {
        // Op 10 reads the length of the outermost dimension. Index 0 is passed only because the
        // call needs some index.
        return (int)Tools.array_set(array, 0, 10, 0, null, 0L);
    }


    /**
     * Returns the element of the array as an long, widening it from the array's element type.
     * This method only works on one-dimensional arrays.
     *
     *@param array The array object
     *@param index position in the array
     *@return the element of the array as a long
     *@exception IllegalArgumentException If the array is multidimensional, or null, or not an array at all, or the type of
     *the array cannot be widened to long.
     *@exception ArrayIndexOutOfBoundsException If index is less than zero, or if it is larger than the array size
     */
    public static long getLong(Object array, int index)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        // Float and double arrays are refused because they would be narrowing to long.
        int type = (int)Tools.array_set(array, index, 9, 0, null, 0L);

        long ret = 0L;

        switch (type)
        {
            case BYTE:
            {
                ret = Tools.array_set(array, index, 5, 0, null, 0);
                break;
            }
            case INT:
                ret = Tools.array_set(array, index, 7, 0, null, 0);
                break;
            case LONG:
                ret = Tools.array_set(array, index, 8, 0, null, 0);
                break;
            case CHAR:
            case SHORT:
                ret = Tools.array_set(array, index, 6, 0, null, 0);
                break;
            default:
                throw new IllegalArgumentException("array of incorrect type");
        }
        return ret;
    }

    /**
     * Returns the element of the array as an short. This method only works on one-dimensional arrays.
     *
     *@param array The array object
     *@param index position in the array
     *@return the element of the array as a short
     *@exception IllegalArgumentException If the array is multidimensional, or null, or not an array at all, or the type of
     *the array is not short, char or byte.
     *@exception ArrayIndexOutOfBoundsException If index is less than zero, or if it is larger than the array size
     */
    public static short getShort(Object array, int index)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        short ret;

        // Char arrays are accepted as well as short arrays, so a char of 0xFFFF reads back as
        // (short)-1. Each matchesType call is a separate op 9 query.
        if (matchesType(array, SHORT) || matchesType(array, CHAR))
        {
            int temp = (int)Tools.array_set(array, index, 6, 0, null, 0L);
            ret = (short)temp;
        }
        else if (matchesType(array, BYTE))
        {
            // Byte elements widen to short through the one-byte load.
            int temp = (int)Tools.array_set(array, index, 5, 0, null, 0L);
            ret = (short)temp;
        }
        else throw new IllegalArgumentException("array of incorrect type");

        return ret;
    }


    /**
     * Tests that the array is of the specified type.
     *
     *@param array The array object.
     *@param type the expected type of the array
     *@return true if types match.
     */
    private static boolean matchesType(Object array, int type)
    {
        // The query always uses index 0, so the caller's index is not checked here; bounds errors
        // come only from the element access that follows.
        int temp = (int)Tools.array_set(array, 0, 9, 0, null, 0L);
        if (temp == type) return true;
        return false;
    }

    /**
     * Creates a new array with the specified component type and length.
     *
     *@param componentType the component type of the new array
     *@param length the length of the new array
     *@exception NegativeArraySizeException If the specified length is negative
     */
    public static Object newInstance(Class componentType, int length)
        throws
        NegativeArraySizeException
    {
        // The negative size is rejected before the native call; a length of zero is allowed and
        // gives an empty array.
        if (length < 0) throw new NegativeArraySizeException("size less than zero");

        return Tools.arrayNewInstance(componentType, length);
    }

    /**
     * This method creates an array with the specified component type and multidimensional array size specified in dimensions.
     *
     *@param componentType the base type of the array
     *@param dimensions the size of the dimensions of the array
     *@return the newly created array
     *@exception NegativeArraySizeException If any of the dimension sizes are negative
     *@exception IllegalArgumentException If class is an array type
     */
    public static Object newInstance(Class componentType, int[] dimensions)
        throws
        NegativeArraySizeException
    {
        // Array component types are refused, so nested arrays are requested only through the
        // dimensions array. A null componentType throws NullPointerException here.
        if (componentType.isArray())
            throw new IllegalArgumentException("not implemented");

        // All sizes are checked before arrayNewInstance2 is called. A null dimensions array throws
        // NullPointerException here, and an empty one reaches the native call unchecked.
        for (int i = 0; i < dimensions.length; i++)
            if (dimensions[i] < 0)
                throw new NegativeArraySizeException("size less than zero");

        return Tools.arrayNewInstance2(componentType, dimensions);
    }

    /**
     * Sets the element of the array to value specified. The array seamlessly promotes the values from the corresponding
     * wrapper class for the element based upon its type. If the array is one of the primitive types, then only the correct wrapper
     * type will set correctly (ie. if byte, only a Byte.).
     *
     *@param array The array object
     *@param index position in the array
     *@param value the value to which the element is set
     *@exception IllegalArgumentException If the array is null, or not an array at all, or the value does not fit the array type.
     *@exception ArrayIndexOutOfBoundsException If index is less than zero, or if it is larger than the array size
     */
    public static void set(Object array, int index, Object value)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        // The type is queried with index 0, so the caller's index is checked only by the final
        // store below.
        int type = (int)Tools.array_set(array, 0, 9, 0, null, 0L);

        // primParsed carries the store operation code (0 to 4) picked by the switch; -1 means no
        // branch picked one.
        int primParsed = -1;
        int intparm = 0;
        long longparm = 0L;
        Object objparm = null;

        switch (type)
        {
            case BOOLEAN:
            {
                if (!(value instanceof Boolean))
                    throw new IllegalArgumentException("expected java.lang.Boolean");

                // True is stored as 1, and the load side treats any nonzero value as true.
                intparm = (((Boolean)value).booleanValue()) ? 1 : 0;
                primParsed = 0;
                break;
            }
            case BYTE:
            {
                if (!(value instanceof Byte))
                    throw new IllegalArgumentException("expected java.lang.Byte");

                intparm = ((Byte)value).byteValue();
                primParsed = 0;
                break;
            }
            case CHAR:
            {
                if (!(value instanceof Character))
                    throw new IllegalArgumentException("expected java.lang.Character");

                // The mask keeps the char in the range 0 to 65535 inside the int parameter.
                intparm = (((Character)value).charValue()) & 0xffff;
                primParsed = 1;
                break;
            }
            case SHORT:
            {
                // A Byte is also accepted for a short array and is widened by shortValue.
                if ((!(value instanceof Short)) && (!(value instanceof Byte)))
                    throw new IllegalArgumentException("expected java.lang.Short");

                intparm = ((Number)value).shortValue();
                primParsed = 1;
                break;
            }
            case INT:
            {
                if ((!(value instanceof Integer)) && (!(value instanceof Short)) &&
                    (!(value instanceof Byte)))
                {
                    if (value instanceof Character)
                    {
                        intparm = ((Character)value).charValue() & 0xffff;
                        primParsed = 2;
                        break;
                    }
                    else
                        throw new IllegalArgumentException("expected java.lang.Integer");
                }

                intparm = ((Number)value).intValue();
                primParsed = 2;
                break;
            }
            case LONG:
            {
                if ((!(value instanceof Integer)) && (!(value instanceof Long)) &&
                    (!(value instanceof Short)) && (!(value instanceof Byte)))
                {
                    if (value instanceof Character)
                    {
                        longparm = ((Character)value).charValue();
                        primParsed = 4;
                        break;
                    }
                    else
                        throw new IllegalArgumentException("expected java.lang.Long");
                }

                longparm = ((Number)value).longValue();
                primParsed = 4;
                break;
            }
            case FLOAT:
            {
                if (value instanceof Float)
                {
                    // Floats are passed as their raw bit pattern through op 2, the same store as
                    // int. For example, 1.0f is passed as 0x3F800000.
                    intparm = Float.floatToIntBits(((Float)value).floatValue());
                    primParsed = 2;
                    break;
                }
                else if ((value instanceof Integer) || (value instanceof Short) || (value instanceof Byte) || (value instanceof Long))
                {
                    intparm = Float.floatToIntBits(((Number)value).floatValue());
                    primParsed = 2;
                    break;
                }
                else if (value instanceof Character)
                {
                    intparm = Float.floatToIntBits(((Character)value).charValue());
                    primParsed = 2;
                    break;
                }
                throw new IllegalArgumentException("expected java.lang.Float");
            }
            case DOUBLE:
            {
                if (value instanceof Double)
                {
                    // Doubles are passed as their raw 64 bits through op 4, the store shared with
                    // long.
                    longparm = Double.doubleToLongBits(((Double)value).doubleValue());
                    primParsed = 4;
                    break;
                }
                else if (value instanceof Number)
                {
                    longparm = Double.doubleToLongBits(((Number)value).doubleValue());
                    primParsed = 4;
                    break;
                }
                else if (value instanceof Character)
                {
                    longparm = Double.doubleToLongBits(((Character)value).charValue());
                    primParsed = 4;
                    break;
                }
                throw new IllegalArgumentException("expected java.lang.Double");
            }
            case REF:
            {
                // Null is accepted for any reference array and is stored without the dimension
                // check.
                if (value == null)
                {
                    objparm = null;
                    primParsed = 3;
                    break;
                }

                int subtype = (int)Tools.array_set(array, 0, 11, 0, null, 0L);
                int dimension  = (int)Tools.array_set(array, 0, 12, 0, null, 0L);

                // an element of a multidimensional array must have one dimension less than the array
                if (dimension > 1)
                {
                    // Storing into a multidimensional reference array requires the value to have
                    // exactly one dimension fewer. For example, a three-dimensional array accepts
                    // only a two-dimensional value, and a one-dimensional value throws here.
                    int objdim = (int)Tools.array_set(value, 0, 12, 0, null, 0L);

                    if (objdim != (dimension - 1))
                        throw new IllegalArgumentException("Incorrect Dimension: " + objdim + " != " + (dimension - 1));
                }

                primParsed = 3;
                objparm = value;
                break;
            }
            default:
                throw new IllegalArgumentException("cannot determine array type");
        }

        // Every element type goes through this single store. The int, long and object slots that
        // the chosen operation does not use stay 0, 0L and null.
        if (primParsed == -1) throw new IllegalArgumentException("error parsing type");
        else Tools.array_set(array, index, primParsed, intparm, objparm, longparm);
    }


    /**
     * Set the value at the array index given to an boolean.  This method only works on one-dimensional arrays.
     *
     *@param array the array object
     *@param index the index position in the array
     *@param value the boolean to be inserted
     *@exception IllegalArgumentException if the array is not one dimensional,
     *is null, isn't an array, or is of incorrect type.
     *@exception ArrayIndexOutOfBoundsException if the index is less than zero,
     *or is greater than or equal to the size of the array.
     */
    public static void setBoolean(Object array, int index, boolean value)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        int intparm = value ? 1 : 0;

        // The boolean is stored as 1 or 0 through op 0, the one-byte store shared with byte.
        if (matchesType(array, BOOLEAN))
            Tools.array_set(array, index, 0, intparm, null, 0L);
        else throw new IllegalArgumentException("array not of boolean type");
    }

    /**
     * Set the value at the array index given to an byte.  This method only works on one-dimensional arrays.
     *
     *@param array the array object
     *@param index the index position in the array
     *@param value the byte to be inserted
     *@exception IllegalArgumentException if the array is not one dimensional,
     *is null, isn't an array, or is of incorrect type.
     *@exception ArrayIndexOutOfBoundsException if the index is less than zero,
     *or is greater than or equal to the size of the array.
     */
    public static void setByte(Object array, int index, byte value)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        int intparm = value;
        long longparm = value;

        // A byte is accepted by byte, short, int, long, float and double arrays but not by char
        // arrays, following Java widening rules.
        int type = (int)Tools.array_set(array, index, 9, 0, null, 0L);

        switch (type)
        {
            case BYTE:
                Tools.array_set(array, index, 0, intparm, null, 0L);
                break;
            case SHORT:
                Tools.array_set(array, index, 1, intparm, null, 0L);
                break;
            case INT:
                Tools.array_set(array, index, 2, intparm, null, 0L);
                break;
            case LONG:
                Tools.array_set(array, index, 4, 0, null, longparm);
                break;
            case FLOAT:
                // Float arrays receive the bit pattern of the converted value through op 2.
                intparm = Float.floatToIntBits(value);
                Tools.array_set(array, index, 2, intparm, null, 0L);
                break;
            case DOUBLE:
                // Double arrays receive the bit pattern of the converted value through op 4.
                longparm = Double.doubleToLongBits(value);
                Tools.array_set(array, index, 4, 0, null, longparm);
                break;
            default:
                throw new IllegalArgumentException("array of incorrect type");
        }
    }


    /**
     * Set the value at the array index given to an char.  This method only works on one-dimensional arrays.
     *
     *@param array the array object
     *@param index the index position in the array
     *@param value the char to be inserted
     *@exception IllegalArgumentException if the array is not one dimensional,
     *is null, isn't an array, or is of incorrect type.
     *@exception ArrayIndexOutOfBoundsException if the index is less than zero,
     *or is greater than or equal to the size of the array.
     */
    public static void setChar(Object array, int index, char value)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        // A char is accepted by char, int, long, float and double arrays but not by short or byte
        // arrays. Char stores use op 1, the store shared with short.
        int intparm = value & 0xffff;
        long longparm = value;

        int type = (int)Tools.array_set(array, index, 9, 0, null, 0L);

        switch (type)
        {
            case CHAR:
                Tools.array_set(array, index, 1, intparm, null, 0L);
                break;
            case INT:
                Tools.array_set(array, index, 2, intparm, null, 0L);
                break;
            case LONG:
                Tools.array_set(array, index, 4, 0, null, longparm);
                break;
            case FLOAT:
                intparm = Float.floatToIntBits(value);
                Tools.array_set(array, index, 2, intparm, null, 0L);
                break;
            case DOUBLE:
                longparm = Double.doubleToLongBits(value);
                Tools.array_set(array, index, 4, 0, null, longparm);
                break;
            default:
                throw new IllegalArgumentException("array of incorrect type");
        }
    }

    /**
     * Set the value at the array index given to an double.  This method only works on one-dimensional arrays.
     *
     *@param array the array object
     *@param index the index position in the array
     *@param value the double to be inserted
     *@exception IllegalArgumentException if the array is not one dimensional,
     *is null, isn't an array, or is of incorrect type.
     *@exception ArrayIndexOutOfBoundsException if the index is less than zero,
     *or is greater than or equal to the size of the array.
     */
    public static void setDouble(Object array, int index, double value)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        long longparm = Double.doubleToLongBits(value);

        // Only double arrays are accepted; no other primitive array can hold a double without
        // narrowing.
        if (matchesType(array, DOUBLE))
            Tools.array_set(array, index, 4, 0, null, longparm);
        else throw new IllegalArgumentException("array of incorrect type");
    }

    /**
     * Set the value at the array index given to an float.  This method only works on one-dimensional arrays.
     *
     *@param array the array object
     *@param index the index position in the array
     *@param value the float to be inserted
     *@exception IllegalArgumentException if the array is not one dimensional,
     *is null, isn't an array, or is of incorrect type.
     *@exception ArrayIndexOutOfBoundsException if the index is less than zero,
     *or is greater than or equal to the size of the array.
     */
    public static void setFloat(Object array, int index, float value)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        int intparm = Float.floatToIntBits(value);

        int type = (int)Tools.array_set(array, index, 9, 0, null, 0L);

        // Only float and double arrays are accepted; any other type throws before a store is made.
        switch (type)
        {
            case FLOAT:
                Tools.array_set(array, index, 2, intparm, null, 0L);
                break;
            case DOUBLE:
                Tools.array_set(array, index, 4, 0, null, Double.doubleToLongBits(value));
                break;
            default:
                throw new IllegalArgumentException("array of incorrect type");
        }
    }

    /**
     * Set the value at the array index given to an int.  This method only works on one-dimensional arrays.
     *
     *@param array the array object
     *@param index the index position in the array
     *@param value the int to be inserted
     *@exception IllegalArgumentException if the array is not one dimensional,
     *is null, isn't an array, or is of incorrect type.
     *@exception ArrayIndexOutOfBoundsException if the index is less than zero,
     *or is greater than or equal to the size of the array.
     */
    public static void setInt(Object array, int index, int value)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        int intparm = value;

        // An int fits int, long, float and double arrays. Float conversion can round, so 16777217
        // stores as 16777216.0f.
        int type = (int)Tools.array_set(array, index, 9, 0, null, 0L);

        switch (type)
        {
            case INT:
                Tools.array_set(array, index, 2, intparm, null, 0L);
                break;
            case FLOAT:
                Tools.array_set(array, index, 2, Float.floatToIntBits(intparm), null, 0L);
                break;
            case LONG:
                Tools.array_set(array, index, 4, 0, null, intparm);
                break;
            case DOUBLE:
                Tools.array_set(array, index, 4, 0, null, Double.doubleToLongBits(intparm));
                break;
            default:
                throw new IllegalArgumentException("array of incorrect type");
        }
    }

    /**
     * Set the value at the array index given to an long.  This method only works on one-dimensional arrays.
     *
     *@param array the array object
     *@param index the index position in the array
     *@param value the long to be inserted
     *@exception IllegalArgumentException if the array is not one dimensional,
     *is null, isn't an array, or is of incorrect type.
     *@exception ArrayIndexOutOfBoundsException if the index is less than zero,
     *or is greater than or equal to the size of the array.
     */
    public static void setLong(Object array, int index, long value)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        long longparm = value;

        // Only long, float and double arrays are accepted for a long value.
        int type = (int)Tools.array_set(array, index, 9, 0, null, 0L);

        switch (type)
        {
            case LONG:
                Tools.array_set(array, index, 4, 0, null, longparm);
                break;
            case FLOAT:
                Tools.array_set(array, index, 2, Float.floatToIntBits(longparm), null, 0L);
                break;
            case DOUBLE:
                Tools.array_set(array, index, 4, 0, null, Double.doubleToLongBits(longparm));
                break;
            default:
                throw new IllegalArgumentException("array of incorrect type");
        }
    }

    /**
     * Set the value at the array index given to an short.  This method only works on one-dimensional arrays.
     *
     *@param array the array object
     *@param index the index position in the array
     *@param value the short to be inserted
     *@exception IllegalArgumentException if the array is not one dimensional,
     *is null, isn't an array, or is of incorrect type.
     *@exception ArrayIndexOutOfBoundsException if the index is less than zero,
     *or is greater than or equal to the size of the array.
     */
    public static void setShort(Object array, int index, short value)
        throws
        IllegalArgumentException,
        ArrayIndexOutOfBoundsException
    {
        short intparm = value;

        // A short is accepted by short, int, float, long and double arrays; char and byte arrays
        // are refused.
        int type = (int)Tools.array_set(array, index, 9, 0, null, 0L);

        switch (type)
        {
            case SHORT:
                // Op 1 is the two-byte store shared with char.
                Tools.array_set(array, index, 1, intparm, null, 0L);
                break;
            case INT:
                Tools.array_set(array, index, 2, intparm, null, 0L);
                break;
            case FLOAT:
                Tools.array_set(array, index, 2, Float.floatToIntBits(intparm), null, 0L);
                break;
            case LONG:
                Tools.array_set(array, index, 4, 0, null, intparm);
                break;
            case DOUBLE:
                Tools.array_set(array, index, 4, 0, null, Double.doubleToLongBits(intparm));
                break;
            default:
                throw new IllegalArgumentException("array of incorrect type");
        }
    }

}
