/*
 * Checks that path is non-empty and names an existing file, not a directory.
 */
package com.miviria.divestory.utils.ios;

import android.text.TextUtils;

import java.io.File;

public class GdFile {
    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }
}
