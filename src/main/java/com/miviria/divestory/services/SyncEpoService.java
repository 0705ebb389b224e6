/*
 * Brings a watch's EPO file up to date over Bluetooth LE from a background service. On creation it
 * reads the stored watch address. If that address's recorded sync time is missing or more than two
 * days old, it downloads the file on a worker thread and then scans for that address. A match with
 * an accepted name leads to a GATT connection, service discovery and a chain of descriptor writes
 * that switches on notifications, after which the watch is asked for its own last sync time. If an
 * upload is due, the file is cut into 16-byte packets and sent as file open, numbered data writes
 * and file close. These steps are paced by write echoes and watch notifications, which share
 * packetIndex, maxPart and the retry fields with a one-second retry timer.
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
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.miviria.divestory.MWApplication;
import com.miviria.divestory.frgs.utils.DownloadFIleTask;
import com.miviria.divestory.services.utils.MyWatchGattAttributes;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * Runs as a JobIntentService, but the sync is started from onCreate and then driven by scan, GATT
 * and timer callbacks rather than from onHandleWork.
 */
public class SyncEpoService extends JobIntentService {

    private static final String TAG = SyncEpoService.class.getSimpleName();

    /**
     * Set to the running instance in onCreate; the same instance is also published through
     * Consts.epoService.
     */
    private static SyncEpoService self = null;

    private final IBinder mBinder = new LocalBinder();
    private Context mContext;

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public SyncEpoService getService() {
            return SyncEpoService.this;
        }
    }

    private MwPref mwPref;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set once the connection reports connected, and cleared by destroyConnect or a failed state
     * change; every command write goes through it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Kept from prepareConnectDevice so that setNextDescriptor can check the connected device's
     * name after all descriptors are written.
     */
    private BluetoothDevice connectDevice = null;
    /**
     * Watch address read from preferences; both scan callbacks accept only a device with exactly
     * this address, and sync times are stored under it.
     */
    private String connectAddress = null;

    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;

    private ScanCallback scanCallbackNew = null;

    /**
     * Characteristics picked by UUID during service discovery; only _bc02 is used to send commands
     * and data.
     */
    private BluetoothGattCharacteristic _bc02, _bc03, _bc04;
    /**
     * Cursor over the service's characteristics and the current characteristic's descriptors,
     * advanced one descriptor write at a time by setNextDescriptor; _d_s_val holds the enable
     * value for the current characteristic.
     */
    private List<BluetoothGattCharacteristic> _bcs;
    private List<BluetoothGattDescriptor> _bds;
    int _bc_idx = 0;
    int _bd_idx = 0;
    private int desCnt = 0;
    private boolean des = false;
    byte[] _d_s_val;

    /**
     * Remembered by fileOpen so that fileClose names the same file, and cleared again by
     * resetFileInfo after the close is sent.
     */
    private String targetFileName = "";
    private String targetFolder = "";
    private int targetFileType = 0;
    /**
     * Whole EPO file in memory; maxPart is its size in 16-byte packets, rounded up, and
     * packetIndex is the next packet to send.
     */
    byte[] upgradeRawData = null;
    int maxPart = 0;
    /**
     * tempPercent is the highest progress already broadcast, so each percent step is reported
     * once.
     */
    int packetIndex = 0, tempPercent = 0;
    /**
     * Start time and byte total of the current upload, used only for the completion log; writeTime
     * stays 0 unless packet 0 was sent in this run.
     */
    long writeTime = 0, writeDataSize = 0;
    /**
     * retryTimer counts one-second ticks since the last command write; retryCount counts resends
     * and is not reset in this class.
     */
    int retryCount = 0, retryTimer = 0;
    /**
     * Last command kept for resending by the retry timer; writeCommand replaces it on every write
     * except the heart beat.
     */
    byte[] retryCommand = null;
    Timer timerRetry = null;
    /**
     * Milliseconds slept before every write, loaded from preferences and raised by DELAY_GAP on
     * each packet-index error from the watch, up to 300.
     */
    int cmdDelay;
    boolean hasBleResponse = false;
    boolean resumeUpgrade = false;

    /**
     * Added to cmdDelay per reported packet-index error; starting from 100, for example, the
     * seventh error gives 310, which is capped to 300.
     */
    private static final int DELAY_GAP = 30;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        self = this;
        Consts.epoService = this;
        mContext = this;

        // cmdDelay must be read here, before any write, because writeCommand sleeps for it ahead
        // of every command.
        mwPref = new MwPref(this);
        cmdDelay = mwPref.getCmdDelay();

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Callbacks are built before checkDeviceAndDownload, since a finished download starts a
        // scan that hands them to the adapter.
        initBleCallback();

        checkDeviceAndDownload();
    }

    public void onOpen(){
        Log.e(TAG, "onOpen");
        debugBleStatus("onOpen ok\n");
        // Starts a filtered scan on Android 8.0 and later only; older versions scan through
        // scanLeDevice instead. The filter holds just connectAddress, so scanCallbackNew only sees
        // that device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bluetoothAdapter != null) { // Android 8.0

            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setDeviceAddress(connectAddress);
            filters.add(builder.build());

            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
            scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            // Legacy mode limits results to legacy advertisements; low power mode with aggressive
            // matching lets a match be reported after fewer sightings.
            scanSettingsBuilder.setLegacy(true);

            ScanSettings scanSettings = scanSettingsBuilder.build();

            // When the adapter is off nothing is started here; mStatusReceive calls onOpen again
            // once the adapter reports STATE_ON.
            if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                    bluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallbackNew);
                }
            }
        }
    }

    public void onClose(){
        // Mirrors onOpen by stopping the scan that used scanCallbackNew on Android 8.0 and later;
        // on older versions finish_scanning stops the legacy scan itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // -- stop scan --
            if (bluetoothAdapter != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallbackNew);
            }
        }
    }

    private void checkDeviceAndDownload(){
        // Download the EPO file when the last sync is older than two days.
        if (mwPref != null) {
            connectAddress = mwPref.getConnectAddress();
            Log.e(TAG, "getConnectAddress: " + connectAddress);
            if(connectAddress != null && !TextUtils.isEmpty(connectAddress)){
                // Stored as seconds since the epoch by setEpoSyncTimeNew; a value of 0 or less
                // means no sync is recorded for this address.
                long syncTime = mwPref.getEpoSyncTimeNew(connectAddress);
                Log.e(TAG, "syncTime: " + syncTime);
                if(Consts.testEpo || syncTime <= 0 || Consts.dayDiff(syncTime) > 2){
                    // The download, and any adapter reset before the scan, runs on a worker
                    // thread rather than on the main thread.
                    new Thread(this::downloadEpoFile).start();
                }
            }
        }
    }

    private void downloadEpoFile(){

        String origin_path = "https://downloads.example/download/SonyEpo/EPO.zip";

        DownloadFIleTask downloadFIleTask = new DownloadFIleTask(mwPref, origin_path);

        // online upgrade
        try {
            // get() blocks this worker thread until the download task ends; on false or an
            // exception nothing further happens and no scan is started.
            boolean download = downloadFIleTask.execute().get();
            if(download){
                Log.e(TAG, "download ok. connectAddress: " + connectAddress);
                debugBleStatus("download ok\n");
                // download ok
                mwPref.tempEpoDownloadTime(System.currentTimeMillis() / 1000L);
                // Picks the scan API by Android version: the filtered scanner on 8.0 and later,
                // legacy startLeScan below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0
                    onOpen();
                } else {
                    scanLeDevice(true);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    public void scanLeDevice(boolean enable){

        Log.e(TAG, "scanLeDevice: " + enable + ", bluetoothAdapter: " + bluetoothAdapter);
        debugBleStatus("scanLeDevice\n");

        if(bluetoothAdapter == null){
            // Should not happened.
            return;
        }

        // Legacy scan path for versions below Android 8.0. With enable true, a disabled adapter is
        // first toggled by resetBluetooth, which can block for several seconds, so this runs on
        // the download worker thread.
        if(enable) {

            if (!bluetoothAdapter.isEnabled()) {
                resetBluetooth();
            }

            // startLeScan returns false when the scan could not start; the scan is then torn down
            // and no retry is made here.
            if(!bluetoothAdapter.startLeScan(mLeScanCallback)){
                // Some thing not correct.
                finish_scanning();
                return;
            }
        }else{
            // Do not scan anymore when disable is passed.
            finish_scanning();
        }
    }

    void finish_scanning(){
        Log.e(TAG, "finish_scanning");
        // stopLeScan is only called with the adapter on; finish_scanning runs from either scan
        // callback once the watch is found, so scanning stops before the connection is requested.
        if(mLeScanCallback != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        // Below is for SDK 8.0
        onClose();
    }

    public void resetBluetooth(){

        Log.d(TAG, "resetBluetooth");

        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            return;
        }

        // Each loop makes at most ten attempts 200 ms apart, so switching off and back on takes up
        // to about 2 s each, plus the fixed 3 s wait: roughly 7 s at worst. If the adapter is
        // already off, the first loop does nothing.
        int i = 0;
        while(bluetoothAdapter.isEnabled()){
            if(++i > 10)
                break;

            SystemClock.sleep(200);
            Log.e(TAG, "resetBluetooth _ble_adapter.disable");
            bluetoothAdapter.disable();
        }

        i = 0;
        // Leaves after ten tries even if the adapter is still off; the caller then attempts the
        // scan anyway.
        while(!bluetoothAdapter.isEnabled()){
            if(++i > 10)
                break;

            SystemClock.sleep(200);
            Log.e(TAG, "resetBluetooth _ble_adapter.enable");
            bluetoothAdapter.enable();
        }

        // Give the adapter time to be ready for scanning.
        SystemClock.sleep(3000);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.e(TAG, "onStart");
    }

    @Override
    public void onDestroy() {

        Log.e(TAG, "isStopped: " + isStopped());
        // The connection is closed only when the current work was reported stopped.
        if(isStopped()) {
            destroyConnect("onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.e(TAG, "onStopCurrentWork");
        // Returning false tells JobIntentService not to reschedule the stopped work.
        return false;
    }

    private void destroyConnect(String from){
        Log.e(TAG, "destroyConnect from: " + from);
        // A second call finds bluetoothGatt null and does nothing; used when no upload is needed,
        // retries run out, the upload finishes or an activity is visible.
        if(bluetoothGatt != null) {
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

    private byte[] readLastSyncEpoTime(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic){
        // Sends the one-byte query; the watch's answer arrives as a notification starting with 40
        // and is handled in onCharacteristicChanged. The caller ignores the returned array.
        byte[] command_info = new byte[1]; // 1 byte
        command_info[0] = 40; // get EPO sync time

        writeCommand(command_info, bluetoothGatt, bluetoothGattCharacteristic);

        return command_info;
    }

    private boolean writeCommand(byte[] command, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic){
        String tag = "writeCommand";

        Log.e(TAG, tag + " " + Consts.byteArrayToHexString(command));

        if(bluetoothGatt == null) {
            Log.e(TAG, "Gatt error! check gatt");
            return false;
        }

        if(bluetoothGattCharacteristic == null){
            Log.e(TAG, "Gatt error! check characteristic");
            return false;
        }

        boolean setResult, writeResult = false;

        if(command[0] != 20) {
            // Heart beat (0x14) isn't kept for retry.
            retryCommand = command;
        }

        // Every write restarts the tick count, so the retry timer only acts after more than five
        // ticks with no command written; hasBleResponse is cleared here as well.
        retryTimer = 0;
        hasBleResponse = false;

        // Sleeping here paces all commands, including each data packet, and blocks the calling
        // thread, which is often a GATT callback.
        SystemClock.sleep(cmdDelay);

        // Writes without response, yet onCharacteristicWrite still reports each write locally;
        // that callback is what moves the packet stream forward.
        bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        setResult = bluetoothGattCharacteristic.setValue(command);
        writeResult = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);

        // A failed write is only logged; nothing is resent until the retry timer fires.
        if(!(setResult && writeResult)) {
            Log.e(TAG, tag + " error! setResult: " + setResult + ", writeResult: " + writeResult);
        }
        return writeResult;
    }

    private void prepareUpload(){
        // Fixed name of the downloaded file; prepareFWRawData reads it from the folder given by
        // mwPref.getM1Folder().
        String fwOnlineLatestVersion = "EPO.zip";
        prepareFWRawData(fwOnlineLatestVersion);
    }

    private void prepareFWRawData(String fileName){
        try {
            String file_location = mwPref.getM1Folder() + File.separator + fileName;

            File fileEntry = new File(file_location);

            InputStream inputStream = new FileInputStream(fileEntry);
            // The whole file is read into memory before maxPart is computed, because
            // calculateMaxPart works on upgradeRawData.
            upgradeRawData = UtilsMgr.getFile(inputStream);

            calculateMaxPart();

            String fileNameUpload = fileEntry.getName();
            // Drops only the last extension: "EPO.zip" becomes "EPO"; a name like ".zip" keeps its
            // dot since pos is then 0.
            int pos = fileNameUpload.lastIndexOf(".");
            if (pos > 0) {
                fileNameUpload = fileNameUpload.substring(0, pos); // remove .*
            }

            // An IOException while reading skips the file open, leaving the connection open with
            // no command pending.
            fileOpen(Consts.UPLOAD_FILE_TYPE_EPO, fileNameUpload, "/", bluetoothGatt, _bc02);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void calculateMaxPart(){
        if (upgradeRawData != null) {
            // Ceiling division by 16: 40 bytes give 40/16 = 2 plus 1 for the 8 left over, so 3
            // packets; 48 bytes give exactly 3; an empty file gives 0. With no data, maxPart keeps
            // its old value.
            maxPart = upgradeRawData.length / 16;
            if (upgradeRawData.length % 16 > 0)
                maxPart += 1;
        }
    }

    private void fileOpen(int fileType, String fileName, String folder, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic){
        targetFileName = fileName;
        targetFileType = fileType;
        targetFolder = folder;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Frame: command 48, the file type, then the encoded folder and file name.
            outputStream.write(new byte[] {48}); // file open
            outputStream.write(new byte[] {(byte) fileType});
            outputStream.write(Consts.genFileName(folder));
            outputStream.write(Consts.genFileName(fileName));

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The local write echo of this frame starts the retry timer in onCharacteristicWrite; the
        // data stream only begins once the watch's file-open notification arrives.
        writeCommand(outputStream.toByteArray(), bluetoothGatt, bluetoothGattCharacteristic);
    }

    private void resetFileInfo(){
        targetFileName = "";
        targetFolder = "";
        targetFileType = 0;
    }

    private void startRetryTimer(){
        retryTimer = 0;
        // Only one timer is created; later calls just reset the tick count. stopRetry drops it, so
        // a later upload starts a fresh one.
        if(timerRetry == null){
            // Ticks every second; a command is retried after 5 silent ticks.
            timerRetry = new Timer(true);
            timerRetry.schedule(new retryTimerTask(), 1000, 1000);
        }
    }

    private void stopRetry(){
        timerRetry.cancel();
        timerRetry = null;
    }

    /**
     * Runs on the timer's own daemon thread and reads and changes fields that the GATT callbacks
     * also use.
     */
    public class retryTimerTask extends TimerTask {
        @Override
        public void run() {
            retryTimer += 1;

            if(retryCommand != null && retryTimer > 5){
                // 5 seconds has passed.
                if(getSyncPercent() >= 100){
                    // Always destroy BLE connect.
                    stopRetry();
                    destroyConnect("Retry Stop!");
                    return;
                }

                Log.e(TAG, "retryTimerTask retryTimer: " + retryTimer + ", hasBleResponse: " + hasBleResponse + ", retryCount: " + retryCount + ", retryCommand: " + Consts.byteArrayToHexString(retryCommand));
                retryTimer = 0; // reset timer to 0.
                if(!hasBleResponse){
                    // No response from the watch. Retry last command.
                    retryCount += 1;
                    // retryCount is raised before the check, so nine resends happen and the tenth
                    // silent period closes the link; each resend goes to _bc02 through
                    // writeCommand, which restarts the tick count.
                    if(retryCount < 10 && retryCommand != null){
                        Log.e(TAG, "retryCommand command!");
                        writeCommand(retryCommand, bluetoothGatt, _bc02);
                    }else{
                        Log.e(TAG, "retry stop!");
                        stopRetry();
                        // Always destroy BLE connect when any upload operation stops.
                        destroyConnect("Retry Stop!");
                    }
                }
            }
        }
    }

    private void dataWriteTest(String from){
        if(upgradeRawData != null) {

            boolean isFG = MWApplication.isActivityVisible();

            Log.i(TAG, "dataWriteTest " + packetIndex + "/" + maxPart + ", from: " + from + ", activityVisible: " + isFG + ", cmdDelay: " + cmdDelay);

            if(isFG && !Consts.testEpoForeground){
                // Upload only runs while no activity is visible, unless testing.
                Log.e(TAG, "activityVisible destroyConnect");
                stopRetry();
                destroyConnect("activityVisible");
            }else {
                // Progress example: packet 50 of 200 gives 5000/200 = 25%; it is broadcast only
                // when it rises above tempPercent.
                if (packetIndex > 0 && maxPart > 0) {
                    int myPer = (packetIndex * 100) / maxPart;
                    if (myPer > tempPercent) {
                        tempPercent = myPer;
                        debugBleStatus("Epo>> " + myPer + "%\n");
                    }
                }

                // While packets remain, one is sent and packetIndex advanced; the next send is
                // triggered by the write echo or, after every 32nd packet, by the watch's
                // notification.
                if (packetIndex < maxPart) {

                    if (packetIndex == 0)
                        writeTime = System.currentTimeMillis();

                    // The frame sent below carries the index before the increment, because
                    // dataWrite reads the packetIndex field.
                    byte[] sp = getPartOfFirmwareByte(packetIndex);
                    if(packetIndex % 32 == 31){
                        // Retry command record.
                        retryCommand = sp;
                    }
                    writeDataSize += sp.length;
                    dataWrite(sp, bluetoothGatt, _bc02);

                    packetIndex += 1;

                } else {

                    // writeTime is 0 when packet 0 was not sent in this run, for example with an
                    // empty file, and then no new sync time is recorded.
                    if (writeTime > 0) {
                        Log.e(TAG, "dataWriteTest done. Size: " + Consts.getFileSize(writeDataSize) + ", processTime: " + Consts.processTime(writeTime));
                        debugBleStatus("done.\n");

                        Consts.testEpoForeground = false;
                        Consts.testEpo = false;

                        if (mwPref != null) {
                            // The new sync time is in seconds, matching what
                            // checkDeviceAndDownload compares on the next start.
                            mwPref.setEpoSyncTimeNew(connectAddress, System.currentTimeMillis() / 1000L);
                            mwPref.tempEpoUpgradeTime(System.currentTimeMillis() / 1000L);
                        }
                    }

                    // End of upload.
                    fileClose(targetFileType, targetFileName, targetFolder, bluetoothGatt, _bc02);
                }
            }
        }
    }

    private byte[] getPartOfFirmwareByte(int packetIndex){

        // Every packet is 16 bytes except the last, which holds the remainder: with 40 bytes,
        // packet 2 copies bytes 32 to 39, and with 48 bytes it takes the full 16. Without data, a
        // new 16-byte array is returned.
        int partByteNum = 16, endIndex = 0;

        byte[] sp = new byte[partByteNum];

        if(upgradeRawData != null) {
            int i = packetIndex * partByteNum;

            if (packetIndex == maxPart - 1) {
                int fill_byte_size = upgradeRawData.length % partByteNum;
                if (fill_byte_size > 0)
                    endIndex = fill_byte_size;
                else
                    endIndex = partByteNum;
            } else {
                endIndex = partByteNum;
            }
            sp = Arrays.copyOfRange(upgradeRawData, i, i + endIndex);
        }
        return sp;
    }

    private void dataWrite(byte[] sp, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic){
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Frame: command 49, a three-byte little-endian packet index, then up to 16 data
            // bytes, so at most 20 bytes per write.
            outputStream.write(new byte[] {49}); // data write
            outputStream.write(getPacketIndex(packetIndex, 3));
            outputStream.write(sp);

        } catch (IOException e) {
            e.printStackTrace();
        }
        writeCommand(outputStream.toByteArray(), bluetoothGatt, bluetoothGattCharacteristic);
    }

    /**
     * Writes the low packLength bytes of index, least significant first. Example: 300 with length 3
     * gives {0x2C, 0x01, 0x00}. Higher bits are dropped, so indices above 16,777,215 wrap.
     */
    private byte[] getPacketIndex(int index, int packLength){
        byte[] info = new byte[packLength];

        int value = index;
        for (int i = 0; i < info.length; i++) {
            info[i] = (byte) value;
            value >>= 8;
        }
        return info;
    }

    private void fileClose(int fileType, String fileName, String folder, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic){
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Same layout as the open frame but with command 50; the stored file info is cleared
            // right after the write is issued.
            outputStream.write(new byte[] {50}); // file close
            outputStream.write(new byte[] {(byte) fileType});

            Log.e(TAG, "fileClose fileType: " + fileType + ", fileName: " + fileName + ", folder: " + folder);
            outputStream.write(Consts.genFileName(folder));
            outputStream.write(Consts.genFileName(fileName));

        } catch (IOException e) {
            e.printStackTrace();
        }
        writeCommand(outputStream.toByteArray(), bluetoothGatt, bluetoothGattCharacteristic);
        resetFileInfo();
    }

    /**
     * JobIntentService needs one fixed job ID per service class; every enqueue here uses this
     * value.
     */
    static final int JOB_ID = 20200520;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        Log.d(TAG, "enqueueWork");
        // Hands work to the JobIntentService queue, which creates the service if needed and so
        // runs onCreate, where the sync starts.
        enqueueWork(context, SyncEpoService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork");

        // The intent is handed straight to WakefulBroadcastReceiverEpo.completeWakefulIntent; no
        // sync work runs in this method.
        WakefulBroadcastReceiverEpo.completeWakefulIntent(intent);
    }

    private void initBleCallback(){

        Log.e(TAG, "initBleCallback");

        // Legacy callback for the pre-8.0 scan path; it needs API 18.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { // Android 4.3 Require SDK version 18
            mLeScanCallback =
                    new BluetoothAdapter.LeScanCallback() {

                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            String name = device.getName();
                            String addr = device.getAddress();

                            // Matches on the exact address plus one of three fixed advertised
                            // names; TextUtils.equals accepts a null name, so unnamed devices
                            // simply fail the test.
                            if ((connectAddress != null) && (TextUtils.equals(connectAddress, addr) &&
                                    (TextUtils.equals(name, "MW3 Watch") || TextUtils.equals(name, "CREST-CR5") || TextUtils.equals(name, "GENESIS-Graviton")))) {
                                Log.e(TAG, "find! " + addr + ", " + name);
                                finish_scanning();
                                prepareConnectDevice(device);
                            }
                        }
                    };
        }

        // Built only once and only on API 21 and later; onOpen and onClose pass this same
        // instance, which the scanner needs to stop the right scan.
        if(scanCallbackNew == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){ // Android 5.0
            scanCallbackNew = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.d(TAG, "onScanResult: name: " + result.getDevice().getName() + ", address: " + result.getDevice().getAddress() + ", rssi: " + result.getRssi() + ", scanRecord: " + result.getScanRecord());

                    String name = result.getDevice().getName();
                    String addr = result.getDevice().getAddress();

                    if ((connectAddress != null) && (TextUtils.equals(connectAddress, addr) &&
                            (TextUtils.equals(name, "MW3 Watch") || TextUtils.equals(name, "CREST-CR5") || TextUtils.equals(name, "GENESIS-Graviton")))) {
                        Log.e(TAG, "find! " + addr + ", " + name);
                        // Same match rule as the legacy callback: on a match the scan is stopped
                        // first, then the GATT connection is requested.
                        finish_scanning();
                        prepareConnectDevice(result.getDevice());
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

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i(TAG, "onConnectionStateChange status: " + status + ", newState: " + newState);
            // Only a successful connect keeps the gatt; discovery results come back in
            // onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.d(TAG, "call _c_gatt.discoverServices()");

                bluetoothGatt = gatt;
                bluetoothGatt.discoverServices();
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect closes the handle passed in but leaves the bluetoothGatt
                // field as it is.
                gatt.close();
                Log.i(TAG, "Disconnected from GATT server.");
            } else {
                // Any failed status closes both handles and clears the field, so later writes stop
                // at the null check in writeCommand.
                gatt.close();
                if(bluetoothGatt != null)
                    bluetoothGatt.close();
                bluetoothGatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered");

            BluetoothGattService bluetoothGattService = gatt.getService(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH);

            if(bluetoothGattService != null) {

                // The service's characteristics are walked twice: once to pick out _bc02, _bc03
                // and _bc04, then one descriptor at a time to switch on notifications.
                _bcs = bluetoothGattService.getCharacteristics();

                if(_bcs != null && _bcs.size() > 0) {
                    for (int i = 0; i < _bcs.size(); i++) {

                        BluetoothGattCharacteristic bgc = _bcs.get(i);

                        if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002.equals(bgc.getUuid())) {
                            _bc02 = bgc;
                        } else if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003.equals(bgc.getUuid())) {
                            _bc03 = bgc;
                        } else if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0004.equals(bgc.getUuid())) {
                            _bc04 = bgc;
                        }
                    }

                    _bc_idx = 0;
                    BluetoothGattCharacteristic bgc = _bcs.get(_bc_idx);
                    _bds = bgc.getDescriptors();
                    _bd_idx = 0;
                    int charaProp = bgc.getProperties();
                    // Notification is chosen when the characteristic supports it, otherwise
                    // indication.
                    _d_s_val = ((charaProp & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) > 0) ?
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

                    // A first characteristic without descriptors is passed over to the next one.
                    if(_bds.isEmpty()) {
                        setNextDescriptor();
                        return;
                    }
                    // Only this first descriptor is written here; Android GATT runs one operation
                    // at a time, so each next descriptor waits for onDescriptorWrite.
                    BluetoothGattDescriptor bgd = _bds.get(_bd_idx++);
                    bgd.setValue(_d_s_val);

                    bluetoothGatt.setCharacteristicNotification(bgc, true);
                    bluetoothGatt.writeDescriptor(bgd);
                    Log.d(TAG, "writeDescriptor");
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status){
            // getValue returns the bytes just written, so the first byte names the command this
            // echo belongs to.
            byte[] receiveData = characteristic.getValue();
            int resValue = Consts.unsignedToBytes(receiveData[0]);

            // The echo of file open starts the retry timer; the echo of a data write sends the
            // next packet except at 32-packet block boundaries.
            if(resValue == 48){ // file open
                startRetryTimer();
            }else if(resValue == 49){ // data write

                // Only the watch's notification moves the stream past every 32nd packet; this
                // write echo advances every other packet. After packet 31 is written, packetIndex
                // is 32, so nothing is sent until the watch replies with a data-write notice.
                // The last echo leads to file close, unless the last packet ends a 32-packet
                // block; then the watch's notice closes the file, and only once.
                if ((packetIndex % 32) != 0) {
                    dataWriteTest("L: 277");
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] receiveData = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged: " + Consts.byteArrayToHexString(receiveData));

            int cmd = Consts.unsignedToBytes(receiveData[0]);
            int dataLen = receiveData.length;
            Log.d(TAG, "onCharacteristicChanged cmd: " + cmd + ", len: " + dataLen);

            if (cmd == 40) { // EPO sync time
                // The four bytes after the command give the watch's sync time in seconds, stored
                // per address and checked against the two-day limit; a value of 0 or less always
                // leads to an upload.
                long syncTime = Consts.byte2Int(receiveData, 1, 4);
                Log.d(TAG, "syncTime: " + syncTime);
                boolean needEpoUpload = false;
                if(syncTime > 0){
                    if(mwPref != null)
                        mwPref.setEpoSyncTimeNew(connectAddress, syncTime);

                    int diffDay = Consts.dayDiff(syncTime);
                    if(diffDay > 2){ // Upload when the last sync is more than two days old.
                        needEpoUpload = true;
                    }
                }else{
                    needEpoUpload = true;
                }
                if(Consts.testEpo) needEpoUpload = true;
                if(needEpoUpload){
                    // NEED UPLOAD
                    Log.e(TAG, "prepare upload epo file.");
                    SyncEpoService.this.prepareUpload();
                }else{
                    // No upload, the watch is synced.
                    destroyConnect("Last epo sync check");
                }
            }else if(cmd == 48){ // file open
                // A ten-byte reply carries a result byte at index 9: 1 starts the stream at
                // packetIndex, any other value leaves the connection open with no further command.
                // Replies of any other length start the stream without a result check.
                if(dataLen == 10) {
                    SystemClock.sleep(100);
                    // Response
                    //  0      |      1      |      2      |      3     |      4     |      5    |      6    |      7    |      8    |     9
                    // command | file type E | file type F | folder A   | folder B   | folder C  | filename A| filename B| filename C| Result
                    int result = receiveData[9];
                    Log.e(TAG, "FILE_OPEN res: " + result);
                    if(result == 1) {
                        dataWriteTest("L: 497");
                    }else{
                        Log.e(TAG, "FILE_OPEN failed!");
                    }
                }else{
                    SystemClock.sleep(100);
                    dataWriteTest("L: 505");
                }
            }else if(cmd == 49){ // data write
                // A seven-byte reply reports a packet-index error with two three-byte indices;
                // sending resumes from the second one after a 1 s pause and a longer cmdDelay. For
                // example, idxPkt 64 sets packetIndex to 64, so packet 64 is sent again.
                if(dataLen == 7) {
                    int errorIndex = Consts.byte2Int(receiveData, 1, 3);
                    int idxPkt = Consts.byte2Int(receiveData, 4, 3);

                    Log.e(TAG, "DATA_WRITE package index error! errorIndex: " + errorIndex + ", idxPkt: " + idxPkt);
                    SystemClock.sleep(1000);

                    cmdDelay += DELAY_GAP;
                    if (cmdDelay >= 300) cmdDelay = 300;
                    mwPref.tempCmdDelay(cmdDelay);

                    packetIndex = idxPkt;

                    dataWriteTest("L: 516");
                }else{
                    // Any other length continues with the next packet, which is how each 32-packet
                    // block resumes.
                    dataWriteTest("L: 519");
                }

            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            Log.i(TAG, "onDescriptorWrite");
            super.onDescriptorWrite(gatt, descriptor, status);
            // Each completed descriptor write triggers the next one, so the chain ends only when
            // setNextDescriptor runs out of descriptors.
            setNextDescriptor();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // *****************************************
        void setNextDescriptor() {

            // Example: for characteristics A with two descriptors, B with none and C with one, A's
            // first descriptor is written on discovery and A's second here without a notification
            // call. B is skipped by recursion, C's first is written with
            // setCharacteristicNotification, and the next call reaches the final branch.
            BluetoothGattDescriptor bgd = null;
            BluetoothGattCharacteristic bgc = null;

            boolean hasCharacteristic = false;

            if (_bd_idx < _bds.size()) {
                bgd = _bds.get(_bd_idx++);
                hasCharacteristic = false;
            } else {
                // next characteristic .
                _bc_idx++;
                _bd_idx = 0;

                if(_bc_idx < _bcs.size()) {
                    bgc = _bcs.get(_bc_idx);
                    // get desciprtor
                    int charaProp = bgc.getProperties();
                    _d_s_val = ((charaProp & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) > 0) ?
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

                    _bds = bgc.getDescriptors();

                    // Recursion skips a characteristic with no descriptors; the index has already
                    // moved, so the recursion ends once _bc_idx passes the list.
                    if (_bds != null && _bds.isEmpty()) {
                        setNextDescriptor();
                        return;
                    }
                    if (_bds != null)
                        bgd = _bds.get(_bd_idx++);
                    hasCharacteristic = true;
                }
            }

            if (bgd != null) {
                bgd.setValue(_d_s_val);
                if(hasCharacteristic)
                    bluetoothGatt.setCharacteristicNotification(bgc, true);
                bluetoothGatt.writeDescriptor(bgd);
            } else {

                // Finish to enable services.
                final String deviceName = connectDevice.getName();

                Log.e(TAG, "finish to enable services. connectDevice: " + connectDevice + ", deviceName: " + deviceName);
                // The name is checked again here on connectDevice, which prepareConnectDevice set
                // before connecting.
                if (TextUtils.equals(deviceName, "MW3 Watch") || TextUtils.equals(deviceName, "CREST-CR5") || TextUtils.equals(deviceName, "GENESIS-Graviton") ) {

                    // Reads the single stored sync time from getEpoSyncTime, not the per-address
                    // value used by checkDeviceAndDownload; 0 or more than two days sends the
                    // query to the watch.
                    long syncTime = mwPref.getEpoSyncTime();
                    Log.d(TAG, "getEpoSyncTime: " + syncTime);
                    boolean needEpoSync = false;
                    if(syncTime == 0){
                        needEpoSync = true;
                    }else {
                        int diffDay = Consts.dayDiff(syncTime);
                        if (diffDay > 2) { // Sync when the last sync is more than two days old.
                            needEpoSync = true;
                        }
                    }
                    if(Consts.testEpo) needEpoSync = true;
                    if(needEpoSync){
                        readLastSyncEpoTime(bluetoothGatt, _bc02);
                    }else{
                        // NO UPDATE!
                        destroyConnect("syncTime: " + syncTime);
                    }
                }else{
                    // Device not MW3!
                    destroyConnect("Device not MW3");
                }
            }
        }
    };

    private BroadcastReceiver mStatusReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restarts the filtered scan when the adapter turns on; onOpen itself does nothing
            // below Android 8.0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String action = intent.getAction();
                // Start scanning once Bluetooth is switched on.
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                        && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
                    onOpen();
                }
            }
        }
    };

    public int getSyncPercent(){
        int myPer = 0;
        if(packetIndex > 0 && maxPart > 0) {
            // Integer percent, truncated: 199 of 200 packets give 99, so 100 is reached only when
            // packetIndex equals maxPart.
            myPer = (packetIndex * 100) / maxPart;
        }
        return myPer;
    }

    private void prepareConnectDevice(BluetoothDevice device){

        Log.e(TAG, "prepareConnectDevice>> " + device);

        if(device != null) {
            debugBleStatus("prepareConnectDevice: " + device.getAddress() + "\n");
            connectDevice = device;
            // On Android 6.0 and later the LE transport is requested explicitly; from 4.3 up to
            // 6.0 the default transport is used, and below 4.3 no connection is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectDevice.connectGatt(this, Consts.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                connectDevice.connectGatt(this, Consts.autoConnect, gattCallback);
            }
        }
    }

    private void debugBleStatus(String s){
        // Broadcasts status text under the action and extra name DEBUG_BLE_STATUS for any
        // listening receiver; it is called from several threads.
        Intent intent = new Intent();
        intent.setAction("DEBUG_BLE_STATUS");
        intent.putExtra("DEBUG_BLE_STATUS", s);
        mContext.sendBroadcast(intent);
    }
}
