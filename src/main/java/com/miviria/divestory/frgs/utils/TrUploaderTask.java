/*
 * Uploads, one by one in the background, each training the local provider reports as pending,
 * creating a server record for each. On each success the training gets the returned record id and
 * the uploaded status, is written back through the provider, and its id is saved in the
 * preferences as the last uploaded one. After the loop, upload_finish is broadcast only if at
 * least one upload worked.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.contents.MyTracksProviderUtils;
import com.miviria.divestory.contents.Training;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONObject;

/**
 * Uploads the trainings the server does not hold yet, marks each uploaded one with its record id,
 * remembers the last one and then broadcasts upload_finish.
 */
public class TrUploaderTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private String tag;

    public TrUploaderTask(Context context, String tag) {
        this.mContext = context;
        this.tag = tag;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // Becomes true on the first successful upload and stays true if later ones fail, so the
        // broadcast means some trainings were sent, not all.
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            MyTracksProviderUtils providerUtils = MyTracksProviderUtils.Factory.get(mContext);
            MwRecord mwRecord = new MwRecord(mwPref);
            for (Training training : providerUtils.getPendingTrainings()) {
                TrainingRecord rec = new TrainingRecord();
                rec._workout_type = training.getWorkoutType();
                rec._date_time_utc = training.getDateTime();
                rec._time_interval = training.getInterval();
                rec._distance_km = training.getDistance();
                rec._status = training.getStatus();
                rec._shoed_id = training.getShoesId();
                rec._view_level = training.getViewLevel();
                rec._weather = training.getWeather();
                rec._place = training.getPlace();
                rec._description = training.getDescription();
                // The workout type is sent both on the record and as its own argument.
                MwBase.RetVal retVal = mwRecord.createTrainingRecord(rec, training.getWorkoutType(), 0);
                Log.e(tag, "TrUploaderTask upload " + training.getId() + ": " + retVal.isOK());
                // A failed upload is skipped without a retry in this run, and the training is not
                // updated locally.
                if (!retVal.isOK()) continue;
                // optString does not throw when record_id is missing, so the training is marked
                // uploaded even then.
                training.setRid(new JSONObject(retVal.ret_str).optString("record_id"));
                training.setTrStatus(Training.TR_STATUS_UPLOADED);
                providerUtils.updateTraining(training);
                mwPref.setLastUploadTrainingId(training.getId());
                bval = true;
            }
        } catch (Exception e) {
            // An exception ends the whole loop; trainings already uploaded keep their local
            // updates, and bval keeps its value.
            e.printStackTrace();
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval) {
        super.onPostExecute(bval);
        if (bval) {
            Intent intent = new Intent("upload_finish");
            // setPackage limits the broadcast to receivers inside this app.
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }
}
