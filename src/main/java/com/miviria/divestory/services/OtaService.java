/*
 * Downloads a firmware file on a worker thread, connects over Bluetooth LE to the device stored in
 * Consts.targetDevice, and uploads the file to it. The GATT callbacks drive the sequence: service
 * discovery, enabling notifications or indications on every descriptor one write at a time, then a
 * FILE_OPEN command, 16-byte DATA_WRITE packets and a FILE_CLOSE command on characteristic 0002,
 * ending with a reboot command and a completion broadcast. Upload progress (packetIndex, maxPart,
 * cmdDelay) and retry state are shared fields, touched by the GATT callbacks and by a
 * once-per-second retry timer thread.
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
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class OtaService extends JobIntentService {
    private static final String TAG = "OtaService";
    /**
     * Fixed job id used by enqueueWork; every enqueued work item for this class shares it.
     */
    static final int JOB_ID = 20200520;
    /**
     * Set in onCreate, along with Consts.otaService, so the running instance can be reached
     * statically.
     */
    private static OtaService self;
    private Context mContext;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    private ScanCallback scanCallbackNew = null;

    private BluetoothGatt bluetoothGatt;

    /**
     * Characteristics of the watch service, walked in order by _bc_idx while descriptors are
     * enabled.
     */
    private List<BluetoothGattCharacteristic> _bcs;

    private BluetoothGattCharacteristic
            _bc02 = null, _bc03 = null, _bc04 = null;

    int _bc_idx = 0;

    /**
     * Descriptors of the characteristic at _bc_idx; _bd_idx is the next one to write.
     */
    private List<BluetoothGattDescriptor> _bds;

    int _bd_idx = 0;

    private int desCnt = 0;
    private boolean des = false;

    /**
     * Recorded by fileOpen so fileClose can send the same type, folder and name; cleared by
     * resetFileInfo.
     */
    private String targetFileName = "";
    private String targetFolder = "";
    private int targetFileType = 0;

    /**
     * Whole firmware file in memory; maxPart is its count of 16-byte packets and packetIndex is
     * the next packet to send.
     */
    byte[] upgradeRawData = null;
    int maxPart = 0;
    int packetIndex = 0;
    /**
     * Highest percentage reached so far in dataWriteTest.
     */
    int tempPercent = 0;
    /**
     * Start time and byte total of the packet loop, only used for the log line when the last
     * packet has gone.
     */
    long writeTime = 0;
    long writeDataSize = 0;

    /**
     * Retry state: retryTimer counts timer ticks since the last write, retryCommand is the command
     * resent when the device goes quiet, and retryCount counts resends.
     */
    int retryCount = 0;
    int retryTimer = 0;
    byte[] retryCommand = null;
    Timer timerRetry = null;
    boolean hasBleResponse = false;
    boolean resumeUpgrade = false;

    /**
     * Step added to cmdDelay on each packet-index error reported by the device; cmdDelay is the
     * pause in milliseconds before every write.
     */
    private static final int DELAY_GAP = 30;
    int cmdDelay = 30;

    private BluetoothDevice targetDevice = null;

    private MwPref mwPref;

    /**
     * Returns the enclosing service instance to a caller holding the binder.
     */
    public class LocalBinder extends Binder {
        public OtaService getService() {
            Log.e(TAG, "getService");
            return OtaService.this;
        }
    }

    private final IBinder mBinder = new OtaService.LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");

        self = this;
        Consts.otaService = this;

        mContext = this;
        mwPref = new MwPref(this);

        // Read once here; the download thread connects to this device after the download succeeds.
        targetDevice = Consts.targetDevice;

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // The download is awaited on a worker thread, not the main thread.
        new Thread(this::downloadFwFile).start();
    }

    /**
     * Runs only when a download bundle is stored; the URL is built from that bundle and the stored
     * firmware file name. get() blocks this thread until the task returns, and the connection is
     * started only if it returned true and a target device exists, so a failed download or
     * interruption leaves the service idle.
     */
    private void downloadFwFile() {

        String fwDownloadBundle = mwPref.getFwDownloadBundle();
        if(!TextUtils.isEmpty(fwDownloadBundle)) {
            String fileName = mwPref.getDownloadFwFileName();
            String url = "https://www.firmware-host.example/download/firmware/DiveStory/" + fwDownloadBundle + "/" + fileName;

            Log.e(TAG, "downloadUrl>> " + url);

            try {
                if (new DownloadFIleTask(mwPref, url).execute().get()) {
                    Log.e(TAG, "download ok");

                    if(targetDevice != null) {
                        prepareConnectDevice(targetDevice);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.e(TAG, "onStart");
    }

    @Override
    public void onDestroy() {
        // GATT is closed only when the job has been stopped; otherwise the connection is left to
        // the reboot step to close.
        Log.e(TAG, "isStopped: " + isStopped());
        boolean stop = isStopped();
        if(stop) {
            destroyConnect("onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.e(TAG, "onStopCurrentWork");
        // Returning false asks the system not to reschedule the work when it is stopped.
        return false;
    }

    /**
     * Closing and clearing the shared GATT lets later writes fail in writeCommand's null check
     * instead of using a closed connection.
     */
    private void destroyConnect(String from) {
        Log.e(TAG, "destroyConnect from: " + from);
        if(bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        // Returns the base class binder, not mBinder.
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status: " + status + ", newState: " + newState); //newState is state code

            // Service discovery is started only for a successful connect; the discovered services
            // arrive in onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                Log.d(TAG, "call _c_gatt.discoverServices()");

                bluetoothGatt = gatt;
                bluetoothGatt.discoverServices();
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();

                Log.i(TAG, "Disconnected from GATT server.");
            } else {
                gatt.close();

                if(bluetoothGatt != null) {
                    bluetoothGatt.close();
                }
                bluetoothGatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered");
            // Nothing more happens if the watch service is absent, so the upload never starts.
            BluetoothGattService service = gatt.getService(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH);

            if (service != null) {
                _bcs = service.getCharacteristics();
                if(_bcs != null && _bcs.size() > 0) {
                    for (int i = 0; i < _bcs.size(); i++) {
                        BluetoothGattCharacteristic c = _bcs.get(i);

                        // Characteristic 0002 carries every upload command; 0003 and 0004 are kept
                        // but not used in this class.
                        if(MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002.equals(c.getUuid())) {
                            _bc02 = c;
                        } else if(MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003.equals(c.getUuid())) {
                            _bc03 = c;
                        } else if(MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0004.equals(c.getUuid())) {
                            _bc04 = c;
                        }
                    }

                    // Starts the descriptor chain at the first characteristic. Android allows one
                    // outstanding GATT operation, so only one descriptor is written here and each
                    // onDescriptorWrite triggers the next via setNextDescriptor.
                    _bc_idx = 0;
                    BluetoothGattCharacteristic c = _bcs.get(_bc_idx);
                    _bds = c.getDescriptors();

                    _bd_idx = 0;

                    int property = c.getProperties();
                    // Notification is enabled when the characteristic supports notify; otherwise
                    // indication is requested.
                    _d_s_val = (property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ?
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

                    // A first characteristic without descriptors is skipped straight to the next
                    // one.
                    if(_bds.isEmpty()) {
                        setNextDescriptor();
                        return;
                    }
                    BluetoothGattDescriptor d = _bds.get(_bd_idx);
                    // Advanced before the write so setNextDescriptor continues at the second
                    // descriptor.
                    _bd_idx++;

                    d.setValue(_d_s_val);
                    bluetoothGatt.setCharacteristicNotification(c, true);
                    bluetoothGatt.writeDescriptor(d);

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
            byte[] data = characteristic.getValue();
            // The first byte of the written value tells which command finished sending.
            int cmd = Consts.unsignedToBytes(data[0]);
            switch(cmd) {
                // FILE_OPEN
                case 48:
                    // Starting the retry timer only after FILE_OPEN has been written means the
                    // data phase is always watched; startRetryTimer does nothing if a timer
                    // already exists.
                    startRetryTimer();
                    break;
                // DATA_WRITE
                case 49:
                    // packetIndex is incremented right after each packet is queued, so a multiple
                    // of 32 means a block of 32 packets has just gone out. At that point the loop
                    // waits for the device's DATA_WRITE notification; otherwise the next packet is
                    // sent from this callback. Example: packet 31 is sent, packetIndex becomes 32,
                    // and 32 % 32 == 0 stops here.
                    if(packetIndex % 32 != 0) {
                        dataWriteTest("L: 277");
                    }

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged: " + Consts.byteArrayToHexString(data));
            int cmd = Consts.unsignedToBytes(data[0]);

            int len = data.length;

            Log.d(TAG, "onCharacteristicChanged cmd: " + cmd + ", len: " + len);
            switch(cmd) {
                // FILE_OPEN
                case 48: {
                    // Short pause before answering the device's notification.
                    SystemClock.sleep(100);
                    // A 10-byte FILE_OPEN reply carries its result in byte 9; only 1 starts the
                    // data phase, and a failure leaves the upload stopped. Replies of any other
                    // length start it anyway.
                    if (len == 10) {
                        byte r = data[9];
                        Log.e(TAG, "FILE_OPEN res: " + r);
                        if (r == 1) {
                            dataWriteTest("L: 497");
                        } else {
                            Log.e(TAG, "FILE_OPEN failed!");
                        }
                    } else {
                        dataWriteTest("L: 505");
                    }
                    break;
                }
                // DATA_WRITE
                case 49: {
                    // A 7-byte DATA_WRITE reply reports an index error: bytes 1 to 3 are a result
                    // code and bytes 4 to 6 the packet index to resume from. After a 1 s pause the
                    // write delay grows by 30 ms, capped at 150, so from 30 it reaches the cap
                    // after four errors, and sending restarts at that index.
                    if (len == 7) {
                        int result = Consts.byte2Int(data, 1, 3);
                        int idxPkt = Consts.byte2Int(data, 4, 3);
                        Log.e(TAG, "DATA_WRITE package index error! errorIndex: " + result + ", idxPkt: " + idxPkt);
                        SystemClock.sleep(1000);
                        cmdDelay += DELAY_GAP;
                        if (cmdDelay >= 150) cmdDelay = 150;
                        packetIndex = idxPkt;
                        dataWriteTest("L: 516");
                    } else {
                        // Any other DATA_WRITE reply acknowledges a 32-packet block and resumes
                        // sending.
                        dataWriteTest("L: 519");
                    }
                    break;
                }
                // FILE_CLOSE response: reboot the device
                case 50:
                    // The FILE_CLOSE reply ends the transfer; reboot sends its command on 0002.
                    reboot(bluetoothGatt, _bc02);
                    break;
                default:
                    break;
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

            // Each finished descriptor write triggers the next one, keeping exactly one GATT
            // operation in flight.
            setNextDescriptor();
        }

        // Walks descriptors across all characteristics. Example with A (2 descriptors), B (none),
        // C (1): A0 is written in onServicesDiscovered, then A1, then the index passes A, B is
        // skipped by the recursive call, C0 is written with notification turned on for C, and the
        // next call finds nothing left and starts the upload.
        void setNextDescriptor() {
            BluetoothGattDescriptor d = null;
            BluetoothGattCharacteristic c = null;

            boolean needNotify = false;

            // Another descriptor on the same characteristic: only the descriptor is written,
            // without calling setCharacteristicNotification again.
            if(_bd_idx < _bds.size()) {
                d = _bds.get(_bd_idx++);
            } else {
                _bc_idx++;
                _bd_idx = 0;

                // Moving to a new characteristic recomputes the enable value from its properties
                // and sets needNotify so notifications are turned on for it locally.
                if(_bc_idx < _bcs.size()) {
                    c = _bcs.get(_bc_idx);

                    int property = c.getProperties();
                    _d_s_val = (property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ?
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

                    _bds = c.getDescriptors();

                    if(_bds != null && _bds.isEmpty()) {
                        setNextDescriptor();
                        return;
                    }
                    if(_bds != null) {
                        d = _bds.get(_bd_idx++);
                    }
                    needNotify = true;
                }
            }

            if(d != null) {
                d.setValue(_d_s_val);
                if(needNotify) {
                    bluetoothGatt.setCharacteristicNotification(c, true);
                }
                bluetoothGatt.writeDescriptor(d);
            } else {
                // all descriptors written; start firmware upload
                prepareUpload();
            }
        }
    };

    /**
     * Returns false when the GATT or characteristic is null, otherwise the result of
     * writeCharacteristic. Each call resets the retry tick count and clears hasBleResponse;
     * commands whose first byte is 20 are not stored for retry. The cmdDelay sleep runs on the
     * calling thread before every write to pace the device, and writes use no-response mode, so
     * onCharacteristicWrite reports local completion only.
     */
    private boolean writeCommand(byte[] value, BluetoothGatt b_gatt, BluetoothGattCharacteristic b_char) {
        boolean result = true;
        Log.e(TAG, "writeCommand " + Consts.byteArrayToHexString(value));
        if (b_gatt == null) {
            Log.e(TAG, "Gatt error! check gatt");
            result = false;
        } else if (b_char == null) {
            Log.e(TAG, "Gatt error! check characteristic");
            result = false;
        } else {
            boolean writeResult = true;
            boolean setResult = true;
            byte cmd = value[0];
            retryTimer = 0;
            hasBleResponse = false;
            if(cmd != 20)
                retryCommand = value;

            SystemClock.sleep(cmdDelay);
            b_char.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            setResult = b_char.setValue(value);
            writeResult = b_gatt.writeCharacteristic(b_char);

            if (!setResult || !writeResult) {
                Log.e(TAG, "writeCommand error! setResult: " + setResult + ", writeResult: " + writeResult);
            }
            result = writeResult;
        }
        return result;
    }

    private void prepareUpload() {
        // The file name is the same stored name downloadFwFile fetched.
        String fileName = mwPref.getDownloadFwFileName();
        prepareFWRawData(fileName);
    }

    private void prepareFWRawData(String fileName) {
        Log.e(TAG, "prepareFWRawData>> " + fileName);

        try {
            // Reads the downloaded file from the M1 folder. A missing file throws from
            // FileInputStream, the IOException is only logged and no FILE_OPEN is sent.
            String path = mwPref.getM1Folder() + File.separator + fileName;
            File file = new File(path);
            if(file.exists()) {
                Log.e(TAG, "file.exists");
            }
            InputStream is = new FileInputStream(file);
            upgradeRawData = UtilsMgr.getFile(is);

            calculateMaxPart();
            // The device-side type, name and folder are fixed constants, not the downloaded file
            // name.
            fileOpen(Consts.FILE_TYPE_FW_ZIP, Consts.FW_NAME, Consts.FOLDER_EOPI, bluetoothGatt, _bc02);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packet count rounds up: a 100-byte file gives 100 / 16 = 6 with 4 bytes left over, so
     * maxPart is 7.
     */
    private void calculateMaxPart() {
        if (upgradeRawData != null) {
            maxPart = upgradeRawData.length / 16;
            if (upgradeRawData.length % 16 > 0) {
                ++maxPart;
            }
        }
    }

    // Open command: command byte, file type, folder name, file name
    private void fileOpen(int type, String fileName, String folder, BluetoothGatt b_gatt, BluetoothGattCharacteristic b_char) {
        // Stored so fileClose, called much later from dataWriteTest, repeats the same file
        // identity.
        this.targetFileName = fileName;
        this.targetFileType = type;
        this.targetFolder = folder;

        ByteArrayOutputStream sendStream = new ByteArrayOutputStream();

        // send open cmd
        try {
            // cmd
            sendStream.write(new byte[]{(byte) 48});
            // type
            sendStream.write(new byte[]{(byte) type});
            // folder name
            byte[] valueFolder = Consts.genFileName(folder);
            sendStream.write(valueFolder);
            // file name
            byte[] valueFileName = Consts.genFileName(fileName);
            sendStream.write(valueFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] target = sendStream.toByteArray();

        writeCommand(target, b_gatt, b_char);
    }

    private void resetFileInfo() {
        this.targetFileName = "";
        this.targetFolder = "";
        this.targetFileType = 0;
    }

    private void startRetryTimer() {
        // Resets the tick count even when a timer already runs; a new daemon timer ticking every
        // second after a 1 s delay is created only when none exists.
        retryTimer = 0;
        if(timerRetry == null) {
            timerRetry = new Timer(true);
            timerRetry.schedule(new retryTimerTask(), 1000, 1000);
        }
    }

    private void stopRetry() {
        timerRetry.cancel();
        timerRetry = null;
    }

    public class retryTimerTask extends TimerTask {
        @Override
        public void run() {
            // writeCommand sets retryTimer back to 0, so this count only passes 5 after about six
            // seconds without any write. With no response flag set, the stored command is resent;
            // once retryCount reaches 3 the timer is cancelled and the GATT closed.
            retryTimer++;
            if(retryCommand != null) {
                if(retryTimer > 5) {
                    Log.e(TAG, "retryTimerTask retryTimer: " + retryTimer + ", hasBleResponse: " + hasBleResponse + ", retryCount: " + retryCount + ", retryCommand: " + Consts.byteArrayToHexString(retryCommand));
                    retryTimer = 0;
                    if(!hasBleResponse) {
                        ++retryCount;
                        if(retryCount >= 3 || retryCommand == null) {
                            Log.e(TAG, "retry stop!");
                            stopRetry();
                            destroyConnect("Retry Stop!");
                        } else {
                            Log.e(TAG, "retryCommand command!");
                            writeCommand(retryCommand, bluetoothGatt, _bc02);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the packet at packetIndex and advances it, or sends FILE_CLOSE once all maxPart
     * packets are out. It is called again from the write callback inside a 32-packet block and
     * from the device's notifications between blocks.
     */
    private void dataWriteTest(String from) {
        if (upgradeRawData != null) {//fw
            boolean activityVisible = MWApplication.isActivityVisible();
            Log.i(TAG, "dataWriteTest " + packetIndex + "/" + maxPart + ", from: " + from + ", activityVisible: " + activityVisible + ", cmdDelay: " + cmdDelay);
            int percent = 0;
            if (packetIndex > 0 && maxPart > 0) {
                percent = ((packetIndex * 100) / maxPart);
                if (percent > tempPercent) {
                    tempPercent = percent;
                }
            }

            // Example: with maxPart 7, indexes 0 to 6 are sent and the call at packetIndex 7 sends
            // FILE_CLOSE.
            if (packetIndex < maxPart) {
                if (packetIndex == 0) {
                    // Timing starts only at the first packet; a resumed transfer that never
                    // revisits index 0 keeps the earlier start time.
                    writeTime = System.currentTimeMillis();
                }
                byte[] data = getPartOfFirmwareByte(packetIndex);

                if(packetIndex % 32 == 31) {
                    retryCommand = data;
                }

                writeDataSize += data.length;

                dataWrite(data, bluetoothGatt, _bc02);

                ++packetIndex;
            } else {
                if (writeTime > 0) {
                    Log.e(TAG, "dataWriteTest done. Size: " + Consts.getFileSize(writeDataSize) + ", processTime: " + Consts.processTime(writeTime));
                }

                fileClose(targetFileType, targetFileName, targetFolder, bluetoothGatt, _bc02);
            }
        }
    }

    /**
     * Returns 16 bytes from offset startIndex * 16, except the last packet, which holds only the
     * remainder. With a 100-byte file, index 6 copies bytes 96 to 99; a length that is an exact
     * multiple of 16 keeps a full last packet.
     */
    private byte[] getPartOfFirmwareByte(int startIndex) {
        byte[] sub = new byte[16];

        if (upgradeRawData != null) {
            int part = 16;
            int si = startIndex * part;

            if (startIndex == (maxPart - 1)) {
                int lastPart = upgradeRawData.length % part;
                if (lastPart > 0) {
                    part = lastPart;
                }
            }
            sub = Arrays.copyOfRange(upgradeRawData, si, si + part);
        }

        return sub;
    }

    // Data write command: command byte, 3-byte packet index, firmware data
    private void dataWrite(byte[] value, BluetoothGatt b_gatt, BluetoothGattCharacteristic b_char) {
        ByteArrayOutputStream sendStream = new ByteArrayOutputStream();

        // send data write cmd
        try {
            // cmd
            sendStream.write(new byte[]{(byte) 49});
            // packet index
            sendStream.write(getPacketIndex(packetIndex, 3));
            // fw data
            sendStream.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] target = sendStream.toByteArray();

        writeCommand(target, b_gatt, b_char);
    }

    /**
     * Little-endian low bytes of the index: 300 (0x12C) with byteCount 3 gives 0x2C, 0x01, 0x00.
     * Bits above the last byte are dropped.
     */
    private byte[] getPacketIndex(int index, int byteCount) {
        byte[] ret = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            ret[i] = (byte) index;
            index >>= 8;
        }
        return ret;
    }

    // Close command: command byte, file type, folder name, file name
    private void fileClose(int fileType, String fileName, String fileFolder, BluetoothGatt b_gatt, BluetoothGattCharacteristic b_char) {
        ByteArrayOutputStream sendStream = new ByteArrayOutputStream();

        // send close cmd
        try {
            // cmd
            sendStream.write(new byte[]{(byte) 50});
            // type
            sendStream.write(new byte[]{(byte) fileType});
            // folder
            Log.e(TAG, "fileClose fileType: " + fileType + ", fileName: " + fileName + ", folder: " + fileFolder);
            sendStream.write(Consts.genFileName(fileFolder));
            sendStream.write(Consts.genFileName(fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] target = sendStream.toByteArray();

        // Field values are reset right after the close is sent; the close command already holds
        // its own copy of them.
        writeCommand(target, b_gatt, b_char);

        resetFileInfo();
    }

    static void enqueueWork(Context context, Intent work) {
        Log.d(TAG, "enqueueWork");
        enqueueWork(context, OtaService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork");
        // Only completes the wakeful intent; the upload is driven by the thread started in
        // onCreate and by the GATT callbacks, not by this work item.
        WakefulBroadcastReceiverOta.completeWakefulIntent(intent);
    }

    private void prepareConnectDevice(BluetoothDevice device) {
        Log.e(TAG, "prepareConnectDevice>> " + device);
        if(device != null) {
            // From Android M the LE transport is forced; on JELLY_BEAN_MR2 to LOLLIPOP_MR1 the
            // default transport is used, and on older versions no connection is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                device.connectGatt(this, Consts.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                device.connectGatt(this, Consts.autoConnect, gattCallback);
            }
        }
    }

    /**
     * Enable value written into each descriptor, chosen per characteristic from its notify
     * property.
     */
    byte[] _d_s_val;

    private void reboot(BluetoothGatt b_gatt, BluetoothGattCharacteristic b_char) {
        Log.e(TAG, "prepare reboot...");

        // Single-byte command sent on 0002 after the FILE_CLOSE reply.
        byte[] rebootCommand = {(byte) 23};

        writeCommand(rebootCommand, b_gatt, b_char);

        // Closing is delayed by 1 s on the main thread so the reboot write can go out before the
        // connection is torn down.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                if(b_gatt != null) {
                    b_gatt.close();
                }

                Consts.otaService = null;

                upgradeDone();
            }
        }, 1000);
    }

    private void upgradeDone() {
        Intent intent = new Intent();
        intent.setAction("PREF_UPGRADE_DONE");
        // Restricting the broadcast to this package means only this app's receivers get the
        // completion action.
        intent.setPackage(getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Same integer percentage as dataWriteTest: packetIndex 350 of maxPart 700 gives 50. Returns 0
     * before any packet is sent or when no file is loaded.
     */
    public int getUpgradePercent() {
        int percent = 0;
        if(packetIndex > 0 && maxPart > 0) {
            percent = ((packetIndex * 100) / maxPart);
        }
        Log.e(TAG, "getUpgradePercent>> " + percent);
        return percent;
    }
}
