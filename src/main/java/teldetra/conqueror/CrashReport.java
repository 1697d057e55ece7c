/*
 * Keeps one class-wide switch, set through SetReportModeOn, that says whether crash reporting is
 * on.
 */
package teldetra.conqueror;

public class CrashReport
{
    static private boolean mbReportOn = false;
    
    public static void SetReportModeOn(boolean pbOn)
    {
        mbReportOn = pbOn;
    }
    
    public static  void ReportToServer(Exception pE)
    {
    }
}
