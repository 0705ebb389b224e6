/*
 * Runs a settings-style menu screen whose rows swap in other fragments through the hosting
 * MWMainActivity, open mail or web intents, or start dialogs and background tasks. onAttach caches
 * the context and preferences that most handlers use, so the fragment assumes its host is an
 * MWMainActivity. Between onResume and onPause it registers itself with the activity and listens
 * for a local progress broadcast that reveals and fills the initially hidden EPO row. onPause
 * undoes both steps. Logout and data sync each pass through a dialog before any task runs.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.LogoutTask;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.TransferUserDataTask;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONException;
import org.json.JSONObject;

public class DiveMoreFragment extends MWFragment {
    private static final String TAG = "DiveMoreFragment";
    private static final String SERVICE_MAIL = "service@company.example";

    private static final String URL_EPO = "https://vendor.example/what-is-epo/";
    /**
     * Taken from the host activity in onAttach. It supplies the version text, the data id hint,
     * the login state and the logout step.
     */
    MwPref mwPref;

    /**
     * Kept from onAttach and cast to MWMainActivity by several click handlers, so those handlers
     * depend on the host type.
     */
    private Context mContext;

    private LinearLayout layoutUnit;
    private LinearLayout layoutLogout, layoutTerms, layoutSuggestions,
            layoutManageMyProfile, layoutManageMyAccount, layoutFb, layoutUpgrade, layoutSync, layoutEpo;
    private TextView textViewAppVersion, textViewProgressPercent;

    private BroadcastReceiver broadcastReceiver;
    /**
     * Set by registerReceiver and cleared by unregisterReceiver, so an onPause without a matching
     * registration does not unregister anything.
     */
    private boolean isRegister = false;

    public static DiveMoreFragment newInstance() {return new DiveMoreFragment();}
    @Override
    public int msgId() {return 610309;}

    /**
     * Left empty, so messages the activity dispatches to this fragment have no effect here.
     */
    @Override public void msgDispatch(Message m) {}
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mwPref = ((MWMainActivity)getActivity()).getPref();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot means the container only supplies layout parameters, and
        // the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.frag_dive_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViews must run first because initViews dereferences every view field it fills.
        findViews(view);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity)getActivity()).addFrag(this);
        // A fresh receiver is built on each resume. onPause unregisters it, so no more than one is
        // registered at a time.
        initReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume in reverse order: the receiver stops before the fragment is removed from
        // the activity.
        unregisterReceiver();
        ((MWMainActivity)getActivity()).removeFrag(this);
    }

    private void findViews(View view) {
        layoutUnit = view.findViewById(R.id.fragDiveMore_unit);
        layoutLogout = view.findViewById(R.id.fragDiveMore_logout);
        layoutTerms = view.findViewById(R.id.fragDiveMore_terms);
        layoutSuggestions = view.findViewById(R.id.fragDiveMore_suggestions);
        layoutManageMyProfile = view.findViewById(R.id.fragDiveMore_manageMyProfile);
        layoutManageMyAccount = view.findViewById(R.id.fragDiveMore_manageMyAccount);
        layoutFb = view.findViewById(R.id.fragDiveMore_fbFan);
        textViewAppVersion = view.findViewById(R.id.fragDiveMore_appVersion);
        layoutUpgrade = view.findViewById(R.id.fragDiveMore_versionAndUpgrade);
        layoutSync = view.findViewById(R.id.fragDiveMore_sync);
        textViewProgressPercent = view.findViewById(R.id.fragDiveMore_percent);
        layoutEpo = view.findViewById(R.id.fragDiveMore_layoutEpo);
    }

    private void initViews() {
        // Only the version text checks mwPref for null. syncData and the logout path use it
        // without a check.
        if(mwPref != null) {
            textViewAppVersion.setText(mwPref.getAppVersion());
        }

        layoutSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncData();
            }
        });

        layoutUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MWMainActivity)mContext).replaceFragment(FragUtils.FragID.DIVE_UNIT, false, true, null);
            }
        });

        layoutFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFbFan();
            }
        });

        layoutLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmLogout();
            }
        });

        layoutTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MWMainActivity)mContext).replaceFragment(FragUtils.FragID.USER_TERM, false, true, null);
            }
        });

        layoutSuggestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMailToService();
            }
        });

        layoutManageMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((MWMainActivity)getActivity()).replaceFragment(FragUtils.FragID.PERSONAL_EDIT, false, true, null);
            }
        });

        layoutManageMyAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((MWMainActivity)getActivity()).replaceFragment(FragUtils.FragID.DIVE_MANAGE_ACCOUNT, false, true, null);
            }
        });

        layoutUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((MWMainActivity)mContext).replaceFragment(FragUtils.FragID.DIVE_SCAN, false, true, null);
            }
        });

        // The EPO row starts hidden, and only a broadcast with a percentage above zero makes it
        // visible.
        layoutEpo.setVisibility(View.GONE);
        layoutEpo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showUrl(URL_EPO);
            }
        });
    }

    /**
     * Wraps the URL in a JSON command with cmd "webview" and auth "0", adds the "mwapp:" prefix
     * and hands it to UtilsMgr.sendMwAppCmd. A JSONException is only printed, and no command is
     * sent.
     */
    private void showUrl(String url) {
        try {
            JSONObject object = new JSONObject();
            object.put("cmd", "webview");
            object.put("auth", "0");
            object.put("url", url);
            UtilsMgr.sendMwAppCmd(mContext, "mwapp:" + object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The input dialog shows the current data id as its hint. Null or empty text is dropped, and
     * any other text goes to transferUserData. Cancelling does nothing.
     */
    private void syncData() {
        FragmentTransaction ft = ((MWMainActivity) mContext).getSupportFragmentManager().
                beginTransaction();
        DialogFragmentEditText dialog = new DialogFragmentEditText();
        dialog.setContentText("輸入DATA ID");
		dialog.setContentHint(mwPref.getDataId());
        dialog.setEnterListener(new DialogFragmentEditText.EnterListener() {
            @Override
            public void enterFinished(String text) {
                if(!TextUtils.isEmpty(text)) {
                    transferUserData(text);
                }
            }

            @Override
            public void cancel() {}
        });
        dialog.show(ft, TAG);
    }

    /**
     * The entered id is saved with tempDataId only after the task reports success. A failure shows
     * a toast and leaves the preferences unchanged.
     */
    private void transferUserData(final String dataId) {
        TransferUserDataTask task = new TransferUserDataTask(mContext, dataId);
        task.setTaskCallback(new TransferUserDataTask.TaskCallback() {
            @Override
            public void onFinish(boolean success) {
                // Logs the outcome at error level whether the transfer succeeded or failed.
                Log.e(TAG, "transferUserData>> " + success);
                if(success) {
					Toast.makeText(mContext, "正在同步中...", Toast.LENGTH_LONG).show();
					mwPref.tempDataId(dataId);
                } else {
                    Toast.makeText(mContext, "Data Id 找不到", Toast.LENGTH_LONG).show();
                }
            }
        });
        task.execute();
    }

    private void sendMailToService() {
        // ACTION_SENDTO with a bare mailto: URI limits the choices to mail apps. The recipient
        // goes in EXTRA_EMAIL as a one-element array, and the chooser title comes from a string
        // resource.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SERVICE_MAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        startActivity(Intent.createChooser(intent, mContext.getString(R.string.item_dive_suggestions_feedback)));
    }

    /**
     * Nothing changes until the user confirms. Only a positive answer reaches logoutAction.
     */
    private void confirmLogout() {
        String dlgMsg = mContext.getString(R.string.dlg_msg_confirm_logout);

        FragmentTransaction ft =
                ((MWMainActivity) mContext).getSupportFragmentManager().beginTransaction();

        SimpleConfirmDialogFragment dlg = new SimpleConfirmDialogFragment();
        dlg.setDisplayContent(dlgMsg, null, null);
        dlg.setConfirmListener(new SimpleConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onClick(boolean isConfirm) {
                if(isConfirm) {
                    logoutAction();
                }
            }
        });
        dlg.show(ft, TAG);
    }

    private void logoutAction() {
        // A Facebook login has to succeed through LogoutTask before the local logout runs. If the
        // task reports failure, the user stays on this screen still logged in. Other logins go
        // straight to the login page.
        if(mwPref.isFBLogin()) {
            LogoutTask task = new LogoutTask(mContext);
            task.setTaskCallback(new LogoutTask.TaskCallback() {
                @Override
                public void onFinish(Boolean isSuccess) {
                    if(isSuccess) {
                        transferToLoginPage();
                    }
                }
            });
            task.execute();
        } else {
            transferToLoginPage();
        }
    }

    private void transferToLoginPage() {
        // Clears the stored login state before the login fragment replaces this one.
        mwPref.setLogout();
        ((MWMainActivity)mContext).replaceFragment(FragUtils.FragID.LOGIN, false, true, null);
    }

    /* 打开FB Fan Page */
    public void openFbFan() {
        // Opens the page in whatever app handles ACTION_VIEW for that URI.
        Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.FACEBOOK_URL));
        startActivity(intent);
    }

    private void initReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Compares against the same action string used in registerReceiver's filter, so
                // intents with another or a null action are ignored.
                if(action != null && action.equals("ACTION_UPDATE_EPO_PERCENT")) {
                    // The percentage is read from an int extra whose key is the action string
                    // itself. For example, an extra of 42 under "ACTION_UPDATE_EPO_PERCENT" later
                    // displays "42%". A missing key yields getInt's default of 0.
                    int progressPercent = intent.getExtras().getInt(action);
                    updateProgressV(progressPercent);
                }
            }
        };

        registerReceiver();
    }

    private void registerReceiver() {
        // LocalBroadcastManager delivers only intents sent inside this app process, through the
        // same manager.
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(broadcastReceiver, new IntentFilter("ACTION_UPDATE_EPO_PERCENT"));
        isRegister = true;
    }

    private void unregisterReceiver() {
        if(isRegister) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
            isRegister = false;
        }
    }

    /**
     * Posts to the main looper so the views are touched on the UI thread whatever thread delivered
     * the broadcast. The percentage is boxed, so the comparison unboxes it.
     */
    private void updateProgressV(final Integer percent) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A value of 0 or less still updates the text but does not reveal the row. Nothing
                // here hides the row again once it is shown.
                if(percent > 0) layoutEpo.setVisibility(View.VISIBLE);
                textViewProgressPercent.setText(String.valueOf(percent) + "%");
            }
        });

    }

}
