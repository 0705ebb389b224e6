/*
 * Stand-in part: writes a dive log in the watch's .mwb format (the layout MwBinReader reads), so the
 * watch stand-in has logs to hand out. Not app code.
 * File: 32 bytes ignored, the 280-byte log header at 32 (zero-padded to 548), then the mark stream.
 * All multi-byte values are little-endian.
 */
package stubs.watch;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

public class MwbFile {
    public static final int MARK_STREAM = 548;

    /** A dive starting at startUtc (s), lasting diveSeconds, one depth mark (cm, 0.1 C) per sample. */
    public static byte[] dive(long startUtc, int logIndex, int diveSeconds, int[] depthCm, int[] tempDeciC) {
        int maxDepth = 0, sum = 0, minTemp = Integer.MAX_VALUE;
        for (int i = 0; i < depthCm.length; i++) {
            maxDepth = Math.max(maxDepth, depthCm[i]);
            sum += depthCm[i];
            minTemp = Math.min(minTemp, tempDeciC[i]);
        }
        byte[] file = new byte[MARK_STREAM];
        int h = 32;
        file[h] = 0x50;
        System.arraycopy("1.02".getBytes(), 0, file, h + 2, 4);
        file[h + 8] = 1;
        put(file, h + 10, logIndex, 2);
        file[h + 13] = 1;                               // salinity; diveType 0
        put(file, h + 14, 1013, 2);
        put(file, h + 18, diveSeconds, 2);
        put(file, h + 24, startUtc, 4);
        date(file, h + 28, startUtc);
        put(file, h + 36, startUtc + diveSeconds, 4);
        date(file, h + 40, startUtc + diveSeconds);
        file[h + 47] = 1;                               // sample rate
        put(file, h + 48, maxDepth, 2);
        put(file, h + 50, depthCm.length == 0 ? 0 : sum / depthCm.length, 2);
        put(file, h + 56, minTemp == Integer.MAX_VALUE ? 0 : minTemp, 2);
        file[h + 93] = 21;                              // percentageO2[0]
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(file, 0, file.length);
        for (int i = 0; i < depthCm.length; i++) {
            byte[] mark = new byte[6];
            mark[0] = 0x51;
            put(mark, 2, depthCm[i], 2);
            put(mark, 4, tempDeciC[i], 2);
            out.write(mark, 0, mark.length);
        }
        return out.toByteArray();
    }

    private static void put(byte[] b, int off, long v, int len) {
        for (int i = 0; i < len; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    private static void date(byte[] b, int off, long utc) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(utc * 1000L);
        b[off] = (byte) (c.get(Calendar.YEAR) % 100);
        b[off + 1] = (byte) (c.get(Calendar.MONTH) + 1);
        b[off + 2] = (byte) c.get(Calendar.DAY_OF_MONTH);
        b[off + 3] = (byte) c.get(Calendar.HOUR_OF_DAY);
        b[off + 4] = (byte) c.get(Calendar.MINUTE);
        b[off + 5] = (byte) c.get(Calendar.SECOND);
    }
}
