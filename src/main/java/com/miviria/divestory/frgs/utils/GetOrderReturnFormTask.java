/*
 * Requests the return form for one order id through MwMall off the main thread. It passes a
 * success flag and the parsed OrderReturnForm to an optional callback on the main thread. The
 * context must be an MWMainActivity for its MwPref.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwMall;
import com.miviria.divestory.datas.OrderReturnForm;
import com.miviria.divestory.utils.prefs.MwPref;

/** Loads the return form of one order; the callback gets null on failure. */
public class GetOrderReturnFormTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    /**
     * Passed to getOrderReturnForm unchanged; no range is checked here.
     */
    private long orderId;
    private OrderReturnForm orderReturnForm;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess, OrderReturnForm orderReturnForm);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetOrderReturnFormTask(Context context, long orderId) {
        this.mContext = context;
        this.orderId = orderId;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // Becomes true only after OrderReturnForm.newInstance returns. A missing MwPref, a failed
        // request or a parse exception leave false and a null form.
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if (mwPref != null) {
                MwBase.RetVal retVal = new MwMall(mwPref).getOrderReturnForm(orderId);
                if (retVal.isOK()) {
                    orderReturnForm = OrderReturnForm.newInstance(retVal.ret_str);
                    bval = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval) {
        super.onPostExecute(bval);
        if (callback != null) {
            callback.onFinish(bval, orderReturnForm);
        }
    }
}
