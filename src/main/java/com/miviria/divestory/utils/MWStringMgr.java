package com.miviria.divestory.utils;

import android.content.Context;

/** Resolves string resources for views that hold no Context of their own. */
public class MWStringMgr {
    private final Context mContext;

    public MWStringMgr(Context context) {
        mContext = context.getApplicationContext();
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }
}
