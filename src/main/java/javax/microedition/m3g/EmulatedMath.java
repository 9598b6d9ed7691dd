/*
 * Float and integer math helpers used across the package. Each is static and stateless, and the
 * private constructor prevents instances. sqrt, sin, cos and tan delegate to java.lang.Math in
 * double precision and narrow the result to float. acos instead uses fixed-point CORDIC
 * iterations. The remaining helpers step floats by one bit pattern, divide and round toward
 * negative infinity, clamp, and build 8-bit colour and alpha values.
 */
package javax.microedition.m3g;

final class EmulatedMath
{
  private EmulatedMath() {}

  public static final float PI = (float)Math.PI;
  public static final float HALF_PI = PI*0.5f;
  public static final float INV_TWO_PI = 0.15915494f;
  public static final float DEG_TO_RAD = PI/180.0f;
  public static final float RAD_TO_DEG = 57.29578f;

  public static final float MAX_VALID = Float.intBitsToFloat(0x5F000000);

  private static final int[] CORDIC_CIRCULAR_TABLE = {
    0x1921FB, 0x0ED634, 0x07D6DD, 0x03FAB7,
    0x01FF56, 0x00FFEB, 0x007FFD, 0x004000,
  };
  private static final int CORDIC_CIRCULAR_TABLE_LENGTH = CORDIC_CIRCULAR_TABLE.length;

  public static float sqrt(final float f)
  {
    return (float)Math.sqrt(f);
  }

  public static float sin(final float x)
  {
    return (float)Math.sin(x);
  }

  public static float cos(final float x)
  {
    return (float)Math.cos(x);
  }

  public static float tan(final float x)
  {
    return (float)Math.tan(x);
  }

  public static float acos(final float x)
  {
    // x as a fixed-point value
    int xc = ((Float.floatToIntBits(x+6.0f) & ((1<<23)-1)) - (1<<22)) << 8;
    int yc = 0;
    int zc = 0;

    float t = 1.0f-x*x;
    // For |x| > 1 the result is 0 for non-negative x and PI for negative x.
    if (t < 0.0f) return xc >= 0 ? 0.0f : PI;

    // sqrt(1 - x*x) as a fixed-point value, then CORDIC vectoring
    t = sqrt(t);
    yc = ((Float.floatToIntBits(t+6.0f) & ((1<<23)-1)) - (1<<22)) << 8;

    // Vectoring loop. mask is -1 when xc and yc differ in sign and 0 otherwise, and (v ^ mask) -
    // mask negates v exactly when mask is -1. Each step therefore rotates toward the x axis by the
    // table angle and adds or subtracts that angle in zc.
    for (int i = 0; i < CORDIC_CIRCULAR_TABLE_LENGTH; ++i)
    {
      final int mask = (xc ^ yc) >> 31;
      final int oldXc = xc;
      xc += (yc >> i ^ mask) - mask;
      yc -= (oldXc >> i ^ mask) - mask;
      zc += (CORDIC_CIRCULAR_TABLE[i] ^ mask) - mask;
    }

    // Adds the leftover angle as the ratio yc / xc in the same fixed-point scale. The check skips
    // this when xc is 0, which would otherwise divide by zero.
    if (xc != 0) zc += (int)((((long)yc) << 21) / xc);

    t = Float.intBitsToFloat(zc + 0x40C00000) - 6.0f;

    return x >= 0.0f ? t : PI+t;
  }

  public static float incrementFloat(float aF) {
    int i = Float.floatToIntBits(aF);
    
    if (i == 0x80000000) {
      i = 0;
    }
    
    // Step the bit pattern one unit towards +infinity: positive values grow in magnitude,
    // negative values shrink. -0.0f is treated as +0.0f, so it returns the lowest positive value.
    i -= (i&0x80000000) >>> 30;

    // Step by one
    i++;
    
    return Float.intBitsToFloat(i);
  }
  
  public static float decrementFloat(float aF) {
    int i = Float.floatToIntBits(aF);
    
    if (i == 0x0) {
      i = 0x80000000;
    }
    
    // Step the bit pattern one unit towards -infinity: negative values grow in magnitude,
    // positive values shrink. +0.0f is treated as -0.0f, so it returns the lowest negative value.
    i += (i&0x80000000) >>> 30;

    // Step by one
    i--;
    
    return Float.intBitsToFloat(i);
  }

  public static int divRoundDown(final int aNum, final int aDenom) {
    // Floor division for a positive aDenom. A negative aNum first has aDenom - 1 subtracted: -1 /
    // 4 gives (-1 - 3) / 4 = -1 rather than 0, while 7 / 4 stays 1.
    return (aNum - ((aNum >> 31) & (aDenom - 1))) / aDenom;
  }


  public static int clamp(final int aValue,
                          final int aMin, final int aMax)
  {
    return aValue < aMin ? aMin : (aValue > aMax ? aMax : aValue);
  }

  /*
    Clamp to [-MAX_VALID, MAX_VALID]
    If f is a NaN, -MAX_VALID is returned
  */
  public static float clampToValid(final float f)
  {
    return f >= -MAX_VALID ? (f <= MAX_VALID ? f :  MAX_VALID) : -MAX_VALID;
  }

  public static int round(final float f)
  {
    // Rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3.
    return (int)(f + (f >= 0.0f ? 0.5f : -0.5f));
  }

  public static int toColor(final float f)
  {
    // Maps 0..1 to 0..255 with rounding: 1.0 gives 255 and 0.5 gives 128. Values outside the range
    // are clamped.
    return clamp((int)(f*255.0f + 0.5f), 0, 0xFF);
  }

  public static int applyAlpha(final int aARGB, final float aAlpha)
  {
    // Scales only the top byte and leaves RGB untouched: alpha 0x80 times 0.5 gives 64.5, which
    // truncates to 64.
    final int a = clamp((int)((aARGB>>>24)*aAlpha + 0.5f), 0, 0xFF);
    return (a << 24) | (aARGB & 0x00FFFFFF);
  }

  public static int roundUpToTwoPow(int aValue) {
    // Doubles from 1 until it reaches aValue: 5 gives 8, 8 stays 8, and any value of 1 or less
    // gives 1.
    int ret = 1;
    while (ret < aValue) {
      ret <<= 1;
    }
    return ret;
  }
  
}
