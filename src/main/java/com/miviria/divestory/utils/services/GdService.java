/*
 * Checks whether a service with the given fully qualified class name is among the running services
 * that ActivityManager reports.
 */
package com.miviria.divestory.utils.services;

import android.app.ActivityManager;
import android.content.Context;

public class GdService
{
    public static boolean isServiceRunning(String className, Context ctx)
    {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no practical cap on how many running services are listed, so a
        // service far down the list is still found.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            // The comparison is an exact match on the full class name, so a simple name such as
            // "MyService" never matches.
            if (className.equals(service.service.getClassName())) return true;
        }
        return false;
    }
}
