/*
 * Gathers constants for the watch's file frames and public static fields holding process-wide
 * state, such as the target BLE device, running service references, the EPO timer and collected
 * step counts. It also offers static helpers for byte conversion, formatting, dates and file
 * paths. The static fields have no locking, so any code in the process reads and writes the same
 * values. The byte helpers are all little-endian.
 */
package com.miviria.divestory.utils.consts;

import android.bluetooth.BluetoothDevice;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.miviria.divestory.frgs.SportFragment;
import com.miviria.divestory.services.OtaService;
import com.miviria.divestory.services.SyncEpoService;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimeZone;

public class Consts {
    public static final String FACEBOOK_URL = "https://www.facebook.com/divestory.app";
    public static final boolean NEW_SUMMARY_INFO = false;

    // file types and names of the watch's file-open frame (0x30)
    public static final int FILE_TYPE_FW_ZIP = 2;
    public static final int UPLOAD_FILE_TYPE_EPO = 3;
    public static final String FW_NAME = "FW";
    public static final String FOLDER_EOPI = "/";
    /** Bytes of a folder or file name in the 0x30/0x32 frames. */
    public static final int FILE_NAME_LEN = 8;

    public static boolean isAttached = false;
    public static boolean autoConnect = false;
    public static boolean testEpo = false;
    public static boolean testEpoForeground = false;
    public static boolean newDiveLog = false;
    public static BluetoothDevice targetDevice = null;
    public static OtaService otaService = null;
    public static SyncEpoService epoService = null;
    public static Timer timerEpo = null;
    public static JSONObject jsonObjectFitness = new JSONObject();
    public static String osmZipName = null;
    public static SportFragment.TrackData trackData = null;

    public static boolean showDebug(int level) {
        // True for any positive level; zero and negative levels turn debug output off.
        return level > 0;
    }

    public static String byteArrayToHexString(byte[] b) {
        if (b == null) return "";
        StringBuilder sb = new StringBuilder();
        // Masking with 0xFF keeps negative bytes from printing with a sign-extended prefix: {0x0A,
        // (byte) 0xFF} gives "0AFF", and null gives an empty string.
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    public static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    /** Little-endian; the top byte is sign-extended. */
    public static int byte2Int(final byte[] bytes, final int offset, final int length) {
        // Starts from the last, most significant byte as a signed value and shifts each lower byte
        // in. {0x34, 0x12} gives 0x1234 = 4660, while {0x00, 0xFF} gives -256 because 0xFF starts
        // as -1. Lengths over 4 shift the high bytes out.
        int value = bytes[offset + length - 1];
        for (int i = length - 2; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /** The low len bytes of value, little-endian. */
    public static byte[] byteDataInt(int value, int len) {
        byte[] b = new byte[len];
        // Byte i is value shifted right by 8*i, so 4660 with len 2 gives {0x34, 0x12}. Java masks
        // int shift counts to 0..31, so a len above 4 repeats the low bytes from index 4 on.
        for (int i = 0; i < len; i++) b[i] = (byte) (value >> (8 * i));
        return b;
    }

    public static byte[] genFileName(String name) {
        return genFileNameNew(name, FILE_NAME_LEN);
    }

    /** The name's bytes, zero-padded or cut to exactly len bytes. */
    public static byte[] genFileNameNew(String name, int len) {
        // Uses the platform default charset: "FW" becomes F, W and six zero bytes, and a longer
        // name is cut, possibly inside a multibyte character.
        return Arrays.copyOf(name.getBytes(), len);
    }

    public static String getFileSize(long bytes) {
        // 1023 gives "1023 B", 1536 gives "1.5 KB" and 1572864 gives "1.5 MB"; Locale.US keeps the
        // decimal point a dot.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        return String.format(Locale.US, "%.1f MB", bytes / 1024f / 1024f);
    }

    public static String processTime(long ms) {
        return String.format(Locale.US, "%.1f s", ms / 1000f);
    }

    /** Whole days from epochSec until now. */
    public static int dayDiff(long epochSec) {
        // Integer division truncates, so 47 hours ago counts as 1 day, and a future epochSec gives
        // 0 or a negative count.
        return (int) ((System.currentTimeMillis() / 1000 - epochSec) / 86400);
    }

    /** Type 0: date and time, 1: date and time with seconds, 10: the day key (yyyyMMdd). */
    public static String getDateFormatWithType(long epochSec, int type) {
        String pattern;
        switch (type) {
            case 10:
                pattern = "yyyyMMdd";
                break;
            case 1:
                pattern = "yyyy/MM/dd HH:mm:ss";
                break;
            default:
                pattern = "yyyy/MM/dd HH:mm";
                break;
        }
        // Formats in the default locale and time zone; any type other than 1 or 10 uses the minute
        // pattern.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(epochSec * 1000));
    }

    public static long getDayStartTimeInMillis(long epochSec) {
        // Gives midnight of that day in the device's default time zone, in milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochSec * 1000);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** The local time zone's offset from UTC, in seconds. */
    public static int getCurrentTimeDiff() {
        // getOffset at the current instant includes daylight saving; UTC+8 gives 28800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /** H:MM:SS, or M:SS under an hour. */
    public static String strTime(long seconds) {
        // 3725 gives "1:02:05" and 125 gives "2:05".
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    public static SportFragment.TrackData getTrackData() {
        return trackData;
    }

    public static void tempFitnessData(String dateKey, int steps) {
        try {
            // A repeated dateKey overwrites the earlier step count.
            jsonObjectFitness.put(dateKey, steps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void createTimerEpo() {
        // A Timer already held here is replaced without being cancelled; stopTimerEpo cancels and
        // clears it.
        timerEpo = new Timer();
    }

    public static void stopTimerEpo() {
        if (timerEpo != null) {
            timerEpo.cancel();
            timerEpo = null;
        }
    }

    public static File getFile(Context ctx, String name) {
        return new File(ctx.getExternalFilesDir(null), name);
    }

    public static boolean isFileExists(MwPref pref, String name) {
        return new File(pref.getDownloadFolder(), name).exists();
    }

    public static void deleteFile(MwPref pref, String name) {
        new File(pref.getDownloadFolder(), name).delete();
    }

    /** The file path behind a content or file Uri, or null. */
    public static String getPath(Context ctx, Uri uri) {
        if (uri == null) return null;
        // A file Uri carries the path directly; content Uris go through the query below.
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (DocumentsContract.isDocumentUri(ctx, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            String[] split = id.split(":");
            // A document id such as "image:42" is rewritten to the MediaStore images Uri for row
            // 42; other document ids keep the original Uri.
            if (split.length == 2 && "image".equals(split[0])) {
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1]));
            }
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Reads the DATA column of the first row; no cursor, no rows or any exception from the
        // query gives null.
        try (Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
