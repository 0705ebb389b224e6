/*
 * Drives sign-in from layout frag_login. The login button passes the trimmed mail and the raw
 * password to LoginTask. The button stays disabled until the task's onFinish runs on the callback.
 * The forgotten-password link swaps in the FORGET_PWD screen through
 * MWMainActivity.replaceFragment. Every activity call goes through the Context kept in onAttach,
 * which is cast to MWMainActivity.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.LoginTask;
import com.miviria.divestory.frgs.utils.MWFragment;

/**
 * Signs in with mail and password. On success the account is kept in MwPref, the activity's
 * background handler gets 20010 and this screen goes away; otherwise a message stays shown.
 */
public class LoginFragment extends MWFragment {
    private static final String TAG = "LoginFragment";

    /**
     * This is the attached activity. Every cast to MWMainActivity relies on the host being that
     * class.
     */
    private Context mContext;

    private EditText editTextMail, editTextPassword;
    private Button buttonLogin;
    private TextView textViewForgetPwd, textViewMessage;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editTextMail = view.findViewById(R.id.fragLogin_emailEdit);
        editTextPassword = view.findViewById(R.id.fragLogin_passwordEdit);
        buttonLogin = view.findViewById(R.id.fragLogin_login);
        textViewForgetPwd = view.findViewById(R.id.fragLogin_forgetPwd);
        textViewMessage = view.findViewById(R.id.fragLogin_message);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the mail is trimmed, so leading or trailing spaces in a password are sent
                // as typed.
                login(editTextMail.getText().toString().trim(), editTextPassword.getText().toString());
            }
        });
        textViewForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.FORGET_PWD, false, true, null);
            }
        });
    }

    @Override
    public void onResume() {
        // The fragment is registered with the activity only between onResume and onPause.
        super.onResume();
        ((MWMainActivity) mContext).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity) mContext).removeFrag(this);
    }

    /**
     * This returns the fixed id 610301, although msgDispatch ignores any message.
     */
    @Override
    public int msgId() {
        return 610301;
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    private void login(String mail, String password) {
        // Disabling the button keeps a second LoginTask from starting while one runs. onFinish
        // enables it again in both outcomes.
        buttonLogin.setEnabled(false);
        // This clears the previous failure text, so a new failure is shown fresh.
        textViewMessage.setText("");
        LoginTask task = new LoginTask(mContext, mail, password);
        task.setTaskCallback(new LoginTask.TaskCallback() {
            @Override
            public void onFinish(boolean success) {
                Log.e(TAG, "LoginTask>> " + success);
                buttonLogin.setEnabled(true);
                if (success) {
                    MWMainActivity activity = (MWMainActivity) mContext;
                    // Message.obtain takes a message from the shared pool. Only arg1 is set, so
                    // the handler tells it apart by 20010 alone.
                    Message msg = Message.obtain();
                    msg.arg1 = 20010;
                    // The message is queued before this screen is removed, so it is sent even if
                    // the removal is deferred.
                    activity.getBGHandler().sendMessage(msg);
                    // commitAllowingStateLoss lets the removal go ahead even when the task
                    // finishes after the activity has saved its state. A plain commit would throw
                    // an exception in that case.
                    activity.getSupportFragmentManager().beginTransaction().remove(LoginFragment.this).commitAllowingStateLoss();
                } else {
                    textViewMessage.setText(R.string.login_failed);
                }
            }
        });
        task.execute();
    }
}
