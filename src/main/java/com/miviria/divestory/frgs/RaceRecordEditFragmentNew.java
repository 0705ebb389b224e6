/*
 * A fragment with a tag constant and a photo-adding method that accepts a file and does nothing;
 * it reports message id 0 and ignores messages.
 */
package com.miviria.divestory.frgs;

import android.os.Message;

import com.miviria.divestory.frgs.utils.MWFragment;

import java.io.File;

public class RaceRecordEditFragmentNew extends MWFragment {
    public static final String TAG = "RaceRecordEditFragmentNew";

    public void addToPhoto(File file) {}

    @Override
    public int msgId() {return 0;}

    @Override
    public void msgDispatch(Message m) {}
}
