package java.lang;

/**
 * The Double class is provided in order to allow the double value
 *  to be instantiated and stored as an object.
 */
public final class Double extends Number
{
  private static final long serialVersionUID = -9172774392245257468L;

  public static final double POSITIVE_INFINITY = 1.0 / 0.0;

  public static final double NEGATIVE_INFINITY = -1.0 / 0.0;

  public static final double NaN = 0.0 / 0.0;

  public static final double MAX_VALUE = 1.7976931348623157E308d;

  public static final double MIN_VALUE = 5.0E-324d;

  public static final Class TYPE = Class.getPrimitiveClass("double");

  private double value;

  public Double(double value)
  {
    this.value = value;
  }

  public Double(String s)
     throws NumberFormatException
  {
    this(valueOf(s).doubleValue());
  }

  public byte byteValue()
  {
    return (byte)value;
  }

  // This is a helper method that basically produces the decimal
  // string representation for any double within a particular number
  // of significant figures
  private static String decimalString(double value, int sigfig)
  {
    // Get the sign bit
    boolean isNegative = (doubleToLongBits(value) & 0x8000000000000000l) != 0;

    // The sign is taken from the bit pattern before abs; everything below works on the magnitude.
    value = Math.abs(value);

    // The integer part of the value
    long intbits = (long)value;

    // If the value is too big to be represented with this algorithm,
    // then we need to return a null String and then build it the slow
    // way.
    if (intbits == Long.MAX_VALUE || intbits == Long.MIN_VALUE)
    {
      // Null tells internalToString to fall back to expString.
      return null;
    }

    boolean inRange = true;
    synchronized (doubleString)
    {
    // Only values in [0.001, 1e7) are written in plain decimal; for up to 8 significant figures
    // the test is done in float. doubleString is a shared static buffer, hence the lock.
    if (sigfig > 8)
      inRange = value >= MIN_DECIMAL && value < MAX_DECIMAL;
    else
      inRange = ((float)value) >= MIN_DECIMAL_F && ((float)value) < MAX_DECIMAL_F;
    if (!inRange) return null;

    int pos = 0;

    // ok, now let's get the intbits
    if (isNegative)
      doubleString[pos++] = '-';

    // Convert the intbits and get its String rep
    char[] a = Long.toString(intbits).toCharArray();

    // We need to make sure that we realize the difference between 1.0 and 0.1
    // when it comes to the literal sigfig input variable.  Since 1.0 is treated
    // as though it has sigfig 2, lets decrease the size of the printed integer part
    // to 0 for 0.X numbers.

    // last position of a
    int atail = a.length;

    // frac is the decimal portion
    double frac = value - intbits;

    if (frac != 0)
    {
      // For a value below 1 the integer part "0" counts as no digits, so atail becomes 0 and a
      // single '0' is written before the point.
      if (value < 1.0) atail--;

      // Values below 0.5, 0.13 and 0.001 each get one more digit.
      if (value < 0.5) ++sigfig;
      if (value < 0.13) ++sigfig;
      if (value < 0.001) ++sigfig;

      // scale factor for the digits after the decimal point
      long fracnum = 1;
      // fracnum is 10^(sigfig - atail). For sigfig 16 and values of at least 0.001 the exponent is
      // at most 18, which stays within a long.
      for (int i = 0; i < (sigfig - atail); i++)
        fracnum *= 10;

      // Scale the whole value so that all wanted digits are integral
      frac = value * fracnum;

      // All digits of the scaled value
      long bnum = (long)frac;

      // frac is now the remainder
      frac -= bnum;

      // For 12.5 with sigfig 16: atail is 2, fracnum is 10^14 and digits is "1250000000000000".
      // This yields "12.50000000000000" before trailing zeros are stripped.
      char[] digits = Long.toString(bnum).toCharArray();

      // Integer digits first, with a leading 0 when there are none
      if (atail == 0) doubleString[pos++] = '0';
      System.arraycopy(digits, 0, doubleString, pos, atail);
      pos += atail;

      // add in the decbits
      doubleString[pos++] = '.';

      // This pads zeros between the point and the first significant digit when the scaled value
      // has fewer than sigfig - atail digits.
      for (int i = 0; i < ((sigfig - atail) - digits.length); i++)
        doubleString[pos++] = '0';

      System.arraycopy(digits, atail, doubleString, pos, digits.length - atail);
      pos += (digits.length - atail);
    }
    else
    {
      System.arraycopy(a, 0, doubleString, pos, a.length);
      pos += a.length;

      // add in the decbits
      doubleString[pos++] = '.';

      doubleString[pos++] = '0';
    }

    // finally, remove any remaining trailing zeros
    int i, endindex = pos;
    // Trailing zeros are stripped but one is kept after the point, so "3.000" becomes "3.0".
    // Setting i to 0 ends the loop.
    for (i = pos - 1; i >= 0; i--)
    {
      if (doubleString[i] != '0')
      {
        endindex = i + 1;
        if (doubleString[i] == '.') endindex++;
        i = 0;
      }
    }

    return new String(doubleString, 0, endindex);
    }
  }

  public static native long doubleToLongBits(double value);

  public double doubleValue()
  {
    return value;
  }

  public boolean equals(Object o)
  {
    if (o == null || !(o instanceof Double)) return false;

    // NaN equals NaN here. Since bit patterns are compared, 0.0 and -0.0 are not equal.
    if (isNaN() && ((Double)o).isNaN()) return true;

    return doubleToLongBits(((Double)o).value) == doubleToLongBits(value);
  }

  private static String expString(double value, int sigfig)
  {
    int dec = 0;
    double abs = Math.abs(value);

    // This brings abs into [1, 10) and counts the power of ten in dec: 1.5e10 gives 1.5 and dec
    // 10, printed "1.5E10". Zero would never leave the second loop, so internalToString handles
    // zero, NaN and the infinities before calling here.
    if (abs >= 1.0)
    {
      while (abs >= 10.0)
      {
        dec++;
        abs /= 10.0;
      }
    }
    else
    {
      while (abs < 1.0)
      {
        dec--;
        abs *= 10.0;
      }
    }

    // Alright, now get the (hopefully) unadultered String_rep
    char[] valuedec = decimalString(abs, sigfig).toCharArray();
    synchronized (doubleString)
    {
    int pos = 0;
    if ((doubleToLongBits(value) & 0x8000000000000000l) != 0)
      doubleString[pos++] = '-';

    System.arraycopy(valuedec, 0, doubleString, pos, valuedec.length);
    pos += valuedec.length;

    doubleString[pos++] = 'E';

    char[] expi = Integer.toString(dec).toCharArray();
    System.arraycopy(expi, 0, doubleString, pos, expi.length);
    pos += expi.length;

    return new String(doubleString, 0, pos);
    }
  }

  public float floatValue()
  {
    return (float)value;
  }

  public int hashCode()
  {
    long bits = doubleToLongBits(value);

    return (int)(bits ^ (bits >> 32));
  }

  private static void initExpFactory()
  {
    // There are three tables. Indexes 0-9 hold 10^0..10^9, 10-19 hold 10^(10k), and 20-23 hold
    // 10^(100k). internalValueOf multiplies one entry from each.
    exp_factory = new double[]
    {
      1d, 10.0d, 100.0d, 1000.0d, 10000.0d, 100000.0d, 1000000.0d,
      10000000.0d, 100000000.0d, 1000000000.0d, 1d, 1E10d,
      1E20d, 1E30d, 1E40d, 1E50d, 1E60d, 1E70d, 1E80d, 1E90d,
      1d, 1E100d, 1E200d, 1E300d
    };
  }

  public int intValue()
  {
    return (int)value;
  }

  /**
   * Create a String representation of this double using up to &lt;sigfig&gt;
   *  significant digits.  This method throws out any trailing 0's and
   *  returns a String that is somewhat human-readable.
   */
  static String internalToString(double value, int sigfig)
  {
    if (isNaN(value))
    {
      return "NaN";
    }
    else
    if (value == POSITIVE_INFINITY)
    {
      return "Infinity";
    }
    else
    if (value == NEGATIVE_INFINITY)
    {
      return "-Infinity";
    }
    else
    if (value == 0.0d)
    {
      // Determine whether or not to prepend a negative sign so that
      // we can differentiate between -0.0 and 0.0.
      if ((doubleToLongBits(value) & 0x8000000000000000l) != 0)
        return "-0.0";

      return "0.0";
    }
    else
    {
      String str = decimalString(value, sigfig);
      if (str != null) return str;
    }

    return expString(value, sigfig);
  }

  private static double internalValueOf(String s)
    throws NumberFormatException
  {
    // Step 1: Parse it into the exponent part and significand
    // part so we dont get caught up in processing exponents during
    // the End Game
    //
    double result = 0.0;

    // Uppercasing lets 'e' and 'f' be matched as 'E' and 'F'.
    String useString = s.trim().toUpperCase();

    if (useString.length() == 0) throw new NumberFormatException("Empty String");

    // Now, see if the first character in s is a - sign
    boolean isPositive = true;
    if (useString.charAt(0) == '-')
      isPositive = false;

    if ((!isPositive) || (useString.charAt(0) == '+'))
      useString = useString.substring(1);

    if (useString.length() == 0) throw new NumberFormatException("Empty String");

    // Now, lets see if this eventually has an "e" (and therefore a double)
    int e_index = useString.indexOf('E');

    int f_index = useString.indexOf('F');
    // Everything from the first 'F' on is dropped, so "1.5F" parses as 1.5.
    if (f_index != -1) useString = useString.substring(0, f_index);

    // Create the exponent part
    int exponent = 0;

    // This is the exponent value, extract it
    String significant;
    if (e_index != -1)
    {
      // There is an E in the string, so extract the exponent part
      // and the significand
      significant = useString.substring(0, e_index);
      String exponentpart = useString.substring(e_index+1, useString.length()).trim();

      // Integer.valueOf is given the exponent without a leading '+'.
      if (exponentpart.charAt(0) == '+')
        exponentpart = exponentpart.substring(1);

      exponent = Integer.valueOf(exponentpart);

      // If the exponent is greater than 308, then we need to return
      // POSITIVE_INFINITY or NEGATIVE_INFINITY.
      if (exponent > 308) return isPositive ? Double.POSITIVE_INFINITY : NEGATIVE_INFINITY;
    }
    else
    {
      significant = useString;
    }

    // We now have the exponent value from the string
    int point_index = significant.indexOf('.');

    // Remove the decimal point and adjust the exponent accordingly
    if (point_index > -1)
    {
      // Removing the point lowers the exponent by the number of fraction digits, so "12.34E2"
      // becomes 1234 with exponent 0.
      exponent -= significant.length() - point_index - 1;
      String neww = significant.substring(0, point_index);
      neww += significant.substring(point_index+1);
      significant = neww;
    }

    // The significand, without point or sign, must fit a long; otherwise Long.parseLong throws
    // NumberFormatException.
    double digits = (double)Long.parseLong(significant);

    // The power of ten is built from the magnitude of the exponent;
    // its sign decides between dividing and multiplying.
    int absExponent = exponent < 0 ? -exponent : exponent;

    // From 10^-400 down even the largest significand gives zero, and the table holds no such
    // power.
    if (exponent <= -400) return isPositive ? 0.0 : -0.0;

    // Now, initialize the exponent factory if necissary
    int e0;
    int e1;
    int e2;
    // The factory is built on first use.
    synchronized (exp_factory)
    {
      if (exp_factory.length == 0)
        initExpFactory();

      // Exponent 123 gives e0 1, e1 2 and e2 3, so 1E100 * 1E20 * 1000 = 1E123.
      e0 = absExponent / 100;
      e1 = (absExponent % 100) / 10;
      e2 = absExponent % 10;
    }

    double ee0 = exp_factory[e0 + 20];
    double ee1 = exp_factory[e1 + 10];
    double ee2 = exp_factory[e2];
    double expTimes = ee0 * ee1 * ee2;

    double finResult;
    // A negative exponent divides by the power of ten instead of multiplying. Past 10^308 the
    // whole power is infinite, so the 10^(100k) entry divides on its own first.
    if (exponent < 0) finResult = digits / ee0 / (ee1 * ee2);
    else finResult = digits * expTimes;

    if (isPositive) return finResult;
    return -finResult;
  }

  public boolean isInfinite()
  {
    return isInfinite(value);
  }

  public static boolean isInfinite(double v)
  {
    return v == POSITIVE_INFINITY || v == NEGATIVE_INFINITY;
  }

  public boolean isNaN()
  {
    return isNaN(value);
  }

  public static boolean isNaN(double v)
  {
    return v != v;
  }

  public static native double longBitsToDouble(long bits);

  public long longValue()
  {
    return (long)value;
  }

  public short shortValue()
  {
    return (short)value;
  }

  public String toString()
  {
    return toString(value);
  }

  public static String toString(double d)
  {
    // Values are printed with up to 16 significant figures.
    return internalToString(d, 16);
  }

  public static Double valueOf(String s)
    throws NumberFormatException
  {
    return (new Double(internalValueOf(s)));
  }

   // Buffer used to build the string representations.
   private static char[] doubleString = new char[40];

   // Powers of ten, filled in on first use
   private static double[] exp_factory = new double[0];
   private static float MIN_DECIMAL_F = 0.001f;
   private static float MAX_DECIMAL_F = 10000000.0f;
   private static double MIN_DECIMAL = 0.001;
   private static double MAX_DECIMAL = 10000000.0;
}
