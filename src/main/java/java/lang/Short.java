package java.lang;

/** 
  * The <code>Short</code> class wraps a 
  * <code>short</code> value in an object.  It also
  * provides the parse methods to convert a <code>String</code> into
  * a <code>short</code>, as well as some useful constants.
  *
  * @see     java.lang.Integer
  */
public final class Short extends Number
{
  /** Constant for the serialVersionUID */
  private static final long serialVersionUID = 7515723908773894738L;

  /**
    * The minimum value that can be represented by a <code>Short</code>.
    */
  public static final short MIN_VALUE = (short)0x8000;

  /**
    * The maximum value that can be represented by a <code>Short</code>.
    */
  public static final short MAX_VALUE = (short)0x7fff;

  /**
    * The primitive <code>short</code> type as a <code>Class</code>.
    */
  public static final Class TYPE = Class.getPrimitiveClass("short");

 /**
    * Internal Short value
    */
  private short value;

  /**
    * Constructs a <code>Short</code> from the specified
    * <code>String</code>.
    *
    * @param   value   the value to be represented by a <code>Short</code>
    */
  public Short(String value) throws NumberFormatException
  {
    // Parsing and the range check are both done by parseShort, so out-of-range text throws
    // NumberFormatException.
    this.value = Short.parseShort(value);
  }

  public Short(short value)
  {
    this.value = value;
  }

  /**
    * Returns the value of this <code>Short</code>
    * as a <code>byte</code>.
    */
  public byte byteValue()
  {
    return (byte) value;
  }

  /**
    * Decodes a <code>String</code> into an <code>Short</code>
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
    * @return          the <code>Short</code> object decoded
    *        by the <code>String</code>
    * @exception NumberFormatException if the <code>String</code> 
    *    does not contain a parsable integer.
    */
  public static Short decode(String s) throws NumberFormatException
  {
    // The value is decoded as an int first, so "0x7fff" and "077" use Integer's prefix rules. Only
    // afterwards is it checked against the short range.
    int i = Integer.decode(s).intValue();
    // The bounds widen to int for the comparison. Example: "0x8000" decodes to 32768, which is
    // above 32767 and is rejected.
    if (i >= MIN_VALUE && i <= MAX_VALUE)
      return new Short((short)i);
    else
      throw(new NumberFormatException("Illegal short value:"+i));
}

  /**
    * Returns the value of this <code>Short</code>
    * as a <code>double</code>.
    */
  public double doubleValue()
  {
    return (double) value;
  }

  /**
    * Compares this object to the specified object.
    * The result is <code>true</code> if and only if the argument not
    * <code>null</code> and is a <code>Short</code> object that 
    * contains the same <code>short</code> value as this object.
    *
    * @param   obj   the object to compare with.
    * @return  <code>true</code> if the objects are the same;
    *          <code>false</code> otherwise.
    */
  public boolean equals(Object obj)
  {
    // make sure this object is part of the Short class and has same value
    // also make sure that obj isn't null
    return (obj instanceof Short && ((Short)obj).value == value);
  }

  /**
    * Returns the value of this <code>Short</code>
    * as a <code>float</code>.
    */
  public float floatValue()
  {
    return (float) value;
  }

  /**
    * Returns a hashcode for this <code>Short</code>.
    */
  public int hashCode()
  {
    return (int) value;
  }

  /**
    * Returns the value of this <code>Short</code>
    * as an <code>int</code>.
    */
  public int intValue()
  {
    return (int) value;
  }

  /**
    * Returns the value of this <code>Short</code>
    * as a <code>long</code>.
    */
  public long longValue()
  {
    return (long) value;
  }

  /**
    * Parses the String argument as a signed
    * decimal <code>short</code>. The characters in the string must all be
    * decimal digits.
    *
    * @param      s   a <code>String</code> containing the 
    *                 <code>short</code> representation to be parsed
    * @return     the short value represented by the string argument.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as a <code>short</code>.
    */
  public static short parseShort(String s) throws NumberFormatException
  {
    // Parsing as an int first means a text such as "40000" parses cleanly and is then rejected by
    // the range test, not wrapped.
    int i = Integer.parseInt(s, 10);

    // The cast is reached only for values in -32768..32767, so it never changes the value.
    if (i >= MIN_VALUE && i <= MAX_VALUE)
      return (short)i;
    else
      throw(new NumberFormatException("Illegal short value:"+i));
  }

  /**
    * Parses the String argument as a signed
    * <code>short</code>. The characters in the string must all be
    * digits with a range determined by the radix specified
    * by the second argument.
    *
    * @param      s   a <code>String</code> containing the 
    *                 <code>short</code> representation to be parsed
    * @param      radix   the radix to be used in interpreting <code>s</code>
    * @return     the short value represented by the string argument.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as a <code>short</code>.
    */
  public static short parseShort(String s, int radix) throws NumberFormatException
  {
    // An invalid radix or digit is reported by Integer.parseInt before the range test.
    int i =  Integer.parseInt(s, radix);

    if (i >= MIN_VALUE && i <= MAX_VALUE)
      return (short)i;
    else
      throw(new NumberFormatException("Illegal short value:"+i));
  }

  /**
    * Returns the value of this <code>Short</code>
    * as a <code>short</code>.
    */
  public short shortValue()
  {
    return value;
  }

  /**
    * Returns a new <code>String</code> object representing the
    * value of this short. The radix is assumed to be 10.
    *
    * @return     string representation of the <code>Short</code>.
    */
  public String toString()
  {
    // The short widens to int, and decimal text is the same for both.
    return Integer.toString(value);
  }

  /**
    * Returns a new <code>String</code> object representing the
    * specified short integer(s). The radix is assumed to be 10.
    *
    * @param    s   a <code>short</code> to be converted to a string.
    * @return   string representation of the short.
    */
  public static String toString(short s)
  {
    return Integer.toString(s);
  }

  /**
    * Returns a <code>Short</code> object representing the 
    * specified <code>String</code>. The radix is assumed to be 10.
    *
    * @param    s   the <code>String</code> to be converted.
    * @return  a <code>Short</code> representing the <code>String</code>.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as a <code>short</code>.
    */
  public static Short valueOf(String s) throws NumberFormatException
  {
    return new Short(parseShort(s, 10));
  }

  /**
    * Returns a <code>Short</code> object representing the
    * specified <code>String</code>.  The radix is defined by the
    * user.
    *
    * @param    s   the <code>String</code> to be converted.
    * @param    radix   the radix to be used in interpreting <code>s</code>
    * @return   a <code>Short</code> representing the <code>String</code>.
    * @exception  NumberFormatException  if the string cannot be parsed 
    *               as a <code>Short</code>.
    */
  public static Short valueOf(String s, int radix) throws NumberFormatException
  {
    return new Short(parseShort(s, radix));
  }
}
