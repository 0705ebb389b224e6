/*
 * A fragment with a training-refresh method that takes a record id and does nothing; messages are
 * ignored.
 */
package com.miviria.divestory.frgs;

import android.os.Message;

import com.miviria.divestory.frgs.utils.MWFragment;

public class ShareSelectFragmentNew extends MWFragment {
    public void refreshTraining(String rid) {}

    @Override
    public int msgId() {return 0;}

    @Override
    public void msgDispatch(Message m) {}
}
