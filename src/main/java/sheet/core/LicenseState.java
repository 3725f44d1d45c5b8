package sheet.core;

/**
 * The licence state that TrialChecker reads: a trial, with no expiry set.
 */
public class LicenseState
{
  /**
   * Public and mutable, so any code can change what TrialChecker reads.
   */
  public static boolean trial = true;
  public static long expiryMillis = 0;
}
