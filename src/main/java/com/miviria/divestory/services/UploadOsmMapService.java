/*
 * Uploads a map archive to a watch over Bluetooth LE. On creation it scans for the saved address
 * and connects when a device with that address and the expected name appears. It then enables
 * notifications or indications on each characteristic of the watch service, one descriptor at a
 * time. After that it reads the file, sends an open command, streams framed 16-byte packets and
 * sends a close command. GATT write callbacks, watch notifications and a one-second retry timer
 * share packetIndex, cmdDelay and the retry fields, and results leave only as broadcasts.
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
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

import com.miviria.divestory.MWApplication;
import com.miviria.divestory.services.utils.MyWatchGattAttributes;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Work enqueued through the job queue only completes the wakeful intent; the upload itself starts
 * from onCreate and is then driven by scan and GATT callbacks, not by onHandleWork.
 */
public class UploadOsmMapService extends JobIntentService {
    private final static String TAG = UploadOsmMapService.class.getSimpleName();
    /**
     * Device picked by a scan match; its name is checked again after the descriptor walk before
     * any upload begins.
     */
    private BluetoothDevice connectDevice = null;
    /**
     * Loaded from preferences in onCreate; when null, no scan result can match and no connection
     * is made.
     */
    private String connectAddress = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    private ScanCallback scanCallbackNew = null;
    /**
     * _bc_idx and _bd_idx form the cursor of the descriptor walk: the position in _bcs of the
     * characteristic being set up, and the position in _bds of the next descriptor to write.
     */
    int _bc_idx = 0;
    int _bd_idx = 0;
    private Context mContext;
    private MwPref mwPref;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Characteristics and descriptors of the watch service as returned by discovery;
     * setNextDescriptor replaces _bds each time it moves to the next characteristic.
     */
    private List<BluetoothGattCharacteristic> _bcs;
    private List<BluetoothGattDescriptor> _bds;
    /**
     * Characteristics matched by UUID during discovery; every file command and data packet is
     * written to _bc02, and while it is null each writeCommand returns false without sending.
     */
    private BluetoothGattCharacteristic _bc02;
    private BluetoothGattCharacteristic _bc03;
    private BluetoothGattCharacteristic _bc04;
    /**
     * Descriptor value for the characteristic currently being set up, recomputed whenever the walk
     * moves to a new characteristic.
     */
    byte[] _d_s_val;
    private int desCnt = 0;
    private boolean des = false;
    /**
     * Name, folder and type of the file being sent; fileOpen stores them so fileClose can send the
     * same values, and fileClose clears them afterwards.
     */
    private String targetFileName = "";
    private String targetFolder = "";
    private int targetFileType = 0;
    /**
     * Whole file held in memory; maxPart is its count of 16-byte packets and packetIndex is the
     * next packet to send, which an index-error reply from the watch can move back.
     */
    byte[] upgradeRawData = null;
    int maxPart = 0;
    int packetIndex = 0;
    /**
     * Highest percentage broadcast so far, so each value is sent at most once and the reported
     * progress never goes down.
     */
    int tempPercent = 0;
    /**
     * Start time of packet 0 and the running byte total, used only for the completion log.
     */
    long writeTime = 0;
    long writeDataSize = 0;
    /**
     * retryTimer counts one-second ticks since the latest write, retryCount counts timeouts, and
     * retryCommand is the framed command the timer resends.
     */
    int retryCount = 0;
    int retryTimer = 0;
    byte[] retryCommand = null;
    Timer timerRetry = null;
    boolean hasBleResponse = false;
    boolean resumeUpgrade = false;
    static final int JOB_ID = 20200520;
    /**
     * Milliseconds slept before every write; it starts at 50 and grows by 10 for each index-error
     * reply, so three errors give 80 ms.
     */
    int cmdDelay = 50;
    /**
     * Set when a scan starts and cleared by finish_scanning; the ten-second timeout reports an
     * unsupported device only while it is still true.
     */
    boolean isScanning = false;

    /**
     * Gives in-process clients direct access to the running service instance.
     */
    public class LocalBinder extends Binder {
        public UploadOsmMapService getService() {
            return UploadOsmMapService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        // Broadcasts and the upload path both use mContext, which is the service itself.
        mContext = this;
        mwPref = new MwPref(this);

        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // The scan callback has to exist before scanning, since startLeScan registers
        // mLeScanCallback.
        initBleCallback();

        // The saved address is loaded before the scan starts so the first results can already be
        // matched.
        connectAddress = mwPref.getConnectAddress();
        scanLeDevice(true);
    }

    /**
     * Starts or stops the legacy LE scan; starting also arms a ten-second timeout. If the adapter
     * is off it is first power-cycled, which blocks the calling thread for several seconds.
     */
    public void scanLeDevice(boolean enable) {
        Log.e(TAG, "scanLeDevice: " + enable + ", bluetoothAdapter: " + bluetoothAdapter);
        if (bluetoothAdapter == null)
            return;

        if (enable) {
            isScanning = true;
            if (!bluetoothAdapter.isEnabled()) {
                resetBluetooth();
            }

            // If the scan cannot start, scanning is marked finished at once, so the later timeout
            // sees isScanning false and sends no unsupported alert.
            if (!bluetoothAdapter.startLeScan(mLeScanCallback))
                finish_scanning();

            stopScanHandler();
        } else {
            finish_scanning();
        }
    }

    /**
     * Posts to the main looper so the check runs 10000 ms later whatever thread called it; a match
     * found earlier has already cleared isScanning, so the timeout then does nothing.
     */
    private void stopScanHandler() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                Log.e(TAG, "stopScanHandler>> " + isScanning);
                if (isScanning) {
                    finish_scanning();
                    noneSupportAlert();
                }
            }
        }, 10000);
    }

    /**
     * Clearing the flag disarms the pending timeout; stopLeScan is called only while a callback
     * exists and the adapter is on.
     */
    void finish_scanning() {
        Log.e(TAG, "finish_scanning");
        isScanning = false;
        if (mLeScanCallback != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
            bluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Turns the adapter off and then on, polling every 200 ms with up to 10 tries per phase, then
     * sleeps 3 s more; the worst case blocks about 2 + 2 + 3 = 7 seconds. A phase that runs out of
     * tries gives up without reporting it.
     */
    public void resetBluetooth() {
        Log.d(TAG, "resetBluetooth");
        if (bluetoothAdapter == null)
            return;

        int check_cnt = 0;
        while (bluetoothAdapter.isEnabled()) {
            check_cnt++;
            if (check_cnt > 10)
                break;

            SystemClock.sleep(200);
            Log.e(TAG, "resetBluetooth _ble_adapter.disable");
            bluetoothAdapter.disable();
        }

        check_cnt = 0;
        while (!bluetoothAdapter.isEnabled()) {
            check_cnt++;
            if (check_cnt > 10)
                break;

            SystemClock.sleep(200);
            Log.e(TAG, "resetBluetooth _ble_adapter.enable");
            bluetoothAdapter.enable();
        }

        SystemClock.sleep(3000);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.e(TAG, "onStart");
    }

    @Override
    public void onDestroy() {
        // GATT is closed only when the job reports it was stopped.
        Log.e(TAG, "isStopped: " + isStopped());
        if (isStopped()) {
            destroyConnect("onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.e(TAG, "onStopCurrentWork");
        return false;
    }

    /**
     * Calling it again does nothing, because the field is nulled after close; later writes then
     * return false.
     */
    private void destroyConnect(String from) {
        Log.e(TAG, "destroyConnect from: " + from);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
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
     * Loads the whole file, splits it into packets, and opens it on the watch with type 1 in the
     * TRACKS folder; the watch's open reply then starts the data. The extension is stripped:
     * dive.zip becomes dive, a.b.zip becomes a.b, and .zip stays as is because pos must be above
     * 0.
     */
    private void uploadOsmRawData(Context context, String osmZipName) {
        Log.e(TAG, "uploadOsmRawData: " + osmZipName);
        try {
            // A read failure closes the connection and broadcasts the failure.
            File file = Consts.getFile(context, osmZipName);
            upgradeRawData = UtilsMgr.getFile(new FileInputStream(file));
            calculateMaxPart();
            String osmName = file.getName();
            int pos = osmName.lastIndexOf(".");
            if (pos > 0) {
                osmName = osmName.substring(0, pos);
            }
            fileOpen(1, osmName, "TRACKS", bluetoothGatt, _bc02);
        } catch (IOException e) {
            e.printStackTrace();
            destroyConnect("uploadOsmRawData");
            uploadFailed();
        }
    }

    /**
     * Sends one command on the given characteristic without a write response and returns whether
     * the write was queued. A null gatt or characteristic returns false before any retry state
     * changes.
     */
    private boolean writeCommand(byte[] value, BluetoothGatt _gatt, BluetoothGattCharacteristic _ble_char) {
        Log.e(TAG, "writeCommand " + Consts.byteArrayToHexString(value));
        if (_gatt == null) {
            Log.e(TAG, "Gatt error! check gatt");
            return false;
        }
        if (_ble_char == null) {
            Log.e(TAG, "Gatt error! check characteristic");
            return false;
        }

        byte ctrl = value[0];

        // Each write restarts the retry countdown and clears the response flag, so the timer
        // measures silence since the latest write.
        retryTimer = 0;
        hasBleResponse = false;
        if (ctrl != 20 || ctrl != 50) {
            retryCommand = value;
        }
        // Throttle writes; the delay grows when the watch reports a packet index error
        SystemClock.sleep(cmdDelay);

        _ble_char.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);// WRITE_TYPE_NO_RESPONSE(1)  WRITE_TYPE_DEFAULT(2)
        boolean result = _ble_char.setValue(value);
        boolean ret_write = _gatt.writeCharacteristic(_ble_char);
        Log.e(TAG, "writeCommand setResult: " + result + ", writeResult: " + ret_write);
        return ret_write;
    }

    /**
     * Rounds the file length up to whole 16-byte packets: 100 bytes give 6 full packets plus 4
     * bytes left over, so maxPart is 7, while 96 bytes give exactly 6. A null buffer leaves
     * maxPart unchanged.
     */
    private void calculateMaxPart() {
        if (upgradeRawData != null) {
            maxPart = upgradeRawData.length / 16;
            if (upgradeRawData.length % 16 > 0) {
                maxPart++;
            }
        }
    }

    /**
     * Builds the open command as byte 48, the file type byte, then the encoded folder and file
     * names. Its write callback arms the retry timer, and the watch's 48 notification sends the
     * first packet.
     */
    private void fileOpen(int _targetFileType, String _targetFileName, String _targetFolder, BluetoothGatt _gatt, BluetoothGattCharacteristic bc02) {
        targetFileName = _targetFileName;
        targetFileType = _targetFileType;
        targetFolder = _targetFolder;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(new byte[]{48});
            byteArrayOutputStream.write(new byte[]{(byte) _targetFileType});
            Log.e(TAG, "fileOpen fileType: " + _targetFileType + ", fileName: " + _targetFileName + ", folder: " + _targetFolder);
            byteArrayOutputStream.write(Consts.genFileName(_targetFolder));
            byteArrayOutputStream.write(Consts.genFileName(_targetFileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeCommand(byteArrayOutputStream.toByteArray(), _gatt, bc02);
    }

    private void resetFileInfo() {
        targetFileName = "";
        targetFolder = "";
        targetFileType = 0;
    }

    /**
     * Resets the countdown and creates a daemon timer that first fires after 1 s and then every
     * second; an existing timer is kept, so repeated opens do not stack tasks.
     */
    private void startRetryTimer() {
        retryTimer = 0;
        if (timerRetry == null) {
            timerRetry = new Timer(true);
            timerRetry.schedule(new retryTimerTask(), 1000, 1000);
        }
    }

    /**
     * Runs on the timer thread and shares its fields with the GATT callbacks. On the fourth tick
     * after the latest write, about 4 s of silence, it resends retryCommand while hasBleResponse
     * is false; timeouts one to four resend, and the fifth stops the timer, closes GATT and
     * broadcasts failure.
     */
    public class retryTimerTask extends TimerTask {
        public void run() {
            retryTimer++;
            if (retryCommand != null && retryTimer > 3) {
                Log.e(TAG, "retryTimerTask retryTimer: " + retryTimer + ", hasBleResponse: " + hasBleResponse + ", retryCount: " + retryCount + ", retryCommand: " + Consts.byteArrayToHexString(retryCommand));
                retryTimer = 0;
                if (!hasBleResponse) {
                    retryCount++;
                    if (retryCount < 5 && retryCommand != null) {
                        Log.e(TAG, "retryCommand command!");
                        writeCommand(retryCommand, bluetoothGatt, _bc02);
                    } else {
                        //Working too long, force to stop
                        Log.e(TAG, "retry stop!");
                        stopRetry();
                        destroyConnect("Retry Stop!");
                        uploadFailed();
                    }
                }
            }
        }
    }

    private void stopRetry() {
        // Assumes timerRetry is non-null: the timer task and the close reply call it once it runs.
        timerRetry.cancel();
        timerRetry = null;
    }

    /**
     * Sends the next data packet, or the close command once all are sent, and broadcasts progress
     * whenever the whole percentage rises; with maxPart 7 and packetIndex 3 that is 300 / 7 = 42.
     * The write callback calls it for most packets, watch notifications for the first packet, each
     * 32-packet boundary and error rewinds.
     */
    private void dataWriteTest(String from) {
        if (upgradeRawData != null) {
            boolean activityVisible = MWApplication.isActivityVisible();
            Log.i(TAG, "dataWriteTest " + packetIndex + "/" + maxPart + ", from: " + from + ", activityVisible: " + activityVisible + ", cmdDelay: " + cmdDelay);
            if (packetIndex > 0 && maxPart > 0) {
                int percent = (packetIndex * 100) / maxPart;
                if (percent > tempPercent) {
                    tempPercent = percent;
                    uploadPercent(percent);
                }
            }

            if (packetIndex < maxPart) {
                // The clock starts only at packet 0, so a rewind to 0 after an index error
                // restarts it.
                if (packetIndex == 0) {
                    writeTime = System.currentTimeMillis();
                }
                byte[] dataPkt = getPartOfFirmwareByte(packetIndex);
                if (packetIndex % 32 == 31) {
                    retryCommand = dataPkt;
                }
                writeDataSize += dataPkt.length;
                dataWrite(dataPkt, bluetoothGatt, _bc02);

                // The index advances only after dataWrite has framed the packet with its own
                // index.
                packetIndex++;
            } else {
                // An empty file gives maxPart 0, so no packet is sent, writeTime stays 0 and the
                // close command is skipped too.
                if (writeTime > 0) {
                    Log.e(TAG, "dataWriteTest done. Size: " + Consts.getFileSize(writeDataSize) + ", processTime: " + Consts.processTime(writeTime));
                    fileClose(targetFileType, targetFileName, targetFolder, bluetoothGatt, _bc02);
                }
            }
        }
    }

    /**
     * Returns a copy of up to 16 bytes starting at PkgInd * 16, where only the last packet can be
     * shorter. With a 100-byte file, packet 6 starts at 96 and copies 4 bytes; with a null buffer
     * a zero-filled 16-byte array comes back.
     */
    private byte[] getPartOfFirmwareByte(int PkgInd) {
        byte[] dataPacket = new byte[16];
        if (upgradeRawData != null) {
            int byteIndex = PkgInd * 16;
            int dataSize = 16;
            if (PkgInd == maxPart - 1) {
                int left = upgradeRawData.length % 16;
                if (left > 0) {
                    dataSize = left;
                }
            }
            dataPacket = Arrays.copyOfRange(upgradeRawData, byteIndex, byteIndex + dataSize);
        }
        return dataPacket;
    }

    /**
     * Frames a packet as byte 49, the current packetIndex in three bytes and the payload, so a
     * full packet is 1 + 3 + 16 = 20 bytes.
     */
    private void dataWrite(byte[] data, BluetoothGatt _gatt, BluetoothGattCharacteristic bc02) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(new byte[]{49});
            byteArrayOutputStream.write(getPacketIndex(packetIndex, 3));
            byteArrayOutputStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeCommand(byteArrayOutputStream.toByteArray(), _gatt, bc02);
    }

    // Little-endian encoding of the packet index into len bytes
    private byte[] getPacketIndex(int packetIndex, int len) {
        // With len 3, indexes up to 16777215 fit and higher bits are dropped; 300, which is
        // 0x012C, becomes 0x2C, 0x01, 0x00.
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = ((byte) packetIndex);
            packetIndex >>= 8;
        }
        return result;
    }

    /**
     * Sends the close command with the same layout as fileOpen but byte 50, then clears the target
     * fields; the watch's 50 notification finishes the upload.
     */
    private void fileClose(int _targetFileType, String _targetFileName, String _targetFolder, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bc02) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(new byte[]{50});
            byteArrayOutputStream.write(new byte[]{(byte) _targetFileType});
            Log.e(TAG, "fileClose fileType: " + _targetFileType + ", fileName: " + _targetFileName + ", folder: " + _targetFolder);
            byteArrayOutputStream.write(Consts.genFileName(_targetFolder));
            byteArrayOutputStream.write(Consts.genFileName(_targetFileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeCommand(byteArrayOutputStream.toByteArray(), bluetoothGatt, bc02);
        resetFileInfo();
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        Log.d(TAG, "enqueueWork");
        // Every request uses the same JOB_ID, so JobIntentService queues them all under one job.
        enqueueWork(context, UploadOsmMapService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork");
        // Completes the wakeful intent through WakefulBroadcastReceiverOsm; nothing here touches
        // the transfer, which runs from onCreate and the GATT callbacks.
        WakefulBroadcastReceiverOsm.completeWakefulIntent(intent);
    }

    /**
     * Builds the scan callbacks; scanLeDevice registers mLeScanCallback through startLeScan.
     */
    private void initBleCallback() {
        Log.e(TAG, "initBleCallback");
        if (Build.VERSION.SDK_INT >= 18) {
            mLeScanCallback =
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                            final String name = device.getName();
                            final String address = device.getAddress();
                            Log.e(TAG, "onLeScan name: " + name + ", address: " + address);

                            // A device is taken only when both the saved address and the
                            // advertised name match; scanning is stopped before connecting.
                            if (connectAddress != null && TextUtils.equals(connectAddress, address)) {
                                if (TextUtils.equals(device.getName(), "MW3 Watch")) {
                                    finish_scanning();
                                    prepareConnectDevice(device);
                                }
                            }

                            // Any result seen while no activity is visible stops the scan, whether
                            // or not it matched.
                            if (!MWApplication.isActivityVisible()) {
                                finish_scanning();
                            }
                        }
                    };
        }

        if (scanCallbackNew == null && Build.VERSION.SDK_INT >= 21) {
            scanCallbackNew = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.d(TAG, "onScanResult: name: " + result.getDevice().getName() + ", address: " + result.getDevice().getAddress() + ", rssi: " + result.getRssi() + ", scanRecord: " + result.getScanRecord());
                    final String name = result.getDevice().getName();
                    final String address = result.getDevice().getAddress();
                    if (connectAddress != null && TextUtils.equals(connectAddress, address)) {
                        if (TextUtils.equals(name, "MW3 Watch")) {
                            finish_scanning();
                            prepareConnectDevice(result.getDevice());
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }

    }

    /**
     * Starts the GATT connection, asking for the LE transport explicitly from API 23. The returned
     * client is not kept here; onConnectionStateChange stores it once connected.
     */
    private void prepareConnectDevice(BluetoothDevice device) {
        Log.e(TAG, "prepareConnectDevice>> " + device);
        if (device != null) {
            connectDevice = device;
            if (Build.VERSION.SDK_INT >= 23) {
                connectDevice.connectGatt(this, Consts.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else if (Build.VERSION.SDK_INT >= 18) {
                connectDevice.connectGatt(this, Consts.autoConnect, gattCallback);
            }
        }
    }

    private BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Log.i(TAG, "onConnectionStateChange status: " + status + ", newState: " + newState);
                    // Every later write in the service goes through the bluetoothGatt set here.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                        Log.i(TAG, "Connected to GATT server.");
                        // Attempts to discover services after successful connection.
                        Log.d(TAG, "call _c_gatt.discoverServices()");
                        bluetoothGatt = gatt;
                        bluetoothGatt.discoverServices();
                    } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_DISCONNECTED) {
                        // Disconnect
                        gatt.close();
                        Log.i(TAG, "Disconnected from GATT server.");
                    } else {//Disconnect
                        gatt.close();
                        if (bluetoothGatt != null) {
                            bluetoothGatt.close();
                        }
                        bluetoothGatt = null;
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log.i(TAG, "onServicesDiscovered");

                    final BluetoothGattService bgs = gatt.getService(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH);
                    if (bgs != null) {
                        _bcs = bgs.getCharacteristics();

                        if (_bcs != null && _bcs.size() > 0) {
                            for (int cIdx = 0; cIdx < _bcs.size(); cIdx++) {
                                final BluetoothGattCharacteristic _c_temp = _bcs.get(cIdx);
                                if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002.equals(_c_temp.getUuid())) {
                                    _bc02 = _c_temp;
                                } else if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003.equals(_c_temp.getUuid())) {
                                    _bc03 = _c_temp;
                                } else if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0004.equals(_c_temp.getUuid())) {
                                    _bc04 = _c_temp;
                                }
                            }

                            _bc_idx = 0;
                            final BluetoothGattCharacteristic bc = _bcs.get(_bc_idx);
                            _bds = bc.getDescriptors();//Get the first group of Descriptor
                            _bd_idx = 0;
                            int charaProp = bc.getProperties();
                            // A characteristic with the notify property gets the notification
                            // value, any other the indication value.
                            _d_s_val = (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

                            // A first characteristic without descriptors moves straight on to the
                            // next one.
                            if (_bds.isEmpty()) {
                                setNextDescriptor();
                                return;
                            }
                            /**
                             * Fetch the first descriptor, and then set next descriptor in callback method
                             */
                            final BluetoothGattDescriptor bd = _bds.get(_bd_idx);
                            _bd_idx++;
                            bd.setValue(_d_s_val);

                            bluetoothGatt.setCharacteristicNotification(bc, true);
                            bluetoothGatt.writeDescriptor(bd);
                            Log.d(TAG, "writeDescriptor");
                        }
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    final byte[] writeValue = characteristic.getValue();
                    Log.e(TAG, "onCharacteristicWrite uuid: " + characteristic.getUuid() + ", status: " + status + ", value: " + Consts.byteArrayToHexString(writeValue));
                    final int ctrl = Consts.unsignedToBytes(writeValue[0]);
                    if (ctrl == 48) {
                        startRetryTimer();
                    } else if (ctrl == 49) {
                        // Every 32 packets, wait for the watch's notification before continuing
                        if (packetIndex % 32 != 0) {
                            dataWriteTest("L: 277");
                        }
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    final byte[] bleValue = characteristic.getValue();
                    Log.d(TAG, "onCharacteristicChanged: " + Consts.byteArrayToHexString(bleValue));
                    int ctrl = Consts.unsignedToBytes(bleValue[0]);
                    int len = bleValue.length;

                    Log.d(TAG, "onCharacteristicChanged cmd: " + ctrl + ", len: " + len);
                    if (ctrl == 48) {
                        // A 10-byte open reply carries its result in the last byte and only 0x01
                        // sends the first packet; any other result sends nothing further from
                        // here. Replies of other lengths send the first packet without a check.
                        if (len == 10) {
                            SystemClock.sleep(100);
                            byte res = bleValue[9];
                            Log.e(TAG, "FILE_OPEN res: " + res);
                            if (res == 0x01) {
                                dataWriteTest("L: 497");
                            } else {
                                Log.e(TAG, "FILE_OPEN failed!");
                            }
                        } else {
                            SystemClock.sleep(100);
                            dataWriteTest("L: 505");
                        }
                    } else if (ctrl == 49) {
                        // A 7-byte data reply reports an index error with two 3-byte fields at
                        // offsets 1 and 4; sending resumes from the second one and every later
                        // write waits 10 ms longer. Any other data reply resumes the next block of
                        // packets.
                        if (len == 7) {
                            int errorIndex = Consts.byte2Int(bleValue, 1, 3);
                            int idxPkt = Consts.byte2Int(bleValue, 4, 3);
                            Log.e(TAG, "DATA_WRITE package index error! errorIndex: " + errorIndex + ", idxPkt: " + idxPkt);
                            cmdDelay = cmdDelay + 10;
                            packetIndex = idxPkt;
                            dataWriteTest("L: 516");
                        } else {
                            dataWriteTest("L: 519");
                        }
                    } else if (ctrl == 50) {
                        // The close reply ends the transfer and stops the retry timer.
                        retryCommand = null;
                        stopRetry();
                        destroyConnect("L:400");
                        uploadDone();
                    }
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Log.i(TAG, "onDescriptorWrite");
                    super.onDescriptorWrite(gatt, descriptor, status);
                    setNextDescriptor();
                }

                // Advances the walk to the next descriptor of the current characteristic, or else
                // to the first descriptor of the next characteristic, enabling its notifications
                // first. Characteristics without descriptors are skipped recursively. When none
                // remain, the upload starts if the device still has the expected name; otherwise
                // the connection is closed.
                void setNextDescriptor() {
                    BluetoothGattDescriptor bd = null;
                    BluetoothGattCharacteristic bc = null;
                    boolean shouldNotify = false;
                    if (_bd_idx < _bds.size()) {
                        //Fetch the next descriptor, no need to enable the enable notification
                        bd = _bds.get(_bd_idx++);
                    } else {
                        _bc_idx++;
                        _bd_idx = 0;

                        if (_bc_idx < _bcs.size()) {//Set the notification of the next group of Characteristic
                            bc = _bcs.get(_bc_idx);
                            int charaProp = bc.getProperties();
                            _d_s_val = (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

                            _bds = bc.getDescriptors();//Get the next group of Descriptor
                            // A null descriptor list leaves bd null, which ends the walk as though
                            // every descriptor were done.
                            if (_bds != null && _bds.isEmpty()) {
                                setNextDescriptor();
                                return;
                            }
                            if (_bds != null) {
                                bd = _bds.get(_bd_idx++);
                                shouldNotify = true;
                            }
                        }
                    }

                    if (bd != null) {//Set the next descriptor
                        bd.setValue(_d_s_val);
                        if (shouldNotify) {
                            bluetoothGatt.setCharacteristicNotification(bc, true);
                        }
                        bluetoothGatt.writeDescriptor(bd);
                    } else {
                        final String deviceName = connectDevice.getName();
                        Log.e(TAG, "finish to enable services. connectDevice: " + connectDevice + ", deviceName: " + deviceName);
                        if (TextUtils.equals(connectDevice.getName(), "MW3 Watch")) {
                            uploadOsmRawData(mContext, Consts.osmZipName);
                        } else {
                            destroyConnect("Device not MW3");
                        }
                    }
                }
            };

    private void uploadDone() {
        Log.e(TAG, "uploadDone");
        // Each broadcast carries only an action string and no target package, so any receiver
        // registered for that action gets it.
        Intent intent = new Intent();
        intent.setAction("PREF_UPLOAD_GPX_DONE");
        mContext.sendBroadcast(intent);
    }

    /**
     * Carries the whole percentage, from 1 to 100, in an extra named like the action.
     */
    private void uploadPercent(int percent) {
        Intent intent = new Intent();
        intent.setAction("PREF_UPLOAD_GPX_PERCENT");
        intent.putExtra("PREF_UPLOAD_GPX_PERCENT", percent);
        mContext.sendBroadcast(intent);
    }

    /**
     * Sent after a file read error or when the retry timer runs out of resends.
     */
    private void uploadFailed() {
        Log.e(TAG, "uploadDone");
        Intent intent = new Intent();
        intent.setAction("PREF_UPLOAD_GPX_FAILED");
        mContext.sendBroadcast(intent);
    }

    /**
     * Sent when the ten-second scan timeout passes while scanning is still marked active.
     */
    private void noneSupportAlert() {
        Log.e(TAG, "noneSupportAlert");
        Intent intent = new Intent();
        intent.setAction("PREF_NONE_SUPPORT");
        mContext.sendBroadcast(intent);
    }
}
