/*
 * A fragment that reports message id 0 and leaves every dispatched message unhandled.
 */
package com.miviria.divestory.frgs;

import android.os.Message;

import com.miviria.divestory.frgs.utils.MWFragment;

public class WorkoutSetupFragmentNew extends MWFragment {
    @Override
    public int msgId() {return 0;}

    @Override
    public void msgDispatch(Message m) {}
}
