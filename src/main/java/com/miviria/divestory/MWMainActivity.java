/*
 * Hosts the app's single screen: a content container whose fragments are stacked by
 * replaceFragment, under a four-button bottom tab bar whose visibility and checked button follow
 * the fragment on top. Fragments report themselves through addFrag and removeFrag into the frags
 * list, which the back-key logic, the broadcast receivers and the background handler read to find
 * the topmost fragment and route results to it. Start-up checks login, reads notification extras
 * and deep links, and schedules push-token registration; each resume registers receivers, turns
 * the newest recorded track into a training and starts uploads. Google Fit sign-in, subscription
 * and a thirty-day daily step read fill two JSON maps keyed by formatted day, then announce
 * completion by local broadcast. Shared files are copied to a temp file, named through a dialog
 * and uploaded as a hiking track.
 */
package com.miviria.divestory;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.miviria.divestory.connects.FbApi;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.contents.MyTracksProviderUtils;
import com.miviria.divestory.contents.Track;
import com.miviria.divestory.contents.Training;
import com.miviria.divestory.datas.DBOsmTrack;
import com.miviria.divestory.datas.Friend;
import com.miviria.divestory.datas.MallProduct;
import com.miviria.divestory.datas.MyMessageChannel;
import com.miviria.divestory.datas.PopupEvent;
import com.miviria.divestory.datas.RecordSummaryData;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.frgs.BestDocumentaryFragment;
import com.miviria.divestory.frgs.BikesFragment;
import com.miviria.divestory.frgs.CategoryRankFragment;
import com.miviria.divestory.frgs.ChatTakePictureFragment;
import com.miviria.divestory.frgs.ConsecutiveSportFragment;
import com.miviria.divestory.frgs.DebugFragment;
import com.miviria.divestory.frgs.DialogFragmentEditText;
import com.miviria.divestory.frgs.DialogFragmentMessage;
import com.miviria.divestory.frgs.DiveDeviceFragment;
import com.miviria.divestory.frgs.DiveHomeFragment;
import com.miviria.divestory.frgs.DiveLogsFragment;
import com.miviria.divestory.frgs.DiveMoreFragment;
import com.miviria.divestory.frgs.DiveScanFragment;
import com.miviria.divestory.frgs.EventShareFragment;
import com.miviria.divestory.frgs.GPSWatchFragment;
import com.miviria.divestory.frgs.GarminConnectFragment;
import com.miviria.divestory.frgs.GoalEditFragment;
import com.miviria.divestory.frgs.GroupAnnounceFragment;
import com.miviria.divestory.frgs.GroupChallengeDetailFragment;
import com.miviria.divestory.frgs.GroupChallengeListFragment;
import com.miviria.divestory.frgs.GroupCreateFragment;
import com.miviria.divestory.frgs.GroupInviteFragment;
import com.miviria.divestory.frgs.GroupInviteVerifyFragment;
import com.miviria.divestory.frgs.GroupMembersFragment;
import com.miviria.divestory.frgs.GroupNotificationFragment;
import com.miviria.divestory.frgs.GroupRankingFragment;
import com.miviria.divestory.frgs.GroupSetupFragment;
import com.miviria.divestory.frgs.HomeFragment;
import com.miviria.divestory.frgs.MallBillingInfoFragment;
import com.miviria.divestory.frgs.MallCartFragment;
import com.miviria.divestory.frgs.MallContentListFragment;
import com.miviria.divestory.frgs.MallOrderDetailFragment;
import com.miviria.divestory.frgs.MallOrderListFragment;
import com.miviria.divestory.frgs.MallProductDetailFragmentNew;
import com.miviria.divestory.frgs.MallProductRatingFragment;
import com.miviria.divestory.frgs.MallSearchFragment;
import com.miviria.divestory.frgs.MapFragment;
import com.miviria.divestory.frgs.MedalFragment;
import com.miviria.divestory.frgs.MoreOptionFragmentNew;
import com.miviria.divestory.frgs.MwMallContentFragment;
import com.miviria.divestory.frgs.MwMallFragment;
import com.miviria.divestory.frgs.MwMallMemberFragment;
import com.miviria.divestory.frgs.MyCouponsFragment;
import com.miviria.divestory.frgs.MyMessageFragment;
import com.miviria.divestory.frgs.MyRaceListFragment;
import com.miviria.divestory.frgs.NewShareFragment;
import com.miviria.divestory.frgs.NormalSetupFragment;
import com.miviria.divestory.frgs.PersonalEditFragment;
import com.miviria.divestory.frgs.PersonalSummaryFragment;
import com.miviria.divestory.frgs.PhotosFragment;
import com.miviria.divestory.frgs.RaceConditionFragment;
import com.miviria.divestory.frgs.RaceDetailFragmentNew;
import com.miviria.divestory.frgs.RaceInfoMoreFragment;
import com.miviria.divestory.frgs.RaceListFragmentNew;
import com.miviria.divestory.frgs.RaceRatingFragmentNew;
import com.miviria.divestory.frgs.RaceRecordEditFragmentNew;
import com.miviria.divestory.frgs.RecordEditFragment;
import com.miviria.divestory.frgs.RecordEventFragment;
import com.miviria.divestory.frgs.RecordFragment;
import com.miviria.divestory.frgs.RunsenseFragment;
import com.miviria.divestory.frgs.ShareSelectFragmentNew;
import com.miviria.divestory.frgs.ShoesEditFragment;
import com.miviria.divestory.frgs.ShoesFragment;
import com.miviria.divestory.frgs.SimpleConfirmDialogFragment;
import com.miviria.divestory.frgs.SportFragment;
import com.miviria.divestory.frgs.SportPreFragment;
import com.miviria.divestory.frgs.SummaryInfoFragment;
import com.miviria.divestory.frgs.SummaryYearFragment;
import com.miviria.divestory.frgs.TakePictureFragment;
import com.miviria.divestory.frgs.TrainingPlanDetailFragment;
import com.miviria.divestory.frgs.TrainingPlanSetupFragment;
import com.miviria.divestory.frgs.WallFragment;
import com.miviria.divestory.frgs.WatchUpgradeFragment;
import com.miviria.divestory.frgs.WebFragment;
import com.miviria.divestory.frgs.WeightManageFragment;
import com.miviria.divestory.frgs.WorkoutSetupFragmentNew;
import com.miviria.divestory.frgs.utils.ExperimentFeedbackTask;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.GetEventTask;
import com.miviria.divestory.frgs.utils.GetFriendInfoTask;
import com.miviria.divestory.frgs.utils.GetUploadTrackTask;
import com.miviria.divestory.frgs.utils.GetUserInfoTask;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.PutHikingTrackTask;
import com.miviria.divestory.frgs.utils.SyncRegistrationIdTask;
import com.miviria.divestory.frgs.utils.TrUploaderTask;
import com.miviria.divestory.services.FitnessStepCounter;
import com.miviria.divestory.services.WakefulBroadcastReceiverEpo;
import com.miviria.divestory.services.WakefulBroadcastReceiverSteps;
import com.miviria.divestory.services.gcm.RegistrationIntentService;
import com.miviria.divestory.utils.MyFileUtils;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.images.Screenshot;
import com.miviria.divestory.utils.prefs.MwPref;
import com.miviria.divestory.utils.services.GdService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MWMainActivity extends AppCompatActivity
{
    private static final String TAG = "MWMainActivity";
    private static final boolean TO_DIVE_LOGS = true;

    /**
     * Set to this activity in onCreate; several methods cast it back to MWMainActivity to reach
     * the fragment manager, and showMsg uses it, so none of them may run before onCreate.
     */
    private Context 		 mContext;
    /**
     * Rebuilt by every initGCMService call; it is registered only while the token has not yet been
     * sent, and isGCMReceiverRegistered records that so onPause unregisters only what was
     * registered.
     */
    private BroadcastReceiver mGCMBroadcastReceiver;
    private MwPref _pref = null;
    /**
     * Counts delayed token-sync attempts for the life of the activity and is never reset: the
     * first post makes it 1 and syncs, a retry makes it 2 and syncs, and from 3 on nothing is
     * synced, so a later prepareRegistration after login schedules a post that does nothing.
     */
    private int syncTokenCount = 0;
    private boolean isGCMReceiverRegistered = false;
    /**
     * True from onCreate and onStart until onStop. replaceFragment commits transactions and clears
     * the back stack for root screens only while it is true, so navigation asked for while stopped
     * is dropped, and handleSendText keeps re-posting itself until it becomes true.
     */
    private boolean isActive = false;
    /**
     * Bottom tab bar shown or hidden by addFrag, removeFrag and replaceFragment depending on which
     * fragment is on top; its four buttons are found in findViews.
     */
    private RadioGroup radioGroup = null;
    private RadioButton moreButton = null;
    private RadioButton radioButtonLog = null;
    private RadioButton radioButtonHome = null;
    private RadioButton radioButtonNotify = null;
    private FbApi				_fb_api;
    /**
     * Only written to and read back from the instance-state bundle under
     * PENDING_REQUEST_BUNDLE_KEY, so it survives recreation of the activity.
     */
    private boolean _pend_request = false;
    /**
     * Fragments in the order they registered through addFrag, each at most once. The last element
     * is treated as the visible fragment by back handling, isCurrentAtMall and the receivers,
     * while the background handler walks the whole list from newest to oldest.
     */
    private ArrayList<Fragment> frags = new ArrayList<Fragment>();
    private boolean isRegisterSportModeReceiver = false;
    /**
     * Last tab chosen by a tab click; the listeners ignore a click on the tab recorded here. Only
     * those listeners set it, so it keeps the last tapped tab even after navigation by other
     * routes.
     */
    FragUtils.FragID currentFrag = null;

    /**
     * Filter and receiver pairs built once in onCreate. The upload, update and UI pairs are
     * registered in onResume and unregistered in onPause; the take-picture pair is registered in
     * onCreate and unregistered in onDestroy, so it also receives while the activity is paused.
     */
    IntentFilter _upload_tr_filter = null;
    UploadTrReceiver _upload_tr_receiver = null;
    IntentFilter _update_ur_filter = null;
    UpdateUrReceiver _update_ur_receiver = null;
    IntentFilter updateUIFilter = null;
    UpdateUIReceiver updateUIReceiver = null;
    IntentFilter intentFilterTakePicture = null;
    TakePictureReceiver takePictureReceiver = null;

    /**
     * Built on the first successful Fit subscription with the account current at that moment and
     * reused afterwards; onDestroy unregisters its listener.
     */
    private FitnessStepCounter fitnessStepCounter = null;

    /**
     * Request code passed to the Play services resolution dialog; onActivityResult has no branch
     * for it, so its result is only forwarded to the Facebook callback manager.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Push token read from default shared preferences under registrationId; an empty value means
     * the registration service has not stored one yet and the sync is retried.
     */
    private String mRegistrationId = "";
    /**
     * Set by subscribe from the account granted for the fitness options, or by handleSignInResult
     * after interactive sign-in. Every Fit client call and the step counter use it, and
     * subscriptionData refuses to continue while it is null.
     */
    private GoogleSignInAccount googleSignInAccount = null;
    private GoogleSignInClient googleSignInClient = null;
    /**
     * Shared by the sign-in intent and the fitness permission request, so onActivityResult sends
     * both results to handleSignInResult.
     */
    private static final int REQUEST_OAUTH_REQUEST_CODE = 324;

    private static final String SCOPE_FITNESS_ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read";
    /**
     * Becomes true only when a recording subscription succeeds; nothing in this class sets it back
     * to false.
     */
    private boolean subscribeFitness = false;
    /**
     * Day-keyed step totals replaced by each readFitness call. Both objects receive the same puts
     * in tempFitnessData, so they hold equal data and are exposed through separate getters.
     */
    private JSONObject jsonObjectFitness = null;
    private JSONObject jsonObjectFitnessHistory = null;
    /**
     * Caller label handed to readFitness; readFitnessDone switches on it to choose which
     * completion action to broadcast, so it must be set before a read finishes.
     */
    private String readFitnessFrom = null;

    /**
     * Armed by the first back press at a root screen and cleared by a post 2000 ms later; a second
     * press inside that window finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * _bg_h runs on the _bg_ht thread and handles login results and fragment messages; _ui_h is
     * cleared with them in stopHandler and recreated on demand by getUIHandler.
     */
    private Handler _bg_h;
    private HandlerThread _bg_ht;
    private Handler _ui_h;

    /**
     * Constant false, so onBackPressed never routes a back press to
     * GPSWatchFragment.confirmLeaveNew; that fragment falls through to the plain pop.
     */
    private static final Boolean NEW_WATCH_HANDLE = false;
    private static final String CONTACTS_SCOPE = "https://www.googleapis.com/auth/contacts.readonly";
    /**
     * Reopened by each checkUploadTracks call; the upload callback writes returned maps and
     * deletes tracks through whichever instance is current when it runs.
     */
    private DBOsmTrack dbGpxTrack = null;

    /**
     * Holds only the newest token-sync task, since each syncRegistrationId replaces it; onDestroy
     * cancels that one if it is still running.
     */
    SyncRegistrationIdTask syncRegistrationIdTask;

    /**
     * Created once by createCallbackManager; onActivityResult forwards every result to it whenever
     * it exists, before handling its own request codes.
     */
    CallbackManager _callbackManager;
    private static final int FITCOINS_STEPS_CONVERSION = 100;
    private static OnDataPointListener stepListener;
    public Integer totalStepsConvertedToFitcoin;
    public boolean sendingInProgress;
    final static String PENDING_REQUEST_BUNDLE_KEY = "FbActivity_pending_request";
    private static final int BUILD_TARGET = Build.VERSION_CODES.Q;


    public GoogleSignInAccount getGoogleSignInAccount() {
        return googleSignInAccount;
    }

    public GoogleSignInClient getGoogleSignInClient(){
        return googleSignInClient;
    }

    public boolean isSubscribeFitness() {
        return subscribeFitness;
    }

    /**
     * Returns the object currently held; readFitness assigns a new one on each call, so a caller
     * keeping an earlier reference keeps the old map.
     */
    public JSONObject getJsonObjectFitness() {
        return jsonObjectFitness;
    }

    public JSONObject getJsonObjectFitnessHistory() {
        return jsonObjectFitnessHistory;
    }

    /**
     * Null before startHandler runs in onCreate and again after stopHandler in onDestroy, so
     * callers must check it.
     */
    public Handler getBGHandler()
    {
        return _bg_h;
    }

    /**
     * Recreates a main-looper handler when stopHandler has cleared it, so unlike getBGHandler this
     * never returns null.
     */
    public Handler getUIHandler()
    {
        if (_ui_h==null) _ui_h = new Handler(Looper.getMainLooper());

        return _ui_h;
    }

    public MwPref getPref()
    {
        return _pref;
    }

    public FbApi getFBApi()
    {
        return _fb_api;
    }


    /**
     * Builds the FbApi if none exists yet, then asks it for a callback manager only once; later
     * calls return the same manager that onActivityResult feeds.
     */
    public CallbackManager createCallbackManager() 
    {
        if (_fb_api==null) _fb_api = new FbApi(this, _pref);
        if (_callbackManager==null) _callbackManager = _fb_api.createCallbackManager();

        return _callbackManager;
    }

    /**
     * Uses mContext, so it only works after onCreate has set that field.
     */
    public void showMsg(String s) 
    {
        Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
    }

    public void showMsg(int resId) 
    {
        Toast.makeText(mContext, getString(resId), Toast.LENGTH_LONG).show();
    }

    /**
     * Called as a fragment becomes visible: records it once in frags, hides the tab bar for
     * full-screen fragment types and checks the tab of a root fragment. Calling it again with the
     * same fragment adds no duplicate but still runs the visibility and tab logic.
     */
    public void addFrag(final Fragment _frg)
    {
        if (!frags.contains(_frg))
        {
            if (Consts.showDebug(1)) Log.d(TAG, "addFrag: "+_frg);

            frags.add(_frg);
        }

        // Full-screen fragment types hide the tab bar; removeFrag shows it again when one of
        // these, or several others, is removed.
        if (_frg instanceof TrainingPlanDetailFragment
            || _frg instanceof TrainingPlanSetupFragment
            || _frg instanceof PhotosFragment
            || _frg instanceof MapFragment
            || _frg instanceof SportPreFragment
            || _frg instanceof TakePictureFragment
            || _frg instanceof RecordFragment
            || _frg instanceof GarminConnectFragment
            || _frg instanceof PersonalEditFragment
            || _frg instanceof GroupChallengeListFragment
            || _frg instanceof BestDocumentaryFragment
            || _frg instanceof RaceInfoMoreFragment
            || _frg instanceof RecordEventFragment
            || _frg instanceof RunsenseFragment
            || _frg instanceof CategoryRankFragment
            || _frg instanceof WebFragment
            || _frg instanceof NewShareFragment
            || _frg instanceof MwMallFragment
            || _frg instanceof MallProductDetailFragmentNew
            || _frg instanceof RaceListFragmentNew)
        {
            radioGroup.setVisibility(View.GONE);
        }

        // Only the four root fragments move the checked tab; any other fragment leaves the
        // previously checked button as it is.
        if (_frg instanceof DiveLogsFragment) {
            refreshRadioGroup(radioButtonLog);
        } else if (_frg instanceof DiveHomeFragment) {
            refreshRadioGroup(radioButtonHome);
        } else if (_frg instanceof MyMessageFragment) {
            refreshRadioGroup(radioButtonNotify);
        } else if (_frg instanceof DiveMoreFragment) {
            refreshRadioGroup(moreButton);
        }
    }

    /**
     * Counterpart of addFrag: drops the fragment from frags, shows the tab bar again when a listed
     * type leaves, and hides it once more when the fragment now on top is a mall screen. A
     * fragment that is not in frags leaves the list unchanged but still runs every check.
     */
    public void removeFrag(final Fragment _frg)
    {
        if (Consts.showDebug(1)) Log.d(TAG, "removeFrag: "+_frg);

        frags.remove(_frg);

        if (_frg instanceof TrainingPlanDetailFragment
            || _frg instanceof TrainingPlanSetupFragment
            || _frg instanceof PhotosFragment
            || _frg instanceof MapFragment
            || _frg instanceof SportPreFragment
            || _frg instanceof TakePictureFragment
            || _frg instanceof GroupCreateFragment
            || _frg instanceof GroupRankingFragment
            || _frg instanceof MyMessageFragment
            || _frg instanceof GroupInviteVerifyFragment
            || _frg instanceof GroupInviteFragment
            || _frg instanceof GroupMembersFragment
            || _frg instanceof GroupSetupFragment
            || _frg instanceof GroupNotificationFragment
            || _frg instanceof RecordFragment
            || _frg instanceof MyRaceListFragment
            || _frg instanceof ShoesEditFragment
            || _frg instanceof GoalEditFragment
            || _frg instanceof NormalSetupFragment
            || _frg instanceof GarminConnectFragment
            || _frg instanceof GroupChallengeListFragment
            || _frg instanceof GroupChallengeDetailFragment
            || _frg instanceof BestDocumentaryFragment
            || _frg instanceof ShoesFragment
            || _frg instanceof MedalFragment
            || _frg instanceof SummaryYearFragment
            || _frg instanceof ConsecutiveSportFragment
            || _frg instanceof RaceDetailFragmentNew
            || _frg instanceof RaceRatingFragmentNew
            || _frg instanceof RecordEventFragment
            || _frg instanceof PersonalEditFragment
            || _frg instanceof SummaryInfoFragment
            || _frg instanceof RunsenseFragment
            || _frg instanceof CategoryRankFragment
            || _frg instanceof MyMessageFragment
            || _frg instanceof WebFragment
            || _frg instanceof WeightManageFragment
            || _frg instanceof RaceConditionFragment
            || _frg instanceof GroupAnnounceFragment
            || _frg instanceof EventShareFragment
            || _frg instanceof NewShareFragment
            || _frg instanceof MwMallFragment
            || _frg instanceof MyCouponsFragment
            || _frg instanceof MwMallContentFragment
            || _frg instanceof GPSWatchFragment
            || _frg instanceof ChatTakePictureFragment
            || _frg instanceof RaceListFragmentNew
            || _frg instanceof DiveScanFragment
            || _frg instanceof WatchUpgradeFragment
            || _frg instanceof DebugFragment
            || _frg instanceof BikesFragment
        )
        {
            radioGroup.setVisibility(View.VISIBLE);
        }

        // Runs after the list update, so isCurrentAtMall judges the fragment that is now on top,
        // and its result overrides the VISIBLE set just above.
        if (isCurrentAtMall()) radioGroup.setVisibility(View.GONE);

        // Leaving the device screen sends a scan request to whichever local receiver listens for
        // PREF_SCAN_DEVICE.
        if (_frg instanceof DiveDeviceFragment)
        {
            scanDevice();
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it inside this process
     * get the request.
     */
    private void scanDevice()
    {
        final Intent intent = new Intent();
        intent.setAction("PREF_SCAN_DEVICE");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    
    /**
     * Navigates to the screen named by frags_id: reuses a fragment already found under that tag or
     * asks FragUtils to build one with value as its argument, decides from the id whether to clear
     * the back stack and whether tabs show, then adds it on top of the content container. Nothing
     * happens when no fragment can be obtained. The fragment is added rather than replaced, so
     * earlier fragments stay underneath it.
     */
    public void replaceFragment(final FragUtils.FragID frags_id, final boolean with_anim, final boolean backstack, Object value) 
    {
        // Local copy so that the LOGIN and SIGNUP cases can override the caller's back-stack flag.
        boolean add_backstack = backstack;

        FragmentTransaction ft;

        // A fragment found by tag is re-added as it is, so value only reaches fragments that
        // FragUtils creates here.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragUtils.getName(frags_id));

        if (fragment==null) fragment = FragUtils.getFragment(frags_id, value);



        if (fragment!=null)
        {
            // One-element array so the chosen value can be read inside the Runnable below.
            final boolean[] showTabs = new boolean[1];
            switch (frags_id)
            {
                // Root screens clear the whole back stack first; the dashboard skips the clear
                // when its HomeFragment has _is_personal_home set, and the clear happens only
                // while the activity is started.
                case DASHBOARD:
                    if (isActive && !((HomeFragment)fragment)._is_personal_home) getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    showTabs[0] = true;
                    break;

                case WALL:
                case START:
                case MORE_OPTION_NEW:
                case WORKOUT_SETUP_NEW:
                case DIVE_HOME:
                case DIVE_LOGS:
                case DIVE_MORE:
                    if (isActive) getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    showTabs[0] = true;
                    break;

                // Login always clears the back stack, even while stopped, and is never added to
                // it, so a back press at login has nothing to pop and goes to the exit check.
                case LOGIN:
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    add_backstack = false;
                    break;

                // Sign-up always goes on the back stack regardless of the caller's flag, so back
                // returns to the screen below it.
                case SIGNUP:
                    add_backstack = true;
                    break;

                // Detail, editor and mall screens hide the tab bar; any id not listed here falls
                // to the default and shows it.
                case USER_TERM:
                case GROUP_CREATE:
                case GROUP_CREATE_PRIVACY:
                case GROUP_FUNCTION_RANKING:
                case GROUP_FUNCTION_APPLICANT:
                case GROUP_FUNCTION_INVITE:
                case GROUP_FUNCTION_MEMBERS:
                case GROUP_FUNCTION_NOTIFICATION:
                case GROUP_FUNCTION_SETUP:
                case MY_RACES_LIST:
                case SHOES_EDIT:
                case GOAL_EDIT:
                case PERSONAL_EDIT:
                case GARMIN_CONNECT:
                case GROUP_FUNCTION_CHALLENGE_LIST:
                case CHALLENGE_DETAIL:
                case CHALLENGE_CREATE:
                case BEST_DOCUMENTARY:
                case NEW_SHOES:
                case NEW_SHOES_EDIT:
                case MEDAL:
                case SUMMARY_YEAR:
                case CONSECUTIVE_SPORT:
                case PRESENT_APP:
                case GPSWATCH:
                case CHAT_TAKE_PICTURE:
                case RACE_DETAIL_NEW:
                case RACE_RATING_LIST:
                case RACE_INFO_MORE:
                case RECORD:
                case RACE_RECORD_NEW:
                case RATING:
                case SHARE_SELECT:
                case SHARE_SELECT_NEW:
                case SHARE_TEXT_TO_FB:
                case RUNSENSE:
                case FEEDBACK:
                case WEIGHT_MANAGE:
                case GROUP_FUNCTION_ANNOUNCE:
                case EVENT_SHARE:
                case NEW_SHARE:
                case SETUP_RACE_CONDITION:
                case MW_MALL_DETAIL:
                case MW_MALL_MEMBER:
                case MW_MALL_ORDER_LIST:
                case MW_MALL_ORDER_DETAIL:
                case MW_MALL_GROUP_LIST:
                case MALL_CART:
                case MALL_BILLING_INFO:
                case MALL_PRODUCT_RATING:
                case MY_COUPONS:
                case MALL_SEARCH_PRODUCT:
                case MALL_CONTENT_LIST:
                case MALL_ORDER_DETAIL:
                case WATCH_SETTING_CONFIG:
                case WATCH_SETTING_CONFIG_DETAIL:
                case DEBUG_INFO:
                case WATCH_UPGRADE:
                case WATCH_SETTING_CONFIG_AUTO_LAP:
                case MY_BIKES:
                case SEARCH_PRODUCT_NEW:
                case MAP_OSM:
                case RETURN_ORDER:
                case FORGET_PWD:
                case DIVE_RECORD_EDIT:
                case LOGIN_MW:
                    showTabs[0] = false;
                    break;

                default:
                    showTabs[0] = true;
            }

            // Visibility is changed on the UI thread because replaceFragment is also called from
            // the background handler thread, for example when a login check fails.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Shown first and then hidden again when this screen wants no tabs, so the
                    // final state depends only on showTabs.
                    radioGroup.setVisibility(View.VISIBLE);
                    if (!showTabs[0]) radioGroup.setVisibility(View.GONE);
                }
            });

            // commitAllowingStateLoss avoids the exception thrown when state has already been
            // saved, at the cost that such a transaction may be lost if the activity is later
            // restored.
            if (isActive) {
                ft = getSupportFragmentManager().beginTransaction();
                // The four animations are enter, exit, pop-enter and pop-exit, so popping slides
                // the opposite way.
                if (with_anim)
                    ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
                ft.add(R.id.mainLayout_content, fragment);
                // Without a back-stack entry a back press cannot undo this add.
                if (add_backstack) ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Creates the background thread and its handler once; a call while the thread exists changes
     * nothing. The handler reads a status from arg1, handles login success and account-check
     * failure itself, and hands any other message to each registered MWFragment whose msgId equals
     * arg2.
     */
    private void startHandler()
    {
        if (_bg_ht==null)
        {
            _bg_ht = new HandlerThread("MWMainHandle");
            _bg_ht.start();

            if (_bg_h==null)
                _bg_h = new Handler(_bg_ht.getLooper()) {
                @Override
                public void handleMessage(Message msg)
                {
                    int msg_status = msg.arg1;
                    switch (msg_status) {
                        // Login / registration results
                        case 20010:
                        case 20011:
                        case 20012:
                        case 20020:
                            // Runs on the background thread. prepareRegistration's delayed sync
                            // binds to this thread's looper, because new Handler() attaches to the
                            // calling thread, and toHomePage posts its navigation back to the main
                            // thread.
                            Log.d(TAG, "Login success.");
                            prepareRegistration();
                            toHomePage();
                            break;

                        // Account check failed
                        case 20014:
                            // The toast has to be posted to the UI thread; logout and the jump to
                            // login then run on this background thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMsg(R.string.account_check_failed_relogin);
                                }
                            });
                            _pref.setLogout();
                            replaceFragment(FragUtils.FragID.LOGIN, true, true, null);
                            break;

                        default:
                            // Dispatch to the fragments waiting for this message id
                            for (int i=frags.size()-1; i>=0; i--)
                            {
                                Fragment frg = frags.get(i);
                                if (frg!=null && frg instanceof MWFragment)
                                {
                                    MWFragment mFrg = (MWFragment)frg;
                                    // Walks from newest to oldest, so the top fragment gets the
                                    // message first; every registered fragment sharing the same id
                                    // receives it too.
                                    if (mFrg.msgId()==msg.arg2)
                                    {
                                        mFrg.msgDispatch(msg);
                                    }
                                }
                            }
                            break;
                    }
                }
            };

            // Bound to the thread running onCreate, which is the main thread.
            _ui_h = new Handler();
        }
    }

    /**
     * quitSafely lets messages already due run and drops ones posted for later; all three handler
     * references are cleared, so getBGHandler returns null afterwards.
     */
    private void stopHandler()
    {
        if (_bg_ht!=null)
        {
            _bg_ht.quitSafely();
            _bg_ht = null;
            _bg_h = null;
            _ui_h = null;
        }
    }

    /**
     * Order matters: the Facebook SDK is initialised before super.onCreate, _pref and views exist
     * before startHandler and the login check navigate, and the receivers are only built here, to
     * be registered in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        isActive = true;
        mContext = this;
        _pref = new MwPref(this);
        _fb_api = new FbApi(this, getPref());
        // Runs once per install: deletes ZoomTables.data from the files directory on the first
        // launch and records a flag so later launches skip it.
        fixGoogleMapBug();
        dynamicLinksHandle();

        // ActionBar setup
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
        {
            actionBar.setIcon(R.drawable.title_logo);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg_color)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.hide();
        }

        FragmentManager fm = getSupportFragmentManager();

        // Clear any back stack left over
        while(fm.popBackStackImmediate()) fm.executePendingTransactions();

        // Create the UI elements
        findViews();
        initViews();
        startHandler();

        // Login check
        if (!_pref.isLogin())
        {
            // Logged-out users start at login; notification extras and the token check are only
            // looked at for logged-in users.
            replaceFragment(FragUtils.FragID.LOGIN, true, true, null);
        } else {
            // Any extras bundle goes through parseExtraString, which falls back to the home page
            // when no notification type and id are present.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                parseExtraString(bundle);
            } else
                toHomePage();    // Show home

            checkToken();    // Refreshes the token only if it is older than 10 days
        }

        _upload_tr_filter = new IntentFilter();
        _upload_tr_filter.addAction("upload_start");
        _upload_tr_filter.addAction("upload_finish");
        _upload_tr_filter.addAction("BC_ACTION_SHARE_FINISH");
        _upload_tr_filter.addAction("do_pop_up_event");
        _upload_tr_filter.addAction("do_cmd");
        _upload_tr_receiver = new UploadTrReceiver();

        _update_ur_filter = new IntentFilter();
        _update_ur_filter.addAction("update_data_finish");
        _update_ur_filter.addAction("update_goal_finish");
        _update_ur_filter.addAction("add_shoes_finish");
        _update_ur_filter.addAction("del_shoes_finish");
        _update_ur_filter.addAction("update_shoes_finish");
        _update_ur_filter.addAction("notification_viewed_finish");
        _update_ur_receiver = new UpdateUrReceiver();

        updateUIFilter = new IntentFilter("PREF_UPDATE_USER_PROFILE");
        updateUIReceiver = new UpdateUIReceiver();

        intentFilterTakePicture = new IntentFilter("PREF_SEND_CHAT_IMAGE");
        intentFilterTakePicture.addAction("PREF_CHOOSE_PHOTO");
        takePictureReceiver = new TakePictureReceiver();
        // Registered here rather than in onResume, so image results arrive even while paused;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
        ContextCompat.registerReceiver(this, takePictureReceiver, intentFilterTakePicture, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The same id is passed to the check and the request; the outcome returns through
        // onRequestPermissionsResult and is re-sent as a broadcast.
        if (!UtilsMgr.checkPermissions(mContext, 1))
            UtilsMgr.requestPermissions(mContext, 1);

        // Only builds the sign-in client; sign-in itself starts later through signIn or subscribe.
        initSignInClient();
        // Reads the same launch intent as dynamicLinksHandle, but this one navigates for store
        // links while the earlier call only logs.
        initDynamicLink();

        test();
    }

    /**
     * Shows a notice dialog with location as its text for levels 1 and 2 and does nothing for any
     * other level. Level 2 always shows and opens the store listing when read; level 1 shows when
     * no check time is stored or the stored one is more than one day old, e.g. dayDiff 1 stays
     * silent and dayDiff 2 shows.
     */
    private void upgradeNotice(int noticeLevel, String location, String url)
    {
        boolean noticeDialog = false;
        switch (noticeLevel)
        {
            case 1:
            case 2:
                switch (noticeLevel)
                {
                    case 2:
                        noticeDialog = true;
                        break;
                    case 1:
                        long checkAppVerTime = _pref.getCheckAppVerTime();
                        int diffDay = Consts.dayDiff(checkAppVerTime);
                        if (checkAppVerTime==0 || diffDay>1) noticeDialog = true;
                        break;
                }

                if (noticeDialog)
                {
                    // The time is logged before the dialog appears, so a level-1 notice stays
                    // throttled even if the user never reads it.
                    _pref.logCheckAppVerTime();
                    FragmentTransaction transaction = ((MWMainActivity)mContext).getSupportFragmentManager().beginTransaction();
                    DialogFragmentMessage _frag = new DialogFragmentMessage();
                    _frag.setDisplayContent(location);
                    _frag.setMessageReadListener(new DialogFragmentMessage.MessageReadListener() {
                        @Override
                        public void messageReadDone() {
                            if (noticeLevel==2) toGooglePlay();
                        }
                    });
                    _frag.show(transaction, TAG);
                }
                break;
        }
    }

    private void toGooglePlay()
    {
        // Restricting the view intent to the Play Store package opens the listing in that app
        // rather than in a browser.
        String packageName = "com.miviria.divestory";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }

    private void getKeyHash()
    {
        UtilsMgr.getKeyHash(mContext);
    }

    /**
     * The flag is written after the delete attempt whether or not a file existed, so the cleanup
     * is attempted only once.
     */
    private void fixGoogleMapBug()
    {
        Log.e(TAG, "fixGoogleMapBug");
        SharedPreferences googleBug = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
        Log.e(TAG, "googleBug");
        if (!googleBug.contains("fixed"))
        {
            File corruptedZoomTables = new File(getFilesDir(), "ZoomTables.data");
            Log.e(TAG, "corruptedZoomTables: "+corruptedZoomTables);
            corruptedZoomTables.delete();

            googleBug.edit().putBoolean("fixed", true).apply();
            Log.e(TAG, "googleBug fixed");
        }
    }

    private void registerSportModeReceiver()
    {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiverSportMode, new IntentFilter("PREF_REFRESH_SPORT_MODE"));
        isRegisterSportModeReceiver = true;
    }

    /**
     * The flag keeps onDestroy from unregistering a receiver that was never registered.
     */
    private void unregisterSportModeReceiver()
    {
        if (isRegisterSportModeReceiver) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiverSportMode);
            isRegisterSportModeReceiver = false;
        }
    }

    private BroadcastReceiver broadcastReceiverSportMode;

    /**
     * Routes a launch from a push notification: FCM_TYPE picks the destination, and FCM_UID names
     * the notification to cancel and also carries the record, event or club id. When either is
     * missing or empty, or the type is unknown, the home page is shown instead.
     */
    private void parseExtraString(Bundle extras)
    {
        final String gcmType = extras.getString("FCM_TYPE");
        final String linkId = extras.getString("FCM_UID");
        String errorStr = extras.getString("errorStr");
        if (Consts.showDebug(1))
            Log.d(TAG, "parseExtraString,gcmType: " + gcmType + ", linkId: " + linkId);

        // An error string is shown as a toast whether or not a notification type follows.
        if (errorStr!=null && !errorStr.equals(""))
        {
            Toast.makeText(mContext, mContext.getString(R.string.wrong) + " : " + errorStr, Toast.LENGTH_LONG).show();
        }

        if (gcmType!=null && !gcmType.equals("") && linkId!=null && !linkId.equals(""))
        {
            // The notification is cancelled before any navigation, using the same id for the
            // notification and its channel.
            cancelNotification(mContext, linkId);

            switch (Integer.parseInt(gcmType))
            {
                // Types 1 and 2 put the dashboard under the record screen, so back from the record
                // lands on the dashboard; for example uid 42 opens RECORD with the value 42.
                case 1:
                case 2:
                    replaceFragment(FragUtils.FragID.DASHBOARD, false, true, null);
                    replaceFragment(FragUtils.FragID.RECORD, true, true, Integer.valueOf(linkId));
                    _pref.resetNotificationId(linkId);
                    break;
                // The club id is only logged; the user lands on the home page.
                case 4:
                    String clubUid = extras.getString("FCM_UID");
                    if (Consts.showDebug(1))
                        Log.d(TAG, "CLUB_INVITED: " + clubUid);
                    toHomePage();
                    break;
                // Opens the dashboard and reports the wake-up through ExperimentFeedbackTask,
                // whose result is only logged.
                case 99:
                    replaceFragment(FragUtils.FragID.DASHBOARD, true, true, null);
                    userWakeUp();
                    break;
                // The channel is passed on as the message screen's value, stacked on the dive logs
                // so back returns there; a missing parcelable arrives as null.
                case 200:
                    MyMessageChannel channel = extras.getParcelable("FCM_MESSAGE_CHANNEL");
                    replaceFragment(FragUtils.FragID.DIVE_LOGS, false, true, null);
                    replaceFragment(FragUtils.FragID.MESSAGE_NEW, false, true, channel);
                    break;

                // Popup events
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                    // getInt returns 0 for a missing key, so an event carrying only a type and uid
                    // still opens, with zero distance, duration, year and month.
                    int distance = extras.getInt("FCM_EXTRA_DISTANCE");
                    int duration = extras.getInt("FCM_EXTRA_DURATION");
                    int year = extras.getInt("FCM_EXTRA_YEAR");
                    int month = extras.getInt("FCM_EXTRA_MONTH");
                    PopupEvent popupEvent = new PopupEvent();
                    popupEvent.setEventNum(String.valueOf(linkId));
                    popupEvent.setDuration(duration);
                    popupEvent.setDistance(distance);
                    popupEvent.setYear(year);
                    popupEvent.setMonth(month);
                    replaceFragment(FragUtils.FragID.DASHBOARD, false, true, null);
                    replaceFragment(FragUtils.FragID.RECORD_EVENT, true, true, popupEvent);
                    _pref.resetNotificationId(linkId);
                    break;

                default:
                    if (Consts.showDebug(1)) Log.d(TAG, "UNKNOWN: " + gcmType);
                    toHomePage();
                    break;
            }
        } else {
            toHomePage();
        }
    }

    /**
     * notifyId must be numeric for Integer.valueOf; on Android O and later a channel whose id
     * equals that same string is deleted as well.
     */
    private void cancelNotification(Context ctx, String notifyId ) {
        Log.e(TAG, "cancelNotification: "+notifyId);
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(Integer.valueOf(notifyId));

        // For oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nMgr.deleteNotificationChannel(notifyId);
        }
    }

    /**
     * Fire and forget: the task runs on its own and its finish flag is only logged.
     */
    private void userWakeUp()
    {
        ExperimentFeedbackTask feedbackTask = new ExperimentFeedbackTask(mContext);
        feedbackTask.setTaskCallback(new ExperimentFeedbackTask.TaskCallback() {
            @Override
            public void onFinish(boolean isFinished) {
                Log.d(TAG, "ExperimentFeedbackTask result: " + isFinished);
            }
        });
        feedbackTask.execute();
    }

    /**
     * Refreshes push registration when no register time is stored or it is at least ten days old;
     * a time from nine days ago gives syncDay 9 and skips, while ten days gives 10 and calls
     * prepareRegistration.
     */
    private void checkToken()
    {
        boolean tokenRefresh = true;
        long registerTime = _pref.getRegisterTime();
        Log.e(TAG, "getRegisterTime: "+registerTime);

        if (registerTime!=0)
        {
            int syncDay = Consts.dayDiff(registerTime);
            Log.e(TAG, "syncDay: "+syncDay);
            if (syncDay<10)
                tokenRefresh = false;
        }

        if (tokenRefresh)
            prepareRegistration();
    }

    /**
     * Builds a receiver that only logs whether the token was sent, registers it while no token has
     * been sent, and starts RegistrationIntentService as a foreground service when Play services
     * are usable. Without them, checkPlayServices shows a dialog or finishes the activity and the
     * service is not started.
     */
    private void initGCMService()
    {
        mGCMBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServerNew", false);
                if (Consts.showDebug(1)) Log.d(TAG, "GCM sentToken: " + sentToken);
            }
        };

        registerGCMReceiver();

        // Start the registration service
        if (checkPlayServices())
        {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            // On newer Android versions a service started this way must call startForeground
            // shortly after starting.
            ContextCompat.startForegroundService(mContext, intent);
        }
    }

    /**
     * Entry point after login and from checkToken: starts the registration service, then schedules
     * the first token sync five seconds later.
     */
    public void prepareRegistration()
    {
        Log.e(TAG, "prepareRegistration");
        initGCMService();
        initSyncHandler();
    }

    /**
     * Posts to the calling thread's looper, so the caller's thread needs one, as the main thread
     * and the background handler thread have. The count is raised before the check, which limits
     * the chain to two sync attempts.
     */
    private void initSyncHandler()
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                syncTokenCount ++;
                if (syncTokenCount<3)
                    syncRegistrationId();
            }
        }, 5000);
    }

    /**
     * Skipped once sentTokenToServerNew is true, so the listener only exists until a token has
     * been sent.
     */
    private void registerGCMReceiver()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean sentToken = sharedPreferences.getBoolean("sentTokenToServerNew", false);
        if (!sentToken)
        {
            LocalBroadcastManager.getInstance(this).registerReceiver(mGCMBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isGCMReceiverRegistered = true;
        }
    }

    /**
     * An empty token means registration has not stored one yet, so the five-second retry is
     * re-armed; otherwise the register time is stored in seconds, which checkToken later compares,
     * and a new sync task starts.
     */
    private void syncRegistrationId()
    {
        mRegistrationId = PreferenceManager.getDefaultSharedPreferences(this).getString("registrationId","");
        if (mRegistrationId.equals(""))
        {
            initSyncHandler();
        } else {
            _pref.setRegisterTime(System.currentTimeMillis()/1000);
            syncRegistrationIdTask = new SyncRegistrationIdTask(mContext, mRegistrationId);
            syncRegistrationIdTask.execute();
        }
    }

    /**
     * True only when Play services report SUCCESS. A user-resolvable problem shows the resolution
     * dialog; any other problem finishes the activity. Both failure paths return false.
     */
    private boolean checkPlayServices() 
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) 
        {
            if (apiAvailability.isUserResolvableError(resultCode)) 
            {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                               .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }

        return true;
    }

    /**
     * Unregisters exactly the three receivers that onResume registers, keeping the calls paired;
     * the take-picture receiver stays until onDestroy.
     */
    @Override
    protected void onPause() 
    {
        super.onPause();

        MWApplication.activityPaused();
        unregisterGCMReceiver();
        unregisterReceiver(_upload_tr_receiver);
        unregisterReceiver(_update_ur_receiver);
        unregisterReceiver(updateUIReceiver);
    }

    /**
     * Does nothing until a watch address is stored; the broadcast is explicit, addressed to
     * WakefulBroadcastReceiverSteps, and posted to the main looper.
     */
    private void syncWatchStep()
    {
        if (_pref!=null)
        {
            String connectAddress = _pref.getConnectAddress();
            Log.e(TAG, "syncWatchStep>> "+connectAddress);
            if (connectAddress!=null && !TextUtils.isEmpty(connectAddress))
            {
                Log.e(TAG, "syncWatchStep");

                Intent watchSynIntent = new Intent(this, WakefulBroadcastReceiverSteps.class);
                new Handler(Looper.getMainLooper()).post(()
                        -> sendBroadcast(watchSynIntent));
            }
        }
    }

    /**
     * Called from onResume and again from onStop; it sends only when a watch address is stored,
     * and only WakefulBroadcastReceiverEpo receives the explicit broadcast.
     */
    private void wakeupEpo()
    {
        if (_pref!=null)
        {
            String connectAddress = _pref.getConnectAddress();
            Log.e(TAG, "getConnectAddress: "+connectAddress);
            if (connectAddress!=null && !TextUtils.isEmpty(connectAddress))
            {
                Log.e(TAG, "wakeupEpo");

                Intent watchSynIntent = new Intent(this, WakefulBroadcastReceiverEpo.class);
                new Handler(Looper.getMainLooper()).post(()
                        -> sendBroadcast(watchSynIntent));
            }
        }
    }

    private void unregisterGCMReceiver()
    {
        if (isGCMReceiverRegistered)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mGCMBroadcastReceiver);
            isGCMReceiverRegistered = false;
        }
    }

    /**
     * Publishes the window attachment state through the static Consts.isAttached; being one shared
     * flag, it reflects whichever instance changed it last.
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        Consts.isAttached = false;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Consts.isAttached = true;
    }

    /**
     * True for a null, finishing or destroyed activity; the destroyed check needs API 17, so on
     * older versions a destroyed activity that is not finishing reports false.
     */
    public static boolean isDestroy(final Activity activity)
    {
        if (activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return true;
        }
        return false;
    }

    /**
     * Registers the three paired receivers, then either hands off to WorkoutActivity when the
     * track recording service is still running, or converts the newest track and starts pending
     * uploads. prepareWorkout finishes this activity, so in that branch the upload checks wait for
     * a later resume.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();

        Log.e(TAG, "onResume");
        MWApplication.activityResumed();
        // Measures the display only while the stored width or height is still 0.
        refreshDisplayInfo();

        ContextCompat.registerReceiver(this, _upload_tr_receiver, _upload_tr_filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, _update_ur_receiver, _update_ur_filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, updateUIReceiver, updateUIFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The service check relies on its fully qualified class name, so moving or renaming that
        // service class changes the result here.
        if (checkTrackRecordingService())
        {
            prepareWorkout();
        } else {
            checkTracks();
            checkUploadTr();
        }

        wakeupEpo();
    }

    /**
     * Reuses an existing counter but registers its listener and callback on every call; each
     * update is saved through updateDailyStep. The account is fixed when the counter is first
     * built.
     */
    private void initFitnessStepCounter()
    {
        Log.e(TAG, "initFitnessStepCounter: "+googleSignInAccount);
        if (fitnessStepCounter==null) fitnessStepCounter = new FitnessStepCounter(this, googleSignInAccount);
        fitnessStepCounter.registerFitnessDataListener();
        fitnessStepCounter.initCallback(steps -> updateDailyStep(steps));
    }

    /**
     * Stores the count with a caller label; ignored while _pref is null.
     */
    private void updateDailyStep(long steps)
    {
        Log.e(TAG, "updateDailyStep>> " + steps);
        if (_pref != null) _pref.setDailyStep(steps, TAG+" L:1179");
    }

    /**
     * Finds a recording not yet turned into a training by comparing the newest track id with the
     * track id of the newest training. Newest track 15 against a training pointing to track 14
     * gives 15 > 14, so track 15 is converted; if the training already points to 15 nothing
     * happens. With no training the newest track is always converted, and with no track nothing
     * is.
     */
    private void checkTracks()
    {
        MyTracksProviderUtils tracksProviderUtils = MyTracksProviderUtils.Factory.get(this);
        if (tracksProviderUtils!=null){
            Training training = tracksProviderUtils.getTraining(tracksProviderUtils.getLastTrainingId());
            Track track = tracksProviderUtils.getLastTrack();
            if (track==null) return;
            // Insert a training record if the last track has none yet.
            long lastTrackId = track.getId();
            long lastTrainingTrackId = 0;
            boolean needUpload = false;
            if (training==null){
                Log.e("DebugUpload", "checkTracks first track");
                needUpload = true;
            }
            else if (lastTrackId>(lastTrainingTrackId=training.getTrackId())) {
                Log.e("DebugUpload", "checkTracks lastTrackId: "+lastTrackId+", lastTrainingTrackId: "+lastTrainingTrackId);
                needUpload = true;
            }

            Log.e("DebugUpload", "checkTracks needUpload: "+needUpload);
            if (needUpload) trackToTraining(tracksProviderUtils, track);
        }
    }

    /**
     * Builds a Training from the track's start time, total time and distance and inserts it only
     * when the rounded distance is positive. Workout type, condition type and privacy come from
     * preferences, so the track is tagged with whatever is selected when it is converted.
     */
    private void trackToTraining(MyTracksProviderUtils tracksProviderUtils, Track track){
        Log.e("DebugUpload", "trackToTraining");
        // Load the track points
        tracksProviderUtils.getTrackPoints(track, -1);

        long ckTimeStamp = track.getCkTimeStamp();

        // Insert into training records.
        TrainingRecord rd = new TrainingRecord();
        Training workout = new Training(0);

        rd._date_time_utc = track.getStartTime();
        rd._time_interval = track.getTotalTime() / 1000;
        // Keeps two decimals by scaling by 100, rounding and dividing back on the next line; a
        // distance that rounds to 0 leaves status 0 and nothing is inserted.
        rd._distance_km = Math.round(track.getTotalDistance() / 1000 * 100);
        rd._distance_km = rd._distance_km / 100;
        rd._status = 0;

        if ( rd._distance_km > 0 )
        {
            rd._status = 1;
            int selectedWorkoutType = _pref.getGPSWorkoutTypeSelected();
            int condType = _pref.getWorkoutCondType();
            workout.setWorkoutType(selectedWorkoutType);
            workout.setCondType(condType);

            workout.setTimeDiff(Consts.getCurrentTimeDiff());
            workout.setDateTime(rd._date_time_utc);
            workout.setDistance(rd._distance_km);
            workout.setInterval(rd._time_interval);
            workout.setStatus(rd._status);
            workout.setWeather(rd._weather);
            workout.setPlace(rd._place);
            workout.setViewLevel(_pref.getUserPrivacy());
            workout.setShoesId(rd._shoed_id);
            workout.setDescription(rd._description);
            workout.setTrackId(track.getId());
            workout.setTrTimeStamp(ckTimeStamp);
            if ( Consts.showDebug(1) ) Log.e("DebugUpload", "setDistance>> "+rd._distance_km+", setInterval>> "+rd._time_interval);

            tracksProviderUtils.insertTraining(workout);
            // Immediately change id to the last training id for the next status operation
            // usage.
            workout.setId(tracksProviderUtils.getLastTrainingId());
            if ( Consts.showDebug(1) ) Log.e("DebugUpload", "checkTracks insertTraining lastTrackId>> "+track.getId());
        } else {
            if ( Consts.showDebug(1) ) Log.e("DebugUpload", "Distance>> "+rd._distance_km);
        }
    }

    /**
     * Finishing here means this activity is gone while WorkoutActivity shows the live recording;
     * onDestroy then releases the handler thread and receivers.
     */
    private void prepareWorkout(){
        // Start activity for running record on GPS signals.
        Intent intent = new Intent(this, WorkoutActivity.class);
        startActivity(intent);
        finish();
    }

    private boolean checkTrackRecordingService(){
        return GdService.isServiceRunning("com.miviria.divestory.services.TrackRecordingService",this);
    }

    /**
     * Makes replaceFragment commit again after a stop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (Consts.showDebug(1)) Log.e(TAG, "*** onStart ***");

        isActive = true;
    }

    /**
     * Marked inactive before wakeupEpo, so navigation requested from now on is not committed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (Consts.showDebug(1)) Log.e(TAG, "*** onStop ***");

        isActive = false;

        wakeupEpo();
    }

    /**
     * Releases what onCreate set up: the handler thread, the token sync task, the take-picture and
     * sport-mode receivers, Glide requests and the Fit listener.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (Consts.showDebug(1)) Log.e(TAG, "*** onDestroy ***");

        stopHandler();
        if (syncRegistrationIdTask!=null) syncRegistrationIdTask.cancel(true);   // Cancel the sync task if it is still running
        unregisterReceiver(takePictureReceiver);
        unregisterSportModeReceiver();

        // pauseRequests is only called when this runs on the main thread.
        if (Util.isOnMainThread()) Glide.with(getApplicationContext()).pauseRequests();

        unregisterFitness();
    }

    /**
     * Opens the system image picker; the pick returns to onActivityResult under 20001, which turns
     * it into a PREF_CHOOSE_PHOTO broadcast.
     */
    public void sendChoosePhotoIntent()
    {
        if (Consts.showDebug(1))
            Log.e(TAG, "sendChoosePhotoIntent>> "+20001);

        Intent photoExtras = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(photoExtras, 20001);
    }

    /**
     * Forwards every result to the Facebook callback manager first, then handles a gallery pick
     * and the Google sign-in or permission result. Only a RESULT_OK pick is used, while the
     * sign-in branch runs for any result code and leaves the failure to the task.
     */
    @Override
    protected void onActivityResult(final int request, final int response, final Intent data)
    {
        super.onActivityResult(request, response, data);

        if (Consts.showDebug(1))
            Log.e(TAG, "onActivityResult requestCode>> "+request+", resultCode>> "+response);

        if (_callbackManager!=null) _callbackManager.onActivityResult(request, response, data);


        switch (request)
        {
            // Photo picked from the gallery
            case 20001:
                switch (response)
                {
                    case RESULT_OK:
                        Uri uri = data.getData();
                        // The content URI is turned into a file path before broadcasting, because
                        // the receiver opens it as a File and checks isFile.
                        broadChoosePhoto(Consts.getPath(mContext, uri));
                        break;
                }
                break;
        }

        // A failed or cancelled sign-in comes back as a failed task, which handleSignInResult
        // logs.
        if (request == REQUEST_OAUTH_REQUEST_CODE) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    /**
     * setPackage keeps delivery inside this app, matching the not-exported registration of
     * TakePictureReceiver, which hands the path to the top fragment.
     */
    private void broadChoosePhoto(final String filePath)
    {
        if (Consts.showDebug(1))
            Log.e(TAG, "check frags>> "+frags);

        final Intent intent = new Intent();
        intent.setAction("PREF_CHOOSE_PHOTO");
        intent.setPackage(getPackageName());
        intent.putExtra("PREF_CHOOSE_PHOTO", filePath);
        sendBroadcast(intent);
    }

    /**
     * Falls back to the current value when the bundle has no entry for the key.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle state)
    {
        super.onRestoreInstanceState(state);
        _pend_request = state.getBoolean(PENDING_REQUEST_BUNDLE_KEY, _pend_request);
    }

    @Override
    protected void onSaveInstanceState(final Bundle state)
    {
        super.onSaveInstanceState(state);
        state.putBoolean(PENDING_REQUEST_BUNDLE_KEY, _pend_request);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
    }

    /**
     * Must run after setContentView and before initViews, which attaches listeners to these views.
     */
    void findViews()
    {
        radioGroup = findViewById(R.id.mainLayout_radioGroup);
        moreButton = findViewById(R.id.mainLayout_moreButton);
        radioButtonLog = findViewById(R.id.mainLayout_buttonLog);
        radioButtonHome = findViewById(R.id.mainLayout_buttonHome);
        radioButtonNotify = findViewById(R.id.mainLayout_buttonNotify);
    }

    /**
     * Each tab button opens its root screen unless currentFrag already names that screen, so
     * tapping the active tab again does nothing. The message tab opens a fixed channel built here,
     * titled with the app name and with channel type 0.
     */
    void initViews()
    {
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (currentFrag!=FragUtils.FragID.DIVE_MORE)
                {
                    currentFrag = FragUtils.FragID.DIVE_MORE;
                    refreshRadioGroup(moreButton);
                    replaceFragment(FragUtils.FragID.DIVE_MORE, false, true, null);
                }
            }
        });

        radioButtonLog.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (currentFrag!=FragUtils.FragID.DIVE_LOGS)
                {
                    currentFrag = FragUtils.FragID.DIVE_LOGS;
                    refreshRadioGroup(radioButtonLog);
                    replaceFragment(FragUtils.FragID.DIVE_LOGS, false, true, null);
                }
            }
        });

        radioButtonHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (currentFrag!=FragUtils.FragID.DIVE_HOME)
                {
                    currentFrag = FragUtils.FragID.DIVE_HOME;
                    refreshRadioGroup(radioButtonHome);
                    replaceFragment(FragUtils.FragID.DIVE_HOME, false, true, null);
                }
            }
        });

        radioButtonNotify.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (currentFrag!=FragUtils.FragID.MESSAGE_NEW)
                {
                    currentFrag = FragUtils.FragID.MESSAGE_NEW;
                    refreshRadioGroup(radioButtonNotify);

                    MyMessageChannel channel = new MyMessageChannel(589561L);
                    channel.setChannelName(mContext.getString(R.string.app_name));
                    channel.setChannelType(0L);
                    ((MWMainActivity)mContext).replaceFragment(FragUtils.FragID.MESSAGE_NEW, false, true, channel);
                }
            }
        });
    }

    /**
     * Clears the group and then checks the given button inside runOnUiThread, which runs at once
     * when already on the UI thread, so exactly one button ends up checked.
     */
    private void refreshRadioGroup(final RadioButton radioButton){
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                radioGroup.clearCheck();
                radioButton.setChecked(true);
            }
        });
    }

    /**
     * With an empty back stack, back goes to the double-press exit. Otherwise the newest fragment
     * in frags decides: root screens run the exit check inside isBaseFragment, some screens take
     * the press for their own confirmation or image viewer, the mall goes to the dashboard, and
     * everything else pops one entry.
     */
    @Override
    public void onBackPressed() 
    {
        FragmentManager fm = getSupportFragmentManager();

        int backStackCount = fm.getBackStackEntryCount();

        Log.e(TAG, "onBackPressed>> "+backStackCount+", frags: "+frags.size());
        if (backStackCount>0)
        {
            Fragment currentFragment = null;
            if (frags.size()>0) currentFragment = frags.get(frags.size()-1);

            // isBaseFragment handles the exit itself for base fragments
            if (!isBaseFragment(currentFragment))
            {
                // A _back_num of 100 lets the record editor be popped without the leave
                // confirmation.
                if (currentFragment!=null && currentFragment instanceof RecordEditFragment && ((RecordEditFragment)currentFragment)._back_num != 100)
                {
                    ((RecordEditFragment)currentFragment).confirmLeaveNew();
                } else if (currentFragment instanceof GPSWatchFragment && NEW_WATCH_HANDLE)
                {
                    ((GPSWatchFragment)currentFragment).confirmLeaveNew();
                } else if (currentFragment instanceof MyMessageFragment && MyMessageFragment.isDisplaySourceImage)
                {
                    ((MyMessageFragment)currentFragment).hideSourceImage();
                } else if (currentFragment instanceof MwMallFragment) {
                    replaceFragment(FragUtils.FragID.DASHBOARD, false, true, null);
                } else {
                    // Clearing the record-finish status stops checkUploadTr from reopening the
                    // share picker after the user backs out of it.
                    if (currentFragment instanceof ShareSelectFragmentNew) _pref.setRecordFinishStatus(false);
                    fm.popBackStackImmediate();
                }
            }
        } else {
            exitHandle();
        }
    }

    /**
     * True only when the back stack has more than one entry and the newest fragment in frags is
     * one of the mall screens. A top MwMallFragment also gets its bottom status reset on every
     * call, and removeFrag calls this on each removal.
     */
    private boolean isCurrentAtMall()
    {
        boolean isAtMall = false;

        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();

        if (backStackCount>1)
        {
            Fragment currentFragment = null;
            if (frags.size()>0) currentFragment = frags.get(frags.size()-1);


            if (currentFragment instanceof MWFragment)
            {
                isAtMall = (currentFragment instanceof MwMallFragment || currentFragment instanceof MwMallMemberFragment
                            || currentFragment instanceof MallOrderListFragment || currentFragment instanceof MallProductDetailFragmentNew
                            || currentFragment instanceof MallCartFragment || currentFragment instanceof MallBillingInfoFragment
                            || currentFragment instanceof MallProductRatingFragment || currentFragment instanceof MwMallMemberFragment
                            || currentFragment instanceof MallSearchFragment || currentFragment instanceof MallContentListFragment
                            || currentFragment instanceof MallOrderDetailFragment
                        );

                if (currentFragment instanceof MwMallFragment) ((MwMallFragment)currentFragment).resetBottomStatus();
            }
        }

        return isAtMall;
    }

    /**
     * Calls exitHandle itself for root screens, so one back press there arms or completes the
     * double-press exit; null or non-MWFragment arguments return false.
     */
    private Boolean isBaseFragment(Fragment currentFragment)
    {
        if (Consts.showDebug(1))
            Log.e(TAG, "currentFragment: "+currentFragment);

        boolean isBaseFragment = false;

        if (currentFragment instanceof MWFragment) {
            MWFragment frag = (MWFragment) currentFragment;
            if (frag instanceof WallFragment || frag instanceof HomeFragment || frag instanceof MoreOptionFragmentNew
                    || frag instanceof WorkoutSetupFragmentNew || frag instanceof DiveLogsFragment
                    || frag instanceof DiveHomeFragment || frag instanceof DiveMoreFragment)
            {
                exitHandle();
                isBaseFragment = true;
            }
        }

        return isBaseFragment;
    }

    /**
     * The first call shows a toast and arms the flag; a second call within 2000 ms finishes the
     * activity, and the reset posted by the first call then only clears the flag.
     */
    private void exitHandle()
    {
        if (doubleBackToExitPressedOnce) {
            finish();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, mContext.getString(R.string.click_back_again_to_exit), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Takes a screenshot on a long-pressed volume-up key-down and consumes it; every other key,
     * including a short volume-up press, goes to normal dispatch so the volume still changes.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (event.isLongPress()) {
                        takeScreenshot();
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Takes the same screenshot when the framework reports the long press here.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {


            takeScreenshot();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Saves the captured bitmap as JPEG at quality 90 into the screenshot folder from preferences,
     * named by whole seconds since the epoch plus .jpg; two captures in the same second write to
     * the same file.
     */
    void takeScreenshot() {
        Screenshot s = new Screenshot(this);
        Bitmap bitmap = s.snap();
        if (bitmap != null) {
            // save file
            String mPath = _pref.getScrrenshotSubFolder();
            Calendar calendar = Calendar.getInstance();
            long timestamp = calendar.getTimeInMillis()/1000;
            mPath = mPath + File.separator + String.valueOf(timestamp) + ".jpg";
            File f = new File(mPath);

            try {
                OutputStream fout = null;
                fout = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                fout.flush();
                fout.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    // Upload start
    public void checkUploadTr() {
        // When the provider reports pending uploads, starts TrUploaderTask and, if the last
        // session was outdoors and the record-finish flag is set, opens the share picker for the
        // newest training. The share decision does not wait for the upload, which reports back
        // through the upload_finish broadcast.
        MyTracksProviderUtils tracksProviderUtils = MyTracksProviderUtils.Factory.get(this);
        if (tracksProviderUtils.needToUpload())
        {
            TrUploaderTask trUploader = new TrUploaderTask(this, TAG);
            trUploader.execute();
            SportFragment.TrackData trackData = Consts.getTrackData();

            if (trackData != null && !trackData.isIndoor && _pref.getRecordFinishStatus()) {
                prepareNewShare();
            }
        }
    }

    /**
     * Maps the stored last-uploaded training id to the record id held on that training; the
     * callers check that id is nonzero first.
     */
    private String getLastUploadTrainingRecordId()
    {
        MyTracksProviderUtils myTracksProviderUtils = MyTracksProviderUtils.Factory.get(mContext);
        Training training = myTracksProviderUtils.getTraining(_pref.getLastUploadTrainingId());
        String rid = training.getRid();
        Log.d(TAG, "getLastUploadTrainingRecordId>> "+rid);
        return rid;
    }

    /**
     * Asks the server for events tied to the last uploaded record, then clears the stored training
     * id one second later, so a later upload_finish or do_pop_up_event does not repeat the query.
     * The clear is posted even when no training was found.
     */
    private void popupEvent()
    {
        if (_pref.getLastUploadTrainingId()!=0)
        {
            MyTracksProviderUtils myTracksProviderUtils = MyTracksProviderUtils.Factory.get(mContext);
            Training training = myTracksProviderUtils.getTraining(_pref.getLastUploadTrainingId());
            if (training!=null){
                String rid = training.getRid();
                GetEventTask task = new GetEventTask(mContext, rid, getPref());
                task.execute();
            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "popupEvent setLastUploadTrainingId 0");
                _pref.setLastUploadTrainingId(0);
            }
        }, 1000);
    }

    /**
     * Opens the share picker for the newest local training; nothing happens when none exists.
     */
    private void prepareNewShare(){
        MyTracksProviderUtils myTracksProviderUtils = MyTracksProviderUtils.Factory.get(mContext);
        Training training = myTracksProviderUtils.getTraining(myTracksProviderUtils.getLastTrainingId());
        if (_pref!=null && training!=null)
        {
            ((MWMainActivity)mContext).replaceFragment(FragUtils.FragID.SHARE_SELECT_NEW, true, true, training);
        }
    }

    /**
     * Only logs the deep link of the launch intent. Both listeners are bound to this activity, so
     * the Task API removes them when it stops.
     */
    private void dynamicLinksHandle()
    {
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                Uri deepLink = pendingDynamicLinkData != null ? pendingDynamicLinkData.getLink() : null;
                Log.d(TAG, "dynamicLinksHandle>> " + deepLink);
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, "getDynamicLink:onFailure", e);
            }
        });
    }

    /**
     * Reacts to upload and share completion by refreshing the top fragment; only when that
     * fragment is none of the three handled types does it fall through to popupEvent.
     * do_pop_up_event always queries events, do_cmd passes cmd_info to cmdHandle, and upload_start
     * matches no case and is ignored.
     */
    public class UploadTrReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "upload_finish":
                case "BC_ACTION_SHARE_FINISH":
                    // Only the top fragment is considered; with an empty list nothing is refreshed
                    // and no event query runs.
                    if (frags.size()>0)
                    {
                        Fragment fragment = frags.get(frags.size()-1);
                        if (fragment instanceof HomeFragment) {
                            HomeFragment homeFragment = ((HomeFragment)fragment);
                            homeFragment.requeryUserProfile();
                            homeFragment.enableUploading(false);
                            break;
                        } else if (fragment instanceof ShareSelectFragmentNew)
                        {
                            // Refreshes only while an uploaded training id is stored, since
                            // getLastUploadTrainingRecordId reads that training.
                            if (_pref.getLastUploadTrainingId()!=0)
                                ((ShareSelectFragmentNew)fragment).refreshTraining(getLastUploadTrainingRecordId());
                            break;
                        } else if (fragment instanceof TakePictureFragment) {
                            if (_pref.getLastUploadTrainingId()!=0)
                                ((TakePictureFragment)fragment).refreshTraining(getLastUploadTrainingRecordId());
                            break;
                        }

                        popupEvent();
                    }
                    break;

                case "do_pop_up_event":
                    popupEvent();
                    break;

                case "do_cmd":
                    String cmdInfo = intent.getStringExtra("cmd_info");
                    cmdHandle(cmdInfo);
            }
        }
    };

    /**
     * Interprets a command string. The three recognised URL schemes open in an external viewer;
     * mwapp: followed by JSON is parsed and its cmd field picks a screen, with other fields as
     * that screen's value. An unknown or missing cmd shows the please-update toast, any other
     * prefix is ignored, and malformed JSON is only printed.
     */
    private void cmdHandle(String commands)
    {
        if (Consts.showDebug(1))
            Log.e(TAG, "cmdHandle>> "+commands);

        if (commands.startsWith("http://")
                || commands.startsWith("https://")
                || commands.startsWith("line://"))
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(commands)));
            return;
        }

        if (commands.startsWith("mwapp:"))
        {
            try {
                // Drops the six characters of mwapp:, so mwapp:{"cmd":"close"} leaves
                // {"cmd":"close"} for the parser.
                String cmdStr = commands.substring(6);
                JSONObject object = new JSONObject(cmdStr);
                if (!object.isNull("cmd"))
                {
                    switch (object.optString("cmd"))
                    {
                        // The friend is fetched first, and their dashboard opens only when the
                        // task reports it finished.
                        case "personal":
                            if (!object.isNull("uid"))
                            {
                                String uid = object.getString("uid");
                                GetFriendInfoTask getFriendInfoTask = new GetFriendInfoTask(mContext, uid);
                                getFriendInfoTask.setupTaskCallback(new GetFriendInfoTask.TaskCallback() {
                                    @Override
                                    public void onFinish(boolean finished, Friend friendOut) {
                                        if (finished) replaceFragment(FragUtils.FragID.DASHBOARD, true, true, friendOut);
                                    }
                                });
                                getFriendInfoTask.execute();
                            }
                            break;

                        case "getAppLog":
                            Log.e(TAG, "prepare upload log to server.");
                            break;

                        // Compares the pushed version code with the installed one stored in
                        // preferences; only a greater pushed code prompts the update dialog.
                        case "versionCheck":
                            if (!object.isNull("version_gcm"))
                            {
                                int versionCode = object.optInt("version_gcm");
                                int nowVersionCode = Integer.parseInt(_pref.getVersionCode());
                                if (versionCode>nowVersionCode){
                                    updateAppDialog();
                                }
                            }
                            break;

                        // url must be present even when url_encode is used; url_encode takes
                        // precedence and is expanded by generateUrl, with auth added when auth is
                        // 1.
                        case "webview":
                            if (!object.isNull("url"))
                            {
                                if (!object.isNull("url_encode"))
                                {
                                    boolean withAuth = false;
                                    if (!object.isNull("auth") && object.optInt("auth")==1)
                                    {
                                        withAuth = true;
                                    }
                                    String generateUrl = _pref.generateUrl(object.optString("url_encode"), withAuth);
                                    replaceFragment(FragUtils.FragID.WEB, true, true, generateUrl);
                                } else {
                                    String url = object.optString("url");
                                    if (!object.isNull("auth") && object.optInt("auth")==1)
                                    {
                                        url = UtilsMgr.genUrlWithAuth(object.optString("url"), _pref);
                                    }

                                    // Appends each params entry, choosing ? or & from the query
                                    // names found on the URL as it grows: a URL without a query
                                    // and params {a:1,b:2} becomes URL?a=1&b=2 in the order
                                    // params.keys returns them. Values are appended as they are,
                                    // without encoding.
                                    if (!object.isNull("params"))
                                    {
                                        JSONObject params = new JSONObject(object.getString("params"));
                                        Iterator<String> keys = params.keys();

                                        while( keys.hasNext() )
                                        {
                                            String key = keys.next();
                                            Object value = params.get(key);
                                            Set<String> params_set = UtilsMgr.getQueryParameterNames(url);
                                            if (params_set!=null && params_set.size()==0) url += "?";
                                            else url += "&";
                                            url += key+"="+value;
                                        }
                                    }

                                    replaceFragment(FragUtils.FragID.WEB, true, true, url);
                                }

                            }
                            break;

                        case "traindetail":
                            if (!object.isNull("rid"))
                            {
                                replaceFragment(FragUtils.FragID.RECORD, true, true, object.optInt("rid"));
                            }
                            break;

                        // Pops one back-stack entry, which closes the current screen.
                        case "close":
                            FragmentManager fm = getSupportFragmentManager();
                            if (fm != null) {
                                fm.popBackStackImmediate();
                            }
                            break;

                        case "racelist":
                            if (!object.isNull("date"))
                            {
                                replaceFragment(FragUtils.FragID.RACE_LIST, true, true, object.optString("date"));
                            }
                            break;

                        case "racerating":
                            if (!object.isNull("raceid"))
                            {
                                replaceFragment(FragUtils.FragID.RACE_RATING_LIST, true, true, object.optString("raceid"));
                            }
                            break;

                        case "racedetail":
                            if (!object.isNull("raceid"))
                            {
                                replaceFragment(FragUtils.FragID.RACE_DETAIL_NEW, true, true, object.optString("raceid"));
                            }
                            break;

                        case "clubview":
                            if (!object.isNull("clubid"))
                            {
                                replaceFragment(FragUtils.FragID.GROUP_DETAIL_NEW, true, true, object.optString("clubid"));
                            }
                            break;

                        case "groupAnnounce":
                            if (!object.isNull("clubid"))
                            {
                                replaceFragment(FragUtils.FragID.GROUP_FUNCTION_ANNOUNCE, true, true, object.optString("clubid"));
                            }
                            break;

                        case "clubChallenges":
                            if (!object.isNull("clubid"))
                            {
                                replaceFragment(FragUtils.FragID.GROUP_FUNCTION_CHALLENGE_LIST, true, true, object.optString("clubid"));
                            }
                            break;

                        case "challenge":
                            if (!object.isNull("challenge_id"))
                            {
                                replaceFragment(FragUtils.FragID.CHALLENGE_DETAIL, true, true, object.optString("challenge_id"));
                            }
                            break;

                        // Both branches can run for one command: id and type open the group list,
                        // and a product key then opens that product on top of it.
                        case "store":
                            if (!object.isNull("id") && !object.isNull("type"))
                            {
                                MallProduct product = new MallProduct();
                                product.setId(object.getInt("id"));
                                product.setType(object.getString("type"));
                                replaceFragment(FragUtils.FragID.MW_MALL_GROUP_LIST, true, true, product);
                            }

                            if (!object.isNull("product"))
                            {
                                MallProduct product = new MallProduct();
                                product.setId(object.getInt("product"));
                                product.setType("product");
                                replaceFragment(FragUtils.FragID.MW_MALL_DETAIL, true, true, product);
                            }
                            break;

                        case "product":
                            if (!object.isNull("id") && !object.isNull("type"))
                            {
                                MallProduct mallProduct = new MallProduct();
                                mallProduct.setId(object.getInt("id"));
                                mallProduct.setType(object.getString("type"));
                                replaceFragment(FragUtils.FragID.MW_MALL_DETAIL, true, true, mallProduct);
                            }
                            break;

                        case "category":
                            if (!object.isNull("id") && !object.isNull("type"))
                            {
                                MallProduct mallProduct = new MallProduct();
                                mallProduct.setId(object.getInt("id"));
                                mallProduct.setType(object.getString("type"));
                                mallProduct.setName(object.getString("name"));
                                replaceFragment(FragUtils.FragID.MW_MALL_GROUP_LIST, true, true, mallProduct);
                            }
                            break;

                        // _is_personal is set when the given uid differs from the logged-in uid;
                        // getString returns a numeric uid in string form, so 12 and "12" compare
                        // alike.
                        case "recordMonthSummary":
                            if (!object.isNull("uid") && !object.isNull("year") && !object.isNull("month"))
                            {
                                RecordSummaryData recordSummaryData = new RecordSummaryData();
                                recordSummaryData._personal_id = object.getInt("uid");
                                recordSummaryData._is_personal = !_pref.getUserProfile().uid.equals(object.getString("uid"));
                                recordSummaryData._user_profile = _pref.getUserProfile();
                                recordSummaryData.year = object.getInt("year");
                                recordSummaryData.month = object.getInt("month");
                                recordSummaryData.type = 2;
                                replaceFragment(FragUtils.FragID.SUMMARY_SELECT, true, true, recordSummaryData);
                            }
                            break;

                        // optLong reads both keys after they have been checked non-null, and the
                        // channel opens on top of the current screen.
                        case "message":
                            if (!object.isNull("id") && !object.isNull("type"))
                            {
                                MyMessageChannel channel = new MyMessageChannel(object.optLong("id"));
                                channel.setChannelType(object.optLong("type"));
                                replaceFragment(FragUtils.FragID.MESSAGE_NEW, true, true, channel);
                            }
                            break;

                        default:
                            Toast.makeText(mContext, mContext.getString(R.string.please_update_application), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.please_update_application), Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Confirming opens the store listing through a market URI; declining only closes the dialog.
     */
    private void updateAppDialog()
    {
        FragmentTransaction transaction = ((MWMainActivity)mContext).getSupportFragmentManager().beginTransaction();
        SimpleConfirmDialogFragment dialogFragment = new SimpleConfirmDialogFragment();
        dialogFragment.setDisplayContent(mContext.getString(R.string.please_update_application), null, null);
        dialogFragment.setConfirmListener(new SimpleConfirmDialogFragment.ConfirmListener()
        {
            @Override
            public void onClick(boolean confirm)
            {
                if (confirm)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.miviria.divestory"));
                    startActivity(intent);
                }
            }
        });
        dialogFragment.show(transaction, TAG);
    }

    /**
     * Appends auth, token and uid as a form-encoded query; baseUrl must not already carry a query
     * because ? is always added. The token comes from the stored signature and password through
     * MwBase.
     */
    public String getBoardUrlWithAuth(String baseUrl)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("auth", MwBase.getAuth()));
        params.add(new BasicNameValuePair("token", MwBase.getToken(_pref.getSignature(), _pref.getPassword())));
        params.add(new BasicNameValuePair("uid", _pref.getUid()));

        return baseUrl+"?"+ URLEncodedUtils.format(params, "UTF-8");
    }

    /**
     * notification_viewed_finish refreshes the first HomeFragment found anywhere in frags; every
     * other action refreshes only when the oldest registered fragment is a HomeFragment.
     */
    public class UpdateUrReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action)
            {
                case "notification_viewed_finish":
                    if (frags.size()>0)
                    {
                        for (int i=0; i<frags.size(); i++)
                        {
                            Fragment fragment = frags.get(i);
                            if (fragment instanceof HomeFragment)
                            {
                                ((HomeFragment)fragment).requeryUserProfile();
                                break;
                            }
                        }
                    }
                    break;

                default:
                    if (frags.size()>0)
                    {
                        Fragment fragment = frags.get(0);
                        if (fragment instanceof HomeFragment)
                        {
                            ((HomeFragment)fragment).requeryUserProfile();
                        }
                    }
            }
        }
    }


    /**
     * Caches display metrics once; later resumes skip the measure because width and height are no
     * longer 0.
     */
    public void refreshDisplayInfo()
    {
        if (_pref!=null && (_pref.getDisplayWidth()==0 || _pref.getDisplayHeight()==0))
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            _pref.refreshDisplayMetrics(metrics);
        }
    }

    private void test()
    {
    }

    public void accessGoogleFit()
    {
    }

    /**
     * Exercises toProduct with a fixed product id.
     */
    public void testMallProduct(){
        Log.e(TAG, "testMallProduct");
        toProduct("332281");
    }

    /**
     * Builds a product command with string values; JSONObject.getInt also parses numeric strings,
     * so cmdHandle reads id as an int.
     */
    public void testMwappMallProduct(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "product");
            jsonObject.put("auth", "0");
            jsonObject.put("id", "3303");
            jsonObject.put("type", "simple");

            UtilsMgr.sendMwAppCmd(mContext, "mwapp:"+jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void testMwappMallCategory(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "category");
            jsonObject.put("auth", "0");
            jsonObject.put("type", "category");
            jsonObject.put("id", "27");
            jsonObject.put("name", "GARMIN");

            UtilsMgr.sendMwAppCmd(mContext, "mwapp:"+jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses all grants into one flag: any denied permission makes it false, while an empty
     * result array, as for an interrupted request, leaves it true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.e(TAG, "onRequestPermissionsResult requestCode: "+requestCode);
        boolean requestResult = true;
        for (int i=0; i<grantResults.length; i++)
        {
            Log.e(TAG, "grantResults "+i+"\t>> "+ grantResults[i]);
            if (grantResults[i]==PackageManager.PERMISSION_DENIED) requestResult = false;
        }

        broadcastPermissionResult(requestCode, requestResult);
    }

    /**
     * Sent after a one-second delay with the request code and combined result, to receivers of
     * BC_ACTION_PERMISSION.
     */
    private void broadcastPermissionResult(final int requestCode, final boolean requestResult)
    {
        Log.e(TAG, "broadcastPermissionResult "+requestCode+" >> "+requestResult);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction("BC_ACTION_PERMISSION");
                intent.putExtra("requestCode", requestCode);
                intent.putExtra("requestResult", requestResult);
                sendBroadcast(intent);
            }
        }, 1000);
    }

    /**
     * Read access to raw and aggregated step deltas, the two types readFitness aggregates.
     */
    private FitnessOptions getFitnessSignInOptions() {

        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .build();
    }

    /**
     * Requests the fitness activity read scope and email; signIn builds the same options again
     * before launching the sign-in intent.
     */
    private void initSignInClient()
    {
        Log.e(TAG, "DebugGoogle initSignInClient");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope(SCOPE_FITNESS_ACTIVITY_READ)).requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Acts only on store links carrying a product or category query parameter; product wins when
     * both are present. Each becomes an mwapp command string built by toProduct or toMallCategory.
     */
    private void initDynamicLink(){
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                Log.w(TAG, "getDynamicLink:onSuccess");
                if (pendingDynamicLinkData!=null)
                {
                    Uri deepLink = pendingDynamicLinkData.getLink();
                    if (deepLink!=null)
                    {
                        Log.w(TAG, "getDynamicLink:onSuccess data "+deepLink.toString());
                        if (deepLink.toString().startsWith("https://www.shop.example/store/?"))
                        {
                            if (deepLink.getQueryParameter("product")!=null)
                            {
                                String productId = deepLink.getQueryParameter("product");
                                toProduct(productId);
                            } else
                            if (deepLink.getQueryParameter("category")!=null)
                            {
                                String categoryID = deepLink.getQueryParameter("category");
                                toMallCategory(categoryID);
                            }
                        }
                    }
                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, "getDynamicLink:onFailure", e);
            }
        });
    }

    /**
     * Builds the command in the form the store case of cmdHandle reads: with only product set,
     * that case skips the group list and opens the product detail.
     */
    private void toProduct(String productId)
    {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "store");
            jsonObject.put("auth", "0");
            jsonObject.put("product", productId);

            UtilsMgr.sendMwAppCmd(mContext, "mwapp:"+jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is sent empty; the category case of cmdHandle requires id and type and reads name
     * as well.
     */
    public void toMallCategory(String categoryId){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "category");
            jsonObject.put("auth", "0");
            jsonObject.put("type", "category");
            jsonObject.put("id", categoryId);
            jsonObject.put("name", "");

            UtilsMgr.sendMwAppCmd(mContext, "mwapp:"+jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts interactive sign-in; the result arrives in onActivityResult under
     * REQUEST_OAUTH_REQUEST_CODE and goes on to handleSignInResult.
     */
    private void signIn() {
        Log.e(TAG, "DebugGoogle signIn");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(SCOPE_FITNESS_ACTIVITY_READ))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_OAUTH_REQUEST_CODE);
    }

    /**
     * Uses the account granted for the step data types. Missing permissions are requested, and the
     * answer returns through onActivityResult to handleSignInResult; otherwise the subscription
     * starts at once.
     */
    public void subscribe() {
        Log.e(TAG, "DebugGoogle subscribe");
        FitnessOptions fitnessOptions = getFitnessSignInOptions();
        googleSignInAccount = GoogleSignIn.getAccountForExtension(this, fitnessOptions);
        Log.e(TAG, "googleSignInAccount>> "+googleSignInAccount);
        if (!GoogleSignIn.hasPermissions(googleSignInAccount, fitnessOptions)) {
            Log.e(TAG, "requestPermissions");
            GoogleSignIn.requestPermissions(
                    this,
                    REQUEST_OAUTH_REQUEST_CODE,
                    googleSignInAccount,
                    fitnessOptions);
        } else {
            subscriptionData();
        }
    }

    /**
     * Requests daily step buckets from the start of the day thirty days ago until now, after
     * replacing both maps and seeding that first day with 0 so it exists even without data. It
     * also stores now, in seconds, as the user starting date.
     */
    public void readFitness(long lastSynced, String from)
    {
        readFitnessFrom = from;
        jsonObjectFitness = new JSONObject();
        jsonObjectFitnessHistory = new JSONObject();

        // 30 days back, in seconds
        long thirtyDaysAgo = System.currentTimeMillis()/1000-2592000L;
        // Takes seconds and returns a value used as milliseconds from here on, for the calendar
        // and the request range.
        long startTime = Consts.getDayStartTimeInMillis(thirtyDaysAgo);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);

        Date dateStart = cal.getTime();

        Log.e(TAG, "readFitness startTime: " + startTime+", dateStart"+dateStart);

        String dateFormat = Consts.getDateFormatWithType(cal.getTimeInMillis()/1000, 10);
        // Seeds the first day's key with 0; tempFitnessData adds onto an existing value, so later
        // data for that day accumulates on top.
        tempFitnessData(dateFormat, 0);


        long endTime = System.currentTimeMillis();
        _pref.setUserStartingDate(endTime/1000);

        DateFormat dateFormat1 = DateFormat.getDateTimeInstance();
        Log.d(TAG, "Range Start: " + dateFormat1.format(startTime));
        Log.d(TAG, "Range End: " + dateFormat1.format(endTime));

        Log.d(TAG, "startTime: " + startTime+", endTime: "+endTime);
        // One-day buckets over this range give one bucket per day, e.g. thirty full days plus the
        // partial current day gives up to 31.
        DataReadRequest readRequest =
                new DataReadRequest.Builder()
                        .aggregate(DataType.TYPE_STEP_COUNT_DELTA,
                                DataType.AGGREGATE_STEP_COUNT_DELTA)
                        .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                        .bucketByTime(1, TimeUnit.DAYS)
                        .build();

        readFitnessData(readRequest);
    }

    /**
     * Failures are only logged, so readFitnessDone is not called and no completion broadcast is
     * sent.
     */
    private void readFitnessData(DataReadRequest request){
        Fitness.getHistoryClient(this, googleSignInAccount)
                .readData(request)
                .addOnSuccessListener(dataReadResponse -> {
                    getDataSetsFromBucket(dataReadResponse);
                })
                .addOnFailureListener(e -> Log.e(TAG, "failed to get history", e));
    }

    /**
     * getResult throws ApiException for a failed or cancelled sign-in, which is logged; a returned
     * account becomes googleSignInAccount and starts the subscription.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Log.e(TAG, "handleSignInResult task: "+completedTask);
        try {
            googleSignInAccount = completedTask.getResult(ApiException.class);
            if (googleSignInAccount!=null)
            {
                subscriptionData();
            }
        } catch (ApiException e) {
            Log.w(TAG, "handleSignInResult:error", e);
        }
    }

    /**
     * Subscribes to step deltas and starts the live step counter, both with the current account.
     */
    private void subscriptionData()
    {
        Log.e(TAG, "subscriptionData");
        if (googleSignInAccount==null){
            Log.e(TAG, "DebugGoogle error! googleSignInAccount null");
        } else {
            subscribe(DataType.TYPE_STEP_COUNT_DELTA);
            initFitnessStepCounter();
        }
    }

    /**
     * Asks Fit to record this data type in the background; success sets subscribeFitness and notes
     * it in preferences, while failure only prints the exception.
     */
    private void subscribe(DataType dataType) {
        Log.e(TAG, "DebugGoogle subscribe: "+dataType);
        Fitness.getRecordingClient(this, googleSignInAccount)
                .subscribe(dataType)
                .addOnSuccessListener(unused -> {
                    Log.e(TAG, "DebugGoogle subscribe: "+dataType+" onSuccess.");
                    subscribeFitness = true;
                    _pref.scribeFitnessOk();
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "DebugGoogle subscribe: "+dataType+" onFailure.");
                    exception.printStackTrace();
                });
    }

    /**
     * Parses every data set in every bucket, then announces completion; with zero buckets nothing
     * is announced.
     */
    public void getDataSetsFromBucket(DataReadResponse dataReadResult) {
        if (dataReadResult.getBuckets().size() > 0) {
            Log.d(TAG, "Number of returned buckets of DataSets is: "
                    + dataReadResult.getBuckets().size());
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    parseDataSet(dataSet);
                }
            }
            readFitnessDone();
        }
    }

    /**
     * StepsHistoryFragment gets the history action and every other caller the plain done action;
     * both go out as local broadcasts.
     */
    private void readFitnessDone()
    {
        Log.e(TAG, "readFitnessDone >> "+readFitnessFrom);
        Intent intent = new Intent();
        switch (readFitnessFrom)
        {
            case "StepsHistoryFragment":
                intent.setAction("PREF_READ_FITNESS_HISTORY_DONE");
                break;

            default:
                intent.setAction("PREF_READ_FITNESS_DONE");
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Adds each data point's steps under the key of its start day. After the loop steps holds the
     * count of the last point that had a steps field, and for step-delta data sets that count is
     * saved as the daily step value.
     */
    private void parseDataSet(DataSet dataSet) {
        long dpStartTime;
        long dpEndTime;
        int steps = 0;
        for (DataPoint dataPoint : dataSet.getDataPoints()) {
            Log.d(TAG, "Data point:");
            Log.d(TAG, "\tType: " + dataPoint.getDataType().getName());
            dpStartTime = dataPoint.getStartTime(TimeUnit.SECONDS);
            dpEndTime = dataPoint.getEndTime(TimeUnit.SECONDS);

            String dateFormat = Consts.getDateFormatWithType(dpStartTime, 10);

            Log.d(TAG, "\tdpStartTime: " + Consts.getDateFormatWithType(dpStartTime, 1));
            Log.d(TAG, "\tdpEndTime: " + Consts.getDateFormatWithType(dpEndTime, 1));
            for (Field field : dataPoint.getDataType().getFields()) {
                Log.d(TAG, "\tfield: " + field.getName() + ", value: " + dataPoint.getValue(field));
                if (field.getName().equals("steps"))
                {
                    steps = dataPoint.getValue(field).asInt();
                }
            }

            // Points with zero steps are skipped, so such a day keeps only a seeded value if it
            // has one.
            if (steps>0) tempFitnessData(dateFormat, steps);
        }

        // Compares by the data type's name string.
        if (dataSet.getDataType().getName().equals("com.google.step_count.delta"))
        {
            if (_pref!=null) _pref.setDailyStep(steps, TAG+" L:2726");
        }
    }

    /**
     * Adds steps to the total already stored under the day key, then writes that total to both
     * maps; seeding a day with 0 and then adding 3000 and 1500 leaves 4500 in each.
     */
    private void tempFitnessData(String dateFormat, long steps)
    {
        try {
            if (!jsonObjectFitness.isNull(dateFormat))
            {
                steps += jsonObjectFitness.getLong(dateFormat);
            }

            Log.d(TAG, "DebugFitness put: "+dateFormat+", "+steps);
            jsonObjectFitness.put(dateFormat, steps);
            jsonObjectFitnessHistory.put(dateFormat, steps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void unregisterFitness() {
        if (fitnessStepCounter!=null) fitnessStepCounter.unregisterFitness();
    }

    /**
     * Imports a shared file: resolves the URI from data or EXTRA_STREAM, copies a content URI into
     * a temp file or uses a file URI's path as it is, derives a default name without extension,
     * and asks for a name in a dialog before uploading. An empty entry falls back to the derived
     * name.
     */
    public void handleSendText(final Intent intent)
    {
        // Re-posts itself every second until isActive is true, so the dialog is only shown to a
        // started activity.
        if (!isActive)
        {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleSendText(intent);
                }
            }, 1000);
            return;
        }

        Uri uri = intent.getData();
        if (uri==null) {
            Bundle bundle = intent.getExtras();
            uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
            Log.e(TAG, "EXTRA_STREAM");
        }



        // Persistable access is taken only for the read and write grant bits actually present in
        // the intent flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && (intent.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0)
        {
            Log.e(TAG, "takePersistableUriPermission");
            mContext.getContentResolver().takePersistableUriPermission(
                    uri,
                    intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // From API 29 the display name comes from the content resolver; older versions take
            // the last segment of the resolved file path.
            if (Build.VERSION.SDK_INT >= 29) uploadFileName = MyFileUtils.getFileDisplayNameFromUri(this, uri);
            else {
                final String path = MyFileUtils.getPath(mContext, uri);
                if (!TextUtils.isEmpty(path)) {
                    uploadFileName = path.substring(path.lastIndexOf("/") + 1);
                }
            }

            // Copy the shared content into a temp file
            try {
                // Copies the stream in 1024-byte chunks; the suffix has no dot, so the temp file
                // name ends directly in gpx.
                File fi = File.createTempFile("123", "gpx");
                InputStream input = this.getContentResolver().openInputStream(uri);
                OutputStream output = new FileOutputStream(fi);
                byte[] buf = new byte[1024];
                int len;
                while ((len = input.read(buf)) > 0) {
                    output.write(buf, 0, len);
                }
                output.close();
                input.close();

                Log.e(TAG, "file.size: "+fi.length());
                uploadFilePath = fi.getAbsolutePath();
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (final IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            String authority = uri.getAuthority();
            Log.e(TAG, "file auth is: "+authority);

            // Non-content URIs are uploaded from their raw path.
            uploadFilePath = uri.getPath();

            final String path = MyFileUtils.getPath(mContext, uri);
            if (!TextUtils.isEmpty(path)) {
                uploadFileName = path.substring(path.lastIndexOf("/") + 1);
            }
        }

        // Next the extension is stripped: track.gpx becomes track, a.b.gpx becomes a.b, and a name
        // without a dot stays unchanged.
        Log.e(TAG, "uploadFilePath>> "+uploadFilePath);

        // Strip the file extension
        if (uploadFileName != null) uploadFileName = uploadFileName.replaceFirst("[.][^.]+$", "");
        Log.e(TAG, "uploadFileName>> "+uploadFileName);


        FragmentTransaction fragmentTransaction = ((MWMainActivity)mContext).getSupportFragmentManager()
                .beginTransaction();
        DialogFragmentEditText editTextDialogFragment = new DialogFragmentEditText();
        editTextDialogFragment.setContentText(mContext.getString(R.string.item_import_gpx_name));
        if (uploadFileName!=null) editTextDialogFragment.setContentHint(uploadFileName);
        editTextDialogFragment.setCancelable(false);
        // The dialog cannot be cancelled by touch; its cancel callback only logs.
        editTextDialogFragment.setEnterListener(new DialogFragmentEditText.EnterListener() {
            @Override
            public void enterFinished(String content) {
                Log.e(TAG, "enterFinished>> "+content);
                if (TextUtils.isEmpty(content)) content = uploadFileName;
                putHikingTrack(content, uploadFilePath);
            }

            @Override
            public void cancel() {
                Log.e(TAG, "cancel");
            }
        });

        editTextDialogFragment.show(fragmentTransaction, TAG);
    }

    /**
     * Shared between handleSendText and its dialog callback, so a second share before the dialog
     * is confirmed overwrites both.
     */
    private String uploadFileName = null;
    private String uploadFilePath = null;

    /**
     * Only a finished upload reaches uploadDone; a failed one shows nothing here.
     */
    private void putHikingTrack(String fileName, String filePath)
    {
        PutHikingTrackTask task = new PutHikingTrackTask(mContext, filePath, fileName);
        task.setupTaskCallback(new PutHikingTrackTask.TaskCallback() {
            @Override
            public void onFinish(boolean finished) {
                if (finished) uploadDone();
            }
        });

        task.execute();
    }

    /**
     * Starts track reconciliation and, without waiting for it, shows a finished message whose
     * dismissal opens the GPX track list.
     */
    private void uploadDone()
    {
        checkUploadTracks();

        FragmentTransaction transaction = ((MWMainActivity)mContext).getSupportFragmentManager().beginTransaction();
        DialogFragmentMessage _frag = new DialogFragmentMessage();
        _frag.setDisplayContent(mContext.getString(R.string.feedback_upload_finish));
        _frag.setMessageReadListener(new DialogFragmentMessage.MessageReadListener() {
            @Override
            public void messageReadDone() {
                toUploadGpx();
            }
        });
        _frag.show(transaction, TAG);
    }

    /**
     * Sends the local track ids to the server, stores any returned maps under the current uid, and
     * deletes each local track whose id comes back in trackIds.
     */
    private void checkUploadTracks()
    {
        dbGpxTrack = new DBOsmTrack(mContext);
        ArrayList<String> localTrackIds = dbGpxTrack.getTrackIds();
        Log.e(TAG, "localTrackIds>> "+localTrackIds);

        GetUploadTrackTask getUploadTrackTask = new GetUploadTrackTask(mContext, localTrackIds);
        getUploadTrackTask.setupTaskCallback(new GetUploadTrackTask.TaskCallback() {
            @Override
            public void onFinish(boolean finished, ArrayList<TrainingRecord.Map> maps, ArrayList<String> trackIds) {
                if (!finished) return;

                Log.e(TAG, "getUploadTracks maps: "+maps.size()+", trackIds: "+trackIds);

                if (dbGpxTrack!=null)
                {
                    if (maps.size() > 0) {
                        long uid = 0;
                        // Requires a numeric uid whenever _pref exists; without _pref, uid 0 is
                        // used.
                        if (_pref != null) uid = Long.parseLong(_pref.getUid());
                        dbGpxTrack.bulkMaps(uid, maps);
                    }

                    if (trackIds.size() > 0) {
                        for (int i=0; i<trackIds.size(); i++)
                        {
                            String trackId = trackIds.get(i);
                            Log.e(TAG, "prepare delete track>> "+trackId);
                            dbGpxTrack.deleteTrack(trackId);
                        }
                    }
                }
            }
        });
        getUploadTrackTask.execute();
    }

    private void toUploadGpx()
    {
        ((MWMainActivity)mContext).replaceFragment(FragUtils.FragID.UPLOAD_GPX_TRACKS, true, true, null);
    }

    /**
     * Always posted to the main looper, so it can be called from the background handler after
     * login; the home page here is the dive logs screen.
     */
    private void toHomePage()
    {
        Log.e(TAG, "toHomePage");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                replaceFragment(FragUtils.FragID.DIVE_LOGS, false, true, null);
            }
        });
    }

    /**
     * Registered for PREF_UPDATE_USER_PROFILE only; on that action it reloads the user profile
     * through GetUserInfoTask.
     */
    public class UpdateUIReceiver extends BroadcastReceiver
    {

        /**
         * Shadows the activity's TAG inside this receiver.
         */
        private final String TAG = UpdateUIReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("PREF_UPDATE_USER_PROFILE"))
            {
                updateUserInfo();
            }
        }

    }
    /**
     * The result is only logged.
     */
    private void updateUserInfo(){
        GetUserInfoTask getUserInfoTask = new GetUserInfoTask(mContext);
        getUserInfoTask.setupTaskCallback(new GetUserInfoTask.TaskCallback() {
            @Override
            public void onFinish(boolean finished) {
                Log.e(TAG, "updateUserInfo>> "+finished);
            }
        });
        getUserInfoTask.execute();
    }

    /**
     * Delivers a captured or picked image to the top fragment in frags. Chat images are named
     * files in the app's external pictures directory and need the sender's fragment name to match
     * the top fragment's tag, except WallFragment, which accepts any; chosen photos carry a full
     * path and go to the top fragment by type alone.
     */
    public class TakePictureReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (Consts.showDebug(1))
                Log.e(TAG, "onReceive>> "+action);

            if (action==null) return;

            if (action.equals("PREF_SEND_CHAT_IMAGE"))
            {
                String checkFragName = intent.getStringExtra("PREF_FROM_FRAG_NAME");
                if (Consts.showDebug(1))
                    Log.e(TAG, "onReceive checkFragName>> "+checkFragName);

                // Without a sender name the image is dropped.
                if (checkFragName==null) return;

                String fileName = intent.getStringExtra(action);
                if (Consts.showDebug(1))
                    Log.e(TAG, "onReceive fileName>> "+fileName);

                // The file is located by name only, so the sender must have saved it in the
                // external pictures directory.
                String transferToFile = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+ File.separator+fileName;
                Log.e(TAG, "transferToFile>> "+transferToFile);
                File touchFile = new File(transferToFile);

                if (frags!=null && frags.size()>0)
                {
                    Fragment fragment = frags.get(frags.size()-1);

                    if (fragment instanceof PersonalSummaryFragment && checkFragName.equals(PersonalSummaryFragment.TAG))
                    {
                        PersonalSummaryFragment personalSummaryFragment = (PersonalSummaryFragment)fragment;
                        personalSummaryFragment.prepareLeaveComment(null, touchFile);
                    } else if (fragment instanceof MyMessageFragment && checkFragName.equals(MyMessageFragment.TAG)) {
                        ((MyMessageFragment)fragment).postFileMessage(touchFile);
                    } else if (fragment instanceof PersonalEditFragment && checkFragName.equals(PersonalEditFragment.TAG)) {
                        PersonalEditFragment personalEditFragment = (PersonalEditFragment)fragment;
                        personalEditFragment.refreshPersonalPhoto(touchFile);
                    } else if (fragment instanceof NewShareFragment && checkFragName.equals(NewShareFragment.TAG)) {
                        NewShareFragment shareFragment = (NewShareFragment)fragment;
                        shareFragment.addToPhoto(touchFile);
                    } else if (fragment instanceof RecordFragment && checkFragName.equals(RecordFragment.TAG)) {
                        RecordFragment recordFragment = (RecordFragment)fragment;
                        recordFragment.prepareLeaveComment(null, touchFile);
                    } else if (fragment instanceof RaceRecordEditFragmentNew && checkFragName.equals(RaceRecordEditFragmentNew.TAG)) {
                        ((RaceRecordEditFragmentNew)fragment).addToPhoto(touchFile);
                    } else if (fragment instanceof WallFragment) {
                        // WallFragment takes the image without a sender-name check.
                        WallFragment wallFragment = (WallFragment)fragment;
                        wallFragment.prepareLeaveComment(null, touchFile);
                    }
                }
            } else if (action.equals("PREF_CHOOSE_PHOTO"))
            {
                String filePath = intent.getStringExtra(action);
                if (Consts.showDebug(1))
                    Log.e(TAG, "onReceive filePath>> "+filePath);

                File imageFile = new File(filePath);
                // A path that is not an existing regular file is ignored, and nothing is
                // delivered.
                if (imageFile.isFile() && frags!=null && frags.size()>0)
                {
                    Fragment fragment = frags.get(frags.size()-1);
                    if (Consts.showDebug(1))
                        Log.e(TAG, "Fragment>> "+fragment);
                    if (fragment instanceof PersonalSummaryFragment)
                    {
                        PersonalSummaryFragment personalSummaryFragment = (PersonalSummaryFragment)fragment;
                        personalSummaryFragment.prepareLeaveComment(null, imageFile);
                    } else if (fragment instanceof MyMessageFragment) {
                        ((MyMessageFragment)fragment).postFileMessage(imageFile);
                    } else if (fragment instanceof PersonalEditFragment) {
                        PersonalEditFragment personalEditFragment = (PersonalEditFragment)fragment;
                        personalEditFragment.refreshPersonalPhoto(imageFile);
                    } else if (fragment instanceof NewShareFragment) {
                        NewShareFragment shareFragment = (NewShareFragment)fragment;
                        shareFragment.addToPhoto(imageFile);
                    } else if (fragment instanceof RecordFragment) {
                        RecordFragment recordFragment = (RecordFragment)fragment;
                        recordFragment.prepareLeaveComment(null, imageFile);
                    } else if (fragment instanceof RaceRecordEditFragmentNew) {
                        ((RaceRecordEditFragmentNew)fragment).addToPhoto(imageFile);
                    } else if (fragment instanceof GroupCreateFragment) {
                        ((GroupCreateFragment)fragment).refreshBackgroundPhoto(imageFile.getAbsolutePath());
                    } else if (fragment instanceof GroupSetupFragment) {
                        ((GroupSetupFragment)fragment).refreshBackgroundPhoto(imageFile.getAbsolutePath());
                    } else if (fragment instanceof WallFragment) {
                        WallFragment wallFragment = (WallFragment)fragment;
                        wallFragment.prepareLeaveComment(null, imageFile);
                    }
                }
            }
        }
    }
}
