/*
 * A fragment holding a public back counter starting at 0, with a leave-confirm method that does
 * nothing; messages are ignored.
 */
package com.miviria.divestory.frgs;

import android.os.Message;

import com.miviria.divestory.frgs.utils.MWFragment;

public class RecordEditFragment extends MWFragment {
    public int _back_num = 0;

    public void confirmLeaveNew() {}

    @Override
    public int msgId() {return 0;}

    @Override
    public void msgDispatch(Message m) {}
}
