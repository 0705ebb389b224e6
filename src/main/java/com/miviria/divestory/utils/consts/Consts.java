package com.miviria.divestory.utils.consts;

public class Consts {
    public static boolean newDiveLog = false;

    public static boolean showDebug(int level) {
        return level > 0;
    }

    public static String byteArrayToHexString(byte[] b) {
        if (b == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }
}
