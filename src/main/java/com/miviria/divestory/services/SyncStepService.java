/*
 * Runs a background step-count sync with a saved Bluetooth LE device. Creating the service reads
 * the saved address and command delay from preferences, then scans for that address: Android O and
 * up use the filtered scanner, older levels the legacy scan. A result that matches both the
 * address and the expected device name stops scanning and opens a GATT connection. The GATT
 * callback discovers the service and enables the descriptors of the service's characteristics one
 * write at a time, then writes the step read command and passes the notified reply to Consts. The
 * characteristic lists, descriptor cursor and GATT handle are instance fields shared by these
 * callbacks, so each step must finish before the next begins.
 */
package com.miviria.divestory.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.miviria.divestory.services.utils.MyWatchGattAttributes;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SyncStepService extends JobIntentService {
    private static final String TAG = SyncStepService.class.getSimpleName();
    /**
     * Set to the newest instance in onCreate.
     */
    private static SyncStepService self = null;
    private Context mContext;
    private BluetoothManager bluetoothManager;
    private BluetoothGatt bluetoothGatt;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by prepareConnectDevice before connectGatt; setNextDescriptor reads its name once all
     * descriptors are written.
     */
    private BluetoothDevice connectDevice = null;
    /**
     * Saved target address. onCreate starts a sync only when it is non-empty, and the O scan
     * filter and both scan callbacks match against it.
     */
    private String connectAddress = null;
    private MwPref mwPref;
    /**
     * Picked by UUID in onServicesDiscovered; _bc02 is the characteristic that receives the step
     * read command.
     */
    private BluetoothGattCharacteristic _bc02, _bc03, _bc04;
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;

    /**
     * _bcs, _bds, _bc_idx and _bd_idx form the cursor that setNextDescriptor advances: _bcs is the
     * service's characteristic list, _bds holds the current characteristic's descriptors, and
     * _bd_idx points to the next descriptor to write.
     */
    private List<BluetoothGattDescriptor> _bds;
    private List<BluetoothGattCharacteristic> _bcs;
    int _bc_idx = 0, _bd_idx = 0;
    /**
     * Value written to each descriptor of the current characteristic: the notification value when
     * the characteristic has the notify property, otherwise the indication value.
     */
    byte[] _d_s_val;
    boolean hasBleResponse = false;

    private ScanCallback scanCallbackNew = null;
    private static final int DELAY_GAP = 30;
    /**
     * Milliseconds writeCommand sleeps before each write, read from preferences in onCreate.
     */
    int cmdDelay;


    private final IBinder mBinder = new LocalBinder();
    /**
     * Lets a caller bound in the same process reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public SyncStepService getService() {
            return SyncStepService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * The whole sync starts here, not in onHandleWork. The adapter and both scan callbacks are
     * prepared before syncStep runs, because syncStep uses them at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        mContext = this;

        mwPref = new MwPref(this);
        cmdDelay = mwPref.getCmdDelay();
        bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        initBleCallback();
        if(mwPref != null){
            connectAddress = mwPref.getConnectAddress();
            Log.e(TAG, "getConnectAddress: " + connectAddress);
            if(!TextUtils.isEmpty(connectAddress)){
                syncStep();
            }
        }
    }

    /**
     * Picks the scanner by platform level: Android O and up get the filtered scanner through
     * onOpen, and older levels get the legacy scan.
     */
    private void syncStep(){
        Log.e(TAG, "syncStep");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            onOpen();
        }else{
            // The adapter reset in scanLeDevice sleeps, so it runs off the main thread.
            new Thread(() -> scanLeDevice(true)).start();
        }
    }


    /**
     * Starts a scan filtered to connectAddress, using low-power mode, aggressive matching, a
     * callback for every match and legacy advertisements only. Nothing starts unless the adapter
     * is on and a scanner is available. Results go to scanCallbackNew, and mStatusReceive calls
     * this again when the adapter turns on.
     */
    public void onOpen() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(bluetoothAdapter != null){
                List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setDeviceAddress(connectAddress);
                scanFilters.add(builder.build());

                ScanSettings.Builder builder2 = new ScanSettings.Builder();
                builder2.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                builder2.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                builder2.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                builder2.setLegacy(true);

                ScanSettings scanSettings = builder2.build();

                if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
                    if(bluetoothAdapter.getBluetoothLeScanner() != null){
                        bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallbackNew);
                    }
                }
            }
        }

    }

    /**
     * Stops the scan started by onOpen; below Android O it does nothing.
     */
    public void onClose() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(bluetoothAdapter != null){
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallbackNew);
            }
        }
    }


    /**
     * When enable is true, a disabled adapter is reset first, which blocks, and then the legacy
     * scan starts. If startLeScan reports failure, scanning is torn down at once. When enable is
     * false, it only stops scanning.
     */
    public void scanLeDevice(final boolean enable) {
        Log.e(TAG, "scanLeDevice: " + enable + ", bluetoothAdapter: " + bluetoothAdapter);
        if (bluetoothAdapter == null) {
            return;
        }

        if (enable) {
            if (!bluetoothAdapter.isEnabled()) {
                resetBluetooth();
            }
            if (!bluetoothAdapter.startLeScan(mLeScanCallback)) {
                finish_scanning();
            }
        } else {
            finish_scanning();
        }
    }

    /**
     * Stops both kinds of scan, so it works whichever path started one. The legacy stop is skipped
     * unless the adapter is on.
     */
    void finish_scanning() {
        Log.e(TAG, "finish_scanning");

        if (mLeScanCallback != null) {
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
        onClose();
    }


    /**
     * Blocks the caller. Each loop runs at most 10 times, sleeping 200 ms before every call, and
     * the method ends with a fixed 3 s wait, so it sleeps up to 10 × 200 + 10 × 200 + 3000 = 7000
     * ms. When called from scanLeDevice the adapter is already off, so only the enable loop runs.
     * Both loops end early once isEnabled changes.
     */
    public void resetBluetooth(){
        Log.d(TAG, "resetBluetooth");
        if (bluetoothAdapter == null)
            return;

        int try_off = 0;
        int try_on = 0;

        while (bluetoothAdapter.isEnabled() && ++try_off <= 10) {
            SystemClock.sleep(200);
            Log.e(TAG, "resetBluetooth _ble_adapter.disable");
            bluetoothAdapter.disable();
        }

        while (bluetoothAdapter.isEnabled() == false && ++try_on <= 10) {
            SystemClock.sleep(200);
            Log.e(TAG, "resetBluetooth _ble_adapter.enable");
            bluetoothAdapter.enable();
        }

        SystemClock.sleep(3000);
    }

    /**
     * Restarts the filtered scan whenever the adapter reports that it has turned on. Other actions
     * and states are ignored.
     */
    private BroadcastReceiver mStatusReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // 0 is the fallback when the extra is missing, and it matches no case.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        switch (state) {
                            case BluetoothAdapter.STATE_ON:
                                onOpen();
                                break;
                        }
                        break;
                }
            }
        }
    };


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.e(TAG, "onStart");
    }

    /**
     * The GATT connection is closed here only when isStopped() reports that the work was stopped.
     * Otherwise the connection is left to the delayed close or to the GATT callback.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "isStopped: " + isStopped());
        if(isStopped()){
            destroyConnect("onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.e(TAG, "onStopCurrentWork");
        return false;// no need to goReschedule
    }

    /**
     * Closes and clears the shared GATT handle. Once the handle is cleared, later calls do
     * nothing, so the delayed close and onDestroy can both reach this method.
     */
    private void destroyConnect(String from){
        Log.e(TAG, "destroyConnect from: " + from);
        if(bluetoothGatt !=  null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Closes the connection 10 × 1000 = 10000 ms later on the main looper, so notifications that
     * arrive within that time are still received. Each call posts its own delayed close.
     */
    private void handleDisconnect(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                destroyConnect("handleDisconnect");
            }
        }, 10 * 1000);
    }

    /**
     * Replaces the shared fitness JSON with an empty object, then writes a one-byte command.
     * onCharacteristicChanged matches the reply by that same byte.
     */
    private void readSteps(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        Consts.jsonObjectFitness = new JSONObject();

        byte cmd[] = { 0x29 };
        writeCommand(cmd, gatt, characteristic);
    }

    /**
     * Returns false without writing when the GATT handle or the characteristic is null. Otherwise
     * it sleeps cmdDelay ms on the calling thread, writes without response and returns only the
     * write call's result; a failed setValue is logged but not returned.
     */
    private boolean writeCommand(byte[] command, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.e(TAG, "writeCommand " + Consts.byteArrayToHexString(command) );

        if (gatt == null) {
            Log.e(TAG, "Gatt error! check gatt");
            return false;
        }
        if (characteristic == null) {
            Log.e(TAG, "Gatt error! check characteristic");
            return false;
        }

        hasBleResponse=false;
        SystemClock.sleep(cmdDelay);

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean setResult = characteristic.setValue(command);
        boolean writeResult = gatt.writeCharacteristic(characteristic);
        if(!setResult || !writeResult){
            Log.e(TAG, "writeCommand error! setResult: " + setResult + ", writeResult: " + writeResult);
        }
        return writeResult;
    }

    /**
     * The callbacks form the chain after connecting: connected, then service discovery, then
     * descriptor writes one at a time, then the command write, then the notified reply.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status: " + status + ", newState: " + newState);
            // A successful connect stores this gatt in the field that the later callbacks use. A
            // clean disconnect closes only the handle passed to the callback.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                Log.d(TAG, "call _c_gatt.discoverServices()");
                bluetoothGatt = gatt;
                bluetoothGatt.discoverServices();
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                Log.i(TAG, "Disconnected from GATT server.");
            } else {
                // Any non-success status closes both the passed handle and the stored one, and
                // clears the field.
                gatt.close();
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }
                bluetoothGatt =  null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered");

            // If the service is missing or has no characteristics, the chain stops here and no
            // command is sent.
            BluetoothGattService gattService = gatt.getService(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH);
            if(gattService == null) return;

            _bcs = gattService.getCharacteristics();
            if( _bcs == null || _bcs.size() <= 0 ) return;

            // initialize _bc02 ~ _bc04
            for(int i = 0; i < _bcs.size(); i++ ){
                BluetoothGattCharacteristic bc = _bcs.get(i);
                if( MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002.equals(bc.getUuid()) ) {
                    _bc02 = bc;
                } else if( MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003.equals(bc.getUuid()) ) {
                    _bc03 = bc;
                } else if( MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0004.equals(bc.getUuid()) ){
                    _bc04 = bc;
                }
            }

            BluetoothGattCharacteristic bc;

            // The cursor starts at the first characteristic in the list, whatever its UUID.
            // Descriptors of every characteristic are enabled in list order, not only those of the
            // three picked above.
            _bc_idx = 0;
            bc = _bcs.get(_bc_idx);
            _bds =bc.getDescriptors();

            // initialize properties
            _bd_idx = 0;
            // Sets the value for the first characteristic; setNextDescriptor recomputes it each
            // time it moves to another characteristic.
            int prop = bc.getProperties();
            _d_s_val = ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ) ?
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

            // A characteristic without descriptors is passed over to the next one.
            if(_bds.isEmpty()) {
                setNextDescriptor();
                return;
            }

            // enable the first descriptor
            BluetoothGattDescriptor descriptor = _bds.get(_bd_idx++);

            // set the local value of the descriptor
            descriptor.setValue(_d_s_val);

            // enable gatt set characteristic change notification
            bluetoothGatt.setCharacteristicNotification(bc, true);

            // write the local value of the descriptor
            bluetoothGatt.writeDescriptor(descriptor);
            Log.d(TAG, "writeDescriptor");

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // Every completed characteristic write schedules the delayed close, whatever its status;
        // the step reply arrives separately through onCharacteristicChanged.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            byte[] value = characteristic.getValue();
            Log.e(TAG, "onCharacteristicWrite uuid: " + characteristic.getUuid() + ", status: " + status + ", value: " + Consts.byteArrayToHexString(value));

            handleDisconnect();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged: " + Consts.byteArrayToHexString(value));
            // The first byte, read as unsigned, selects the reply type; only the step reply is
            // handled.
            int cmd = Consts.unsignedToBytes(value[0]);
            int len = value.length;

            Log.d(TAG, "onCharacteristicChanged cmd: " + cmd + ", len: " + len);
            switch(cmd){
                case 0x29:
                    // A step reply is exactly 9 bytes: the command byte, a 4-byte sync time from
                    // offset 1 and a 4-byte step count from offset 5. Replies of any other length
                    // are dropped.
                    if(len == 9){
                        int syncTime = Consts.byte2Int(value, 1, 4);
                        int step = Consts.byte2Int(value, 5, 4);
                        String dateStr = Consts.getDateFormatWithType(syncTime, 10);

                        Log.e(TAG, "syncTime: " + syncTime + ", step: " + step);
                        Log.e(TAG, "dateStr>> " + dateStr);

                        Consts.tempFitnessData(dateStr, step);
                    }
                    break;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // Each finished descriptor write triggers the next one, so only one descriptor write is
        // outstanding at a time.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG,"onDescriptorWrite");
            super.onDescriptorWrite(gatt, descriptor, status);

            setNextDescriptor();
        }

        // Moves the descriptor cursor one step. Example with characteristics A (1 descriptor), B
        // (none) and C (2): after A's descriptor is written, _bd_idx is 1 of 1, so _bc_idx becomes
        // 1. B is empty, so the recursion moves on to C and writes C[0] with notification switched
        // on. The next call writes C[1]. The call after that finds _bc_idx at 3 of 3, leaves
        // descriptor null and takes the final branch.
        void setNextDescriptor(){
            BluetoothGattDescriptor descriptor = null;
            BluetoothGattCharacteristic bc = null;
            boolean setNotify = false;

            if(_bd_idx < _bds.size()) {
                descriptor = _bds.get(_bd_idx++);
            } else {
                _bc_idx++;
                _bd_idx = 0;
                if(_bc_idx < _bcs.size()) {
                    bc = _bcs.get(_bc_idx);
                    int prop = bc.getProperties();
                    _d_s_val = ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) ?
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    _bds = bc.getDescriptors();
                    // Each empty descriptor list is skipped by one level of recursion.
                    if(_bds != null && _bds.isEmpty()) {
                        setNextDescriptor();
                        return;
                    }
                    if(_bds != null) descriptor = _bds.get(_bd_idx++);
                    // Characteristic notification is switched on once per characteristic, together
                    // with its first descriptor.
                    setNotify = true;
                }
            }
            if(descriptor != null) {
                descriptor.setValue(_d_s_val);
                if(setNotify) {
                    bluetoothGatt.setCharacteristicNotification(bc, true);
                }
                bluetoothGatt.writeDescriptor(descriptor);
            }else{
                // Reached after the last characteristic. The command is sent only when the device
                // name matches; otherwise the connection is closed at once.
                String deviceName = connectDevice.getName();

                Log.e(TAG, "finish to enable services. connectDevice: " + connectDevice + ", deviceName: " + deviceName);

                if (TextUtils.equals(connectDevice.getName(), "MW3 Watch")) {
                    readSteps(bluetoothGatt, _bc02);
                }else{
                    destroyConnect("Device not MW3");
                }
            }
        }
    };

    /**
     * JobIntentService expects one fixed job ID per service class, so all work for this class uses
     * this ID.
     */
    static final int JOB_ID = 20200520;
    static void enqueueWork(Context context, Intent work) {
        Log.d(TAG, "enqueueWork");
        enqueueWork(context, SyncStepService.class, JOB_ID, work);
    }

    /**
     * Only releases any wake lock the wakeful receiver holds for this intent. The sync already
     * began in onCreate and goes on through callbacks after this returns.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork");
        WakefulBroadcastReceiverSteps.completeWakefulIntent(intent);
    }

    /**
     * Builds both scan callbacks: the legacy one from API 18, and the newer one from API 21,
     * created only once. Each accepts a result only when its address equals connectAddress and its
     * name equals the expected device name; it then stops scanning and connects.
     */
    private void initBleCallback() {
        Log.e(TAG, "initBleCallback");
        if (android.os.Build.VERSION.SDK_INT >= 18){
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String deviceName = device.getName();
                    String deviceAddress = device.getAddress();

                    if (connectAddress != null && TextUtils.equals(connectAddress, deviceAddress)
                    && TextUtils.equals(deviceName, "MW3 Watch")
                    ) {

                        Log.e(TAG, "find! " + deviceAddress + ", " + deviceName);

                        finish_scanning();
                        prepareConnectDevice(device);
                    }
                }
            };
        }


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // as new scan callback
            if (scanCallbackNew == null) {
                scanCallbackNew = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        Log.d(TAG, "onScanResult: name: " + result.getDevice().getName() + ", address: " + result.getDevice().getAddress() + ", rssi: " + result.getRssi() + ", scanRecord: " + result.getScanRecord());
                        String deviceName = result.getDevice().getName();
                        String deviceAddress = result.getDevice().getAddress();

                        if (connectAddress != null && TextUtils.equals(connectAddress, deviceAddress)
                                && TextUtils.equals(deviceName, "MW3 Watch")
                        ){
                            finish_scanning();
                            prepareConnectDevice(result.getDevice());
                        }
                    }

                    // This override and the ones below only defer to the base class; onScanResult
                    // is the only one that acts on results.
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                    }

                    @Override
                    public int hashCode() {
                        return super.hashCode();
                    }

                    @Override
                    public boolean equals(Object obj) {
                        return super.equals(obj);
                    }

                    @Override
                    protected Object clone() throws CloneNotSupportedException {
                        return super.clone();
                    }

                    @Override
                    public String toString() {
                        return super.toString();
                    }

                    @Override
                    protected void finalize() throws Throwable {
                        super.finalize();
                    }
                };
            }
        }
    }
    /**
     * Stores the device for the name check in setNextDescriptor, then connects with gattCallback.
     * From API 23 the LE transport is forced, API 18 to 22 use the default transport, and below 18
     * no connection is made. A null device is ignored.
     */
    private void prepareConnectDevice(BluetoothDevice bluetoothDevice){
        Log.e(TAG, "prepareConnectDevice>> " + bluetoothDevice);

        if(bluetoothDevice != null){
            connectDevice = bluetoothDevice;
            if (android.os.Build.VERSION.SDK_INT >= 23){
                connectDevice.connectGatt(this, Consts.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }else if (android.os.Build.VERSION.SDK_INT >= 18){
                connectDevice.connectGatt(this, Consts.autoConnect, gattCallback);
            }
        }
    }

}
