package java.lang;

/** 
  * The <code>Integer</code> class wraps an 
  * <code>int</code> value in an object.  It also
  * provides the parse methods to convert a <code>String</code> into
  * a <code>int</code>, as well as some useful constants.
  *
  * @see     java.lang.Long
  * @see     java.lang.Number
  */
public final class Integer extends Number
{
  /** Constant for the serialVersionUID */
  private static final long serialVersionUID = 1360826667806852920L;

  /**
    * The minimum value that can be represented by a <code>Integer</code>.
    */
  public static final int MIN_VALUE = 0x80000000;

  /**
    * The maximum value that can be represented by a <code>Integer</code>.
    */
  public static final int MAX_VALUE = 0x7fffffff;

  /**
    * The primitive <code>int</code> type as a <code>Class</code>.
    */
  public static final Class TYPE = Class.getPrimitiveClass("int");

 /**
    * Internal storage for the value
    */
  private int value;

  /**
    * Constructs a <code>Integer</code> from the specified
    * <code>int</code>.
    *
    * @param   value     the value to be represented by a <code>Integer</code>
    */
  public Integer(int value)
  {
    this.value = value;
  }

  /**
    * Constructs a <code>Integer</code> from the specified
    * <code>String</code>, which is parsed as a decimal number.
    *
    * @param   value            the value to be represented by a <code>Integer</code>
    * @exception  NumberFormatException if the string does not contain an integer
    */
  public Integer(String value) throws NumberFormatException
  {
    this.value = Integer.parseInt(value);
  }

  /**
    * Returns the value of this <code>Integer</code>
    * as a <code>byte</code>.
    */
  public byte byteValue()
  {
    return (byte) value;
  }

  /**
    * Decodes a <code>String</code> into an <code>Integer</code>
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
    * @return          the <code>Integer</code> object decoded
    *        by the <code>String</code>
    * @exception NumberFormatException if the <code>String</code> 
    *    does not contain a parsable integer.
    */
  public static Integer decode(String s) throws NumberFormatException
  {
    // "0" is matched on its own because the octal branch below would pass an empty string to
    // parseInt, and parseInt rejects an empty string.
    if (s.equals("0"))
    {
      return new Integer(0);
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
      return valueOf(s.substring(1),8);
    }
    else
    {
      return valueOf(s);
    }
  }

  /**
    * Returns the value of this <code>Integer</code>
    * as a <code>double</code>.
    */
  public double doubleValue()
  {
    return (double) value;
  }

  /**
    * Compares this object to the specified object.
    * The result is <code>true</code> if and only if the argument not
    * <code>null</code> and is a <code>Integer</code> object that 
    * contains the same <code>int</code> value as this object.
    *
    * @param   obj   the object to compare with.
    */
  public boolean equals(Object obj)
  {
    // make sure this object is part of the Integer class and has same value
    // also make sure that obj isn't null
    return (obj instanceof Integer && ((Integer)obj).value == value);
  }

  /**
    * Returns the value of this <code>Integer</code>
    * as a <code>float</code>.
    */
  public float floatValue()
  {
    return (float) value;
  }

  /**
    * Determines the integer value of the system property 
    * with the specified name.
    *
    * <p>The argument is treated as 
    * the name of a system property.
    * <p>
    * If there is a property with the specified name, and if
    * the property value can be interpreted by the system as an integer,
    * then an <code>Integer</code> object representing this value is 
    * returned.  Otherwise <code>null</code> is returned.
    *
    * @param      name    property name.
    * @return     the <code>Integer</code> value of the property.
    * @see        java.lang.System#getProperty(java.lang.String)
    * @see        java.lang.Integer#decode(String)
    */
  public static Integer getInteger(String name)
  {
    return getInteger(name, null);
  }

  /**
    * Determines the integer value of the system property 
    * with the specified name.
    *
    * <p>The first argument is treated as 
    * the name of a system property.
    * If there is a property with the specified name, and if the property
    * value can be decoded as an integer,
    * then an <code>Integer</code> object representing the property
    * value is returned.  Otherwise an <code>Integer</code> object
    * whose value is specified by the second argument is returned.
    *
    * @param      name        property name.
    * @param      defaultval  <code>int</code> default value.
    * @return     the <code>Integer</code> value of the property.
    * @see        java.lang.System#getProperty(java.lang.String)
    * @see        java.lang.Integer#decode(String)
    */
  public static Integer getInteger(String name, int defaultval)
  {
    return getInteger(name, new Integer(defaultval));
  }

  /**
    * Determines the integer value of the system property 
    * with the specified name.
    *
    * <p>The first argument is treated as 
    * the name of a system property.
    * If there is a property with the specified name, and if the property
    * value can be decoded as an integer,
    * then an <code>Integer</code> object representing the property
    * value is returned.  Otherwise the second argument is returned.
    *
    * @param      name        property name.
    * @param      defaultval  <code>Integer</code> default value.
    * @return     the <code>Integer</code> value of the specified property.
    * @see        java.lang.System#getProperty(java.lang.String)
    * @see        java.lang.Integer#decode(String)
    */
  public static Integer getInteger(String name, Integer defaultval)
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
    // This is null when called through the one-argument getInteger.
    return defaultval;
  }

  /**
    * Returns a hashcode for this <code>Integer</code>.
    */
  public int hashCode()
  {
    // The hash is the value itself, so equal Integers always hash alike.
    return value;
  }

  /**
    * Returns the value of this <code>Integer</code>
    * as an <code>int</code>.
    */
  public int intValue()
  {
    return value;
  }

  /**
    * Returns the value of this <code>Integer</code>
    * as a <code>long</code>.
    */
  public long longValue()
  {
    return (long) value;
  }

  /**
    * Parses the String argument as a signed
    * decimal integer. The characters in the string must all be
    * decimal digits.
    *
    * @param      s   a <code>String</code> containing the 
    *                 <code>int</code> representation to be parsed
    * @return     the integer value represented by the string argument.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as an integer.
    */
  public static int parseInt(String s) throws NumberFormatException
  {
    return parseInt(s, 10);
  }

  /**
    * Parses the String argument as a signed
    * integer. The characters in the string must all be
    * digits with a range determined by the radix specified
    * by the second argument.
    *
    * @param      s   a <code>String</code> containing the 
    *                 <code>int</code> representation to be parsed
    * @param      radix   the radix to be used in interpreting <code>s</code>
    * @return     the integer value represented by the string argument.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as an integer.
    */
  public static int parseInt(String s, int radix) throws NumberFormatException
  {
    // Checks run in this order: null, empty, radix. A radix outside 2..36 is therefore reported
    // only once the string has content.
    if (s == null)
      throw(new NumberFormatException("null"));

    int len = s.length();

    if (len == 0)
      throw(new NumberFormatException("0 length string"));

    if (radix < 2 || radix > 36)
      throw(new NumberFormatException("Invalid radix : " + radix));

    int result = 0;
    // Each digit is multiplied by the sign before it is added, so negatives build downward.
    // MIN_VALUE can then be reached without ever holding +2147483648, which does not fit in an
    // int.
    int sign = 1;
    int begins = 0;

    if (s.charAt(0) == '-')
    {
      sign = -1;
      begins = 1;
      // A lone "-" has no digits and is rejected. A leading '+' is not treated as a sign;
      // Character.digit gives -1 for it.
      if (len == 1)
        throw(new NumberFormatException());
    }

    int cdigit;
    for(int i = begins;i < len;i++)
    {
      // Character.digit gives -1 for any character that is not a digit of this radix.
      cdigit = Character.digit(s.charAt(i),radix);

      if (cdigit == -1)
        throw(new NumberFormatException("Bogus digit: " + s.charAt(i)));

      // Example for "-12": 0*10 + 1*(-1) = -1, then -1*10 + 2*(-1) = -12.
      int temp = result*radix + cdigit*sign;

      // when parsing positive numbers, we expect that the resulting
      // value is non-negative, numbers should monotonically increase

      if (sign == 1)
      {
        // A total past MAX_VALUE is reported as a format error. It is tested on result, before
        // the multiplication wraps: "5000000000" would otherwise wrap to the positive 705032704.
        if (result > (MAX_VALUE - cdigit) / radix)
          throw(new NumberFormatException());
      }

      // when parsing negative numbers, we expect that the resulting
      // value is non-positive, numbers should monotonically decrease

      else
      {
        // This mirrors the positive case for a total below MIN_VALUE. The division rounds
        // toward zero, so result below the quotient is exactly a total below MIN_VALUE.
        if (result < (MIN_VALUE + cdigit) / radix)
          throw(new NumberFormatException());
      }

      result = temp;
    }
    return result;
  }

  /**
    * Returns the value of this <code>Integer</code>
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
    * @param      i   an integer to be converted to a string.
    * @return     string representation of the integer in binary format.
    */
  public static String toBinaryString(int i)
  {
    return toStringPow2(i, 1);
  }

  /**
    * Returns a <code>String</code> object representing the
    * specified interger as a hexadecinal value.  The method doesn't use the
    * slow java algorithm, but is intended as an improvement for both 
    * speed and memory efficiency.
    *
    * @param      i   an integer to be converted to a string.
    * @return     string representation of the integer in hex format.
    */
  public static String toHexString(int i)
  {
    return toStringPow2(i, 4);
  }

  /**
    * Returns a <code>String</code> object representing the
    * specified interger as an octal value.  The method doesn't use the
    * slow java algorithm, but is intended as an improvement for both 
    * speed and memory efficiency.
    *
    * @param      i   an integer to be converted to a string.
    * @return     string representation of the integer in octal format.
    */
  public static String toOctalString(int i)
  {
    return toStringPow2(i, 3);
  }

  /**
    * Returns a new <code>String</code> object representing the
    * this integer.
    *
    * @return     string representation of the integer in decimal format.
    */
  public String toString()
  {
    return toString(value,10);
  }

  /**
    * Returns a new <code>String</code> object representing the
    * specified integer(i). The radix is assumed to be 10.
    *
    * @param      i   an integer to be converted to a string.
    * @return     string representation of the integer.
    */
  public static String toString(int i)
  {
    return toString(i,10);
  }

  /**
    * Returns a new <code>String</code> object representing the
    * specified integer(i). The radix is assumed to be the value which is
    * passed in.
    *
    * @param      i   an integer to be converted to a string.
    * @param      radix radix to use in the string representation.
    * @return     string representation of the integer.
    */
  public static String toString(int i, int radix)
  {
    // Handle the easy case first.
    if (i == 0) return "0";

    // check for bounds and set the radix to 10 if out of those bounds
    if (radix < 2 || radix > 36)
      radix = 10;

    // safe number of buffer bytes, then loop finding character values 
    char buf[] = new char[33];
    // Digits are written from the end of buf backwards, so the least significant digit goes in
    // first.
    int charPos = buf.length;

    int cdigit;
    // The sign is recorded here, because i is divided down to zero by the loop.
    int negative = (i < 0)? 1:0;
    int count = 0;
    do
    {
      // In Java the remainder takes the sign of i, so abs gives the digit. This avoids negating i,
      // which cannot be done for MIN_VALUE.
      cdigit = Math.abs(i % radix) + '0';
      // Values 10..35 are shifted from ':'.. onto 'a'..'z'. For example, 255 in radix 16 gives 15
      // and 15, which is "ff".
      if (cdigit > '9') cdigit += 'a' - '0' - 10;

      buf[--charPos] = (char)cdigit;
      i /= radix;
      count++;
    } while (i!=0);

    // add a negative sign to the head if the original value was negative
    if (negative == 1)
    {
      // 33 chars fit the longest result: 32 binary digits of MIN_VALUE plus this sign.
      buf[--charPos] = '-';
      count++;
    }

    // return a new string object with the appropiate buffer bits
    return new String(charPos, count, buf);
  }

  // change bits for performing the toString methods faster.
  private static String toStringPow2(int i, int moveBits)
  {
    // Handle the easy case first.
    if (i == 0) return "0";

    // safe number of buffer bytes, then loop finding character values 
    char buf[] = new char[32];
    int charPos = buf.length;

    int cdigit;
    int count = 0;

    // The mask has moveBits ones: 1 gives 0x1, 3 gives 0x7, 4 gives 0xf.
    int bits = (1 << moveBits) -1;
    do
    {
      cdigit = (i & bits) +'0';
      if (cdigit > '9') cdigit += 'a' - '0' - 10;
      buf[--charPos] = (char)cdigit;
      // The unsigned shift brings negative values to zero too, so they print as two's complement.
      // For example, -1 in hex is "ffffffff", and binary needs at most 32 chars.
      i >>>= moveBits;
      count++;
    } while (i!=0);
    return new String(charPos, count, buf);
  }

  /**
    * Returns a <code>Integer</code> object representing the 
    * specified <code>String</code>. The radix is assumed to be 10.
    *
    * @param    s   the <code>String</code> to be converted.
    * @returns  a <code>Integer</code> representing the <code>String</code>.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as an <code>Integer</code>.
    */
  public static Integer valueOf(String s) throws NumberFormatException
  {
    // Always radix 10. decode calls this only when there is no prefix.
    return new Integer(parseInt(s, 10));
  }

  /**
    * Returns a <code>Integer</code> object representing the
    * specified <code>String</code>.  The radix is defined by the
    * user.
    *
    * @param    s   the <code>String</code> to be converted.
    * @param    radix   the radix to be used in interpreting <code>s</code>
    * @returns  a <code>Integer</code> representing the <code>String</code>.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as an <code>Integer</code>.
    */
  public static Integer valueOf(String s, int radix) throws NumberFormatException
  {
    return new Integer(parseInt(s, radix));
  }
}
