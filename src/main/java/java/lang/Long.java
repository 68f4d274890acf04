package java.lang;

/** 
  * The <code>Long</code> class wraps a 
  * <code>long</code> value in an object.  It also
  * provides the parse methods to convert a <code>String</code> into
  * a <code>long</code>, as well as some useful constants.
  *
  * @see     java.lang.Integer
  */
public final class Long extends Number
{
  /** Constant for the serialVersionUID */
  private static final long serialVersionUID = 4290774380558885855L;

  /**
    * The minimum value that can be represented by a <code>Long</code>.
    */
  public static final long MIN_VALUE = 0x8000000000000000L;

  /**
    * The maximum value that can be represented by a <code>Long</code>.
    */
  public static final long MAX_VALUE = 0x7fffffffffffffffL;

  /**
    * The primitive <code>long</code> type as a <code>Class</code>.
    */
  public static final Class TYPE = Class.getPrimitiveClass("long");

 /**
    * Internal Long value
    */
  private long value;

  /**
    * Constructs a <code>Long</code> from the specified
    * <code>long</code>.
    *
    * @param   value     the value to be represented by a <code>Long</code>
    */
  public Long(long value)
  {
    this.value = value;
  }

  /**
    * Constructs a <code>Long</code> from the specified
    * <code>String</code>, which is parsed as a decimal number.
    *
    * @param   value            the value to be represented by a <code>Long</code>
    * @exception  NumberFormatException if the string does not contain an integer
    */
  public Long(String value) throws NumberFormatException
  {
    this.value = Long.parseLong(value);
  }

  /**
    * Returns the value of this <code>Long</code>
    * as a <code>byte</code>.
    */
  public byte byteValue()
  {
    return (byte) value;
  }

  /**
    * Decodes a <code>String</code> into an <code>Long</code>
    * <p>
    * If the <code>String</code> is a decimal number then
    * the value is computed as if by calling the
    * <code>valueOf</code> method of radix 10. If the 
    * <code>String</code> begins with prefixes of <code>0x</code>
    * or <code>#</code> then the value is computed as if by calling the
    * <code>valueOf</code> method of radix 16, without the leading
    * prefixes.  If the <code>String</code> begins with a <code>0</code>
    * then the value is computed as if by calling the
    * <code>valueOf</code> method of radix 8. 
    * <p>
    *
    * @param   s       the <code>String</code> to be decoded
    * @return          the <code>Long</code> object decoded
    *        by the <code>String</code>
    * @exception NumberFormatException if the <code>String</code> 
    *    does not contain a parsable integer.
    */
  public static Long decode(String s) throws NumberFormatException
  {
    // "0" is matched on its own because the octal branch would leave an empty string, and
    // parseLong rejects an empty string.
    if (s.equals("0"))
    {
      return new Long(0);
    }
    else if (s.startsWith("0x"))
    {
      return valueOf(s.substring(2),16);
    }
    else if (s.startsWith("#"))
    {
      return valueOf(s.substring(1),16);
    }
    else if (s.startsWith("0"))
    {
      // A leading zero selects octal: "010" gives 8. A sign placed before a prefix is not
      // recognized.
      return valueOf(s.substring(1),8);
    }
    else
    {
      return valueOf(s);
    }
  }

  /**
    * Returns the value of this <code>Long</code>
    * as a <code>double</code>.
    */
  public double doubleValue()
  {
    return (double) value;
  }

  /**
    * Compares this object to the specified object.
    * The result is <code>true</code> if and only if the argument not
    * <code>null</code> and is a <code>Long</code> object that 
    * contains the same <code>long</code> value as this object.
    *
    * @param   obj   the object to compare with.
    */
  public boolean equals(Object obj)
  {
    // make sure this object is part of the Long class and has same value
    // also make sure that obj isn't null
    return (obj instanceof Long && ((Long)obj).value == value);
  }

  /**
    * Returns the value of this <code>Long</code>
    * as a <code>float</code>.
    */
  public float floatValue()
  {
    return (float) value;
  }

  /**
    * Determines the long value of the system property 
    * with the specified name.
    *
    * <p>The argument is treated as 
    * the name of a system property.
    * <p>
    * If there is a property with the specified name, and if
    * the property value can be interpreted by the system as a 
    * <code>long</code> value, then an <code>Long</code> object 
    * representing this value is returned.  Otherwise <code>null</code> 
    * is returned.
    *
    * @param      name    property name.
    * @return     the <code>Long</code> value of the property.
    * @see        java.lang.System#getProperty(java.lang.String)
    * @see        java.lang.Long#decode(String)
    */
  public static Long getLong(String name)
  {
    return getLong(name, null);
  }

  /**
    * Determines the <code>long</code> value of the system property 
    * with the specified name.
    *
    * <p>The first argument is treated as 
    * the name of a system property.
    * If there is a property with the specified name, and if the property
    * value can be decoded as a <code>long</code>,
    * then an <code>Long</code> object representing the property
    * value is returned.  Otherwise an <code>Long</code> object
    * whose value is specified by the second argument is returned.
    *
    * @param      name        property name.
    * @param      defaultval  <code>long</code> default value.
    * @return     the <code>Long</code> value of the property.
    * @see        java.lang.System#getProperty(java.lang.String)
    * @see        java.lang.Long#decode(String)
    */
  public static Long getLong(String name, long defaultval)
  {
    return getLong(name, new Long(defaultval));
  }

  /**
    * Determines the <code>long</code> value of the system property 
    * with the specified name.
    *
    * <p>The first argument is treated as 
    * the name of a system property.
    * If there is a property with the specified name, and if the property
    * value can be decoded as a <code>long</code>,
    * then an <code>Long</code> object representing the property
    * value is returned.  Otherwise the second argument is returned.
    *
    * @param      name        property name.
    * @param      defaultval  <code>Long</code> default value.
    * @return     the <code>Long</code> value of the specified property.
    * @see        java.lang.System#getProperty(java.lang.String)
    * @see        java.lang.Long#decode(String)
    */
  public static Long getLong(String name, Long defaultval)
  {
    // A missing property and a value that decode rejects both end in defaultval.
    String ret = System.getProperty(name);
    if (ret != null)
    {
      try {
        return decode(ret);
      } catch (NumberFormatException e)
      {
        // fall back to the default value
      }
    }
    // This is null when called through the one-argument getLong.
    return defaultval;
  }

  /**
    * Returns a hashcode for this <code>Long</code>.
    */
  public int hashCode()
  {
    // The high 32 bits are folded into the low 32 by XOR, so every bit affects the hash. Equal
    // values always hash alike.
    return ((int)(value ^ (value >> 32)));
  }

  /**
    * Returns the value of this <code>Long</code>
    * as an <code>int</code>.
    */
  public int intValue()
  {
    return (int) value;
  }

  /**
    * Returns the value of this <code>Long</code>
    * as a <code>long</code>.
    */
  public long longValue()
  {
    return value;
  }

  /**
    * Parses the String argument as a signed
    * decimal <code>long</code>. The characters in the string must all be
    * decimal digits.
    *
    * @param      s   a <code>String</code> containing the 
    *                 <code>long</code> representation to be parsed
    * @return     the integer value represented by the string argument.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as an <code>long</code>.
    */
  public static long parseLong(String s) throws NumberFormatException
  {
    return parseLong(s, 10);
  }

  /**
    * Parses the String argument as a signed
    * <code>long</code>. The characters in the string must all be
    * digits with a range determined by the radix specified
    * by the second argument.
    *
    * @param      s   a <code>String</code> containing the 
    *                 <code>long</code> representation to be parsed
    * @param      radix   the radix to be used in interpreting <code>s</code>
    * @return     the integer value represented by the string argument.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as an <code>long</code>.
    */
  public static long parseLong(String s, int radix) throws NumberFormatException
  {
    // Checks run in this order: null, empty, radix.
    if (s == null)
      throw(new NumberFormatException("null"));

    int len = s.length();

    if (len == 0)
      throw(new NumberFormatException("0 length string"));

    if (radix < 2 || radix > 36)
      throw(new NumberFormatException("Invalid radix : " + radix));

    long result = 0;
    // Each digit is multiplied by the sign before it is added, so negatives build downward and
    // Long.MIN_VALUE can be reached.
    long sign = 1;
    int begins = 0;

    if (s.charAt(0) == '-')
    {
      sign = -1;
      begins = 1;
      // A lone "-" has no digits and is rejected.
      if (len == 1)
        throw(new NumberFormatException());
    }

    int cdigit;
    for(int i = begins;i < len;i++)
    {
      cdigit = Character.digit(s.charAt(i),radix);

      if (cdigit == -1)
        throw(new NumberFormatException("Bogus digit: " + s.charAt(i)));

      // Example for "-12": 0*10 - 1 = -1, then -10 - 2 = -12.
      long temp = result*radix + cdigit*sign;

      // the running value must stay within MAX_VALUE and MIN_VALUE; it is tested on result,
      // before the multiplication wraps (as in Integer.parseInt)

      if ((sign == 1 && result > (MAX_VALUE - cdigit) / radix) || (sign == -1 && result < (MIN_VALUE + cdigit) / radix))
          throw(new NumberFormatException());

      result = temp;
    }
    return result;
  }

  /**
    * Returns the value of this <code>Long</code>
    * as a <code>short</code>.
    */
  public short shortValue()
  {
    return (short) value;
  }

  /**
    * Returns a <code>String</code> object representing the
    * specified interger as a binary value.  The method doesn't use the
    * slow java algorithm, but is intended as an improvement for both 
    * speed and memory efficiency.
    *
    * @param      i   a <code>long</code> to be converted to a string.
    * @return     string representation of the integer in binary format.
    */
  public static String toBinaryString(long i)
  {
    return toStringPow2(i, 1);
  }

  /**
    * Returns a <code>String</code> object representing the
    * specified interger as a hexadecinal value.  The method doesn't use the
    * slow java algorithm, but is intended as an improvement for both 
    * speed and memory efficiency.
    *
    * @param      i   a <code>long</code> to be converted to a string.
    * @return     string representation of the integer in hex format.
    */
  public static String toHexString(long i)
  {
    return toStringPow2(i, 4);
  }

  /**
    * Returns a <code>String</code> object representing the
    * specified interger as an octal value.  The method doesn't use the
    * slow java algorithm, but is intended as an improvement for both 
    * speed and memory efficiency.
    *
    * @param      i   a <code>long</code> to be converted to a string.
    * @return     string representation of the integer in octal format.
    */
  public static String toOctalString(long i)
  {
    return toStringPow2(i, 3);
  }

  /**
    * Returns a new <code>String</code> object representing the
    * this integer.
    *
    * @return     string representation of the <code>long</code> in decimal format.
    */
  public String toString()
  {
    return toString(value,10);
  }

  /**
    * Returns a new <code>String</code> object representing the
    * specified integer(i). The radix is assumed to be 10.
    *
    * @param      i   a <code>long</code> to be converted to a string.
    * @return     string representation of the <code>long</code>.
    */
  public static String toString(long i)
  {
    return toString(i,10);
  }

  /**
    * Returns a new <code>String</code> object representing the
    * specified integer(i). The radix is assumed to be the value which is
    * passed in.
    *
    * @param      i   a <code>long</code> to be converted to a string.
    * @param      radix radix to use in the string representation.
    * @return     string representation of the <code>long</code>.
    */
  public static String toString(long i, int radix)
  {
    // Handle the easy case first.
    if (i == 0) return "0";

    // check for bounds and set the radix to 10 if out of those bounds
    if (radix < 2 || radix > 36)
      radix = 10;

    // safe number of buffer bytes, then loop finding character values 
    char buf[] = new char[65];
    // Digits are written from the end of buf backwards. 65 chars fit 64 binary digits of
    // Long.MIN_VALUE plus '-'.
    int charPos = buf.length;

    int cdigit;
    // The sign is recorded before the loop divides i down to zero.
    int negative = (i < 0)? 1:0;
    int count = 0;
    do
    {
      // The long remainder takes the sign of i, so abs gives the digit without negating i.
      // Negating i would overflow for Long.MIN_VALUE.
      cdigit = (int)(Math.abs(i % radix) + '0');
      // Values 10..35 map to 'a'..'z'.
      if (cdigit > '9') cdigit += 'a' - '0' - 10;

      buf[--charPos] = (char)cdigit;
      i /= radix;
      count++;
    } while (i!=0);

    // add a negative sign to the head if the original value was negative
    if (negative == 1)
    {
      buf[--charPos] = '-';
      count++;
    }

    // return a new string object with the appropiate buffer bits
    return new String(charPos, count, buf);
  }

  // change bits for performing the toString methods faster.
  private static String toStringPow2(long i, int moveBits)
  {
    // Handle the easy case first.
    if (i == 0) return "0";

    // safe number of buffer bytes, then loop finding character values 
    char buf[] = new char[64];
    int charPos = buf.length;

    long cdigit;
    int count = 0;

    // The shift is done in int, which is enough because moveBits is only 1, 3 or 4 here. The mask
    // then widens to long.
    long bits = (1 << moveBits) - 1;
    do
    {
      cdigit = (i & bits) + '0';
      if (cdigit > '9') cdigit += 'a' - '0' - 10;
      buf[--charPos] = (char)cdigit;
      // The unsigned shift ends negative values after at most 64/moveBits steps. For example, -1
      // in hex is sixteen 'f's.
      i >>>= moveBits;
      count++;
    } while (i!=0);
    return new String(charPos, count, buf);
  }

  /**
    * Returns a <code>Long</code> object representing the
    * specified <code>String</code>. The radix is assumed to be 10.
    *
    * @param    s   the <code>String</code> to be converted.
    * @returns  a <code>Long</code> representing the <code>String</code>.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as a <code>Long</code>.
    */
  public static Long valueOf(String s) throws NumberFormatException
  {
    return new Long(parseLong(s, 10));
  }

  /**
    * Returns a <code>Long</code> object representing the
    * specified <code>String</code>.  The radix is defined by the
    * user.
    *
    * @param    s   the <code>String</code> to be converted.
    * @param    radix   the radix to be used in interpreting <code>s</code>
    * @returns  a <code>Long</code> representing the <code>String</code>.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as a <code>Long</code>.
    */
  public static Long valueOf(String s, int radix) throws NumberFormatException
  {
    return new Long(parseLong(s, radix));
  }
}
