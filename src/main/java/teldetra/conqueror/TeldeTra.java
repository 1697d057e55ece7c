package teldetra.conqueror;

/**
 * Tells whether the game screen is in front: ConquerorMainActivity marks it on resume and pause,
 * and the game ends a match only while it is visible.
 */
public class TeldeTra
{
    /**
     * Static, so it lasts as long as the process and every screen reads the same flag. A new
     * process starts with it false.
     */
    private static boolean mbActivityVisible = false;

    public static boolean isActivityVisible()
    {
        return mbActivityVisible;
    }

    public static void activityResumed()
    {
        mbActivityVisible = true;
    }

    public static void activityPaused()
    {
        mbActivityVisible = false;
    }
}
