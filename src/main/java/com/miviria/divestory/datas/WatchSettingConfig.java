package com.miviria.divestory.datas;

import com.miviria.divestory.utils.consts.Consts;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One watch setting (group, type, value and the frame it came in), or, for the settings screen,
 * the list of all settings the watch sent in its 0x20 replies [0x20, group, type, value...].
 * The value bytes follow the type as in the 0x21 write: none for types 11 to 16, 1 byte for
 * type 2, 2 bytes for type 3 (value x 100), 3 bytes for type 8 (year - 1914, month - 1, day - 1),
 * 4 bytes for the others, little-endian.
 */
public class WatchSettingConfig {
    private int group;
    private int type;
    private int value;
    private byte[] data;

    private ArrayList<WatchSettingConfig> configs = new ArrayList<>();

    public void append(byte[] data) {
        WatchSettingConfig config = new WatchSettingConfig();
        config.setData(data);
        configs.add(config);
    }

    public ArrayList<WatchSettingConfig> getConfigs() {
        return configs;
    }

    /**
     * Birthdays (type 8) come out as year * 10000 + month * 100 + day.
     */
    public void setData(byte[] data) {
        this.data = Arrays.copyOf(data, data.length);
        group = Consts.unsignedToBytes(data[1]);
        type = data[2];
        int len = data.length - 3;
        if (type >= 11 && type <= 16 || len <= 0) {
            value = 0;
        } else if (type == 8 && len >= 3) {
            value = (Consts.unsignedToBytes(data[3]) + 1914) * 10000 + (data[4] + 1) * 100 + data[5] + 1;
        } else if (type == 2) {
            value = Consts.unsignedToBytes(data[3]);
        } else {
            value = Consts.byte2Int(data, 3, Math.min(len, type == 3 ? 2 : 4));
        }
    }

    public byte[] getData() {
        return data;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
