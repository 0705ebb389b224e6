/*
 * Shows a watch's settings in a list, collects the user's edits and sends each one to the watch as
 * a small command packet. The list is built from the config passed to newInstance, and each edit
 * reported by the adapter is merged into modifyConfigs by type. When the update button is pressed,
 * prepareUpdate turns every stored edit into a packet and hands it to MyWatchService. While the
 * fragment is resumed, a broadcast receiver pushes fresh setting bytes into the adapter. On pause
 * it disconnects the service and broadcasts PREF_WATCH_SERVICE_DESTROY.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.AdapterSettingConfig;
import com.miviria.divestory.datas.WatchSettingConfig;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.services.MyWatchService;
import com.miviria.divestory.utils.consts.Consts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class WatchSettingFragment extends MWFragment {
    private final static String TAG = WatchSettingFragment.class.getSimpleName();

    private Context mContext;

    /**
     * Assigned only by newInstance with a non-null config; if it stays null, initViews builds no
     * list and leaves the update button without a listener.
     */
    private WatchSettingConfig settingConfig;

    private RecyclerView recyclerView;
    private Button buttonUpdate;

    private AdapterSettingConfig adapterSettingConfig;

    private BroadcastReceiver receiverRefresh = null;
    /**
     * Guards against registering the receiver twice on repeated onResume calls and against
     * unregistering a receiver that was never registered.
     */
    private boolean isRegisterReceiverRefresh = false;

    private MyWatchService myWatchService = null;

    /**
     * Pending edits, created on the first edit, holding at most one record per config type; later
     * edits of the same type overwrite the value.
     */
    private ArrayList<WatchSettingConfig> modifyConfigs = null;

    public static WatchSettingFragment newInstance(WatchSettingConfig config) {
        WatchSettingFragment frag = new WatchSettingFragment();
        if (config != null) frag.settingConfig = config;
        return frag;
    }

    @Override
    public int msgId() {
        return 598071;
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_watch_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findViews(view);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity) getActivity()).addFrag(this);

        // The service object is fetched once and then reused across later resumes.
        if (myWatchService == null) myWatchService = MyWatchService.getServiceObject();

        initReceiverServiceDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity) getActivity()).removeFrag(this);

        // Each pause drops the watch connection and announces the service shutdown, even when the
        // user only leaves briefly.
        if (myWatchService != null) {
            Log.e(TAG, "onPause myWatchService.disconnect");
            myWatchService.disconnect();
        }

        sendBroadcastRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");

        // Unregistering here rather than in onPause keeps the receiver alive across pause/resume
        // cycles, which matches the one-time registration in initReceiverServiceDestroy.
        unregisterReceiverRefresh();
    }

    private void initReceiverServiceDestroy() {
        // the receiver stays registered until onDestroy, so register it only once
        if (isRegisterReceiverRefresh) return;

        receiverRefresh = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action != null && action.equals("PREF_WATCH_SETTING_REFRESH")) {
                    // The setting bytes are read from an extra keyed by the action string itself;
                    // a broadcast that arrives before the adapter exists is ignored.
                    if (adapterSettingConfig != null)
                        adapterSettingConfig.updateSetting(intent.getByteArrayExtra(action));
                }
            }
        };
        registerReceiverRefresh();
    }

    private void registerReceiverRefresh() {
        IntentFilter filter = new IntentFilter("PREF_WATCH_SETTING_REFRESH");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within this app.
        ContextCompat.registerReceiver(mContext, receiverRefresh, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        isRegisterReceiverRefresh = true;
    }

    private void unregisterReceiverRefresh() {
        if (isRegisterReceiverRefresh) {
            mContext.unregisterReceiver(receiverRefresh);
            isRegisterReceiverRefresh = false;
        }
    }

    private void sendBroadcastRefresh() {
        Intent intent = new Intent();
        intent.setAction("PREF_WATCH_SERVICE_DESTROY");
        // Goes through LocalBroadcastManager, so only receivers registered with that manager in
        // this process see it, not the context-registered receiver above.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void findViews(View v) {
        recyclerView  = v.findViewById(R.id.fragWatchSetting_recycle);
        buttonUpdate = v.findViewById(R.id.fragWatchSetting_update);
    }

    private void initViews() {
        if (settingConfig != null) {
            recyclerView.setHasFixedSize(true);

            adapterSettingConfig = new AdapterSettingConfig(mContext, settingConfig.getConfigs());

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(adapterSettingConfig);

            // Value changes in the list flow into modifyDataHandle, and detail taps flow into
            // toPageDetail.
            adapterSettingConfig.setupAdapterListener(new AdapterSettingConfig.AdapterListener() {
                @Override
                public void onModify(int configGroup, int configType, int value) {
                    modifyDataHandle(configGroup, configType, value);
                }

                @Override
                public void pageDetail(byte[] detailData) {
                    toPageDetail(detailData);
                }
            });

            buttonUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prepareUpdate();
                }
            });
        }
    }

    /**
     * The third byte of detailData selects the target page, so the array needs at least three
     * bytes; the whole array is passed on to the new fragment.
     */
    private void toPageDetail(byte[] detailData) {
        // type 10 has its own auto lap page
        if (detailData[2] == 10) {
            ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.WATCH_SETTING_CONFIG_AUTO_LAP, false, true, detailData);
        } else {
            ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.WATCH_SETTING_CONFIG_DETAIL, false, true, detailData);
        }

    }

    private void modifyDataHandle(int configGroup, int configType, int value) {
        Log.e(TAG, "modifyDataHandle type: " + configType + ", value: " + value);

        if (modifyConfigs == null) modifyConfigs = new ArrayList<>();

        WatchSettingConfig existConfig = null;
        // Records are matched by type alone, so an existing record keeps the group from its first
        // edit.
        for (WatchSettingConfig config : modifyConfigs) {
            if (config.getType() == configType) {
                // Type 3 values are stored scaled by 100, e.g. an input of 25 is stored as 2500
                // and later sent in two bytes.
                if (configType == 3) value = value * 100;
                config.setValue(value);
                existConfig = config;
                break;
            }
        }

        // if not exist, add new record into the 'modifyConfigs'
        if (existConfig == null) {
            WatchSettingConfig modifyConfig = new WatchSettingConfig();
            modifyConfig.setGroup(configGroup);
            modifyConfig.setType(configType);
            if (configType == 3) value = value * 100;
            modifyConfig.setValue(value);

            modifyConfigs.add(modifyConfig);
        }
    }

    /**
     * Each stored edit becomes one packet of head byte, group byte, type byte and then a value
     * field whose width depends on the type. Nothing is sent when there are no edits.
     */
    private void prepareUpdate() {
        if (modifyConfigs != null && modifyConfigs.size() > 0) {
            for (WatchSettingConfig config : modifyConfigs) {
                int group = config.getGroup();
                int type = config.getType();
                // The (byte) cast keeps only the low 8 bits of group and type.
                byte[] groupByte = new byte[] {(byte) group};
                byte[] typeByte = new byte[] {(byte) type};

                ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
                try {
                    // head 0x21
                    writeBuffer.write(new byte[] {0x21});
                    // group
                    writeBuffer.write(groupByte);
                    // type
                    writeBuffer.write(typeByte);

                    // Value widths: types 11–16 carry none, type 2 one byte, type 3 two bytes,
                    // type 8 three single bytes, and every other type four bytes, all produced by
                    // Consts.byteDataInt.
                    switch (type) {
                        // no value bytes
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            break;

                        case 3:
                            writeBuffer.write(Consts.byteDataInt(config.getValue(), 2));
                            break;

                        // birthday, value is year * 10000 + month * 100 + day
                        case 8:
                            int value = config.getValue();
                            // Year is sent as an offset from 1914, and month and day are sent
                            // zero-based. For example, 19900520 gives 76, 4, 19.
                            int year = value / 10000 - 1914;
                            int month = (value % 10000) / 100 - 1;
                            int day = (value % 10000) % 100 - 1;
                            Log.e(TAG, "prepareUpdate CONFIG_BIRTHDAY: " + year + ", " + month + ", " + day);
                            writeBuffer.write(Consts.byteDataInt(year, 1));
                            writeBuffer.write(Consts.byteDataInt(month, 1));
                            writeBuffer.write(Consts.byteDataInt(day, 1));
                            break;

                        case 2:
                            writeBuffer.write(Consts.byteDataInt(config.getValue(), 1));
                            break;

                        default:
                            writeBuffer.write(Consts.byteDataInt(config.getValue(), 4));
                            break;
                    }

                } catch (IOException e) {
                    // ByteArrayOutputStream.write(byte[]) is declared to throw IOException, so the
                    // catch is required; if it did fire, the partly built packet would still be
                    // sent below.
                    e.printStackTrace();
                }

                updateSetting(writeBuffer.toByteArray());

                // The 200 ms pause spaces packets to the watch and blocks the thread running the
                // click handler for that long after every packet.
                SystemClock.sleep(200);
            }
        }
    }

    private void updateSetting(byte[] bytes) {
        Log.e(TAG, "updateSetting: " + Consts.byteArrayToHexString(bytes));

        // With no service object, the packet is only logged and then dropped.
        if (myWatchService != null) myWatchService.writeCommand(bytes);
    }

}
