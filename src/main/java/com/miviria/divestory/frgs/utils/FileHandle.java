/*
 * Copies the whole contents of one file to another path with a FileChannel transfer. Both streams
 * are opened in try-with-resources, so they are closed even if the copy throws.
 */
package com.miviria.divestory.frgs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileHandle {

    public static void copyFile(File src, File dst) throws IOException {
        try (FileInputStream ins = new FileInputStream(src);
             FileOutputStream outs = new FileOutputStream(dst)) {
            FileChannel inChannel = ins.getChannel();
            FileChannel outChannel = outs.getChannel();
            // dst is created or truncated when opened, and any IOException propagates to the
            // caller.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }
}
