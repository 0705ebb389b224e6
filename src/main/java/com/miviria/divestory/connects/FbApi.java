/*
 * Creates Facebook callback managers; the constructor ignores its activity and preference
 * arguments and keeps no state.
 */
package com.miviria.divestory.connects;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.miviria.divestory.utils.prefs.MwPref;

public class FbApi
{
    public FbApi(Activity activity, MwPref pref)
    {
    }

    public CallbackManager createCallbackManager()
    {
        return CallbackManager.Factory.create();
    }
}
