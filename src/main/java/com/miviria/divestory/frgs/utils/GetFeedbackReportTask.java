/*
 * Pages through feedback reports. The constructor fixes the offset from the adapter's current row
 * count, and the background step asks MwMall for PAGE_SIZE rows from there. The main-thread step
 * appends them to the adapter before telling delegate the TaskResult. An AsyncTask runs once, so
 * each page needs a new task, built after the previous page was added so that its offset is
 * current.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwMall;
import com.miviria.divestory.datas.FeedbackReport;
import com.miviria.divestory.frgs.FeedbackHistoryFragment;
import com.miviria.divestory.utils.prefs.MwPref;

import java.util.ArrayList;

/**
 * Loads the next page of feedback reports after the rows the adapter already holds, appends them
 * to the adapter and reports the outcome to delegate.
 */
public class GetFeedbackReportTask extends AsyncTask<Void, Void, TaskResult> {

    private static final int PAGE_SIZE = 10;

    private Context mContext;
    private FeedbackHistoryFragment.FeedbackReportAdapter adapter;
    private ArrayList<FeedbackReport> reports;
    private int offset;

    public TaskCallback delegate = null;

    public interface TaskCallback {
        public void onFinish(TaskResult result);
    }

    public GetFeedbackReportTask(Context context, FeedbackHistoryFragment.FeedbackReportAdapter adapter) {
        this.mContext = context;
        this.adapter = adapter;
        // Example: with 20 rows shown, the request asks for 10 rows starting at offset 20, that is
        // rows 20 to 29.
        this.offset = adapter.getCount();
    }

    @Override
    protected TaskResult doInBackground(Void... param) {
        // NG covers a missing MwPref, an exception, and a server error that came with a reply
        // body. NG_NO_NETWORK covers only a failed call with no body. OK_NO_DATA means an empty
        // page and leaves the adapter untouched.
        TaskResult result = TaskResult.NG;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if (mwPref != null) {
                MwBase.RetVal retVal = new MwMall(mwPref).getFeedbackReports(offset, PAGE_SIZE);
                if (retVal.isOK()) {
                    reports = FeedbackReport.getInstances(retVal.ret_str);
                    result = reports.size() > 0 ? TaskResult.OK : TaskResult.OK_NO_DATA;
                } else if (retVal.ret_str == null) {
                    result = TaskResult.NG_NO_NETWORK;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        if (result == TaskResult.OK) {
            adapter.add(reports, false);
            adapter.notifyDataSetChanged();
        }
        if (delegate != null) {
            delegate.onFinish(result);
        }
    }
}
