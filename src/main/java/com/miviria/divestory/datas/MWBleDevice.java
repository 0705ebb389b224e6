/*
 * Holds a scanned BluetoothDevice with its signal strength, auto-connect flag, bundle text and
 * firmware version. The fields are filled through setters, and the scan list reads the device's
 * name and address through getDevice.
 */
package com.miviria.divestory.datas;

import android.bluetooth.BluetoothDevice;

/**
 * A watch found by the scan, with what the device screen learns about it.
 */
public class MWBleDevice {
    private BluetoothDevice device;
    private int rssi;
    private boolean autoConnect;
    private String bundle;
    private String fwVer;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }
}
