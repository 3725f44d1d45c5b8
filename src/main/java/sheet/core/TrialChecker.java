/*
 * Checks a trial licence. checkTrial returns a warning text when expiry is near and null
 * otherwise, throws TimedOutError once the expiry time has passed, and does nothing after a
 * successful check.
 */
package sheet.core;

import java.util.Date;

public class TrialChecker
{
  public static class TimedOutError extends Error
  {
    public TimedOutError()
    {
      super("This trial version of Tabulo has timed out.\n\n" + 
            "To inquire about purchasing a license, please\ncontact Tabulo at:\n\n" + 
            "    http://www.tabulo.example\n");
    }
  }
  
  private static boolean trialChecked = false;
  
  public static String checkTrial()
  {
    // if trial and not yet checked
    if (LicenseState.trial && !trialChecked)
    {
      // The flag is tested again under the class lock, so only one thread computes and prints the
      // warning.
      synchronized(TrialChecker.class)
      {
        if (!trialChecked)
        {
          long now = System.currentTimeMillis();
          // Gives the remaining days as a fraction; for example, 36 hours left gives 1.5.
          double daysLeft = (double)(LicenseState.expiryMillis - now) / (24 * 3600 * 1000); 
          // An expiry more than 365 days away is treated as already reached, and expiry is reset
          // to now.
          if (daysLeft > 365)
          {
            daysLeft = 0;
            LicenseState.expiryMillis = now;
          }
          
          Date days = new Date(LicenseState.expiryMillis);
          String ret = null;
          
          // Within 15 days of expiry, the warning is printed and also returned.
          if (daysLeft <= 15)
          {
            ret = "This is a trial version of Tabulo which will expire\non or about "
                +days.toString()+"\n\nTo inquire about purchasing a license, please\ncontact Tabulo at:\n\n    http://www.tabulo.example\n";
            System.out.println("\n\n"+ret);
          }
          // Only a positive remainder records the check. Otherwise TimedOutError is thrown, and
          // because the flag stays false, every later call throws again.
          if (daysLeft > 0)
          {
            trialChecked=true;
          }
          else
            throw new TimedOutError();
          return ret;
        }
      }
    }    
    return null;
  }
}
