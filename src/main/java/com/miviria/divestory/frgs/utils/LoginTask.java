/*
 * Signs in on a background thread. On success it writes the account, then the profile, then the
 * picture path into MwPref, in that order, before reporting to an optional callback on the main
 * thread. The context must be an MWMainActivity for its MwPref.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONObject;

/** Signs in with mail and password and keeps the account and its profile in MwPref. */
public class LoginTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = LoginTask.class.getSimpleName();
    /**
     * Compared with the profile's picture URL so the default picture is never downloaded.
     */
    private static final String DEFAULT_IMAGE = "http://www.runner-app.example/app/images/index_10.gif";

    private Context mContext;
    private String mail;
    private String password;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean success);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public LoginTask(Context context, String mail, String password) {
        this.mContext = context;
        this.mail = mail;
        this.password = password;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwBase.RetVal ret = new MwUser(mwPref).login(mail, password);
                if(ret.isOK()) {
                    JSONObject jo = new JSONObject(ret.ret_str);
                    // The profile is parsed before setLogin, so a reply without a profile stores
                    // nothing. A missing uid or signature also throws before anything is saved.
                    UserProfile profile = UserProfile.newInstance(jo.getJSONObject("profile"));
                    mwPref.setLogin(jo.getString("uid"), jo.getString("signature"), password, false);
                    mwPref.setUserProfile(profile);
                    // The Home tab reads a picture other than the default as a local file.
                    String image = profile.img_url;
                    MwBase mwBase = new MwBase(mwPref);
                    // If the URL is the default picture or the download returns false, the stored
                    // path stays the URL itself. An exception here comes after setLogin and
                    // setUserProfile, so those stay saved while the task reports false.
                    if (!TextUtils.equals(image, DEFAULT_IMAGE) && mwBase.downloadImageNew(image))
                        image = mwBase.downloadedImage(image).getPath();
                    mwPref.setUserImagePath(image);
                    bval = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean result){
        super.onPostExecute(result);
        if(callback!=null){
            callback.onFinish(result);
        }
    }
}
