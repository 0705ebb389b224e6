/*
 * Shows the watch's current firmware name, looks up the latest firmware for the same bundle and
 * lets the user start an upgrade only when the latest name sorts after the current one.
 * newInstance decodes the name and update style from raw bytes, and onViewCreated runs
 * GetDownloadFwVersionTask, whose callback stores the download file name in MwPref and enables the
 * confirm button. Pressing confirm broadcasts watch_fw_update_start and closes the page. Pausing
 * disconnects the watch service and broadcasts PREF_WATCH_SERVICE_DESTROY, as the settings page
 * does.
 */
package com.miviria.divestory.frgs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.frgs.utils.GetDownloadFwVersionTask;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.services.MyWatchService;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchUpgradeFragment extends MWFragment {
    private final static String TAG = WatchUpgradeFragment.class.getSimpleName();

    private Context context;

    private String fileName;
    private TextView currentFwVersion;
    private TextView latestFwVersion;
    private TextView description;
    private Button confirm;

    private MyWatchService myWatchService = null;

    /**
     * Taken from the seventh detail byte; the value 2 selects a differential download name, and
     * any other value selects a full one.
     */
    private int updateStyle;

    private MwPref mwPref;

    @Override
    public int msgId() {
        return 0;
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // The host must be MWMainActivity, otherwise this cast throws.
        mwPref = ((MWMainActivity) context).getPref();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_watch_upgrade, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findViews(view);
        initViews();

        // The first three characters name the bundle and the next three the version, e.g. "ABC123"
        // gives "ABC" and "123"; fileName must have at least six characters, and fwVer is only
        // logged.
        String bundle = fileName.substring(0, 3);
        String fwVer = fileName.substring(3, 6);
        Log.e(TAG, "bundle: " + bundle + ", fwVer: " + fwVer);
        mwPref.setFwDownloadBundle(bundle);
        GetDownloadFwVersionTask getFwTask = new GetDownloadFwVersionTask(context, bundle);
        getFwTask.setTaskCallback(new GetDownloadFwVersionTask.TaskCallback() {
            @Override
            public void onFinish(JSONObject jsonObject) {
                try {
                    if (!jsonObject.isNull("file_name")) {
                        latestFwVersion.setText(jsonObject.getString("file_name"));

                        // build up downloadFileName as '[latest]' for a full update
                        // or as 'DIFF_[current]_[latest]' for a differential update
                        String downloadFileName;
                        if (updateStyle == 2) {
                            downloadFileName = "DIFF_" + fileName + "_" + jsonObject.getString("file_name");
                        } else {
                            downloadFileName = jsonObject.getString("file_name");
                        }

                        Log.e(TAG, "WatchUpgradeFragment.this.fileName: " + WatchUpgradeFragment.this.fileName);
                        Log.e(TAG, "jsonObject.file_name: " + jsonObject.getString("file_name"));

                        // allow upgrade only when current version is older than the latest one.
                        if (WatchUpgradeFragment.this.fileName.compareTo(jsonObject.getString("file_name")) < 0) {
                            // With latest "ABC124" this yields "EOC05_ABC124.zip", or
                            // "EOC05_DIFF_ABC123_ABC124.zip" in the differential case.
                            downloadFileName = "EOC05_" + downloadFileName + ".zip";
                            Log.e(TAG, "\t>> can upgrade. fileName: " + downloadFileName);
                            mwPref.setDownloadFwFileName(downloadFileName);
                            confirm.setEnabled(true);
                        } else {
                            Log.e(TAG, "\t>> already new");
                            confirm.setText(context.getString(R.string.firmware_is_already_latest_version));
                            confirm.setEnabled(false);
                            confirm.setAlpha(0.5f);
                        }
                    }

                    if (!jsonObject.isNull("description")) {
                        description.setText(jsonObject.getString("description"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The result arrives through onFinish; if the response has no file_name, the confirm
        // button stays disabled.
        getFwTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity) getActivity()).addFrag(this);

        if (myWatchService == null) myWatchService = MyWatchService.getServiceObject();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity) getActivity()).removeFrag(this);

        if (myWatchService != null) {
            myWatchService.disconnect();
        }

        sendBroadcastRefresh();
    }

    private void sendBroadcastRefresh() {
        Intent intent = new Intent();
        intent.setAction("PREF_WATCH_SERVICE_DESTROY");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void findViews(View view) {
        currentFwVersion = view.findViewById(R.id.fragWatchUpgrade_currentFwVersion);
        latestFwVersion = view.findViewById(R.id.fragWatchUpgrade_latestFwVersion);
        description = view.findViewById(R.id.fragWatchUpgrade_description);
        confirm = view.findViewById(R.id.fragWatchUpgrade_confirm);
    }

    private void initViews() {
        if (!TextUtils.isEmpty(fileName)) {
            currentFwVersion.setText(fileName);
        }

        // Starts disabled so the user cannot start an upgrade before the version check has enabled
        // it.
        confirm.setEnabled(false);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("watch_fw_update_start");
                // setPackage restricts the broadcast to components of this app; the page is then
                // popped at once, which triggers onPause and its disconnect.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);

                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
    }

    public static WatchUpgradeFragment newInstance(byte[] detail) {
        WatchUpgradeFragment frag = new WatchUpgradeFragment();

        // detail must hold at least seven bytes: six for the name and one for the update style.
        byte[] rawFileName = Arrays.copyOfRange(detail, 0, 6);
        byte[] rawIsDiff = Arrays.copyOfRange(detail, 6, 7);

        // The bytes are decoded with the platform default charset.
        frag.fileName = new String(rawFileName);
        frag.updateStyle = Consts.byte2Int(rawIsDiff, 0, rawIsDiff.length);

        Log.e(TAG, "fileName: " + frag.fileName + ", updateStyle: " + frag.updateStyle);

        return frag;
    }

}
