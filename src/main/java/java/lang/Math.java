package java.lang;

import java.util.Random;

/** 
  * The <code>Math</code> class contains several methods for 
  * performing basic mathematical operations such as 
  * rounding, logarithm and square root.
  *
  */
public final class Math
{
  /**
    * The <code>double</code> value that is closer than any other to
    * <i>e</i>, the base of the natural logarithms.
    */
  public static final double E = 2.718281828459045;

  /**
    * The <code>double</code> value that is closer than any other to
    * <i>pi</i>, the ratio of the circumference of a circle to its diameter.
    */
  public static final double PI = 3.141592653589793;

  /*
   * Floating point zero constant.
   */
  static final double zero = 0.0;
  
  /*
   * 2^54, used to scale subnormal numbers.
   */
  static final double two54       =  1.80143985094819840000e+16; /* 0x4350000000000000 */

  // random number generator
  private static Random rand;

  /**
   * Lg1..Lg7 are the polynomial coefficients for log(). ln2_hi + ln2_lo splits ln 2 into two parts
   * so that k*ln2 keeps more precision than one double can hold.
   */
  private static final double Lg1 = 6.666666666666735130e-01;
  private static final double Lg2 = 3.999999999940941908e-01;
  private static final double Lg3 = 2.857142874366239149e-01;
  private static final double Lg4 = 2.222219843214978396e-01;
  private static final double Lg5 = 1.818357216161805012e-01;
  private static final double Lg6 = 1.531383769920937332e-01;
  private static final double Lg7 = 1.479819860511658591e-01;
  private static final double ln2_hi = 6.93147180369123816490e-01;
  private static final double ln2_lo = 1.90821492927058770002e-10;

  // prevent instantiation by making constructor private
  private Math()
  {
  }

  /**
    * Returns the absolute value of a <code>double</code> value.
    * If the argument is not negative, the argument is returned.
    * If the argument is negative, the negation of the argument is returned.
    * Special cases:
    * <ul><li>If the argument is 0.0 or -0.0, the result is 0.0.
    * <li>If the argument is infinite, the result is positive infinity.
    * <li>If the argument is a NaN, the result is a NaN.
    * </ul>
    *
    * @param a the number whose absolute value is needed.
    */
  public static double abs(double a)
  {
    // Clearing the sign bit turns -0.0 into 0.0 and -Inf into +Inf, and leaves NaN a NaN. An a < 0
    // test cannot tell -0.0 from 0.0.
    long bits = Double.doubleToLongBits(a);
    bits = (bits & 0x7fffffffffffffffL);
    return Double.longBitsToDouble(bits);
  }

  /**
    * Returns the absolute value of a <code>float</code> value.
    * If the argument is not negative, the argument is returned.
    * If the argument is negative, the negation of the argument is returned.
    * Special cases:
    * <ul><li>If the argument is 0.0f or -0.0f, the result is 0.0f.
    * <li>If the argument is infinite, the result is positive infinity.
    * <li>If the argument is a NaN, the result is a NaN.
    * </ul>
    *
    * @param a the number whose absolute value is needed.
    */
  public static float abs(float a)
  {
    // Clearing the sign bit turns -0.0f into 0.0f, and leaves NaN a NaN.
    int bits = Float.floatToIntBits(a);
    bits = (bits & 0x7fffffff);
    return Float.intBitsToFloat(bits);
  }

  /**
    * Returns the absolute value of an <code>int</code> value.
    * If the argument is not negative, the argument is returned.
    * If the argument is negative, the negation of the argument is returned.
    *
    * @param a the number whose absolute value is needed.
    */
  public static int abs(int a)
  {
    // Integer.MIN_VALUE negates to itself, so the result is negative for that one input.
    return (a < 0) ? -a : a;
  }

  /**
    * Returns the absolute value of a <code>long</code> value.
    * If the argument is not negative, the argument is returned.
    * If the argument is negative, the negation of the argument is returned.
    *
    * @param a the number whose absolute value is needed.
    */
  public static long abs(long a)
  {
    // Long.MIN_VALUE negates to itself, so the result is negative for that one input.
    return (a < 0) ? -a : a;
  }

  /**
    * Returns the smallest (closest to negative infinity)
    * <code>double</code> value that is not less than the argument
    * and is equal to a mathematical integer. Special cases:
    * <ul><li>If the argument value is already equal to a mathematical
    * integer, then the result is the same as the argument.
    * <li>If the argument is NaN or an infinity or positive zero or negative
    * zero, then the result is the same as the argument.</ul>
    *
    * @param a a value.
    * @return the smallest (closest to negative infinity)
    * floating-point value that is not less than the argument
    * and is equal to a mathematical integer.
    */
  public static double ceil(double a)
  {
    double result;

    if (a == (long)a || abs(a) >= two54)   // this will also deal with infinities
    {
      return a;
    }
    else if (Double.isNaN(a) || Double.isInfinite(a))
    {
      // NaN and infinities come back unchanged.
      return a;
    }
    else if (a > 0.)
    {
      // The cast truncates toward zero, which lies below a positive non-integer, so one is added.
      // 2.3 gives 3.0.
      result = ((double)((long)a)) + 1.;
    }
    else
    {
      // For a negative non-integer, truncation toward zero is already the ceiling. -2.3 gives
      // -2.0.
      result = (double)((long)a);
    }

    return result;
  }

  /**
    * Returns the largest (closest to positive infinity)
    * <code>double</code> value that is not greater than the argument
    * and is equal to a mathematical integer. Special cases:
    * <ul><li>If the argument value is already equal to a mathematical
    * integer, then the result is the same as the argument.
    * <li>If the argument is NaN or an infinity or positive zero or
    * negative zero, then the result is the same as the argument.</ul>
    *
    * @param a  a value.
    * @return the largest (closest to positive infinity)
    * floating-point value that less than or equal to the argument
    * and is equal to a mathematical integer.
    */
  public static double floor(double a)
  {
    double result;

    if (a == (long)a || abs(a) >= two54)   // this will also deal with infinities
    {
      return a;
    }
    else if (Double.isNaN(a) || Double.isInfinite(a))
    {
      return a;
    }
    else if (a > 0.)
    {
      // For a positive non-integer, truncation is the floor.
      result = (double)((long)a);
    }
    else
    {
      // Subtracting 1 before truncating toward zero gives the floor for a negative non-integer.
      // -2.5 becomes -3.5, which gives -3.0.
      result = ((double)((long)(a - 1.)));
    }

    return result;
  }

  /**
    * Returns the natural logarithm (base <i>e</i>) of a <code>double</code>
    * value.  Special cases:
    * <ul><li>If the argument is NaN or less than zero, then the result
    * is NaN.
    * <li>If the argument is positive infinity, then the result is
    * positive infinity.
    * <li>If the argument is positive zero or negative zero, then the result
    * is negative infinity.</ul>
    *
    * @param a a value
    * @return the value ln <i>a</i>, the natural logarithm of <i>a</i>.
    */
  public static double log(double a)
  {
    double result;

    // Handle positive infinity, NaN and negative arguments first

    if (a == Double.POSITIVE_INFINITY)
    {
      return Double.POSITIVE_INFINITY;
    }
    else if (Double.isNaN(a) || (a < 0.0))
    {
      return Double.NaN;
    }

    // Get the bits of the double

    long lx = Double.doubleToLongBits(a);
    // The signed shift keeps the sign, so -0.0 gives a negative high word and reaches the zero
    // test below.
    long hx = lx >> 32;
    long kx = 0;
    double x;

    // A high word below 0x00100000 has a zero exponent field, which means zero or a subnormal.
    if (hx < 1048576)
    {
      if ((lx & 0x7fffffffffffffffL) == 0)
      {
        return Double.NEGATIVE_INFINITY;  // log(0) = -Inf
      }

      if (lx < 0)
      {
        return Double.NaN;                          // negative number
      }
                                                    // subnormal number, scale up
      kx -= 54L;
      // A subnormal is multiplied by 2^54 to make it normal, and kx keeps the -54 so the result is
      // still log(a).
      x = a * two54;
      lx = Double.doubleToLongBits(x);
      hx = lx >>> 32;
    }

    // An exponent field of all ones means Inf or NaN. a + a returns it unchanged.
    if (hx >= 0x7ff00000)
    {
      return (a + a);                                 // Inf or NaN
    }

    // The biased exponent field minus 1023 is the power of two; kx accumulates it.
    kx += ((hx >>> 20) - 1023);

    hx &= 0x000fffff;
    lx &= 0x00000000ffffffffL;                      // long to avoid sign extension

    // i is either 0 or 0x100000. When it is set, x is given the exponent of 0.5 instead of 1 and
    // kx rises by one, so x * 2^kx still equals a.
    long i = (hx + 0x95f64L) & 0x100000L;
    x = Double.longBitsToDouble(lx | ((hx | i ^ 0x3ff00000L) << 32));
    kx += (i >>> 20);

    // From here on, log(a) = kx*ln2 + log(1+f).
    final double f = x - 1.0;

    if ((0x000fffffL & (2L + hx)) < 3L)
    {   // |f| < 2**-20
      if (f == 0.0)
      {
        // log(2^kx) is kx*ln 2.
        return (kx == 0L) ? 0.0 : (double)kx * 0.6931471805599453;
      }
      result = f * f * (0.5 - f / 3.0);
      // For tiny f, log(1+f) is close to f - f^2/2 + f^3/3. The ln2 split keeps the kx term
      // precise.
      return (kx == 0L) ? f - result : (double)kx * ln2_hi - ((result - (double)kx * ln2_lo) - f);
    }

    // With s = f/(2+f), log(1+f) is 2*atanh(s), which is a series in odd powers of s. result holds
    // its tail as a polynomial in z = s^2.
    final double s = f / (2.0 + f);
    final double dk = kx;
    final double z = s * s;

    i = hx - 0x6147aL;

    result = z * (Lg1 + z * (Lg2 + z * (Lg3 + z * (Lg4 + z * (Lg5 + z * (Lg6 + z * Lg7))))));

    // The two branches are algebraically equal forms of the same sum. Which one is taken depends
    // on where the mantissa lies.
    if ((i | (0x6b851L - hx)) > 0L)
    {
      final double hfsq = 0.5 * f * f;
      return (kx == 0L) ? f - (hfsq - s * (hfsq + result)) : dk * ln2_hi -
                                     ((hfsq - (s * (hfsq + result) + dk * ln2_lo)) - f);
    }
    else
    {
      return (kx == 0L) ? f - s * (f - result) : dk * ln2_hi - ((s * (f - result) - dk * ln2_lo) - f);
    }
  }

  /**
    * Returns the greater of two <code>double</code> values.  That 
    * is, the result is the argument closer to positive infinity. If
    * the arguments have the same value, the result is that same
    * value. If either value is NaN, then the result is NaN.
    *
    * @param a   an argument.
    * @param b   another argument.
    * @return the larger of <code>a</code> and <code>b</code>.
    */
  public static double max(double a, double b)
  {
    // NaN is tested first because every comparison with NaN is false, so the ternary alone would
    // return b.
    return (Double.isNaN(a) || Double.isNaN(b)) ? Double.NaN : (a >= b) ? a : b;
  }

  /**
    * Returns the greater of two <code>float</code> values.  That is,
    * the result is the argument closer to positive infinity. If the
    * arguments have the same value, the result is that same
    * value. If either value is NaN, then the result is NaN.
    *
    * @param a   an argument.
    * @param b   another argument.
    * @return the larger of <code>a</code> and <code>b</code>.
    */
  public static float max(float a, float b)
  {
    // NaN is tested first because every comparison with NaN is false.
    return (Float.isNaN(a) || Float.isNaN(b)) ? Float.NaN : (a >= b) ? a : b;
  }

  /**
    * Returns the greater of two <code>int</code> values. That is, the
    * result is the argument closer to the value of 
    * <code>Integer.MAX_VALUE</code>. If the arguments have the same 
    * value, the result is that same value.
    *
    * @param a   an argument.
    * @param b   another argument.
    * @return the larger of <code>a</code> and <code>b</code>.
    */
  public static int max(int a, int b)
  {
    return (a >= b) ? a : b;
  }

  /**
    * Returns the greater of two <code>long</code> values. That is, the
    * result is the argument closer to the value of 
    * <code>Long.MAX_VALUE</code>. If the arguments have the same 
    * value, the result is that same value.
    *
    * @param a   an argument.
    * @param b   another argument.
    * @return the larger of <code>a</code> and <code>b</code>.
    */
  public static long max(long a, long b)
  {
    return (a >= b) ? a : b;
  }

  /**
    * Returns the smaller of two <code>double</code> values.  That
    * is, the result the argument closer to negative infinity. If the
    * arguments have the same value, the result is that same
    * value. If either value is NaN, then the result is NaN.
    *
    * @param a   an argument.
    * @param b   another argument.
    * @return the smaller of <code>a</code> and <code>b</code>.
    */
  public static double min(double a, double b)
  {
    // NaN is tested first because every comparison with NaN is false.
    return (Double.isNaN(a) || Double.isNaN(b)) ? Double.NaN : (a <= b) ? a : b;
  }

  /**
    * Returns the smaller of two <code>float</code> values.  That is,
    * the result is the value closer to negative infinity. If the
    * arguments have the same value, the result is that same
    * value. If either value is NaN, then the result is NaN.
    *
    * @param a   an argument.
    * @param b   another argument.
    * @return the smaller of <code>a</code> and <code>b</code>.
    */
  public static float min(float a, float b)
  {
    // NaN is tested first because every comparison with NaN is false.
    return (Float.isNaN(a) || Float.isNaN(b)) ? Float.NaN : (a <= b) ? a : b;
  }

  /**
    * Returns the smaller of two <code>int</code> values. That is,
    * the result the argument closer to the value of
    * <code>Integer.MIN_VALUE</code>.  If the arguments have the same 
    * value, the result is that same value.
    *
    * @param a   an argument.
    * @param b   another argument.
    * @return the smaller of <code>a</code> and <code>b</code>.
    */
  public static int min(int a, int b)
  {
    return (a <= b) ? a : b;
  }

  /**
    * Returns the smaller of two <code>long</code> values. That is,
    * the result is the argument closer to the value of 
    * <code>Long.MIN_VALUE</code>. If the arguments have the same 
    * value, the result is that same value.
    *
    * @param a   an argument.
    * @param b   another argument.
    * @return the smaller of <code>a</code> and <code>b</code>.
    */
  public static long min(long a, long b)
  {
    return (a <= b) ? a : b;
  }

  /**
    * Returns a <code>double</code> value with a positive sign, greater
    * than or equal to <code>0.0</code> and less than <code>1.0</code>.
    * Returned values are chosen pseduorandomly with (approximately) 
    * uniform distribution from that range.
    *
    * When this method is first called, it creates a single new
    * pseudorandom-number generator, exactly as if by the expression 
    * <blockquote><pre>
    * new java.util.Random
    * </pre></blockquote>
    * This new pseudorandom-number generator is used thereafter for
    * all calls to this method and is used nowhere else.
    * <p>
    * This method is properly synchronized to allow correct use by more 
    * than one thread.
    *
    * @return  a pseudorandom <code>double</code> greater than or equal
    *          to <code>0.0</code> and less than <code>1.0</code>.
    */
  public synchronized static double random()
  {
    // The generator is created on the first call. The method is synchronized, so concurrent first
    // calls create only one generator.
    if (rand == null)
    {
      rand = new Random();
    }

    return rand.nextDouble();
  }

  /**
    * Returns the square root of a <code>double</code> value.
    *
    * @param a a value.
    * @return the square root of <code>a</code>.
    */
  public native static double sqrt(double a);

  /**
    * Returns the <code>double</code> value that is closest in value
    * to the argument and is equal to a mathematical integer. If two
    * <code>double</code> values that are mathematical integers are 
    * equally close, the result is the one that is even. If the
    * argument is already equal to a mathematical integer, then the 
    * result is the same as the argument.  Special cases:
    * <ul><li>If the argument is NaN or an infinity or positive zero 
    * or negative zero, then the result is the same as the argument.</ul>
    *
    * @param a   a <code>double</code>.
    * @return the closest floating-point value to <code>a</code> that is 
    *         equal to a mathematical integer.
    */
  public static double rint(double a)
  {
    if (a == (long)a)
    {
      return a;
    }
    else if (Double.isNaN(a) || Double.isInfinite(a))
    {
      return a;
    }
    else
    {
      double upper = ceil(a);
      double upperDist = upper - a;
      double lower = floor(a);
      double lowerDist = a - lower;
      // These are the distances to the integers above and below. The nearer one wins.
      if (upperDist < lowerDist)
      {
        return upper;
      }
      else if (upperDist > lowerDist)
      {
        return lower;
      }
      else
      {
        // could be either the upper of lower, whichever is even
        if (((long)upper & 1L) == 0)
        {
          return upper;
        }
        else
        {
          return lower;
        }
      }
    }
  }

  /**
    * Returns the closest <code>long</code> to the argument.  The 
    * result is rounded to the nearest long and then cast to a long.
    * If the argument is NaN, the result is 0.  If the result is 
    * greater than the maximum representable <code>long</code> value,
    * then the result is the maximum value. If the result is less than
    * the minimum representable <code>long</code> value, then the result
    * is the minimum value.
    *
    * @param a   a floating-point value to be rounded to a long.
    * @return the value of the argument rounded to the nearest long.
    */
  public static long round(double a)
  {
    // NaN maps to 0.
    if (Double.isNaN(a))
    {
      return 0;
    }
    else if (a <= (double)Long.MIN_VALUE)
    {
      return Long.MIN_VALUE;
    }
    else if (a >= (double)Long.MAX_VALUE)
    {
      return Long.MAX_VALUE;
    }
    else
    {
      // The floor is raised by one when the fraction below it is at least 0.5, so halves round
      // upward: 2.5 gives 3 and -2.5 gives -2. Adding 0.5 first could round the sum up.
      double floor = Math.floor(a);
      return (long)floor + ((a - floor >= 0.5) ? 1 : 0);
    }
  }

  /**
    * Returns the closest <code>int</code> to the argument.  The 
    * result is rounded to the nearest integer and then cast to an integer.
    * If the argument is NaN, the result is 0.  If the result is 
    * greater than the maximum representable <code>int</code> value,
    * then the result is the maximum value. If the result is less than
    * the minimum representable <code>int</code> value, then the result
    * is the minimum value.
    *
    * @param a   a floating-point value to be rounded to an int.
    * @return the value of the argument rounded to the nearest int.
    */
  public static int round(float a)
  {
    // NaN maps to 0.
    if (Float.isNaN(a))
    {
      return 0;
    }
    else if (a <= (float)Integer.MIN_VALUE)
    {
      return Integer.MIN_VALUE;
    }
    else if (a >= (float)Integer.MAX_VALUE)
    {
      return Integer.MAX_VALUE;
    }
    else
    {
      // Halves round upward: -1.5f gives -1. The 0.5 is added in double, whose wider mantissa
      // keeps the sum from rounding up to the next whole number as a float sum can. The cast
      // narrows the floor result to int.
      return (int)Math.floor(a + 0.5);
    }
  }
}
