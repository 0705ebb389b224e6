package com.miviria.divestory.utils;

import com.miviria.divestory.utils.prefs.MwPref;

/**
 * Handed to MyBLEMgr by the scan screen; holds the prefs for it.
 */
public class GPSWatchMgr {
    MwPref _pref;

    public GPSWatchMgr(MwPref pref) {
        _pref = pref;
    }
}
