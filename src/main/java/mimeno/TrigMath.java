package mimeno;

/**
 * Trigonometric helpers for J2ME CLDC, whose java.lang.Math class has
 * no arctangent, arcsine or arccosine.
 */
public final class TrigMath { 
  private static int sign;
  private static long degrees;
  private static double fractionalPart;
  private static long hundredths;

  /**
   * Reduces the argument to the range handled by
   * the rational approximation and returns the arctangent.
   * @param x the argument to reduce.
   */
  private static double arctanReduce(double x) {
    // 0.414... and 2.414... are tan(pi/8) and tan(3pi/8); 1.5707... and 0.7853... are pi/2 and
    // pi/4. Using atan(x) = pi/2 - atan(1/x) and atan(x) = pi/4 + atan((x-1)/(x+1)), the helper
    // only sees |x| up to tan(pi/8).
    if (x < 0.41421356237309503) {
      return arctanHelper(x);
    }
    if (x > 2.414213562373095) {
      return 1.5707963267948966 - arctanHelper(1.0 / x);
    }
    return 0.7853981633974483 + arctanHelper((x - 1.0) / (x + 1.0));
  }

  /**
   * Returns the arctangent for a given x with a low error rate.
   */
  public static double atan(double x) {
    // Arctangent is odd, so negative arguments are mirrored.
    if (x > 0) {
      return arctanReduce(x);
    } else {
      return -arctanReduce(-x);
    }
  }

  /**
   * Computes a floating point approximation for the arcsine
   * function through the arctangent, using the following equivalence.
   *<p>
   * sin-1(z) <=> tan-1(z / sqrt(1-z^2))
   *</p>  
   * Returns NaN outside [-1,1]. For arguments above 0.7 the
   * complementary form with sqrt(1-z^2) / z is used.
   */
  public static double asin(double x) {

    int index = 0;
    double atan;
    // Runs at most once: it strips the sign and records it in index.
    do {
      if (x < 0) {
        x = -x;
        index++;
      } else {
        break;
      }
    } while (true);
    if (x > 1) {
      return Double.NaN;
    }
    double y = Math.sqrt(1 - x * x);
    // Near 1 the divisor y tends to 0; at x = 1 this branch gives pi/2 - atan(0) = pi/2. Results
    // are in radians.
    if (x > 0.7) {
      atan = 1.5707963267948966 - atan(y / x);
    } else {
      atan = atan(x / y);
    }
    if (index > 0) {
      atan = -atan;
    }
    return atan;
  }

  /**
   * Computes the angle, in degrees, whose cosine is z.
   */
  public static double acos(double z) {
    // The arcsine of z will be checked for computability.
    if (z > 1 || z < -1) {
      return Double.NaN;
    }
    // Unlike asin, the result is in degrees: acos(0.5) = 90 - 30 = 60.
    return Math.toDegrees(1.5707963267948966 - asin(z));
  }

  /**
   * Rounds the value to the nearest hundredth;
   * <code>decimalPlaces</code> is not used.
   *
   * @return the rounded value
   */
  public static double roundDegreeMinutes(double value, int decimalPlaces) {
    sign = 1;
    if (value < 0) {
      sign = -1;
    }
    value = Math.abs(value);
    degrees = (long) Math.floor(value);
    fractionalPart = value - degrees;
    fractionalPart = fractionalPart * 100;
    hundredths = (long) Math.floor(fractionalPart);

    // Rounds half up on the magnitude, so halves round away from zero: -12.346 gives -12.35.
    if (fractionalPart - hundredths >= 0.5) {
      hundredths = hundredths + 1;
    }
    fractionalPart = degrees + hundredths / 100.0;
    return sign * fractionalPart;
  }

  /**
   * Converts a decimal number of hours to milliseconds.
   */
  public static long toMillis(double decimalHours) {

    int hours = (int) Math.floor(decimalHours);
    // Equals hours times 3,600,000, floored: 1.5 hours is 90 minutes, or 5,400,000 ms.
    return (long) Math
        .floor((60 * hours + (decimalHours - hours) * 60) * 60000.0);

  }

  /**
   * Integer division by repeated subtraction; v must be positive or the loop never ends once u >=
   * v. quotient(17, 5) = 3, and u below v gives 0.
   */
  public static int quotient(long u, long v) {

    int quotient = 0;
    while (u >= v) {
      u -= v;
      quotient++;
    }
    return quotient;

  }
  
  /**
   * Rational approximation of the arctangent for the
   * reduced arguments passed by arctanReduce.
   * @param x the argument to approximate
   */
  private static double arctanHelper(double x) {
      double xSq;
      double num, den;

      xSq = x * x;
      num = (((xSq * 16.15364129822302 + 268.42548195503974) * xSq
          + 1153.029351540485) * xSq + 1780.406316433197) * xSq
          + 896.7859740366387;
      den = ((((xSq + 58.95697050844462) * xSq + 536.2653740312153)
          * xSq + 1666.7838148816338) * xSq + 2079.33497444541) * xSq
          + 896.7859740366387;
      // Numerator and denominator share the same constant term, so num / den is 1 at x = 0 and the
      // result is about x near zero.
      return (num / den) * x;
  }
}
