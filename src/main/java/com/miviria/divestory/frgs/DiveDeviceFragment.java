/*
 * Drives one BLE dive computer from a single screen. It connects over GATT and walks the device
 * service's characteristics, writing the notify or indicate value to their descriptors. Then it
 * asks for the firmware version and lets the user read the device settings, download dive-log
 * files newer than the server's last upload, start a firmware upgrade or start an EPO sync. All
 * commands go out on one characteristic and every reply arrives in onCharacteristicChanged, where
 * currentState decides how the bytes are read, so each request method sets that state before
 * writing. A download is a chain: server upload time, then the file list, then block after block,
 * each written block triggering the next request, until readFileData runs past the list and
 * disconnect turns the saved files into training records. Views are updated by posting to the main
 * looper, because GATT and timer callbacks arrive on other threads.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.contents.MyTracksProviderUtils;
import com.miviria.divestory.datas.MWBleDevice;
import com.miviria.divestory.datas.WatchSettingConfig;
import com.miviria.divestory.datas.converts.MwBinReader;
import com.miviria.divestory.frgs.utils.AlertCaller;
import com.miviria.divestory.frgs.utils.CreateTRByGpxTask;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.getLastUploadTime;
import com.miviria.divestory.services.MyWatchService;
import com.miviria.divestory.services.OtaService;
import com.miviria.divestory.services.SyncEpoService;
import com.miviria.divestory.services.WakefulBroadcastReceiverEpo;
import com.miviria.divestory.services.WakefulBroadcastReceiverOta;
import com.miviria.divestory.services.utils.MyWatchGattAttributes;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;
import com.miviria.divestory.views.utils.SwitchWithLoadView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class DiveDeviceFragment extends MWFragment {
    private static final String TAG = "DiveDeviceFragment";

    /**
     * Passed to the getLastUploadTime task as the device id whose last upload time is requested.
     */
    private static final String DEVICE_ID = "29";
    /**
     * Bytes per record in the file-list reply: 2 index bytes, 8 name characters, 4 size bytes and
     * 4 checksum bytes, as sliced in parseFileInfo.
     */
    private static final int FILE_INFO_SIZE = 18;

    /**
     * Values of currentState. onCharacteristicChanged reads STATE_READ_LOG replies as file-list
     * records, STATE_READ_LOG_DATA replies as block packets and STATE_SETTING replies as config
     * packages; in every other state it only looks for the version reply. updateProgress uses the
     * same value to pick its label.
     */
    private final static int STATE_NOT_CONNECTED = 0x0000;
    private final static int STATE_READ_LOG = 0x0001;
    private final static int STATE_UPGRADE = 0x0002;
    private final static int STATE_SETTING = 0x0003;
    private final static int STATE_READ_LOG_DATA = 0x0004;
    private final static int STATE_SYNC_EPO = 0x0005;

    private MyTracksProviderUtils _provider_utils;
    /**
     * Device shown and connected by this screen; set only through newInstance, and when it is null
     * the screen skips connecting and the auto-connect setup.
     */
    private MWBleDevice targetDevice;
    private Context mContext;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    private LinearLayout layoutBack;
    private LinearLayout layoutSn;
    private LinearLayout layoutToLogs;
    private SwitchWithLoadView switchAutoConnect;
    private TextView textViewName;
    private TextView textViewAddress;
    private TextView textViewSn;
    private TextView textViewEpoTime;
    private TextView textViewDownload;
    private TextView textViewUpgrade;
    private TextView textViewUpdateEpo;
    private TextView textViewSetting;
    private TextView textViewVerS;

    private LinearLayout layoutLoading;

    private ImageView imageViewDevice;
    private ImageView imageViewStatus;

    private LinearLayout layoutProgress;
    private ProgressBar progressBar;
    private TextView textViewProgressMsg;
    private TextView textViewProgressPercent;


    /**
     * Set in onAttach from the host activity; holds the auto-connect flags, EPO sync time, connect
     * address, dialog-shown flags and the folder that receives downloaded files.
     */
    MwPref mwPref;

    /**
     * Lets showAlert keep a single alert open; cleared when that alert's OK is pressed.
     */
    boolean isAlertShow = false;
    /**
     * Set in onCreateView when UtilsMgr reports BLE support; the view is inflated either way.
     */
    boolean _isSupportBLE = false;
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    private ScanCallback scanCallbackNew = null;
    /**
     * References to the sensor characteristic.
     */
    private List<BluetoothGattCharacteristic> _bcs;
    /**
     * Descriptors of the characteristic currently being set up, walked by _bd_idx;
     * setNextDescriptor swaps in the next characteristic's list once this one is used up.
     */
    private List<BluetoothGattDescriptor> _bds;

    //char gatt usage
    private BluetoothGattCharacteristic _bc02;
    private BluetoothGattCharacteristic _bc03;
    private BluetoothGattCharacteristic _bc04;

    /**
     * Positions in _bcs and _bds for the setup walk started in onServicesDiscovered; after each
     * write _bd_idx already points at the next descriptor to write.
     */
    int _bc_idx = 0;
    int _bd_idx = 0;
    /**
     * The seven bytes after the version reply's command byte; the upgrade button does nothing
     * until this is set.
     */
    private byte[] fwVerByte;

    /**
     * Created on the first config reply and then reused; each config package with a type from 2 to
     * 18 is appended to it.
     */
    private WatchSettingConfig settingConfig = null;
    /**
     * Becomes true only in updateFirmwareVersion, once the version reply arrives, not when the
     * GATT link comes up. The close and disconnect paths set it back to false.
     */
    boolean isConnect = false;
    /**
     * Chooses how onCharacteristicChanged reads each reply. Set by readLog, readFileData,
     * readConfig, prepareOta and wakeupEpo, and returned to STATE_NOT_CONNECTED by reset.
     */
    int currentState = STATE_NOT_CONNECTED;

    /**
     * Shared scratch buffer: in STATE_READ_LOG it collects file-list records, and in
     * STATE_READ_LOG_DATA middle-packet payloads are also copied into it. 6144 bytes hold 341
     * records of 18 bytes (6138 bytes). A reply that does not fit is dropped with a log line.
     */
    ByteBuffer _info_buf = ByteBuffer.allocate(6144);
    ArrayList<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
    /**
     * Every listed file newer than the last upload, including those whose calc() leaves blk_num at
     * 0; _fis holds only the ones with blocks.
     */
    ArrayList<MyWatchGattAttributes.FileInfo> fileInfos = null;
    /**
     * Files still to download, each with at least one block; _c_read_f_idx points at the one being
     * read. Set to null by reset and by createTrainingRecord.
     */
    ArrayList<MyWatchGattAttributes.FileInfo> _fis = null;

    /**
     * Packets of the block being read, keyed by their index byte (0 to 255), each payload in a
     * PACKET_SIZE buffer. A repeated index replaces the earlier packet. The map is cleared once
     * the block is written.
     */
    Map<Integer, ByteBuffer> _hash = new HashMap<Integer, ByteBuffer>();

    /**
     * _total_size_to_read sums the sizes of the files queued by parseFileInfo, and _cur_read_size
     * grows by one block size per written block; parseFileInfo sets both back to 0 for each new
     * file list.
     */
    int _total_size_to_read = 0;
    int _cur_read_size = 0;
    /**
     * -1 until a file list with work arrives; it may step one past the end of _fis, which
     * readFileData treats as the end of the download.
     */
    int _c_read_f_idx = -1;
    /**
     * Resend count for the current block after a timeout. overTimeNoResponse allows up to nine
     * resends before skipping the file, and a written block sets it back to 0.
     */
    int _retry_file_read_num = 0;
    /**
     * Server's last upload time in seconds (GMT). Only files whose start time is greater are
     * downloaded. It stays 0, so every file counts as new, until a parse succeeds.
     */
    long _last_upload_time = 0;
    /**
     * Descriptor value for the characteristic being set up: the notification value when it
     * supports notify, otherwise the indication value.
     */
    byte[] _d_s_val;


    /**
     * Stores the device both on the fragment and in Consts.targetDevice; a null device leaves both
     * untouched.
     */
    public static DiveDeviceFragment newInstance(MWBleDevice targetDevice) {
        DiveDeviceFragment fragment = new DiveDeviceFragment();

        if (targetDevice != null) {
            fragment.targetDevice = targetDevice;
            Consts.targetDevice = targetDevice.getDevice();
        }

        return fragment;
    }

    private DiveDeviceReceiver diveDeviceReceiver;

    /**
     * Posted to the activity's UI handler once a second by upgradeTask to refresh the progress
     * bar.
     */
    private Runnable runnableUpgrade = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Filled lazily from Consts.otaService and Consts.epoService by updateProgress; while they are
     * null the bar shows 0 percent.
     */
    private OtaService otaService = null;
    /**
     * Progress timers, one each for firmware upgrade, EPO sync and log reading. Each runs
     * upgradeTask once a second and is replaced, not stacked, when started again.
     */
    private Timer timerUpgrade = null;
    private SyncEpoService epoService = null;
    private Timer timerEpo = null;
    private Timer timerReadLog = null;

    private Handler _handler = new Handler();
    /**
     * Response watchdog: updateTimeTask counts ticks in _nTimerCnt and calls overTimeNoResponse on
     * the sixth tick. stopTimer cancels it when a block completes.
     */
    Timer _timer = null;
    int _nTimerCnt = 0;
    ArrayList<Long> _ridary = new ArrayList<>();

    /**
     * Sets the context, preferences and provider before onCreate reads mContext; the host activity
     * has to be MWMainActivity or the cast throws.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mwPref = ((MWMainActivity) getActivity()).getPref();
        _provider_utils = MyTracksProviderUtils.Factory.get(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs mContext from onAttach. The scan callbacks are built here, before initViews can
        // start a connection.
        bluetoothManager = (BluetoothManager) (mContext.getSystemService(Context.BLUETOOTH_SERVICE));
        bluetoothAdapter = bluetoothManager.getAdapter();
        initBleCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (UtilsMgr.isSupportBle(mContext)) {
            Log.e(TAG, "isSupportBle");
            _isSupportBLE = true;
        } else {
            Log.e(TAG, "not support ble 1");
        }

        View view = inflater.inflate(R.layout.frag_dive_device, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findViews must run before initViews, which attaches listeners to the views it looks up.
        findViews(view);

        initViews();
    }

    /**
     * Messages routed to this fragment are ignored.
     */
    @Override
    public void msgDispatch(Message message) {

    }

    @Override
    public int msgId() {
        return 610311;
    }

    @Override
    public void onResume() {
        // Registers this fragment with the activity and registers the broadcast receiver; onPause
        // undoes both, so the two must stay paired.
        super.onResume();

        ((MWMainActivity) getActivity()).addFrag(this);

        initReceiver();

        layoutLoading.setVisibility(View.GONE);
    }

    /**
     * Registers for three actions, not exported to other apps. DiveDeviceReceiver acts only on the
     * upgrade-start and upgrade-done actions. onPause unregisters the same instance through
     * getDiveDeviceReceiver.
     */
    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter("ble_debug");
        intentFilter.addAction("watch_fw_update_start");
        intentFilter.addAction("PREF_UPGRADE_DONE");
        ContextCompat.registerReceiver(getActivity(), getDiveDeviceReceiver(), intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Creates the receiver once and returns that instance afterwards, so register and unregister
     * work on the same object.
     */
    public DiveDeviceReceiver getDiveDeviceReceiver() {
        if (diveDeviceReceiver == null) {
            diveDeviceReceiver = new DiveDeviceReceiver();
        }
        return diveDeviceReceiver;
    }

    /**
     * An upgrade-start broadcast asks the user to confirm the upgrade, and an upgrade-done
     * broadcast shows an alert; any other action is ignored.
     */
    public class DiveDeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("watch_fw_update_start")) {
                preCheck();
            } else if (action.equals("PREF_UPGRADE_DONE")) {
                showAlert("", "Upgrade done.");
            }
        }
    }

    /**
     * Returns at once while an alert is open, so a second message in that time is never shown.
     * Posting to the main looper lets GATT and task callbacks call this.
     */
    private void showAlert(String title, String msg) {
        if (isAlertShow) {
            return;
        }
        isAlertShow = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertCaller.showOkDialog(mContext, title, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        isAlertShow = false;
                        updateDeviceStatus();
                    }
                });
            }
        });
    }

    /**
     * Shows the confirm dialog through the activity's fragment manager; only a confirm starts
     * prepareOta, and a cancel leaves the connection as it is.
     */
    private void preCheck() {

        FragmentTransaction ft = ((MWMainActivity) mContext).getSupportFragmentManager()
                .beginTransaction();
        SimpleConfirmDialogFragment dlg = new SimpleConfirmDialogFragment();
        dlg.setDisplayContent("確認更新韌體!", null, null);
        dlg.setConfirmListener(new SimpleConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onClick(boolean isConfirm) {
                if (isConfirm) {
                    prepareOta();
                }
            }
        });
        dlg.show(ft, TAG);
    }

    /**
     * Sets STATE_UPGRADE first, so the progress timer reads the OTA service's percent. Then it
     * closes the GATT link and starts the progress timer, and the broadcast to the OTA receiver is
     * posted to the main looper.
     */
    private void prepareOta() {
        currentState = STATE_UPGRADE;

        Log.e(TAG, "prepareOta");
        checkDisconnect("prepareOta");
        startTimerUpgradeProgress();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, WakefulBroadcastReceiverOta.class);
                mContext.sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MWMainActivity) getActivity()).removeFrag(this);
        // Closes the GATT link, unregisters the receiver and stops the three progress timers.
        checkDisconnect("onPause");
        getActivity().unregisterReceiver(getDiveDeviceReceiver());

        stopTimers();
    }

    /**
     * Stops the three progress timers and hides the progress layout; the response watchdog is
     * handled by stopTimer.
     */
    private void stopTimers() {
        stopTimerEpo();
        stopUpgradeTime();
        stopReadLogTime();
    }

    /**
     * Does nothing when no GATT object was stored. Otherwise it closes it, marks the device
     * disconnected and refreshes the status. `from` only goes to the log.
     */
    private void checkDisconnect(String from) {
        if (bluetoothGatt != null) {
            isConnect = false;
            Log.e(TAG, "bluetoothGatt.close, " + from);
            bluetoothGatt.close();
            updateDeviceStatus();
        }
    }

    /**
     * Fills every view field; the serial-number row starts hidden.
     */
    private void findViews(View view) {
        layoutBack = view.findViewById(R.id.fragDiveDevice_back);

        textViewName = view.findViewById(R.id.fragDiveDevice_name);
        textViewAddress = view.findViewById(R.id.fragDiveDevice_address);
        imageViewDevice = view.findViewById(R.id.fragDiveDevice_t);
        imageViewStatus = view.findViewById(R.id.fragDiveDevice_status);

        textViewVerS = view.findViewById(R.id.fragDiveDevice_verS);

        layoutSn = view.findViewById(R.id.fragDiveDevice_sn);
        textViewSn = view.findViewById(R.id.fragDiveDevice_snV);
        layoutSn.setVisibility(View.GONE);

        textViewEpoTime = view.findViewById(R.id.fragDiveDevice_epoTime);

        layoutToLogs = view.findViewById(R.id.fragDiveDevice_toLogsFrame);
        switchAutoConnect = view.findViewById(R.id.fragDiveDevice_switch);

        textViewDownload = view.findViewById(R.id.fragDiveDevice_download);
        textViewUpgrade = view.findViewById(R.id.fragDiveDevice_upgrade);
        textViewUpdateEpo = view.findViewById(R.id.fragDiveDevice_epo);
        textViewSetting = view.findViewById(R.id.fragDiveDevice_setting);

        layoutProgress = view.findViewById(R.id.fragDiveDevice_progressLayout);
        progressBar = view.findViewById(R.id.fragDiveDevice_progressBar);
        textViewProgressMsg = view.findViewById(R.id.fragDiveDevice_msg);
        textViewProgressPercent = view.findViewById(R.id.fragDiveDevice_percent);

        layoutLoading = view.findViewById(R.id.fragDiveDevice_loading);
    }

    /**
     * Hides the progress layout, draws the disconnected status, connects the target device if
     * there is one and wires the buttons. Settings, upgrade and download act only while isConnect
     * is true; the EPO button acts at any time; the device image reconnects only while
     * disconnected.
     */
    private void initViews() {
        layoutProgress.setVisibility(View.GONE);

        updateDeviceStatus();

        layoutBack.setOnClickListener(view -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        if (targetDevice != null) {
            String address = targetDevice.getDevice().getAddress();
            textViewName.setText(targetDevice.getDevice().getName());
            textViewAddress.setText(address);

            // The auto-connect question is asked once per device address; the pref records it
            // before the dialog opens.
            if (!mwPref.deviceShowDialog(address)) {
                mwPref.setDeviceShowDialog(address);
                autoConnectDialog(address);
            }

            // Connecting starts here; the result arrives later through gattCallback while the rest
            // of the setup continues.
            prepareConnectDevice(targetDevice.getDevice());
        }

        textViewSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnect) {
                    // Starts MyWatchService, then readConfig sets STATE_SETTING and sends the
                    // request; replies are collected in onCharacteristicChanged.
                    mContext.startService(new Intent(mContext, MyWatchService.class));
                    readConfig();
                }
            }
        });

        textViewUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnect) {
                    // fwVerByte comes from the version reply, so the upgrade screen opens only
                    // after that reply and receives those seven bytes.
                    if (targetDevice != null && fwVerByte != null) {
                        ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.WATCH_UPGRADE,
                                false, true, fwVerByte);
                    }
                }
            }
        });

        textViewUpdateEpo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(mContext, mContext.getString(R.string.item_update_epo),
                        Toast.LENGTH_LONG).show();

                // Runs even while disconnected; wakeupEpo closes any open link first.
                wakeupEpo();
            }
        });

        imageViewDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isConnect) {
                    if (targetDevice != null) {
                        prepareConnectDevice(targetDevice.getDevice());
                    }
                }
            }
        });

        textViewDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnect) {
                    if (targetDevice != null) {
                        // The buttons are disabled first so a second download cannot start.
                        // prepareCreateTrainingRecord, parseFileInfo's empty branch or a status
                        // refresh enables them again.
                        refreshFunction(false, "textViewDownload");
                        getLastUploadTime();

                        layoutLoading.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Hidden until showLogs reveals it after a training record is created.
        layoutToLogs.setVisibility(View.GONE);
        layoutToLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.DIVE_LOGS, true, true, null);
            }
        });

        if (targetDevice != null) {
            updateEpoInfo();

            // The listener receives the switch's previous state and flips it, writing the new
            // value to the view, the device and the pref. Example: origin false means auto-connect
            // was just turned on, so a connection starts if none is up.
            switchAutoConnect.setupSwitchListener(new SwitchWithLoadView.SwitchListener() {
                @Override
                public void onClick(boolean origin) {
                    Log.e(TAG, "switchAutoConnect>> " + origin);
                    switchAutoConnect.setSwitchStatus(!origin);
                    targetDevice.setAutoConnect(!origin);
                    mwPref.setAutoConnectStatus(targetDevice.getDevice().getAddress(), !origin);

                    if (!origin) {
                        if (!isConnect) {
                            if (targetDevice != null) {
                                prepareConnectDevice(targetDevice.getDevice());
                            }
                        }
                    }
                }
            });
            // Applies the saved state after the listener is attached.
            switchAutoConnect.setSwitchStatus(mwPref.autoConnectStatus(targetDevice.getDevice().getAddress()));
        }
    }

    /**
     * Saves the answer as this address's auto-connect flag and mirrors it on the switch;
     * confirming does not itself start a connection.
     */
    private void autoConnectDialog(final String address) {
        FragmentTransaction ft = ((MWMainActivity) mContext).getSupportFragmentManager()
                .beginTransaction();
        SimpleConfirmDialogFragment dlg = new SimpleConfirmDialogFragment();
        dlg.setDisplayContent(mContext.getString(R.string.item_auto_connect_tip), null, null);
        dlg.setConfirmListener(new SimpleConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onClick(boolean isConfirm) {
                mwPref.setAutoConnectStatus(address, isConfirm);
                switchAutoConnect.setSwitchStatus(isConfirm);
            }
        });
        dlg.show(ft, TAG);
    }

    /**
     * A sync time of 0 or less leaves the label unchanged.
     */
    private void updateEpoInfo() {
        long syncTime = mwPref.getEpoSyncTimeNew(targetDevice.getDevice().getAddress());
        Log.e(TAG, "syncTime: " + syncTime);
        if (syncTime > 0) {
            String timeString = Consts.getDateFormatWithType(syncTime, 1);
            textViewEpoTime.setText(timeString);
        }
    }

    /**
     * With a null mwPref nothing happens. Otherwise it sets STATE_SYNC_EPO, closes the GATT link
     * and sets two Consts flags. Only when a non-empty connect address is saved does it send the
     * broadcast, one second later on the main looper, and start the progress timer.
     */
    private void wakeupEpo() {
        if (mwPref != null) {
            currentState = STATE_SYNC_EPO;
            checkDisconnect("wakeupEpo");

            Consts.testEpoForeground = true;
            Consts.testEpo = true;
            String connectAddress = mwPref.getConnectAddress();
            Log.e(TAG, "getConnectAddress: " + connectAddress);
            if (connectAddress != null) {
                if (!TextUtils.isEmpty(connectAddress)) {
                    Log.e(TAG, "wakeupEpo");
                    Intent intent = new Intent(mContext, WakefulBroadcastReceiverEpo.class);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> mContext.sendBroadcast(intent), 1000);

                    startTimerEpoProgress();
                }
            }
        }
    }

    /**
     * Clears the file-list buffer, then asks the server for DEVICE_ID's last upload time
     * asynchronously. Only a successful result goes on to readLog; a failure shows the no-network
     * alert and the download stops.
     */
    private void getLastUploadTime() {
        _info_buf.clear();
        getLastUploadTime lutt = new getLastUploadTime(mwPref, DEVICE_ID);
        lutt.setTaskCallback(new getLastUploadTime.TaskCallback() {
            @Override
            public void onFinish(boolean result, String msg) {
                if (result) {
                    try {
                        SimpleDateFormat dfa = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        dfa.setTimeZone(TimeZone.getTimeZone("GMT"));

                        // Example: "1970-01-01 00:01:00" parsed in GMT gives 60000 ms, stored as
                        // 60 seconds. A parse error is only printed, the earlier value is kept and
                        // readLog still runs.
                        Date d = dfa.parse(msg);
                        _last_upload_time = d.getTime() / 1000;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    readLog();
                } else {
                    // The alert's OK re-enables the buttons and hides the loading overlay.
                    showAlert("", mContext.getString(R.string.list_no_network));
                }
            }
        });
        lutt.execute();
    }

    /**
     * On API 26 and later, starts a filtered scan for the target address alone, in low-power mode
     * with aggressive matching and legacy advertising, reporting to scanCallbackNew. It does
     * nothing on older releases, with no adapter, or while Bluetooth is off.
     */
    public void onOpen() {
        Log.e(TAG, "onOpen");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (bluetoothAdapter != null) {
                List<ScanFilter> scanFilter = new ArrayList<>();
                ScanFilter.Builder b = new ScanFilter.Builder();
                b.setDeviceAddress(targetDevice.getDevice().getAddress());

                scanFilter.add(b.build());
                ScanSettings.Builder settingBuilder = new ScanSettings.Builder();
                settingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                settingBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                settingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                settingBuilder.setLegacy(true);

                ScanSettings scanSettings = settingBuilder.build();

                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                        bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilter, scanSettings, scanCallbackNew);
                    }
                }
            }
        }
    }

    /**
     * Stops the scan that onOpen starts on API 26 and later; finish_scanning calls it for both
     * scan kinds.
     */
    public void onClose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallbackNew);
            }
        }
    }

    /**
     * Uses the older startLeScan API with mLeScanCallback. With enable true and the adapter off,
     * resetBluetooth blocks first; if the scan cannot start, scanning is finished at once. With
     * enable false it only finishes scanning.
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
     * Stops the legacy scan while the adapter is on, then the newer scan through onClose, so
     * callers need not know which scan is running.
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
     * Blocks the calling thread. It makes up to 10 disable calls 200 ms apart while the adapter is
     * on, then up to 10 enable calls 200 ms apart while it is off, then waits a fixed 3 s, so at
     * worst about 7 s.
     */
    public void resetBluetooth() {
        Log.d(TAG, "resetBluetooth");
        if (bluetoothAdapter == null) {
            return;
        }

        int disableCount = 0;
        int enableCount = 0;

        while (bluetoothAdapter.isEnabled()) {
            disableCount++;
            if (disableCount > 10) {
                break;
            }
            SystemClock.sleep(200);
            Log.e(TAG, "resetBluetooth _ble_adapter.disable");
            bluetoothAdapter.disable();
        }

        while (!bluetoothAdapter.isEnabled()) {
            enableCount++;
            if (enableCount > 10) {
                break;
            }
            SystemClock.sleep(200);
            Log.e(TAG, "resetBluetooth _ble_adapter.enable");
            bluetoothAdapter.enable();
        }

        SystemClock.sleep(3000);
    }

    /**
     * Builds both scan callbacks. Each reacts only to the target address: it stops scanning and
     * connects to the device it found. The newer callback is built once and kept.
     */
    private void initBleCallback() {
        Log.e(TAG, "initBleCallback");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String name = device.getName();
                    String mac = device.getAddress();

                    if (TextUtils.equals(targetDevice.getDevice().getAddress(), mac)) {
                        Log.e(TAG, "find! " + mac + ", " + name);
                        finish_scanning();
                        prepareConnectDevice(device);
                    }
                }
            };
        }

        if (scanCallbackNew == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanCallbackNew = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        Log.d(TAG, "onScanResult: name: " + result.getDevice().getName() + ", address: " + result.getDevice().getAddress() + ", rssi: " + result.getRssi() + ", scanRecord: " + result.getScanRecord());

                        String mac = result.getDevice().getAddress();

                        if (TextUtils.equals(targetDevice.getDevice().getAddress(), mac)) {
                            finish_scanning();
                            prepareConnectDevice(result.getDevice());
                        }
                    }

                    // The overrides from here on only call the base class.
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
                    public boolean equals(Object o) {
                        return super.equals(o);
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
     * Clears download state before a new connection: queued files, packet map, packet index list,
     * file index, retries and state. It leaves the GATT link, the characteristics and isConnect as
     * they are.
     */
    void reset() {
        _fis = null;
        _hash.clear();
        _ridary.clear();
        _c_read_f_idx = -1;
        _retry_file_read_num = 0;
        currentState = STATE_NOT_CONNECTED;
    }

    /**
     * Shows the loading overlay, resets the read state, saves the address as the temporary connect
     * address, then connects, asking for the LE transport on API 23 and later. The gatt object is
     * stored later, by onConnectionStateChange. Consts.autoConnect decides whether Android waits
     * for the device to appear.
     */
    private void prepareConnectDevice(BluetoothDevice device) {
        Log.e(TAG, "prepareConnectDevice>> " + device);
        layoutLoading.setVisibility(View.VISIBLE);
        Log.e(TAG, "layoutLoading on2");
        reset();

        if (device != null) {
            mwPref.tempConnectAddress(device.getAddress());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                device.connectGatt(mContext, Consts.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                device.connectGatt(mContext, Consts.autoConnect, gattCallback);
            }
        }
    }

    /**
     * Implements callback methods for GATT events that the app cares about. For example,
     * connection change and services discovered.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // A successful connect stores the gatt and starts service discovery. A clean disconnect
        // closes the gatt passed in. Any error or other state closes both that gatt and the stored
        // one and clears the field. The last two cases mark the device disconnected and refresh
        // the status.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status: " + status + ", newState: " + newState);

            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                Log.d(TAG, "call _c_gatt.discoverServices()");
                // Attempts to discover services after successful connection.

                bluetoothGatt = gatt;
                // The result arrives in onServicesDiscovered, and the stored bluetoothGatt is the
                // object every later write and close uses.
                bluetoothGatt.discoverServices();

            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                Log.i(TAG, "Disconnected from GATT server.");

                isConnect = false;
                updateDeviceStatus();
            } else {
                gatt.close();

                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }

                bluetoothGatt = null;

                isConnect = false;
                updateDeviceStatus();
            }
        }

        // Returns without action when the service or its characteristics are missing. It keeps
        // three characteristics found by UUID, then starts the descriptor walk on the first
        // characteristic in the list: local notification on, first descriptor written. Each write
        // completion calls setNextDescriptor, so one descriptor write is pending at a time.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Log.i(TAG, "onServicesDiscovered");

            BluetoothGattService gattService_s_mywatch = gatt.getService(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH);

            if (gattService_s_mywatch == null) {
                return;
            }

            //get the mywatch characteristic from the service
            _bcs = gattService_s_mywatch.getCharacteristics();
            if (_bcs == null || _bcs.size() <= 0) return;

            BluetoothGattCharacteristic bc = null;
            for (int i = 0; i < _bcs.size(); i++) {
                bc = _bcs.get(i);
                if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002.equals(bc.getUuid())) {
                    _bc02 = bc;
                } else if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003.equals(bc.getUuid())) {
                    _bc03 = bc;
                } else if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0004.equals(bc.getUuid())) {
                    _bc04 = bc;
                }
            }
            // The walk starts at index 0 of _bcs, whichever characteristic that is.
            _bc_idx = 0;
            bc = _bcs.get(_bc_idx);

            _bds = bc.getDescriptors();
            _bd_idx = 0;

            int properties = bc.getProperties();

            // Example: a characteristic with PROPERTY_NOTIFY gets the notification value; one with
            // only indicate, or neither, gets the indication value.
            _d_s_val = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

            BluetoothGattDescriptor d = _bds.get(_bd_idx++);
            d.setValue(_d_s_val);
            bluetoothGatt.setCharacteristicNotification(bc, true);

            bluetoothGatt.writeDescriptor(d);
            Log.d(TAG, "writeDescriptor");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // Only logs the write result; the next command is driven by replies, not by write
        // completions.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicWrite uuid: " + characteristic.getUuid() + ", status: " + status + ", value: " + Consts.byteArrayToHexString(data));
        }

        // Runs on the GATT callback thread for each notification or indication. data[0] is read as
        // an unsigned command byte and currentState picks the parser. An empty value is dropped.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if (data == null || data.length == 0) {
                Log.e(TAG, "onCharacteristicChanged empty value");
                return;
            }
            int cmd = Consts.unsignedToBytes(data[0]);
            int data_length = data.length;
            Log.e(TAG, "onCharacteristicChanged cmd: " + cmd + ", len: " + data_length + ", value: " + Consts.byteArrayToHexString(data));

            switch (currentState) {
                case STATE_READ_LOG:
                    // Appends the raw reply to the record buffer. The record count is the position
                    // divided by 18, e.g. 54 bytes give 3.
                    if (data.length <= _info_buf.remaining()) {
                        _info_buf.put(data);
                    } else {
                        Log.e(TAG, "error! file info exceeds buffer >> " + data.length);
                    }
                    int file_num = _info_buf.position() / FILE_INFO_SIZE;
                    Log.e(TAG, "file_num: " + file_num);

                    // On a characteristic that supports indicate, each reply in this state goes
                    // through parseFileInfo; otherwise replies only accumulate.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        parseFileInfo(characteristic);
                    }
                    break;
                case STATE_READ_LOG_DATA:
                    if (_fis != null) {
                        // fi is null while the index is -1 or past the list; such a reply is
                        // logged and dropped.
                        MyWatchGattAttributes.FileInfo fi = (_c_read_f_idx >= 0 && _c_read_f_idx < _fis.size())
                                ? _fis.get(_c_read_f_idx) : null;
                        if (fi != null) {
                            try {
                                ByteBuffer bb = null;
                                int payload_size = 0;
                                int packet_cnt = 0;

                                boolean last_block = false;
                                int hash_size = _hash.size();

                                // The first byte is the packet's index within the block, read as 0
                                // to 255.
                                int nLastPacket = unsignedByteToInt(data[0]);
                                Log.e(TAG, "nLastPacket>> " + nLastPacket);

                                // A block normally has 256 packets; the last block of a file needs
                                // only last_packet_num. Example: with 256 needed the last index is
                                // 255, and on a last block of 10 packets it is 9.
                                int INT_PACKET = 256;
                                int nNeedPacketSize = INT_PACKET;

                                if (fi._c_blk_read >= fi.blk_num - 1) {
                                    nNeedPacketSize = fi.last_packet_num;
                                }

                                // A packet is stored as a middle packet unless the characteristic
                                // supports indicate, or the map already holds the rest of the
                                // block and this packet carries the last index. Only the other
                                // branch writes a block to the file; it stores that last packet
                                // first, so the block is written as soon as it is complete.
                                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) <= 0
                                        && (!(hash_size >= nNeedPacketSize - 1 && nLastPacket == nNeedPacketSize - 1))
                                        ) {
                                    //middle packet:
                                    Log.d("BLE_debug", "2");
                                    // The payload is the reply minus its index byte. A payload
                                    // larger than PACKET_SIZE, or than the space left in
                                    // _info_buf, is dropped, so that index stays missing from the
                                    // map.
                                    if (data.length - 1 > MyWatchGattAttributes.PACKET_SIZE || data.length - 1 > _info_buf.remaining()) {
                                        Log.e(TAG, "error! packet size >> " + data.length);
                                    } else {
                                        _info_buf.put(data, 1, data.length - 1);

                                        bb = ByteBuffer.allocate(MyWatchGattAttributes.PACKET_SIZE);
                                        bb.put(data, 1, data.length - 1);
                                        int key = unsignedByteToInt(data[0]);

                                        Log.d(TAG, "_hash.put>> " + key + ", " + Consts.byteArrayToHexString(bb.array()));
                                        _hash.put(key, bb);
                                    }
                                } else {
                                    Log.d("BLE_debug", "1");
                                    // When the characteristic supports indicate, nothing is stored
                                    // here and the block is built only from packets the map
                                    // already holds.
                                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) <= 0) {
                                        bb = ByteBuffer.allocate(MyWatchGattAttributes.PACKET_SIZE);
                                        bb.put(data, 1, data.length - 1);
                                        _hash.put(nLastPacket, bb);
                                    }

                                    // The byte count added to _cur_read_size: last_blk_size for
                                    // the last block, BLOCK_SIZE for any other.
                                    int blk_size = 0;

                                    if (fi._c_blk_read >= fi.blk_num - 1) {
                                        blk_size = fi.last_blk_size;
                                        last_block = true;
                                    } else {
                                        blk_size = MyWatchGattAttributes.BLOCK_SIZE;
                                    }

                                    packet_cnt = _hash.size();
                                    payload_size = 0;
                                    Log.d(TAG, "fi._c_blk_read: " + fi._c_blk_read);
                                    Log.d(TAG, "fi.blk_num: " + fi.blk_num);

                                    if (fi._c_blk_read >= fi.blk_num - 1) {
                                        nNeedPacketSize = fi.last_packet_num;
                                        last_block = true;
                                    }

                                    Log.d(TAG, "last_block: " + last_block);
                                    Log.d(TAG, "bufsize: " + packet_cnt);
                                    Log.d(TAG, "nedsize: " + nNeedPacketSize);

                                    // Example: with 256 needed and keys 0 to 254 stored, the
                                    // packet with index 255 makes 256 entries and the block is
                                    // written. With fewer entries nothing is written and the next
                                    // packet is awaited.
                                    if (packet_cnt >= nNeedPacketSize) {
                                        // The block is complete, so the response watchdog stops.
                                        stopTimer("read done. L:1168");

                                        _cur_read_size += blk_size;

                                        ByteBuffer temp = ByteBuffer.allocate(MyWatchGattAttributes.BLOCK_SIZE);

                                        int total_size = 0;

                                        packet_cnt = _hash.size();
                                        // Copies packets in index order 0, 1, 2 and so on. A
                                        // missing index or a full BLOCK_SIZE buffer stops the
                                        // copy, and only what was gathered up to then is written.
                                        for (int i = 0; i < packet_cnt && i < nNeedPacketSize; i++) {
                                            bb = _hash.get(i);
                                            if (bb == null || temp.remaining() < bb.capacity()) {
                                                Log.e(TAG, "error! packet missing or block full >> " + i);
                                                break;
                                            }
                                            // Each packet goes in as its whole PACKET_SIZE array
                                            // while total_size adds only its filled bytes; the
                                            // file receives the first total_size bytes of temp.
                                            payload_size = bb.position();
                                            total_size += payload_size;
                                            temp.put(bb.array());
                                            bb.clear();
                                        }

                                        fi._output_file_stream.write(temp.array(), 0, total_size);
                                        temp.clear();

                                        //reset
                                        _hash.clear();
                                        // After the write the next block starts fresh. On the last
                                        // block the stream is also closed, the file is marked
                                        // finished for createTrainingRecord and the file index
                                        // moves on.
                                        _retry_file_read_num = 0;
                                        fi._c_blk_read++;
                                        fi._output_file_stream.flush();
                                        if (last_block) {
                                            fi._output_file_stream.close();
                                            fi._read_finished = true;
                                            _c_read_f_idx++;
                                            Log.d("BLE_debug", "file path : " + fi._output_file.getPath());
                                        }

                                        // The 500 ms sleep holds the GATT callback thread before
                                        // the next request. readFileData then asks for the next
                                        // block or the next file, or ends the download.
                                        _info_buf.clear();
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        readFileData(_c_read_f_idx);
                                    } else {
                                        Log.d(TAG, "ndummy = 1");
                                    }
                                }
                            } catch (IOException e) {
                                // An IOException from the file is printed and no next request is
                                // sent for this reply, so only the watchdog can resume the chain.
                                e.printStackTrace();
                            }
                        } else {
                            Log.e(TAG, "error! fi null >> " + _c_read_f_idx);
                        }
                    } else {
                        Log.e(TAG, "error! _fis null");
                    }
                    break;
                case STATE_SETTING:
                    // read config response
                    if (cmd == 32 && data_length >= 2) {
                        // A reply of exactly two bytes with package number 0 ends the config read
                        // and opens the settings screen. Longer replies add their data when the
                        // type byte is from 2 to 18. Package and type bytes are read as signed
                        // values.
                        if (settingConfig == null) {
                            settingConfig = new WatchSettingConfig();
                        }
                        int packageNo = data[1];

                        if (data_length == 2 && packageNo == 0x00) {
                            Log.e(TAG, "ST_WATCH_READ_CONFIG finished.");
                            toConfigPage(settingConfig);
                        } else if (data_length > 2) {
                            int type = data[2];
                            Log.e(TAG, "settingConfig type>> " + type);

                            if (type > 1 && type <= 18) {
                                settingConfig.append(data);
                            }
                        }
                    }
                    break;
                case STATE_UPGRADE:
                case STATE_SYNC_EPO:
                case STATE_NOT_CONNECTED:
                default:
                    // firmware version response
                    if (cmd == 35) {
                        // Needs the command byte plus seven. Bytes 1 to 7 become fwVerByte and, as
                        // text, the version that is shown.
                        if (data.length >= 8) {
                            fwVerByte = Arrays.copyOfRange(data, 1, 8);
                            Log.e(TAG, "fwVerByte>> " + Consts.byteArrayToHexString(fwVerByte));
                            String fwS = new String(fwVerByte);
                            updateFirmwareVersion(fwS);
                        }
                    }

                    break;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The walk moves on whatever the write status was.
            Log.i(TAG, "onDescriptorWrite");
            super.onDescriptorWrite(gatt, descriptor, status);
            setNextDescriptor();
        }

        // Writes the next descriptor of the current characteristic. Once that list is used up, it
        // moves to the next characteristic, picks the value from its properties, turns local
        // notification on and writes its first descriptor. When no characteristics are left, the
        // chain ends with the version request.
        void setNextDescriptor() {
            BluetoothGattDescriptor d = null;
            BluetoothGattCharacteristic bc = null;
            boolean isNeedNotify = false;
            if (_bd_idx < _bds.size()) {
                d = _bds.get(_bd_idx++);
            } else {
                _bc_idx++;
                _bd_idx = 0;

                if(_bc_idx < _bcs.size()){
                    bc = _bcs.get(_bc_idx);
                    int properties = bc.getProperties();
                    _d_s_val = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    _bds = bc.getDescriptors();
                    // A characteristic that returns a null or empty descriptor list ends the
                    // chain here, and the version request follows.
                    if (_bds != null && !_bds.isEmpty()) {
                        d = _bds.get(_bd_idx++);
                    }
                    isNeedNotify = true;
                }
            }

            if (d != null) {
                d.setValue(_d_s_val);
                if (isNeedNotify) {
                    bluetoothGatt.setCharacteristicNotification(bc, true);
                }
                bluetoothGatt.writeDescriptor(d);
            } else {
                readFwVersion();
            }
        }
    };

    /**
     * Hands the collected config to the settings screen.
     */
    private void toConfigPage(WatchSettingConfig watchSettingConfig) {
        ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.WATCH_SETTING_CONFIG, true, true, watchSettingConfig);
    }

    /**
     * The version reply ends the setup chain, so the device is marked connected only here.
     * Example: text "ABC0301" gives bundle "ABC" and version "030", which parses as 30; that is
     * above 29, so Consts.newDiveLog is set. Nothing here sets it back to false.
     */
    private void updateFirmwareVersion(String fwS) {
        isConnect = true;
        updateDeviceStatus();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (textViewVerS != null) {
                    if (!TextUtils.isEmpty(fwS)) {
                        textViewVerS.setText(fwS);
                        String bundle = fwS.substring(0, 3);
                        String version = fwS.substring(3, 6);
                        Log.e(TAG, "bundle: " + bundle + ", fwVer: " + version);
                        targetDevice.setBundle(bundle);
                        targetDevice.setFwVer(version);

                        if (Integer.parseInt(version) > 29) {
                            Consts.newDiveLog = true;
                        } else {
                            Log.e(TAG, "dive log old");
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the version request on _bc02. Its reply is recognized in onCharacteristicChanged in
     * any state except read log, read data and setting.
     */
    private void readFwVersion() {
        if (bluetoothGatt != null) {
            if (_bc02 != null) {
                ByteArrayOutputStream command = new ByteArrayOutputStream();
                try {
                    // request firmware version
                    command.write(new byte[]{(byte) 35});
                } catch (IOException e) {
                    e.printStackTrace();
                }
                writeCommand(command.toByteArray(), bluetoothGatt, _bc02);
            } else {
                Log.e(TAG, "_bc02 null");
            }
        } else {
            Log.e(TAG, "bluetoothGatt null");
        }
    }

    /**
     * Sets STATE_READ_LOG before writing so the file-list replies are collected. The request is
     * command 56, a zero byte, then Consts.genFileNameNew("/DIVELOG", 16).
     */
    private void readLog() {
        currentState = STATE_READ_LOG;
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        try {
            // request file list
            command.write(new byte[]{(byte) 56});
            command.write(new byte[]{(byte) 0});
            command.write(Consts.genFileNameNew("/DIVELOG", 16));
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeCommand(command.toByteArray(), bluetoothGatt, _bc02);
    }

    /**
     * Requests one block of file idx and sets STATE_READ_LOG_DATA. A null list, or an idx past it,
     * ends the whole download through disconnect. The output file is opened on block 0 only; a
     * FileNotFoundException is printed and the request still goes out.
     */
    private void readFileData(int idx) {
        Log.e(TAG, "readFileData>> " + idx);
        if (_fis == null || idx >= _fis.size()) {
            Log.e(TAG, "read bin file finished");
            disconnect();
            return;
        }

        MyWatchGattAttributes.FileInfo fi = _fis.get(idx);
        // fi.idx is the record's position in the file-list reply, set in parseFileInfo, not the
        // record's own index bytes.
        int fileIdx = fi.idx;
        int blockIndex = fi._c_blk_read;
        int packetNumber = 0;

        if (fi._c_blk_read == 0) {
            try {
                if (fi._output_file_stream == null) {
                    String file_name = fi.file_utc + ".mwb";
                    fi._output_file = new File(mwPref.getBinSubFolder(), file_name);
                    Log.i(TAG, "file path : " + fi._output_file.getPath());
                    fi._output_file_stream = new FileOutputStream(fi._output_file);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // packetNumber stays 0 except on the last block of a file with more than one block,
            // where it is that block's packet count. Example: with blk_num 3, the request for
            // block 2 sends last_packet_num.
            if (fi._c_blk_read == fi.blk_num - 1) {
                packetNumber = fi.last_packet_num;
            }
        }

        currentState = STATE_READ_LOG_DATA;

        ByteArrayOutputStream command = new ByteArrayOutputStream();
        try {
            // request file block
            command.write(new byte[]{(byte) 57});
            // Two bytes for the file index and two for the block index, as produced by
            // Consts.byteDataInt.
            command.write(Consts.byteDataInt(fileIdx, 2));
            command.write(Consts.byteDataInt(blockIndex, 2));
            command.write(new byte[]{(byte) packetNumber});

            Log.e(TAG, "readFileData readFileIdx: " + fileIdx + ", blockIndex: " + blockIndex + ", packetNumber: " + packetNumber);
            command.write(Consts.genFileNameNew("/DIVELOG", 14));
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeCommand(command.toByteArray(), bluetoothGatt, _bc02);
    }

    /**
     * Sets STATE_SETTING before sending; replies go into settingConfig until the closing two-byte
     * package arrives.
     */
    private void readConfig() {
        currentState = STATE_SETTING;
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        try {
            // request watch config
            command.write(new byte[]{(byte) 32});
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeCommand(command.toByteArray(), bluetoothGatt, _bc02);
    }

    /**
     * Returns false without writing when either object is null. A command whose first byte is not
     * 48 first waits 50 ms and switches to write with response. The result only tells whether
     * Android accepted the write, not whether the device answered, and the callers here ignore it.
     */
    private boolean writeCommand(byte[] command, BluetoothGatt gatt, BluetoothGattCharacteristic chara) {
        Log.e(TAG, "writeCommand " + Consts.byteArrayToHexString(command));
        if (gatt == null) {
            Log.e(TAG, "Gatt error! check gatt");
            return false;
        }
        if (chara == null) {
            Log.e(TAG, "Gatt error! check characteristic");
            return false;
        }
        if (command[0] != 48) {
            SystemClock.sleep(50);
            chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        boolean isValueSet = chara.setValue(command);
        Log.e(TAG, "setValue>> " + isValueSet);
        boolean result = gatt.writeCharacteristic(chara);
        Log.e(TAG, "writeCharacteristic>> " + result);

        return result;
    }

    /**
     * Cancels any running upgrade timer and starts a new daemon timer, first tick after 1 s and
     * then once a second, so repeated calls never stack timers.
     */
    private void startTimerUpgradeProgress() {
        Log.e(TAG, "startTimerUpgradeProgress");
        if (timerUpgrade != null) {
            timerUpgrade.cancel();
            timerUpgrade = null;
        }

        if (timerUpgrade == null) {
            timerUpgrade = new Timer(true);
            timerUpgrade.schedule(new upgradeTask(), 1000, 1000);
        }
    }

    /**
     * Same scheme for EPO sync. Every progress timer runs upgradeTask, and updateProgress chooses
     * the service by currentState.
     */
    private void startTimerEpoProgress() {
        Log.e(TAG, "startTimerEpoProgress");
        if (timerEpo != null) {
            timerEpo.cancel();
            timerEpo = null;
        }

        if (timerEpo == null) {
            timerEpo = new Timer(true);
            timerEpo.schedule(new upgradeTask(), 1000, 1000);
        }
    }

    /**
     * Hides the progress layout even when no timer was running.
     */
    private void stopTimerEpo() {
        if (timerEpo != null) {
            timerEpo.cancel();
            timerEpo = null;
        }
        layoutProgress.setVisibility(View.GONE);
    }

    /**
     * Same scheme for the log-reading progress timer.
     */
    private void startTimerReadLogProgress() {
        Log.e(TAG, "startTimerUpgradeProgress");
        if (timerReadLog != null) {
            timerReadLog.cancel();
            timerReadLog = null;
        }

        if (timerReadLog == null) {
            timerReadLog = new Timer(true);
            timerReadLog.schedule(new upgradeTask(), 1000, 1000);
        }
    }

    private void stopUpgradeTime() {
        if (timerUpgrade != null) {
            timerUpgrade.cancel();
            timerUpgrade = null;
        }
        layoutProgress.setVisibility(View.GONE);
    }

    private void stopReadLogTime() {
        if (timerReadLog != null) {
            timerReadLog.cancel();
            timerReadLog = null;
        }
        layoutProgress.setVisibility(View.GONE);
    }

    /**
     * Runs on the main looper. It shows the progress layout, takes the label from currentState,
     * and reads the percent from the EPO service in STATE_SYNC_EPO and from the OTA service
     * otherwise. At 100 or more it stops that timer and returns without drawing. While the service
     * is still null the bar shows 0.
     */
    private void updateProgress() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                layoutProgress.setVisibility(View.VISIBLE);
                if (progressBar != null) {
                    Integer percent = 0;
                    String msg = "韌體更新: ";
                    switch (currentState) {
                        // Settings, upgrade and any unlisted state keep the default label.
                        case STATE_READ_LOG:
                            msg = "下載日誌: ";
                            break;
                        case STATE_SETTING:

                            break;
                        case STATE_UPGRADE:
                            break;
                        case STATE_SYNC_EPO:
                            msg = mContext.getString(R.string.item_update_epo);
                            break;
                    }

                    if (currentState == STATE_SYNC_EPO) {
                        if (epoService == null) {
                            epoService = Consts.epoService;
                        }

                        if (epoService != null) {
                            percent = epoService.getSyncPercent();
                            if (percent >= 100) {
                                stopTimerEpo();

                                return;
                            }
                        }
                    } else {
                        if (otaService == null) {
                            otaService = Consts.otaService;
                        }

                        if (otaService != null) {
                            percent = otaService.getUpgradePercent();

                            if (percent >= 100) {
                                stopUpgradeTime();

                                return;
                            }
                        }
                    }

                    updateProgressV(msg, percent);
                }
            }
        });
    }

    /**
     * Runs on the timer thread and hands runnableUpgrade to the activity's UI handler; when that
     * handler is null the tick is skipped.
     */
    public class upgradeTask extends TimerTask {
        @Override
        public void run() {
            if (((MWMainActivity) mContext).getUIHandler() != null) {
                ((MWMainActivity) mContext).getUIHandler().post(runnableUpgrade);
            }
        }
    }

    /**
     * Resets the tick count and starts the watchdog only when none is running, so a second call
     * just restarts the count. Ticks come 1 s after the call and then once a second.
     */
    private void startTimer(String from) {
        Log.e(TAG, "DebugTime startTimer from: " + from);
        _nTimerCnt = 0;
        if (_timer == null) {
            _timer = new Timer(true);
            _timer.schedule(new updateTimeTask(), 1000, 1000);
        }
    }

    private void stopTimer(String from) {
        Log.e(TAG, "DebugTime stopTimer from: " + from);
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * Runs on the timer thread. Example: the sixth tick, about 6 s without a finished block, sets
     * the count back to 0 and calls overTimeNoResponse; while the timer runs it fires again about
     * 6 s later.
     */
    public class updateTimeTask extends TimerTask {
        @Override
        public void run() {
            _nTimerCnt++;
            Log.e(TAG, "updateTimeTask _nTimerCnt: " + _nTimerCnt);
            if (_nTimerCnt > 5) {
                _nTimerCnt = 0;
                overTimeNoResponse();
            }
        }
    }

    /**
     * Acts only in STATE_READ_LOG. While files remain and the retry count is 8 or less, it resends
     * the current block request, up to nine times. After that it skips to the next file, or ends
     * the download once the index is past the list.
     */
    private void overTimeNoResponse() {
        Log.e(TAG, "overTimeNoResponse");
        if (currentState == STATE_READ_LOG) {
            if (_fis != null && _fis.size() > 0 && _c_read_f_idx < _fis.size()) {
                if (_retry_file_read_num <= 8) {
                    _retry_file_read_num++;
                    _info_buf.clear();
                    readFileData(_c_read_f_idx);
                    return;
                }
            }

            Log.e(TAG, "_c_read_f_idx: " + _c_read_f_idx + ", _fis.size(): " + _fis.size());
            if (_c_read_f_idx < _fis.size()) {
                // The index may reach _fis.size(), and readFileData then ends the download.
                _c_read_f_idx++;
                _retry_file_read_num = 0;
                _info_buf.clear();
                readFileData(_c_read_f_idx);
            } else {
                disconnect();
            }
        }
    }

    /**
     * Ends a download: stops the watchdog, closes the link, then converts the finished files.
     */
    public void disconnect() {
        stopTimer("disconnect");
        checkDisconnect("disconnect");
        createTrainingRecord();
    }

    /**
     * For each file marked finished, it reads the saved .mwb file with MwBinReader, writes a GPX
     * track at a path built from the file's start time and hands non-empty GPX text to
     * prepareCreateTrainingRecord. Failures are only logged. Clearing _fis at the end makes a
     * later readFileData end at once.
     */
    void createTrainingRecord() {
        String _output_file_path = "";
        String gpx_path = "";
        String gpx_content = "";
        MwBinReader mWB = null;

        if (_fis != null && _fis.size() > 0) {
            for (int i = 0; i < _fis.size(); i++) {
                MyWatchGattAttributes.FileInfo fi = _fis.get(i);
                if (fi._read_finished) {
                    _output_file_path = mwPref.getBinSubFolder() + File.separator + fi.file_utc + ".mwb";
                    mWB = new MwBinReader();
                    mWB.setContext(mContext);
                    Log.e(TAG, "output_file_path: " + _output_file_path);
                    if (!mWB.readFile(_output_file_path)) {
                        //gpx xml
                        long l_utc = Long.parseLong(fi.file_utc, 16);
                        // file_utc is hexadecimal text, e.g. "0000003C" parses to 60.
                        gpx_path = mwPref.newTrackGPXPath(l_utc);
                        Log.e(TAG, "l_utc: " + l_utc);
                        Log.e(TAG, "gpx_path: " + gpx_path);

                        if (mWB.writeGPx(gpx_path)) {
                            gpx_content = mWB.getGpxContent();
                            if (!TextUtils.isEmpty(gpx_content)) {
                                prepareCreateTrainingRecord(gpx_content, _output_file_path);
                            }
                        } else {
                            Log.e(TAG, "    >> error! writeGPx");
                        }
                    } else {
                        Log.e(TAG, "    >> error! readFile");
                    }
                }
            }
        }
        _fis = null;
    }

    private void prepareCreateTrainingRecord(String gpx_content, String _output_file_path) {
        //create trid!
        CreateTRByGpxTask ts = new CreateTRByGpxTask(mContext, gpx_content, _output_file_path);
        // Runs once per converted file. Each success reveals the logs link, and each finish,
        // success or not, enables the buttons again.
        ts.setTaskCallback(new CreateTRByGpxTask.TaskCallback() {
            @Override
            public void onFinish(boolean result) {
                Log.e(TAG, "result: " + result);
                if (result) {
                    Log.e(TAG, "Done");
                    showLogs();
                }

                refreshFunction(true, "prepareCreateTrainingRecord");
            }
        });
        ts.execute();
    }

    private void showLogs() {
        // Hides the overlay left by the download and reveals the link to the logs screen.
        layoutLoading.setVisibility(View.GONE);
        layoutToLogs.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the main looper so any thread can call it. It sets clickability and alpha (1 or
     * 0.5) of the download, upgrade and EPO buttons together; the settings button is not changed.
     */
    private void refreshFunction(boolean isEnabled, String from) {
        Log.e(TAG, "refreshFunction>> " + isEnabled + ", from>> " + from);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isEnabled) {
                    textViewDownload.setClickable(true);
                    textViewDownload.setAlpha(1f);

                    textViewUpgrade.setClickable(true);
                    textViewUpgrade.setAlpha(1f);

                    textViewUpdateEpo.setClickable(true);
                    textViewUpdateEpo.setAlpha(1f);
                } else {
                    textViewDownload.setClickable(false);
                    textViewDownload.setAlpha(0.5f);

                    textViewUpgrade.setClickable(false);
                    textViewUpgrade.setAlpha(0.5f);

                    textViewUpdateEpo.setClickable(false);
                    textViewUpdateEpo.setAlpha(0.5f);
                }
            }
        });
    }


    /**
     * Posts to the main looper. A value above 0 also hides the loading overlay, e.g. 0 keeps it
     * and 1 hides it.
     */
    private void updateProgressV(String msg, Integer progress) {
        Log.e(TAG, "updateProgressV " + msg + ", " + progress);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progress > 0) {
                    layoutLoading.setVisibility(View.GONE);
                }
                textViewProgressMsg.setText(msg);
                progressBar.setProgress(progress);
                textViewProgressPercent.setText(String.valueOf(progress) + "%");
            }
        });
    }

    /**
     * Posts to the main looper. It shows the on or off icon, enables or disables the buttons,
     * clears the version text when disconnected and hides the loading overlay in both cases.
     */
    private void updateDeviceStatus() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (isConnect) {
                    imageViewStatus.setImageResource(R.drawable.circle_border_divestory_on);
                    refreshFunction(true, "updateDeviceStatus");
                } else {
                    imageViewStatus.setImageResource(R.drawable.circle_border_divestory_off);
                    textViewVerS.setText("");

                    refreshFunction(false, "updateDeviceStatus");
                }

                layoutLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Example: (byte) 0xFF is -1 as a signed byte and becomes 255.
     */
    static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Splits _info_buf into 18-byte records and keeps files whose size is above 0 and whose start
     * time is later than _last_upload_time; those with at least one block are queued in _fis. It
     * then starts the first block read after 100 ms, or, with nothing queued, enables the buttons
     * and reports the times and counts in an alert.
     */
    private void parseFileInfo(BluetoothGattCharacteristic characteristic) {
        Log.e(TAG, "parseFileInfo");

        int total_file_num = _info_buf.position() / FILE_INFO_SIZE;
        _total_size_to_read = 0;
        _cur_read_size = 0;

        ArrayList<MyWatchGattAttributes.FileInfo> tmp_fis = new ArrayList<>();
        Log.d(TAG, "Total record number: " + total_file_num);
        Log.e(TAG, "_last_upload_time>> " + _last_upload_time);
        int valid_fileinfo_num = 0;

        long file_start_utc = -1;
        long _cur_max_file_start_utc = -1;
        fileInfos = new ArrayList<>();
        for (int i = 0; i < total_file_num; i++) {
            MyWatchGattAttributes.FileInfo fi = new MyWatchGattAttributes.FileInfo();
            fi.idx = i;
            Log.d(TAG, "fi.idx: " + fi.idx + ", file_num: " + total_file_num);
            if (fi.idx <= total_file_num) {
                // Offsets within a record: bytes 0-1 index, 2-9 name, 10-13 size, 14-17 checksum.
                // For example, record 2 covers bytes 36 to 53 of the buffer.
                byte[] bytesIdx = Arrays.copyOfRange(_info_buf.array(), (fi.idx * FILE_INFO_SIZE + 0), (fi.idx * FILE_INFO_SIZE + 2));
                byte[] bytesName = Arrays.copyOfRange(_info_buf.array(), (fi.idx * FILE_INFO_SIZE + 2), (fi.idx * FILE_INFO_SIZE + 10));
                byte[] bytesSize = Arrays.copyOfRange(_info_buf.array(), (fi.idx * FILE_INFO_SIZE + 10), (fi.idx * FILE_INFO_SIZE + 14));
                byte[] bytesCheckSum = Arrays.copyOfRange(_info_buf.array(), (fi.idx * FILE_INFO_SIZE + 14), (fi.idx * FILE_INFO_SIZE + 18));

                Log.d(TAG, "bytesIdx>> " + Consts.byteArrayToHexString(bytesIdx));
                Log.d(TAG, "bytesName>> " + Consts.byteArrayToHexString(bytesName));
                Log.d(TAG, "bytesSize>> " + Consts.byteArrayToHexString(bytesSize));
                Log.d(TAG, "bytesChecksum>> " + Consts.byteArrayToHexString(bytesCheckSum));

                // A size of 0 skips the record entirely, so it counts neither as newest nor as
                // new.
                fi.file_size = Consts.byte2Int(bytesSize, 0, 4);
                if (fi.file_size > 0) {
                    // The eight name bytes are appended to file_utc as characters and then parsed
                    // as hexadecimal; text that is not hex throws NumberFormatException here.
                    for (int j = 0; j < 8; j++) {
                        fi.file_utc += (char) (bytesName[j] & 0xff);
                    }

                    file_start_utc = Long.parseLong(fi.file_utc, 16);
                    Log.e(TAG, "fi.file_utc>> " + file_start_utc);

                    // Tracks the newest start time over all non-empty records, new or not, for the
                    // message shown when nothing is queued; it stays -1 when there are none.
                    if(file_start_utc > _cur_max_file_start_utc){
                        _cur_max_file_start_utc = file_start_utc;
                    }

                    if (file_start_utc > _last_upload_time) {
                        Log.d(TAG, "fi.file_size: " + fi.file_size);

                        Log.d(TAG, "fileInfos.add");
                        fileInfos.add(fi);

                        fi.calc();
                        Log.e(TAG, "fi.blk_num>> " + fi.blk_num);

                        if (fi.blk_num > 0) {
                            tmp_fis.add(fi);
                            valid_fileinfo_num++;
                            _total_size_to_read += fi.file_size;
                        }
                    }
                }
            }
        }
        // Cleared so the same buffer can take packet payloads during the block reads.
        _info_buf.clear();

        Log.e(TAG, "fis.size>> " + tmp_fis.size());
        if (tmp_fis.size() > 0) {
            _fis = tmp_fis;
            _c_read_f_idx = 0;
            try {
                // The 100 ms pause runs on the GATT callback thread before the first block
                // request.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            readFileData(_c_read_f_idx);
        } else {
            refreshFunction(true, "parseFileInfo");

            String msg = "";
            msg += mContext.getString(R.string.otg_no_newest_data);
            msg += String.format(mContext.getString(R.string.last_upload_time_from_server), Consts.getDateFormatWithType(_last_upload_time, 1));
            // This alert is shown when no newer file is found. It includes the server's last
            // upload time, the latest log's start time and both file counts.
            msg += String.format(mContext.getString(R.string.last_record_time_total_need_update), Consts.getDateFormatWithType(_cur_max_file_start_utc, 1), total_file_num, valid_fileinfo_num);

            // Goes through showAlert, so its OK refreshes the status and hides the loading
            // overlay.
            showAlert("", msg);
        }
    }
}
