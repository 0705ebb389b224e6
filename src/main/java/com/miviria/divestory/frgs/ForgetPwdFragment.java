/*
 * Runs the forgotten-password flow: the user types an email, confirms it in a dialog, and a
 * ForgetPwdTask sends the request. Success shows a tip whose dismissal pops this screen off the
 * back stack, while failure shows a check-mail tip and leaves the screen open for another try. The
 * host activity is kept from onAttach and cast to MWMainActivity for strings, dialogs and
 * back-stack calls, so those steps need the fragment to be attached.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.frgs.utils.ForgetPwdTask;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.utils.prefs.MwPref;

public class ForgetPwdFragment extends MWFragment {
    private static final String TAG = "ForgetPwdFragment";

	/**
	 * Set in onAttach to the host activity, which later steps cast to MWMainActivity.
	 */
	private Context mContext;
    MwPref mwPref;

	private LinearLayout layoutBack;
	private EditText editTextMail;
	private Button buttonConfirm;

	public static ForgetPwdFragment newInstance() {
		return new ForgetPwdFragment();
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mwPref = ((MWMainActivity)activity).getPref();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.frag_forget_pwd, container, false);
	}
	@Override
	public int msgId() {
		return 610305;
	}

	@Override
	public void msgDispatch(Message msg) {

	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up before listeners are attached, since initViews uses the fields that
        // findViews sets.
        findViews(view);
        initViews();
    }

    /**
     * Added to the main activity after super.onResume and removed after super.onPause, through the
     * activity kept in onAttach.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity)mContext).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity)mContext).removeFrag(this);
    }

    private void findViews(View view) {
        layoutBack = view.findViewById(R.id.fragForgetPwd_back);
        editTextMail = view.findViewById(R.id.fragForgetPwd_emailEdit);
        buttonConfirm = view.findViewById(R.id.fragForgetPwd_confirm);
    }

    private void initViews() {
        // The back row pops the back stack, returning to the previous screen without sending
        // anything.
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MWMainActivity) mContext).getSupportFragmentManager().popBackStack();
            }
        });

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmMail();
            }
        });
    }

    public void confirmMail() {
        // The text is sent as typed, with no trimming or format check here; it is final so the
        // confirm listener can use it.
        final String mailStr = editTextMail.getText().toString();
        // For input X the dialog reads X, a space, the localized confirm word and a question mark.
        String tip = mailStr + " " + mContext.getString(R.string.confirm) + "?";

        FragmentManager fragmentManager = ((MWMainActivity)mContext).getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        SimpleConfirmDialogFragment fragConfirm = new SimpleConfirmDialogFragment();
        fragConfirm.setDisplayContent(tip, null, null);
        fragConfirm.setConfirmListener(new SimpleConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onClick(boolean isConfirm) {
                // Declining does nothing and leaves the input for editing.
                if (isConfirm) {
                    forgetPwd(mailStr);
                }
            }
        });
        fragConfirm.show(transaction, TAG);
    }

    private void forgetPwd(String mail) {
        ForgetPwdTask forgetPwdTask = new ForgetPwdTask(mContext, mail);
        forgetPwdTask.setTaskCallback(new ForgetPwdTask.TaskCallback() {
            @Override
            public void onFinish(boolean success) {
                // The task reports only a boolean, so every failure leads to the same check-mail
                // tip.
                if (success) {
                    showTip();
                } else {
                    checkTip();
                }
            }
        });
        forgetPwdTask.execute();
    }

    public void showTip() {
        String tip = mContext.getString(R.string.item_forget_pwd_tip);
        FragmentTransaction transaction = ((MWMainActivity)mContext).getSupportFragmentManager().beginTransaction();
        DialogFragmentMessage frag = new DialogFragmentMessage();
        frag.setDisplayContent(tip);
        frag.setMessageReadListener(new DialogFragmentMessage.MessageReadListener() {
            // After the user reads the success tip, popping the back stack leaves this screen.
            @Override
            public void messageReadDone() {
                ((MWMainActivity)mContext).getSupportFragmentManager().popBackStack();
            }
        });
        frag.show(transaction, TAG);
    }

    public void checkTip() {
        String tip = mContext.getString(R.string.item_check_mail_tip);
        FragmentTransaction transaction = ((MWMainActivity)mContext).getSupportFragmentManager().beginTransaction();
        DialogFragmentMessage frag = new DialogFragmentMessage();
        frag.setDisplayContent(tip);
        // The empty listener keeps the user on this screen after the failure tip, so the address
        // can be corrected and sent again.
        frag.setMessageReadListener(new DialogFragmentMessage.MessageReadListener() {
            @Override
            public void messageReadDone() {
            }
        });
        // The confirm dialog and both tip dialogs use TAG as their fragment tag.
        frag.show(transaction, TAG);
    }
}
