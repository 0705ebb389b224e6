/*
 * Keeps a process-wide flag telling whether an activity is in the foreground, and creates the
 * debug logger when the application starts.
 */
package com.miviria.divestory;

import android.app.Application;

import com.miviria.divestory.utils.M1Logger;

public class MWApplication extends Application {
    /**
     * Static and shared by every activity; it holds only the last call, so activityResumed then
     * activityPaused leaves it false.
     */
    private static boolean activityVisible;
    private M1Logger debugLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        debugLogger = new M1Logger("MWApplication");
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public M1Logger getDebugLogger() {
        return debugLogger;
    }
}
