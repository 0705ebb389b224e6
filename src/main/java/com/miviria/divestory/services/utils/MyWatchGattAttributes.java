/*
 * Holds the watch's BLE service and characteristic UUIDs and the block and packet sizes. FileInfo
 * uses them to work out how a file of file_size bytes splits into blocks and packets.
 */
package com.miviria.divestory.services.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * The watch's GATT service and characteristics, and the file-list entry used by the log download.
 */
public class MyWatchGattAttributes {
    public static final UUID UUID_BLE_SERVICE_MYWATCH = UUID.fromString("0000a800-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BLE_CHAR_MYWATCH_0002 = UUID.fromString("0000a802-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BLE_CHAR_MYWATCH_0003 = UUID.fromString("0000a803-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BLE_CHAR_MYWATCH_0004 = UUID.fromString("0000a804-0000-1000-8000-00805f9b34fb");

    /**
     * A file is read in blocks of 256 packets of 19 bytes.
     */
    public static final int BLOCK_SIZE = 4864;
    public static final int PACKET_SIZE = 19;

    public static class FileInfo {
        public int idx;
        public String file_utc = "";
        public int file_size;
        public int blk_num;
        public int last_blk_size;
        public int last_packet_num;
        public int _c_blk_read = 0;
        public File _output_file;
        public FileOutputStream _output_file_stream;
        public boolean _read_finished = false;

        /**
         * Call after setting file_size. For 10000 bytes, blk_num = 14863/4864 = 3, last_blk_size =
         * 10000 - 2*4864 = 272 and last_packet_num = 290/19 = 15. A size of exactly 9728 gives 2
         * blocks and a full last block of 256 packets.
         */
        public void calc() {
            blk_num = (file_size + BLOCK_SIZE - 1) / BLOCK_SIZE;
            last_blk_size = file_size - (blk_num - 1) * BLOCK_SIZE;
            last_packet_num = (last_blk_size + PACKET_SIZE - 1) / PACKET_SIZE;
        }
    }
}
