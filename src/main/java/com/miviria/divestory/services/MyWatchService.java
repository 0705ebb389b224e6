/*
 * Runs as a started service that opens a Bluetooth LE GATT link to the watch whose address is
 * saved in the preferences and enables notifications or indications on every characteristic of the
 * watch service. Other code writes commands through the static instance. Setup follows the GATT
 * callback order: connect, discover services, then write the descriptors one at a time, each write
 * started by the completion of the one before. The static instance is set only between onCreate
 * and onDestroy.
 */
package com.miviria.divestory.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miviria.divestory.services.utils.MyWatchGattAttributes;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;

import java.util.ArrayList;

/**
 * Keeps a link to the saved watch for the settings screens: writes their commands and hands the
 * watch's setting frames (0x20, 0x21) on as the broadcast PREF_WATCH_SETTING_REFRESH. It stops on
 * the local broadcast PREF_WATCH_SERVICE_DESTROY.
 */
public class MyWatchService extends Service {
    private static final String TAG = "MyWatchService";

    /**
     * Set in onCreate and cleared in onDestroy, so getServiceObject returns null whenever the
     * service is not running and callers must check for that.
     */
    private static MyWatchService self = null;

    private MwPref mwPref;
    /**
     * Set only after a successful connection and cleared on close or on a failed state change;
     * writeCommand treats it as the connected flag.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * The characteristic that commands are written to; found during service discovery and null
     * until then.
     */
    private BluetoothGattCharacteristic _bc02;
    /**
     * Descriptors still waiting to be written. Android's GATT client allows one outstanding
     * operation at a time, so they are written one by one in discovery order.
     */
    private ArrayList<BluetoothGattDescriptor> _bds = new ArrayList<>();

    private BroadcastReceiver receiverDestroy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // stopSelf leads to onDestroy, which closes the link and clears the static instance.
            stopSelf();
        }
    };

    public static MyWatchService getServiceObject() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        mwPref = new MwPref(this);
        // The stop signal must be sent through LocalBroadcastManager; a system broadcast with the
        // same action does not reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverDestroy, new IntentFilter("PREF_WATCH_SERVICE_DESTROY"));

        String address = mwPref.getConnectAddress();
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Log.e(TAG, "connect " + address);
        // Without an adapter or a saved address no connection is attempted; the service keeps
        // running and writeCommand refuses every command.
        if (adapter != null && !TextUtils.isEmpty(address)) {
            // The returned gatt is not kept; bluetoothGatt is set only in onConnectionStateChange
            // once the link is up.
            adapter.getRemoteDevice(address).connectGatt(this, Consts.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; they reach the service through
        // getServiceObject.
        return null;
    }

    @Override
    public void onDestroy() {
        disconnect();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverDestroy);
        self = null;
        super.onDestroy();
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // After close, writeCommand only logs an error until a new instance of the service
            // connects.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public void writeCommand(byte[] command) {
        Log.e(TAG, "writeCommand " + Consts.byteArrayToHexString(command));
        // Commands sent before connection and discovery finish are dropped with only a log line;
        // nothing is queued for later.
        if (bluetoothGatt == null || _bc02 == null) {
            Log.e(TAG, "Gatt error! not connected");
            return;
        }
        // WRITE_TYPE_DEFAULT requests a write with response from the watch.
        _bc02.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        _bc02.setValue(command);
        bluetoothGatt.writeCharacteristic(_bc02);
    }

    private void writeNextDescriptor() {
        if (bluetoothGatt != null && !_bds.isEmpty()) {
            // Taking from the head keeps discovery order, and an empty queue ends the chain.
            bluetoothGatt.writeDescriptor(_bds.remove(0));
        }
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status: " + status + ", newState: " + newState);
            // Only a successful connect keeps the gatt and starts discovery; any other
            // combination, including a disconnect, closes it.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt = gatt;
                gatt.discoverServices();
            } else {
                gatt.close();
                // Compares by identity, so closing a stale gatt from an earlier attempt does not
                // clear the current link.
                if (gatt == bluetoothGatt) bluetoothGatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH);
            // Without the watch service nothing is set up, so _bc02 stays null and commands are
            // refused.
            if (service == null) return;

            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002.equals(c.getUuid())) {
                    _bc02 = c;
                }
                // Local notification is turned on for every characteristic of the service, not
                // just the command one; the descriptor writes below enable it on the watch side.
                gatt.setCharacteristicNotification(c, true);
                for (BluetoothGattDescriptor d : c.getDescriptors()) {
                    // Characteristics with the notify property get the notification value; all
                    // others get the indication value.
                    d.setValue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    _bds.add(d);
                }
            }
            // Starts the chain; each later descriptor is written from onDescriptorWrite.
            writeNextDescriptor();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Moves on whatever the status is, so one failed descriptor does not stop the rest.
            writeNextDescriptor();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // Frames shorter than three bytes are ignored even if their command byte matches.
            if (data == null || data.length < 3) return;
            // The first byte is read as unsigned, so a byte of 0xA0 gives 160 rather than -96.
            int cmd = Consts.unsignedToBytes(data[0]);
            if (cmd == 0x20 || cmd == 0x21) {
                Intent intent = new Intent("PREF_WATCH_SETTING_REFRESH");
                // The whole frame, command byte included, goes into the extra under the same key
                // as the action.
                intent.putExtra("PREF_WATCH_SETTING_REFRESH", data);
                // setPackage keeps the broadcast inside this app.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        }
    };
}
