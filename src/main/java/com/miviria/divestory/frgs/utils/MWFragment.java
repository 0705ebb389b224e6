/*
 * Abstract fragment base whose subclasses supply a message id and a message handler.
 */
package com.miviria.divestory.frgs.utils;

import android.os.Message;

import androidx.fragment.app.Fragment;

public abstract class MWFragment extends Fragment
{
    public abstract int msgId();

    public abstract void msgDispatch(Message msg);
}
