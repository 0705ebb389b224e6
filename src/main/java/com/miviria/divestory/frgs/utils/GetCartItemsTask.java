/*
 * Loads the shopping cart contents through MwMall and passes the success flag and the parsed
 * MallCart to an optional callback. doInBackground fills the mallCart field, and onPostExecute
 * passes it on the main thread once the background step is done.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwMall;
import com.miviria.divestory.datas.MallCart;
import com.miviria.divestory.utils.prefs.MwPref;

public class GetCartItemsTask extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;
    /**
     * Null when the preferences were null, the reply was not OK or parsing threw, so callers get
     * null together with false in those cases.
     */
    private MallCart mallCart;

    private TaskCallback callback = null;
    public interface TaskCallback {
        public void onFinish(boolean isSuccess, MallCart cart);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetCartItemsTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwMall mwMall = new MwMall(mwPref);
                MwBase.RetVal retVal = mwMall.getCartItems();
                if(retVal.isOK()) {
                    bval = true;
                    // bval is set before parsing. If getInstances throws, the catch sets it back
                    // to false.
                    mallCart = MallCart.getInstances(retVal.ret_str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Resets the result to false so that a parse error after bval was set is reported as a
            // failure.
            bval = false;
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval){
        super.onPostExecute(bval);
        if(callback!=null){
            // Called for both outcomes, with a null cart whenever the result is false.
            callback.onFinish(bval, mallCart);
        }
    }
}
