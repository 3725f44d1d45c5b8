package sheet.core;

import numerics.MathUtil;

/** The general algorithm here is to split the digits into integral and fractional parts. The
    resulting data are stored in the following members. These are converted to text as required. */
public class DoubleFormatter {
  // Members that reflect the digits needed to represent a double. These are computed from the
  // input double.
  boolean negative;
  boolean expNegative;
  double intPart, scaledFraction, fractionScale;
  MutableText digits = new MutableText();
  MutableText fraction = new MutableText();
  MutableText exponent = new MutableText();

  void appendExponent(MutableText a) {
    // An empty exponent means fixed notation; otherwise the exponent always has a sign and at
    // least two digits, e.g. E+05.
    if (exponent.length() != 0) {
      a.append('E');
      a.append(expNegative ? '-' : '+');
      if (exponent.length() == 1)
        a.append('0');
      a.append(exponent);
    }
  }

  // Take the double that was converted to digits, with or without decimal places, and append to
  // text buffer.
  public void append(MutableText a, CollationElement ct) {
    append(a, ct.m_ch);
  }

  public void append(MutableText cb, char decimalChar) {
    if (negative)
      cb.append('-');
    if (digits.length() == 0)
      cb.append('0');
    else
      cb.append(digits);
    if (fraction.length() != 0) {
      cb.append(decimalChar);
      cb.append(fraction);
    }
    appendExponent(cb);
  }

  // Wrapper for doubleToDigits. The result is appended to the buffer.
  public void appendDoubleToBuf(double dbl, int decPlaces, MutableText cb, CollationElement ct) {
    // Width 21 switches to scientific notation when the integer part reaches 21 digits; 14 is the
    // rounding precision.
    doubleToDigits(dbl, decPlaces, 21, 14, true, 0);
    append(cb, ct);
  }

  public void appendDoubleToBuf(double dbl, MutableText cb, CollationElement ct) {
    appendDoubleToBuf(dbl, cb, ct.m_ch);
  }

  public void appendDoubleToBuf(double dbl, MutableText cb, char decimalChar) {
    doubleToDigits(dbl, 15, 21, 14, true, 0);
    append(cb, decimalChar);
  }

  public void appendDoubleToBuf(double dbl, MutableText cb, char decimalChar, int precision) {
    // Seventeen places is enough for any double, so here the caller's precision alone limits the
    // digits.
    doubleToDigits(dbl, 17, 21, precision, true, 0);
    append(cb, decimalChar);
  }

  // Splits the absolute value of the double into integer digits, fraction digits and exponent.
  // width = 0                -> always use scientific notation.
  // width > 0                -> use scientific notation once the number doesn't fit the width.
  // width < 0                -> round to decPlaces decimal places; zero gives no digits.
  public void doubleToDigits(double dbl, int decPlaces, int width,
                      int precision, boolean removeZeros, int minSciDigits)
  {
    int exp10, len, i;
    double stretched;
    int fSci, fFixed;

    exp10 = 0;
    expNegative = false;
    // Set up the three fields.
    digits.clear();
    // Era, Far East and Thai tokens may be undefined for a locale; a replacement character marks
    // that and keeps the token out of the date special set.
    fraction.clear();
    exponent.clear();
    fFixed = width < 0 ? 1 : 0;
    // Remove the sign
    if ((negative = dbl < -0.0)) {
      dbl = -dbl;
    }
    // Zero and NaN fail this test and produce no digits; the switch below turns that into "0" or,
    // in fixed mode, an empty digit string.
    if (!(dbl <= 0.0)) {
      // Infinity is clamped to the largest double so the scaling arithmetic stays finite.
      if (dbl >= Double.POSITIVE_INFINITY) {
        dbl = Double.MAX_VALUE;
      }
      scale:
      {
        // Fixed mode multiplies by 10^decPlaces directly. Example: 3.14159 with decPlaces 2 gives
        // 314.159, later rounded to 314 with exp10 -2, printed as 3.14.
        if (fFixed != 0) {
          stretched = MathUtil.pow10(dbl, decPlaces);
          // At or above 1e15 the scaled value no longer holds whole digits exactly, so it falls
          // back to 15 significant digits instead.
          if (stretched < 1e15) {
            dbl = stretched;
            exp10 = -decPlaces;
            break scale;
          }
          decPlaces = 15;
        }
        // Scales so the leading digit lands decPlaces places left of the point; exp10 records the
        // shift so the digit string times 10^exp10 is the value.
        i = decPlaces - MathUtil.firstDigit(dbl);
        exp10 -= i;
        // pow10 is applied in two steps when the shift exceeds 308, so a power of ten beyond the
        // double range is never formed for tiny inputs.
        if (i > 308) {
          dbl = MathUtil.pow10(dbl, i - 308);
          i = 308;
        }
        dbl = MathUtil.pow10(dbl, i);
      }

      // Round to the requested precision.
      i = precision - (int) MathUtil.log10(dbl);
      dbl = MathUtil.pow10(dbl, i);
      // Rounds twice: once at precision digits, then again after scaling back so the long cast
      // yields the nearest integer rather than truncating a value like 299.9999.
      dbl += 0.5;
      dbl = MathUtil.pow10((long) dbl, -i);
      dbl += 0.5;
      digits.append((long) dbl);
    }
    switch (digits.length()) {
      case 0:
        negative = false;
        if (width >= 0) {
          digits.append('0');
        }
        break;
      case 1:
        if (width < 0 && digits.charAt(0) == '0') {
          digits.clear();
          negative = false;
        }
        break;
    }
    // Use scientific notation if the width is exceeded.
    fSci = width == 0 ? 1 : 0;
    if (fSci == 0 && width > 0) {
      // len is the power of ten of the leading digit. With width 21, 1e21 gives len 21 and
      // switches to scientific, as does anything with len -20 or lower.
      len = digits.length() + exp10 - 1;
      if (len >= width || len <= -(width - 1)) {
        fSci = 1;
      }
    }
    if (fSci != 0)
    {
      // now strip the trailing zeros.
      while (digits.length() > 1 && digits.charAt(len = digits.length() - 1) == '0') {
        digits.truncate(len);
        exp10++;
      }
      if (minSciDigits < 1) {
        minSciDigits = 1;
      }
      len = digits.length();
      if (len > minSciDigits) {
        exp10 += len - minSciDigits;
        // Digits past minSciDigits become the fraction and the exponent grows to match, e.g. 12345
        // with exp10 0 becomes 1.2345E+04.
        fraction.cut(digits, minSciDigits, 0, len - minSciDigits);
      }
      // The negative flag is used to print out the plus and minus.
      if ((expNegative = exp10 < 0)) {
        exp10 = -exp10;
      }
      exponent.append(exp10);
      fraction.truncate(decPlaces);
    } else {
      if (exp10 > 0) {
        digits.repeatChar('0', exp10);
      } else if (exp10 < 0) {
        len = -exp10;
        // When the fraction needs more places than there are digits, all digits move to the
        // fraction and leading zeros pad it, e.g. digits 5 with exp10 -3 gives 0.005.
        i = len > digits.length() ? digits.length() : len;
        fraction.cut(digits, digits.length() - i, 0, i);
        if (i < len) {
          fraction.repeatChar('0', 0, len - i);
        }
      }
    }
    // Now see if the caller wanted to chop off trailing zeros ...
    if (removeZeros) {
      while (fraction.length() > 0 && (fraction.charAt(fraction.length() - 1) == '0')) {
        fraction.truncate(fraction.length() - 1);
      }
    }
  }

  /** Splits the number into an integer part and a fraction. If FixedPrDenom is non zero it is
      used as the denominator, otherwise the closest fraction with a denominator below
      10^MaxDigits is searched. If flag is non zero the integer part is stored in intPart and only
      the remainder is scaled. Assigns the scaledFraction and fractionScale fields. */
  void splitFraction(double dbl, int flag, int MaxDigits, int FixedPrDenom)
  {
    int fixed;
    double denom, d00;
    double remainder, l;
    double bestError, error;

    fixed = FixedPrDenom != 0 ? 1 : 0;
    intPart = 0;

    fractionScale = fixed != 0 ? FixedPrDenom : 1;

    if ((negative = dbl < 0)) {
      dbl = -dbl;
    }
    if (fixed != 0) {
      denom = fractionScale;
    } else {
      denom = MathUtil.pow10(MaxDigits);
    }
    // d00 equals 1/(denom-1), a half-step tolerance so values just below an integer round up to it
    // before the remainder is taken.
    d00 = 1 - (denom - 2)/(denom - 1);
    l = MathUtil.floor(dbl + d00/2);
    if (dbl < l) {
      dbl = l;
    }
    remainder = dbl - l;
    if (flag != 0) {
      dbl = remainder;
      intPart = l;
    }
    if (fixed != 0) {       // Easy to do! Just multiply through by the fixed denominator.
      scaledFraction = MathUtil.floor(dbl*fractionScale + 0.5);
    }
    else {
      if (remainder != 0) {
        bestError = Double.MAX_VALUE;
        // d00 is now going to be the candidate denominator.
        d00 = MathUtil.floor(1/remainder) - 1;
        if (d00 < 1) {
          d00 = 1;
        }
        for (; d00 < denom; d00 = d00 + 1) {
          error = Math.abs(MathUtil.floor(remainder*d00 + 0.5)/d00 - remainder);
          // Written as !(>=) so the first candidate wins even when the error is NaN, and ties keep
          // the smaller denominator.
          if (!(error >= bestError)) {
            fractionScale = d00;
            bestError = error;
            // An exact match can't be improved.
            if (error < 1e-14) {
              break;
            }
          }
        }
      }
      scaledFraction = MathUtil.floor(dbl*fractionScale + 0.5);
    }
    // A fraction that rounds to zero resets the scale so callers never show a meaningless
    // denominator.
    if (scaledFraction == 0) {
      fractionScale = 1;
    }
  }

}
