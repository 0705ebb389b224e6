/*
 * Discovers nearby Bluetooth LE devices for a fixed window and reports them to an Event listener.
 * The constructor builds the scan callback and decides BLE support from the API level, the LE
 * feature flag and the adapter. scanLeDevice(true) clears the per-scan collections, schedules
 * _finish_scanning on the handler after SCAN_PERIOD, moves the state to START_SCANNING and starts
 * the scan. Each result records the strongest RSSI per address and every distinct device, and
 * reports devices named CR5 or GG once. Scanning ends through the delayed runnable,
 * scanLeDevice(false) or a failed retry, and each path reaches scanFinish, which emits
 * FINISH_SCANNING only from START_SCANNING.
 */
package com.miviria.divestory.services.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.miviria.divestory.MWApplication;
import com.miviria.divestory.datas.MWBleDevice;
import com.miviria.divestory.utils.GPSWatchMgr;
import com.miviria.divestory.utils.M1Logger;
import com.miviria.divestory.utils.prefs.MwPref;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyBLEMgr {
    /**
     * Compared exactly, case included, with the advertised device name in the scan callback; a
     * device matching either name is passed to Event.findDevice.
     */
    public static final String CR5 = "CREST-CR5";
    public static final String GG = "GENESIS-Graviton";
    private static final String TAG = MyBLEMgr.class.getSimpleName();
    private static final Boolean DEBUG = false;
    private static final Boolean DEBUG_WRITE_TO_FILE = true;
    private static final Boolean FILTER_DEVICE = false;
    /**
     * Milliseconds given to postDelayed, so _finish_scanning runs 10000 ms, that is 10 s, after a
     * scan starts unless it is removed first.
     */
    public static final long SCAN_PERIOD = 10000;
    /**
     * Set only in the constructor; while false, scanLeDevice returns before touching the adapter,
     * which may then be null.
     */
    boolean _ble_support = false;
    boolean _is_scanning = false;
    BluetoothAdapter _ble_adapter;
    boolean _only_bonded = false;
    String _nearestDeviceName;
    /**
     * Read by scanFinish, so FINISH_SCANNING is sent only after START_SCANNING.
     */
    State_E _c_state = State_E.NONE;
    Object _scan_callback = null;
    /**
     * Returned by getDevices and cleared by resetBluetooth.
     */
    ArrayList<BluetoothDevice> _devices = new ArrayList<>();
    int _maxRSSI = 0;
    BluetoothDevice _nearestDevice = null;
    Context _cxt;
    private LeScanCallback mLeScanCallback = null;
    M1Logger logger;
    /*
     * Only tracks the strongest RSSI value per device address.
     */
    Map<String, Integer> _uuid_rssi = new HashMap<>();
    /**
     * Every distinct device seen since the last scan start or cleanTempDevice, named or not; its
     * size is logged when the timer ends the scan.
     */
    ArrayList<BluetoothDevice> _all_devices = new ArrayList<>();
    ArrayList<BluetoothDevice> bleBroadcastDevices = new ArrayList<>();
    int _DEFINE_CONST_BLE_RSSI = -75;
    MwPref _pref;
    GPSWatchMgr _gw_mgr;
    Handler _handler;
    Event _evt;
    /**
     * Devices already passed to findDevice; it is reset only by cleanTempDevice, not by a new
     * scan, so a device is reported once until then.
     */
    ArrayList<BluetoothDevice> scanDevices = new ArrayList<>();
    private MWBleDevice mwBleDevice;
    /**
     * The timer ends the scan here and calls stopLeScan without the adapter-state check that
     * finish_scanning makes.
     */
    private final Runnable _finish_scanning = new Runnable() {
        public void run() {
            String msg = "finish_scanning count device: " + _all_devices.size();
            Log.d(TAG, msg);
            if (DEBUG_WRITE_TO_FILE) {
                logger.error(msg);
            }

            _is_scanning = false;
            if (Build.VERSION.SDK_INT >= 18) {
                _ble_adapter.stopLeScan(mLeScanCallback);
            }

            scanFinish();
        }
    };

    public MyBLEMgr(Context cxt, MwPref pref, GPSWatchMgr gw_mgr, Handler handler, Event evt, boolean only_bonded, String uuid, String model) {
        _cxt = cxt;
        logger = ((MWApplication) _cxt.getApplicationContext()).getDebugLogger();
        _pref = pref;
        _gw_mgr = gw_mgr;
        // new Handler() binds to the calling thread's Looper, so without a given handler the
        // constructor must run on a thread that has one.
        if (handler == null) {
            _handler = new Handler();
        } else {
            _handler = handler;
        }
        _evt = evt;

        _only_bonded = only_bonded;

        if (Build.VERSION.SDK_INT >= 18) {
            mLeScanCallback = new LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    String deviceName = device.getName();
                    String mDeviceAddress = device.getAddress();

                    String msg = "name: " + deviceName + ", uuid: " + mDeviceAddress + ", rssi: " + rssi + "\n";
                    // The name check only limits reporting; the RSSI and all-device tracking below
                    // also run for devices with no name.
                    if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(mDeviceAddress)) {
                        Log.e(TAG, msg);
                        boolean isDeviceExist = TextUtils.equals(deviceName, CR5) || TextUtils.equals(deviceName, GG);
                        // BluetoothDevice equality compares addresses, so a repeat advertisement
                        // of a reported device is skipped.
                        if (isDeviceExist && !scanDevices.contains(device)) {
                            scanDevices.add(device);

                            // The field is replaced for each new match, and the listener gets the
                            // new object with the RSSI of that first sighting.
                            mwBleDevice = new MWBleDevice();
                            mwBleDevice.setDevice(device);
                            mwBleDevice.setRssi(rssi);

                            if (_evt != null) {
                                _evt.findDevice(mwBleDevice);
                            }
                        }
                    }

                    // Keeps the maximum per address: readings of -80, -70 and -90 leave -70
                    // stored.
                    if (_uuid_rssi.containsKey(mDeviceAddress))
                    {
                        int old_rssi = _uuid_rssi.get(mDeviceAddress);
                        if (rssi > old_rssi) {
                            _uuid_rssi.put(mDeviceAddress, rssi);
                        }
                    } else {
                        _uuid_rssi.put(mDeviceAddress, rssi);

                        if (DEBUG) {
                            Log.d(TAG, "NEW: _scan_devices.put()" + mDeviceAddress);
                        }
                    }

                    if (!_all_devices.contains(device)) {
                        _all_devices.add(device);
                    }
                }
            };
        }
        if (Build.VERSION.SDK_INT >= 18) {
            // Support needs API 18 or higher, the LE system feature and a non-null adapter;
            // otherwise it stays false.
            if (_cxt.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                _ble_support = true;

                BluetoothManager bluetoothManager = (BluetoothManager) _cxt.getSystemService(Context.BLUETOOTH_SERVICE);
                _ble_adapter = bluetoothManager.getAdapter();

                if (_ble_adapter == null) {
                    _ble_support = false;
                }
            } else {
                _ble_support = false;
            }
        } else {
            _ble_support = false;
        }
    }

    /**
     * Assigns new lists rather than clearing, so a list reference taken earlier keeps its
     * contents; _uuid_rssi is left as it is.
     */
    public void cleanTempDevice() {
        _all_devices = new ArrayList<>();
        bleBroadcastDevices = new ArrayList<>();
        scanDevices = new ArrayList<>();
    }

    public BluetoothAdapter getAdapter() {
        return _ble_adapter;
    }

    public boolean isBleSupport() {
        return _ble_support;
    }

    public boolean isScanning() {
        return _is_scanning;
    }

    public ArrayList<BluetoothDevice> getDevices() {
        return _devices;
    }

    /**
     * The listener is called synchronously on the caller's thread after the state is stored.
     */
    public void changeState(State_E new_state, BluetoothDevice new_device) {
        _c_state = new_state;
        if (_evt != null)
            _evt.stateChange(new_state);
    }

    public void scanLeDevice(final boolean enable) {
        Log.e(TAG, "scanLeDevice: " + enable);
        if (DEBUG) {
            Log.d(TAG, "scanLeDevice() " + enable + ", ble sup = " + _ble_support);
        }
        if (DEBUG_WRITE_TO_FILE) {
            logger.error("scanLeDevice() " + enable + ", ble support = " + _ble_support);
        }

        if (!_ble_support) {
            return;
        }

        if (enable) {
            // An off adapter is cycled by resetBluetooth, which blocks for at least 3 s before the
            // scan starts.
            if (!_ble_adapter.isEnabled()) {
                resetBluetooth();
            }
            // Fresh collections per scan, so RSSI maxima and the all-device list cover only this
            // scan.
            _uuid_rssi = new HashMap<>();
            _all_devices = new ArrayList<>();

            // Stops scanning after a pre-defined scan period.
            _handler.postDelayed(_finish_scanning, SCAN_PERIOD);

            // The state is set before starting, so any finishing path that follows sees
            // START_SCANNING and emits FINISH_SCANNING.
            changeState(State_E.START_SCANNING, null);
            _is_scanning = true;
            if (DEBUG) {
                Log.d(TAG, "_ble_adapter startLeScan");
            }
            if (DEBUG_WRITE_TO_FILE) {
                logger.error("MyBLEMgr scanLeDevice() startLeScan");
            }

            boolean is_success = _ble_adapter.startLeScan(mLeScanCallback);

            if (is_success) {
                if (DEBUG) {
                    Log.d(TAG, "startLeScan() success");
                }
                if (DEBUG_WRITE_TO_FILE) {
                    logger.error("MyBLEMgr startLeScan success");
                }
            } else {
                logger.error("MyBLEMgr startLeScan fail");

                // Calls disable() every 200 ms until the adapter reports off, at most 10 times,
                // like resetBluetooth.
                int counter = 0;
                // The pre-increment stops the loop after 10 passes, about 2 s of sleeping, even if
                // the adapter never reports off.
                while (_ble_adapter.isEnabled() && ++counter <= 10) {
                    SystemClock.sleep(200);
                    _ble_adapter.disable();
                }
                resetBluetooth();
                is_success = _ble_adapter.startLeScan(mLeScanCallback);
            }

            // After the retry fails, the scan is finished at once and the pending timer removed,
            // so it does not stop the scan again after SCAN_PERIOD.
            if (!is_success) {
                if (DEBUG_WRITE_TO_FILE) {
                    logger.error("MyBLEMgr startLeScan retry still fail");
                }

                finish_scanning();

                _handler.removeCallbacks(_finish_scanning);
            }

        } else {
            // The timer is removed first so a manually stopped scan is not ended a second time
            // when SCAN_PERIOD elapses.
            _handler.removeCallbacks(_finish_scanning);
            finish_scanning();
        }
    }

    /**
     * True when the GPS provider, the network provider or both are enabled; it uses only the given
     * context.
     */
    public static final boolean isGpsEnable(Context ctxt) { // 判斷GPS是否開啟
        LocationManager lm = (LocationManager) ctxt.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps || network;
    }

    /**
     * Blocks the calling thread: up to 10 disable and 10 enable attempts at 200 ms each, then a
     * fixed 3000 ms, so about 7 s at worst.
     */
    public void resetBluetooth() {
        if (DEBUG) {
            Log.d(TAG, "resetBluetooth");
        }
        if (DEBUG_WRITE_TO_FILE) {
            logger.error("MyBLEMgr resetBluetooth()");
        }

        if (_ble_adapter == null) {
            return;
        }

        int counter;

        _devices.clear();

        counter = 0;
        // Each loop stops as soon as the adapter reaches the wanted state or after 10 attempts,
        // whichever comes first.
        while (_ble_adapter.isEnabled() && ++counter <= 10) {

            SystemClock.sleep(200);
            Log.e(TAG, "resetBluetooth _ble_adapter.disable");
            _ble_adapter.disable();
        }

        counter = 0;
        while (!_ble_adapter.isEnabled() && ++counter <= 10) {

            SystemClock.sleep(200);
            Log.e(TAG, "resetBluetooth _ble_adapter.enable");
            _ble_adapter.enable();
        }

        SystemClock.sleep(3000);
    }

    /**
     * Looks up createBond by name and invokes it; any failure, including a missing method, is
     * printed and ignored.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Method createBondMethod = device.getClass().getMethod("createBond");
            createBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reflective pattern for removeBond; errors are printed and ignored.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method removeBondMethod = device.getClass().getMethod("removeBond");
            removeBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared end of the manual-stop and failed-start paths; unlike the timer, it calls stopLeScan
     * only while the adapter is on.
     */
    void finish_scanning() {
        Log.e(TAG, "finish_scanning");

        String msg = "finish_scanning _c_state: " + _c_state;
        if (DEBUG_WRITE_TO_FILE) {
            logger.error(msg);
        }
        Log.e(TAG, msg);

        _is_scanning = false;

        if (mLeScanCallback != null) {
            if (_ble_adapter.getState() == BluetoothAdapter.STATE_ON) {
                _ble_adapter.stopLeScan(mLeScanCallback);
            }
        }

        scanFinish();
    }

    /**
     * Moves to FINISH_SCANNING only from START_SCANNING, so a second finish sends nothing.
     */
    private void scanFinish() {
        // If the state is already FINISH_SCANNING, for example after a manual stop, a second call
        // changes nothing and the listener hears nothing.
        if (_c_state == State_E.START_SCANNING) {
            changeState(State_E.FINISH_SCANNING, null);
        }
    }

    public void releaseBle() {
    }

    public enum State_E {NONE, START_SCANNING, FINISH_SCANNING, NONE_SUPPORT}

    /**
     * findDevice receives each matching device once per scanDevices list, and stateChange receives
     * every state set through changeState.
     */
    public interface Event {
        void findDevice(MWBleDevice device);

        void stateChange(State_E new_state);

    }
}
