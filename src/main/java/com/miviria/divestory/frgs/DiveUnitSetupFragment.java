/*
 * Lets the user switch the profile unit between metric (1) and imperial (2). The profile is read
 * from MwPref on attach, and the radio group is preset from it. Each change writes the new value
 * into that same profile object and runs UrUpdateDataTask. Only a successful task sends the
 * "PREF_UPDATE_USER_PROFILE" broadcast.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.UrUpdateDataTask;
import com.miviria.divestory.utils.prefs.MwPref;

public class DiveUnitSetupFragment extends MWFragment {
    private static final String TAG = DiveUnitSetupFragment.class.getSimpleName();

    private LinearLayout layoutBack;
    private RadioGroup radioGroupUnit;

    private Context mContext;
    MwPref mwPref;
    private UserProfile userProfile;

    //================================Fragment Override====================================
    public static DiveUnitSetupFragment newInstance() {
        return new DiveUnitSetupFragment();
    }

    // region: fragment life circle
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        mContext = context;

        mwPref = ((MWMainActivity) getActivity()).getPref();
        // This instance is mutated in place by the radio listener and passed to the update task.
        userProfile = mwPref.getUserProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_dive_unit, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        findViews(v);
        initViews();
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    @Override
    public int msgId() {
        return 610313;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity) getActivity()).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity) getActivity()).removeFrag(this);
    }
    // endregion

    // region: function
    private void findViews(View v) {
        layoutBack = v.findViewById(R.id.fragDiveUnit_back);
        radioGroupUnit = v.findViewById(R.id.fragDiveUnit_radioGroup);
    }

    private void initViews() {
        // Only 1 selects metric; any other stored value, such as 0, presets imperial.
        if (userProfile.unit == 1) { //metric
            radioGroupUnit.check(R.id.fragDiveUnit_metric);
        } else {
            radioGroupUnit.check(R.id.fragDiveUnit_imperial);
        }

        //set back listener
        layoutBack.setOnClickListener(v ->
                getActivity().getSupportFragmentManager().popBackStack());

        //radio group check listener
        radioGroupUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the metric button counts as imperial.
                if (checkedId == R.id.fragDiveUnit_metric) {
                    Log.e(TAG, "onCheckedChanged>> UNIT_METRIC");
                    userProfile.unit = 1;
                } else {
                    Log.e(TAG, "onCheckedChanged>> UNIT_IMPERIAL");
                    userProfile.unit = 2;
                }
                // The in-memory unit is already changed before the task runs, whether or not the
                // task succeeds.
                updateProfileUnit();
            }
        });
    }

    private void updateProfileUnit() {
        UrUpdateDataTask task = new UrUpdateDataTask(getActivity(),
                userProfile, null);
        task.setTaskCallback(new UrUpdateDataTask.TaskCallback() {
            @Override
            public void onFinish(boolean success) {
                Log.e(TAG, "UrUpdateDataTask>> " + success);
                if (success) {
                    updateUserInfo();
                }
            }
        });
        // The task runs asynchronously; onFinish decides whether the change is announced.
        task.execute();
    }

    private void updateUserInfo() {
        Intent intent = new Intent();
        intent.setAction("PREF_UPDATE_USER_PROFILE");
        // This goes through the Context's global broadcast, not LocalBroadcastManager. Listeners
        // for this action must therefore register on a Context to receive it.
        mContext.sendBroadcast(intent);
    }
    // endregion
}
