package com.miviria.divestory.utils;

import com.miviria.divestory.utils.prefs.MwPref;

/**
 * Handed to MyBLEMgr by the scan screen.
 */
public class GPSWatchMgr {
    public GPSWatchMgr(MwPref pref) {
    }
}
