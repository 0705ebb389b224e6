/*
 * Screen with no behaviour of its own: addToPhoto ignores its file, msgId answers 0 and
 * msgDispatch does nothing.
 */
package com.miviria.divestory.frgs;

import android.os.Message;

import com.miviria.divestory.frgs.utils.MWFragment;

import java.io.File;

public class NewShareFragment extends MWFragment {
    public static final String TAG = "NewShareFragment";

    public void addToPhoto(File file) {}

    @Override
    public int msgId() {return 0;}

    @Override
    public void msgDispatch(Message m) {}
}
