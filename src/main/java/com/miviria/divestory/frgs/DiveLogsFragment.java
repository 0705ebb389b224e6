/*
 * Shows the signed-in user's dive log summaries as a flat list of year and month rows, opens
 * another screen when a row is tapped, and shows the progress of an EPO sync while it runs.
 * onAttach caches the host activity, preferences and user profile. onViewCreated then finds the
 * views and wires the list, the scan button and the permission receiver. The summary loads in a
 * background task whose callback fills the adapter and hides the loading panel. A shared Timer
 * held in Consts ticks once a second and goes through the activity's UI handler to read the sync
 * percent from Consts.epoService, update the panel and broadcast the value. The permission
 * receiver is registered only between onResume and onPause, and it retries the scan after request
 * 102 is granted.
 */
package com.miviria.divestory.frgs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.RecordSummaryData;
import com.miviria.divestory.datas.RecordSummaryNew;
import com.miviria.divestory.datas.RecordSummaryNewAdapter;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.GetRecordSummaryTask;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.services.SyncEpoService;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;

import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DiveLogsFragment extends MWFragment {
    private static final String TAG = DiveLogsFragment.class.getSimpleName();
    private static final String URL_EPO = "https://dive-vendor.example/2021/12/30/what-is-epo-on-cr-5/";

    MwPref mwPref;
    private UserProfile userProfile;
    /**
     * Stays false everywhere in this class and is copied into every RecordSummaryData built for
     * navigation.
     */
    boolean isPersonal = false;

    private ImageView buttonScan;                   //Scan Device
    private ImageButton buttonEdit;                 //Edit

    private ImageButton buttonSetting;              //Setting
    private ListView listView;
    private LinearLayout layoutLoading;
    private TextView textViewLogEmpty;
    private LinearLayout layoutEpo; // Epo Data
    private TextView textViewProgressPercent;


    private Context mContext;
    private RecordSummaryNewAdapter recordSummaryNewAdapter;
    private PermissionReceiver permissionReceiver;
    private IntentFilter intentFilterPermission;
    private SyncEpoService epoService = null;
    /**
     * Counts progress ticks for the life of this fragment instance and drives the 100-tick give-up
     * rule in updateProgress.
     */
    private int cntEpo = 0;

    public static DiveLogsFragment newInstance() {
        return new DiveLogsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Later code casts mContext to MWMainActivity, so the host activity must be that type.
        mContext = activity;
        mwPref = ((MWMainActivity) getActivity()).getPref();
        // Read once per attach; prepareUserData and loadSummary depend on uid, which must parse as
        // a decimal long.
        userProfile = mwPref.getUserProfile();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_dive_logs, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        initViews();
    }


    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity) getActivity()).addFrag(this);
        // Registered with RECEIVER_NOT_EXPORTED, so only broadcasts from inside the app reach it,
        // and only while the fragment is resumed.
        registerPermissionReceiver();
    }


    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity) getActivity()).removeFrag(this);
        unregisterPermissionReceiver();
    }


    private void findViews(View view) {
        buttonScan = view.findViewById(R.id.fragDiveLogs_scan);
        buttonEdit = view.findViewById(R.id.fragDiveLogs_edit);
        buttonSetting = view.findViewById(R.id.fragDiveLogs_setting);

        listView = view.findViewById(R.id.fragDiveLogs_list);
        layoutLoading = view.findViewById(R.id.fragDiveLogs_loading);
        textViewLogEmpty = view.findViewById(R.id.fragDiveLogs_logEmpty);
        textViewProgressPercent = view.findViewById(R.id.fragDiveLogs_percent);
        layoutEpo = view.findViewById(R.id.fragDiveLogs_layoutEpo);
    }

    private void initViews() {
        // Stays visible until the summary task calls refreshList, whether or not any data came
        // back.
        layoutLoading.setVisibility(View.VISIBLE);
        buttonEdit.setVisibility(View.GONE);
        buttonSetting.setVisibility(View.GONE);

        initReceiver();

        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareScanDevice();
            }
        });
        initList();
        layoutEpo.setVisibility(View.GONE);
        // The timer is static in Consts, so a recreated fragment starts polling only when no timer
        // already exists.
        if (Consts.timerEpo == null)
            startTimerEpoProgress();
        layoutEpo.setOnClickListener((v)->showUrl(URL_EPO));
    }

    private void showUrl(String url) {
        try {
            // Builds a JSON command carrying cmd, auth and url keys and sends it to the app with
            // an "mwapp:" prefix; a JSONException is only printed.
            JSONObject json = new JSONObject();
            json.put("cmd", "webview");
            json.put("auth", "0");
            json.put("url", url);
            UtilsMgr.sendMwAppCmd(mContext, "mwapp:" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void initList() {
        recordSummaryNewAdapter = new RecordSummaryNewAdapter(mContext);
        listView.setAdapter(recordSummaryNewAdapter);
        loadSummary();
        recordSummaryNewAdapter.setAdapterListener(new RecordSummaryNewAdapter.AdapterListener() {
            @Override
            public void onClick(RecordSummaryNew recordSummaryNew) {
                // parseSummaryNew sets type 1 on year rows and 2 on month rows, so taps on year
                // rows fall into case 1 and do nothing; type 0 is never set in this class.
                int type = recordSummaryNew.getSummaryType();
                RecordSummaryData data = prepareUserData(recordSummaryNew);
                Log.e(TAG, "type: " + type + ", " + "_personal_id: " + data._personal_id);
                switch (type) {
                    case 0:
                        // The static flag in Consts decides which of the two detail screens is
                        // opened, and the same data is passed to either.
                        if (Consts.NEW_SUMMARY_INFO)
                            ((MWMainActivity) getActivity()).replaceFragment(FragUtils.FragID.SUMMARY_INFO, false, true, data);
                        else
                            ((MWMainActivity) getActivity()).replaceFragment(FragUtils.FragID.BEST_DOCUMENTARY, false, true, data);
                        break;
                    case 1:

                        break;

                    case 2:
                    default:
                        // Copies into a new object the same fields prepareUserData already filled,
                        // then opens the month selection screen, but only when the context is the
                        // main activity.
                        if (mContext != null && mContext instanceof MWMainActivity) {
                            RecordSummaryData newData = new RecordSummaryData();
                            newData._personal_name = userProfile.name;
                            newData._personal_id = Long.parseLong(userProfile.uid);
                            newData._is_personal = isPersonal;
                            newData._user_profile = userProfile;
                            newData.year = data.year;
                            newData.month = data.month;
                            newData.type = data.type;
                            newData.recordSummary = data.recordSummary;
                            ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.SUMMARY_SELECT, false, true, newData);
                        }
                        break;
                }
            }
        });
    }

    private RecordSummaryData prepareUserData(RecordSummaryNew recordSummaryNew) {
        RecordSummaryData data = new RecordSummaryData();
        // Long.parseLong throws NumberFormatException if uid is null or not numeric, so a tap
        // would fail before any navigation.
        data._personal_id = Long.parseLong(userProfile.uid);
        data._personal_name = userProfile.name;
        data._is_personal = isPersonal;
        data._user_profile = userProfile;
        data.year = recordSummaryNew.getYear();
        data.month = recordSummaryNew.getMonth();
        data.type = recordSummaryNew.getSummaryType();
        data.recordSummary = recordSummaryNew;
        return data;
    }

    private void requestLocationPermission() {
        FragmentTransaction ft = ((MWMainActivity) mContext).getSupportFragmentManager().beginTransaction();
        DialogFragmentRequestLocation dialog = new DialogFragmentRequestLocation();
        // On turnOn the tip count is increased and the scan flow is tried again; cancel leaves
        // everything as it is.
        DialogFragmentRequestLocation.LocationListener listener = new DialogFragmentRequestLocation.LocationListener() {
            @Override
            public void turnOn() {
                mwPref.addTipCount();
                prepareScanDevice();
            }

            @Override
            public void cancel() {

            }
        };
        dialog.setupLocationListener(listener);
        dialog.show(ft, TAG);
    }

    private void prepareScanDevice() {
        // Permission groups are checked in order, 101 then 102; the first one missing is requested
        // and the method returns, and a granted 102 comes back through PermissionReceiver, which
        // calls this method again.
        if (!UtilsMgr.checkPermissions(mContext, 101)) {
            UtilsMgr.requestPermissions(mContext, 101);
            return;
        }
        if (!UtilsMgr.checkPermissions(mContext, 102)) {
            UtilsMgr.requestPermissions(mContext, 102);
            return;
        }
        // Stops the shared progress timer and hides the EPO panel before leaving for the scan
        // screen.
        stopTimerEpo();
        ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.DIVE_SCAN, false, true, null);
    }

    private void initReceiver() {
        Log.e(TAG, "initReceiver");

        intentFilterPermission = new IntentFilter();
        // This action name must match the one the activity uses when it relays permission results.
        intentFilterPermission.addAction("BC_ACTION_PERMISSION");

        permissionReceiver = new PermissionReceiver();
    }

    private void registerPermissionReceiver() {
        Log.e(TAG, "registerPermissionReceiver");
        ContextCompat.registerReceiver(mContext, permissionReceiver, intentFilterPermission, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterPermissionReceiver() {
        Log.e(TAG, "unregisterPermissionReceiver");
        // unregisterReceiver throws if the receiver is not registered; that case is caught and
        // only printed.
        try {
            mContext.unregisterReceiver(permissionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void loadSummary() {
        String uid = userProfile.uid;
        Log.e(TAG, "loadSummary>> " + uid);
        // The task runs in the background with the user's uid; its onFinish result, which may be
        // null, goes to refreshList.
        GetRecordSummaryTask getRecordSummaryTask = new GetRecordSummaryTask(mContext, uid);
        getRecordSummaryTask.setTaskCallback(new GetRecordSummaryTask.TaskCallback() {
            @Override
            public void onFinish(RecordSummaryNew recordSummaryNew) {
                refreshList(recordSummaryNew);
            }
        });
        getRecordSummaryTask.execute();
    }

    private void refreshList(RecordSummaryNew recordSummaryNew) {
        parseSummaryNew(recordSummaryNew);
        layoutLoading.setVisibility(View.GONE);
    }


    /**
     * Flattens the tree into rows with each year followed by its months: two years holding three
     * and one months give six rows, Y1 M M M Y2 M. A null result shows the empty message, while a
     * non-null result with no years hides it and passes an empty list.
     */
    private void parseSummaryNew(RecordSummaryNew recordSummaryNew) {
        if (recordSummaryNew != null) {
            textViewLogEmpty.setVisibility(View.GONE);
            ArrayList<RecordSummaryNew> recordSummaryList = new ArrayList<RecordSummaryNew>();
            if (recordSummaryNew.getSummaryYears() != null && recordSummaryNew.getSummaryYears().size() > 0) {
                for (RecordSummaryNew.RecordSummaryYear summaryYear : recordSummaryNew.getSummaryYears()) {
                    summaryYear.setSummaryType(1);
                    recordSummaryList.add(summaryYear);
                    if (summaryYear.getSummaryMonth() != null && summaryYear.getSummaryMonth().size() > 0) {
                        for (RecordSummaryNew summaryMonth : summaryYear.getSummaryMonth()) {
                            summaryMonth.setSummaryType(2);
                            recordSummaryList.add(summaryMonth);
                        }
                    }
                }
            }
            recordSummaryNewAdapter.add(recordSummaryList, true);
        } else {
            textViewLogEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void startTimerEpoProgress() {
        Log.e(TAG, "startTimerEpoProgress");
        // Clears any running timer before creating a new one, so only one epoProgressTask is
        // scheduled on the shared timer.
        if (Consts.timerEpo != null) {
            Consts.stopTimerEpo();
        }
        if (Consts.timerEpo == null) {
            Consts.createTimerEpo();
            // The first tick comes after 1000 ms and each later tick 1000 ms after the previous
            // one.
            Consts.timerEpo.schedule(new epoProgressTask(), 1000, 1000);
        }
    }


    private void stopTimerEpo() {
        Log.e(TAG, "stopTimerEpo");
        Consts.stopTimerEpo();
        layoutEpo.setVisibility(View.GONE);

    }

    private void updateProgress() {
        // Runs on the main looper, so the counter, the cached service and the view changes are all
        // touched from one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                cntEpo++;
                int percent = 0;
                if (epoService == null) {
                    // The service is picked up from Consts lazily, because it may not exist yet
                    // when polling begins.
                    epoService = Consts.epoService;
                }
                if (epoService != null) {
                    percent = epoService.getSyncPercent();
                    // A percent of 100 or more counts as done: the timer is cancelled and the
                    // panel hidden without a final text update.
                    if(percent >= 100) {
                        stopTimerEpo();
                        return;
                    }
                }
                // Give up once no progress has been reported for 100 ticks
                if(percent == 0 && cntEpo > 100) {
                    // At one tick per second this stops after about 101 seconds with a zero
                    // percent or no service; any percent from 1 to 99 keeps the polling going
                    // whatever the count.
                    stopTimerEpo();
                    return;
                }
                updateProgressV(percent);
            }
        });
    }

    private void updateProgressV(Integer percent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The panel is only ever shown here once the percent is positive; it is hidden
                // again only by stopTimerEpo.
                if(percent > 0)
                    layoutEpo.setVisibility(View.VISIBLE);
                // Broadcasts every tick, zero included, with the extra key equal to the action
                // name, so listeners can follow the same value the label shows.
                broadcastEpoPercent(percent);
                textViewProgressPercent.setText(String.valueOf(percent) + "%");
            }
        });
    }

    private void broadcastEpoPercent(Integer percent) {
        Intent intent = new Intent();
        intent.setAction("ACTION_UPDATE_EPO_PERCENT");
        intent.putExtra("ACTION_UPDATE_EPO_PERCENT", percent);
        // LocalBroadcastManager delivers only to receivers inside this process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    /**
     * One runnable instance is reused on every tick instead of a new one being created each
     * second.
     */
    private Runnable runnableEpoProgress = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };


    // Timer tick that posts the EPO progress update to the UI handler
    public class epoProgressTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread; if the activity has no UI handler, that tick is skipped
            // and no count is added.
            if (((MWMainActivity) mContext).getUIHandler() != null)
                ((MWMainActivity) mContext).getUIHandler().post(runnableEpoProgress);
        }
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    @Override
    public int msgId() {
        // Fixed id this fragment reports to the activity's message routing; msgDispatch ignores
        // every message it receives.
        return 610308;
    }

    /**
     * Holder with the same fields as RecordSummaryData, whose defaults are an id of -1 and
     * personal set to true.
     */
    public class Data {
        String _personal_name;
        long _personal_id = -1;
        boolean _is_personal = true;
        UserProfile _user_profile;
        int year;
        int month;
        int type;
        RecordSummaryNew recordSummary;
    }

    public class PermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "action>> " + action);
            switch (action) {
                case "BC_ACTION_PERMISSION":
                    // Missing extras default to code 0 and false, so such broadcasts do nothing;
                    // only a granted request 102 restarts the scan flow.
                    int requestCode = intent.getIntExtra("requestCode", 0);
                    boolean requestResult = intent.getBooleanExtra("requestResult", false);
                    Log.e(TAG, "requestCode: " + requestCode + ", requestResult: " + requestResult);
                    if (requestResult) {
                        switch (requestCode) {
                            case 102:
                                prepareScanDevice();
                                break;
                        }
                    }
                    break;
            }
        }
    }
}
