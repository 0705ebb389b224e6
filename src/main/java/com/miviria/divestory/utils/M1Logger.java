/*
 * Writes messages at Android's error level under the tag given to the constructor.
 */
package com.miviria.divestory.utils;

import android.util.Log;

/** The application's debug logger. */
public class M1Logger {
    private final String tag;

    public M1Logger(String tag) {
        this.tag = tag;
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }
}
