/*
 * Turns a Uri into a file path by handing it to Consts.getPath, or into its display name.
 */
package com.miviria.divestory.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.miviria.divestory.utils.consts.Consts;

public class MyFileUtils
{
    public static String getPath(Context ctx, Uri uri)
    {
        return Consts.getPath(ctx, uri);
    }

    public static String getFileDisplayNameFromUri(Context ctx, Uri uri)
    {
        // Queries only the DISPLAY_NAME column; a null cursor or an empty result gives null, and
        // the cursor is closed in every case.
        try (Cursor cursor = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }
}
