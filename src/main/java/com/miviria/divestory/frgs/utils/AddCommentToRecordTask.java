/*
 * Sends a comment for one record, made of text and an image file, through the record API on a
 * background thread. doInBackground parses the server's JSON reply into a comment object and keeps
 * it in a field. onPostExecute runs on the main thread and passes the success flag and that object
 * to the callback, if one is set.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONObject;

import java.io.File;

/** Posts a text and/or picture comment on a record; the callback gets the stored comment. */
public class AddCommentToRecordTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = AddCommentToRecordTask.class.getSimpleName();

    private Context mContext;
    private String rid;
    private String comment;
    private File image;
    /**
     * Filled only on success; it stays null when the call fails or throws.
     */
    private TrainingRecord.Comment newComment;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess, TrainingRecord.Comment newComment);
    }

    public void setupAddCommentTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public AddCommentToRecordTask(Context context, String rid, String comment, File image) {
        this.mContext = context;
        this.rid = rid;
        this.comment = comment;
        this.image = image;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        try {
            // The context must be the main activity; any other context makes the cast throw, which
            // the catch turns into false.
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            MwBase.RetVal ret = new MwRecord(mwPref).addCommentToRecord(rid, comment, image);
            if (ret.isOK()) {
                // The stored comment is read from the reply's "comment" object; a missing key or
                // bad JSON lands in the catch and gives false.
                newComment = TrainingRecord.Comment.newInstance(new JSONObject(ret.ret_str).getJSONObject("comment"));
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        // Reached on a non-OK reply or after any exception, with newComment still null.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The callback is read only here, so one set after the task finishes is never called.
        if (callback != null) {
            callback.onFinish(result, newComment);
        }
    }
}
