/*
 * Lets a signed-in user type a new password twice and submit it. Editor actions on either field
 * call checkPwd, which enables the confirm button only when the first field is non-empty and equal
 * to the second. The confirm click repeats that test before starting ResetUserPwdTask. On a true
 * result a message dialog is shown; dismissing it clears the stored login through MwPref and swaps
 * in the login fragment. While resumed, the fragment is registered with MWMainActivity through
 * addFrag, and onPause removes it.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.ResetUserPwdTask;
import com.miviria.divestory.utils.prefs.MwPref;

public class ResetPwdFragment extends MWFragment {
    private static final String TAG = "ResetPwdFragment";
    private LinearLayout layoutBack, layoutChangeSuccess, layoutBack2;
    private EditText editTextPwd1, editTextPwd2;
    private Button buttonConfirm;
    private Context mContext;

    MwPref mwPref;

    public static ResetPwdFragment newInstance()
    {
        return new ResetPwdFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The host is cast to MWMainActivity, so attaching to any other activity throws
        // ClassCastException; mwPref is taken here so the dialog callback can later use it.
        mwPref  = ((MWMainActivity) getActivity()).getPref();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_reset_pwd, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity)getActivity()).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity)getActivity()).removeFrag(this);
    }

    @Override
    public int msgId() {
        return 610320;
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    private void findViews(View view) {
        layoutBack = view.findViewById(R.id.fragChangePwd_back);
        editTextPwd1 = view.findViewById(R.id.fragChangePwd_password1);
        editTextPwd2 = view.findViewById(R.id.fragChangePwd_password2);
        buttonConfirm = view.findViewById(R.id.fragChangePwd_confirm);
        layoutChangeSuccess = view.findViewById(R.id.fragChangePwd_changeSuccess);
        layoutBack2 = view.findViewById(R.id.fragChangePwd_back2);
    }

    private void initViews() {
        // The success panel starts hidden; nothing in this class makes it visible again.
        layoutChangeSuccess.setVisibility(View.GONE);
        layoutBack.setOnClickListener((v) -> {
                getActivity().getSupportFragmentManager().popBackStack();

        });
        // The button starts disabled because both fields start empty, and only an editor action
        // can enable it.
        updateButton(false);
        editTextPwd2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.e(TAG, "onEditorAction>> " + actionId);
                // Returning false after the check leaves the keyboard action to its default
                // handling, so focus and keyboard behave as usual.
                checkPwd();
                return false;
            }
        });
        editTextPwd1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                checkPwd();
                return false;
            }
        });

        buttonConfirm.setOnClickListener((v) -> {
            String pwd1=editTextPwd1.getText().toString();

            // The match is tested again here because the button state changes only on editor
            // actions, so text edited afterwards may no longer match.
            if(pwd1.length()>0 && pwd1.equals(editTextPwd2.getText().toString()))
            {
                resetUserPwd(pwd1);
            }
        });
    }

    private void reLoginAlert()
    {
        FragmentTransaction ft = ((MWMainActivity) mContext).getSupportFragmentManager().beginTransaction();
        DialogFragmentMessage dialogFragmentMessage = new DialogFragmentMessage();
        dialogFragmentMessage.setDisplayContent("密碼已變更，請重新登入!");
        dialogFragmentMessage.setMessageReadListener(new DialogFragmentMessage.MessageReadListener() {
            @Override
            public void messageReadDone() {
                // The stored login is cleared only once the user dismisses the dialog, and then
                // the login fragment replaces the current screen.
                mwPref.setLogout();
                ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.LOGIN, false, true, null);
            }
        });
        dialogFragmentMessage.show(ft, TAG);
    }

    private void resetUserPwd(String pwd1)
    {
        ResetUserPwdTask resetUserPwdTask = new ResetUserPwdTask(mContext, pwd1);
        resetUserPwdTask.setTaskCallback(result -> {
            Log.e(TAG, "ResetUserPwdTask>> " + result);
            // A false result shows nothing and leaves the user on the form with the button still
            // enabled.
            if(result )
            {
                reLoginAlert();
            }
        });
        resetUserPwdTask.execute();
    }

    private void checkPwd()
    {

        // Example: "abc" and "abc" enable the button, "abc" and "abd" disable it, and two empty
        // fields stay disabled because of the length test.
        if(editTextPwd1.getText().toString().length()>0 && editTextPwd1.getText().toString().equals(editTextPwd2.getText().toString()))
        {
            updateButton(true);
        }
        else
            updateButton(false);
    }

    private void updateButton(boolean status)
    {
        // Posting to the main looper runs the view changes on the UI thread whatever thread calls
        // this, so the change takes effect on a later loop pass, not at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                buttonConfirm.setEnabled(status);
                buttonConfirm.setClickable(status);
                // A disabled button is drawn at half opacity, an enabled one at full.
                if(status)
                    buttonConfirm.setAlpha((float) 1.0);
                else
                    buttonConfirm.setAlpha((float) 0.5);
            }
        });
    }
}
