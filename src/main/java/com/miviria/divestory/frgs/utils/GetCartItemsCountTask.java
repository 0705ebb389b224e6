/*
 * Reads the number of items in the shopping cart through MwMall and reports success and the count
 * to an optional callback. doInBackground stores the count in a field, and onPostExecute passes it
 * on the main thread. Success reflects only the request status: an unparsable body or a missing
 * cart_count still gives true with a count of 0.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwMall;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCartItemsCountTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    /**
     * Starts at 0 and keeps that value unless cart_count is present and not null.
     */
    private int itemCount = 0;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess, int count);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetCartItemsCountTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwMall mwMall = new MwMall(mwPref);
                MwBase.RetVal retVal = mwMall.getCartItemsCount();
                bval = retVal.isOK();
                if(retVal.isOK()) {
                    bval = true;
                    try {
                        JSONObject jo = new JSONObject(retVal.ret_str);
                        // isNull is true both when the key is absent and when it is JSON null, so
                        // either case leaves the count unchanged.
                        if (!jo.isNull("cart_count")) {
                            itemCount = jo.getInt("cart_count");
                        }
                    } catch (JSONException e) {
                        // A JSON error is swallowed here, so success stays true and the count is
                        // not updated.
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval){
        super.onPostExecute(bval);
        if(callback!=null){
            // The count is passed even on failure, where it is 0.
            callback.onFinish(bval, itemCount);
        }
    }

}
