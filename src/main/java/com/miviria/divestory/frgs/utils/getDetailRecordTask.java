package com.miviria.divestory.frgs.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.utils.prefs.MwPref;

/**
 * Posts record ids (the JSON list [["id"]]) to a record detail call and returns the raw reply, or
 * null when the call fails.
 */
public class getDetailRecordTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "getDetailRecordTask";

    private MwPref mwPref;
    private String php;
    private String recordIds;

    public getDetailRecordTask(MwPref pref, String php, String recordIds) {
        this.mwPref = pref;
        this.php = php;
        this.recordIds = recordIds;
    }

    @Override
    protected String doInBackground(Void... param) {
        MwBase.RetVal ret = new MwRecord(mwPref).getRecordDetail(php, recordIds);
        Log.e(TAG, php + ">> " + ret.err_type);
        return ret.ret_str;
    }
}
