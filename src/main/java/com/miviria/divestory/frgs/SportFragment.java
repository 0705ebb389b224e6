/*
 * A fragment with a nested holder recording whether a track is indoor; it reports message id 0 and
 * ignores messages.
 */
package com.miviria.divestory.frgs;

import android.os.Message;

import com.miviria.divestory.frgs.utils.MWFragment;

public class SportFragment extends MWFragment {
    public static class TrackData {
        public boolean isIndoor;
    }

    @Override
    public int msgId() {return 0;}

    @Override
    public void msgDispatch(Message m) {}
}
