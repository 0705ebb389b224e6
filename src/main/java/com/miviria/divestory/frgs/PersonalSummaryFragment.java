/*
 * A fragment that answers message id 0 and ignores every dispatched message; its comment-preparing
 * method accepts a comment and a file and does nothing.
 */
package com.miviria.divestory.frgs;

import android.os.Message;

import com.miviria.divestory.frgs.utils.MWFragment;

import java.io.File;

public class PersonalSummaryFragment extends MWFragment {
    public static final String TAG = "PersonalSummaryFragment";

    public void prepareLeaveComment(String comment, File file) {}

    @Override
    public int msgId() {return 0;}

    @Override
    public void msgDispatch(Message m) {}
}
