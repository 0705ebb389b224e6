package com.miviria.divestory.connects;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.miviria.divestory.utils.prefs.MwPref;

public class FbApi
{
    private Activity mActivity;
    private MwPref _pref;

    public FbApi(Activity activity, MwPref pref)
    {
        mActivity = activity;
        _pref = pref;
    }

    public CallbackManager createCallbackManager()
    {
        return CallbackManager.Factory.create();
    }
}
