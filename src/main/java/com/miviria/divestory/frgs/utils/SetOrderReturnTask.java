/*
 * Submits one order-return request off the main thread and reports the outcome to an optional
 * callback on the main thread. The constructor takes the form and the chosen products.
 * doInBackground reads the preferences from the hosting activity, has MwMall send both and turns
 * the reply into a boolean. onPostExecute then hands that boolean to the callback given through
 * setTaskCallback.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwMall;
import com.miviria.divestory.datas.OrderReturnForm;
import com.miviria.divestory.utils.prefs.MwPref;

import java.util.ArrayList;

/** Submits a return request for the chosen products of an order. */
public class SetOrderReturnTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private OrderReturnForm orderReturnForm;
    private ArrayList<OrderReturnForm.Product> products;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public SetOrderReturnTask(Context context, OrderReturnForm orderReturnForm, ArrayList<OrderReturnForm.Product> products) {
        this.mContext = context;
        this.orderReturnForm = orderReturnForm;
        this.products = products;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // Stays false when the preferences are null or when anything throws, so the callback then
        // sees a failure.
        Boolean bval = false;
        try {
            // The context must be an MWMainActivity; any other context throws ClassCastException,
            // which the catch turns into false.
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if (mwPref != null) {
                bval = new MwMall(mwPref).setOrderReturn(orderReturnForm, products).isOK();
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
            callback.onFinish(bval);
        }
    }
}
