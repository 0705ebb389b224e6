/*
 * Robolectric tests of MWMainActivity's jobs outside the tabs. Before each test, setUp starts a
 * WebServer and creates two accounts there, Ann and Bob, and signs Ann in through MwPref. Each
 * test then drives the activity with launch intents, broadcasts, "mwapp:" commands sent through
 * UtilsMgr.sendMwAppCmd, or state seeded in the server, and uses TestLooper's waitFor to poll for
 * results of background work. start() keeps the ActivityController so that a test can step the
 * lifecycle itself.
 */
package com.miviria.divestory;

import static com.miviria.divestory.TestLooper.idle;
import static com.miviria.divestory.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.contents.MyTracksProviderUtils;
import com.miviria.divestory.contents.Training;
import com.miviria.divestory.datas.MyMessageChannel;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.frgs.DiveLogsFragment;
import com.miviria.divestory.frgs.GroupChallengeDetailFragment;
import com.miviria.divestory.frgs.HomeFragment;
import com.miviria.divestory.frgs.MyMessageFragment;
import com.miviria.divestory.frgs.RaceListFragmentNew;
import com.miviria.divestory.frgs.RaceRatingFragmentNew;
import com.miviria.divestory.frgs.RecordEventFragment;
import com.miviria.divestory.frgs.RecordFragment;
import com.miviria.divestory.frgs.WebFragment;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.services.gcm.RegistrationIntentService;
import com.miviria.divestory.services.utils.MyBLEMgr;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.WebServer;

/** The frame's jobs besides the tabs: push, the command bus, receivers, phone tracks, Fit, links, screenshots. */
@RunWith(RobolectricTestRunner.class)
public class OtherFrameJobsTest {
    private Context ctx;
    private WebServer server;
    /**
     * uid is the signed-in user Ann. friend is a second account, Bob, that serves as the other
     * side of chats and profiles.
     */
    private String uid, friend;
    private MWMainActivity activity;
    /**
     * Kept from the last start() so a test can pause, stop, start and resume the activity around a
     * result from another activity.
     */
    private ActivityController<MWMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = WebServer.start();
        uid = server.addAccount("ann@example.com", "secret", "Ann");
        friend = server.addAccount("bob@example.com", "pw", "Bob");
        server.accounts.get(uid).signature = "sig";
        MwPref pref = new MwPref(ctx);
        pref.setLogin(uid, "sig", "secret", false);
        UserProfile profile = new UserProfile();
        profile.uid = uid;
        profile.name = "Ann";
        pref.setUserProfile(profile);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MWMainActivity start(Intent intent) {
        // A test may call this more than once. Each call builds a new activity, and the fields
        // then point at the newest one.
        controller = Robolectric.buildActivity(MWMainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    private MWMainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout_content);
    }

    private List<JSONObject> channel(String key) {
        // Returns the server's message list for one channel key, adding an empty list when the key
        // is new. Tests use it both to seed messages and to read what the activity posted.
        return server.<Map<String, List<JSONObject>>>state("messages", null).computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** A dive of the signed-in user on the server; returns its record id. */
    private String record() throws Exception {
        String gpx = "<gpx><metadata><startUtc>1714550400</startUtc><maxDepth>12.5</maxDepth></metadata></gpx>";
        // Uploads the GPX through MwRecord as the signed-in user and takes record_id from the
        // server's JSON reply. Tests that open record screens use it to get a real id.
        return new JSONObject(new MwRecord(new MwPref(ctx)).createTrainingRecordByGPXNew2(gpx, "").ret_str).getString("record_id");
    }

    private void cmd(String json) {
        // Every command goes out with the "mwapp:" prefix, and the looper is idled so the screen
        // change has happened before the caller's assertion.
        UtilsMgr.sendMwAppCmd(activity, "mwapp:" + json);
        idle();
    }

    @Test
    public void notifyTabShowsTheAppChannelAndPostsTextAndPictures() throws Exception {
        // One message is placed in the channel keyed "589561:0". The notify tab is expected to
        // list it and to use the app's name as its title.
        channel("589561:0").add(new JSONObject().put("message_id", 1).put("name", "DiveStory").put("message", "Welcome"));
        start();
        activity.findViewById(R.id.mainLayout_buttonNotify).performClick();
        idle();
        assertTrue(top() instanceof MyMessageFragment);
        ListView list = activity.findViewById(R.id.fragMyMessage_list);
        waitFor(() -> list.getCount() == 1);
        assertEquals(ctx.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.fragMyMessage_title)).getText().toString());

        ((EditText) activity.findViewById(R.id.fragMyMessage_edit)).setText("hello");
        activity.findViewById(R.id.fragMyMessage_send).performClick();
        waitFor(() -> list.getCount() == 2);
        // The second entry on the server is the one just sent, with the signed-in uid as its
        // author.
        assertEquals("hello", channel("589561:0").get(1).getString("message"));
        assertEquals(uid, channel("589561:0").get(1).getString("uid"));

        File photo = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A three-byte file under the app's external pictures folder serves as the picked
            // photo.
            out.write(new byte[]{1, 2, 3});
        }
        activity.findViewById(R.id.fragMyMessage_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The activity is paused and stopped before the result arrives and restarted after it, as
        // when returning from the gallery. The check below shows the picture is then posted once,
        // not a second time on resume.
        controller.pause().stop();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        controller.start().resume();
        waitFor(() -> list.getCount() == 3);
        activity.sendBroadcast(new Intent("PREF_SEND_CHAT_IMAGE").putExtra("PREF_SEND_CHAT_IMAGE", "shot.jpg")
                .putExtra("PREF_FROM_FRAG_NAME", MyMessageFragment.TAG).setPackage(ctx.getPackageName()));
        waitFor(() -> list.getCount() == 4);
        // The short sleep and idle give any late duplicate post time to arrive before the server's
        // count is checked.
        Thread.sleep(300);
        idle();
        assertEquals("posted once after the gallery trip", 4, channel("589561:0").size());
        String imgUrl = channel("589561:0").get(3).getString("img_url");
        assertNotNull(imgUrl);

        // Tapping the picture row opens the full image, and back closes only that view, leaving
        // the message screen in place.
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertTrue(MyMessageFragment.isDisplaySourceImage);
        activity.onBackPressed();
        idle();
        assertFalse(MyMessageFragment.isDisplaySourceImage);
        assertTrue(top() instanceof MyMessageFragment);
    }

    @Test
    public void pushTokenIsStoredAnnouncedAndSynced() throws Exception {
        start();
        List<Intent> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("registrationComplete"));
        // Runs the registration service once. It is expected to stop itself after storing a token
        // and announcing it with a single "registrationComplete" broadcast.
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1).get();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, announced.size());
        String token = PreferenceManager.getDefaultSharedPreferences(ctx).getString("registrationId", "");
        assertFalse(token.isEmpty());

        // Moving the main looper's clock forward 6 seconds lets the delayed sync run. The server's
        // registration_ids map must then hold the same token for this uid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("sentTokenToServerNew", false));
        assertEquals(token, server.<Map<String, String>>state("registration_ids", null).get(uid));
        assertTrue(activity.getPref().getRegisterTime() > 0);
    }

    private Intent tap(String type, String id) {
        // Builds the launch intent that a notification tap produces: FCM_TYPE picks the screen and
        // FCM_UID carries the id it needs.
        return new Intent(Intent.ACTION_MAIN).putExtra("FCM_TYPE", type).putExtra("FCM_UID", id);
    }

    @Test
    public void notificationTapsOpenTheirScreens() throws Exception {
        MyMessageChannel bob = new MyMessageChannel(Long.parseLong(friend));
        bob.setChannelName("Bob");
        bob.setChannelType(1L);
        channel(friend + ":1").add(new JSONObject().put("message_id", 1).put("name", "Bob").put("message", "Hi"));
        // Type "200" with a channel extra is expected to open the chat with Bob and load its one
        // message.
        start(tap("200", "7").putExtra("FCM_MESSAGE_CHANNEL", bob));
        assertTrue(top() instanceof MyMessageFragment);
        waitFor(() -> ((ListView) activity.findViewById(R.id.fragMyMessage_list)).getCount() == 1);

        // Type "24" with distance, year and month extras is expected to open the record event
        // screen with the distance in its text.
        start(tap("24", "3").putExtra("FCM_EXTRA_DISTANCE", 120).putExtra("FCM_EXTRA_YEAR", 2024).putExtra("FCM_EXTRA_MONTH", 5));
        assertTrue(top() instanceof RecordEventFragment);
        assertTrue(((TextView) top().getView()).getText().toString().contains("120"));

        start(tap("1", record()));
        assertTrue(top() instanceof RecordFragment);

        // Type "99" is expected to count one feedback on the server and show the home screen.
        start(tap("99", "5"));
        waitFor(() -> server.accounts.get(uid).feedbacks == 1);
        assertTrue(top() instanceof HomeFragment);

        start(tap("8", "5"));
        assertTrue(top() instanceof DiveLogsFragment);
        start(tap("4", "5"));
        // Type "4" leaves the screen set by the earlier type "8" launch, the logs screen.
        assertTrue("a club invitation has no screen here: home", top() instanceof DiveLogsFragment);
    }

    @Test
    public void commandBusOpensTheNamedScreens() throws Exception {
        List<JSONObject> races = server.state("races", ArrayList::new);
        races.add(new JSONObject().put("race_id", "r1").put("race_name", "Reef 10k").put("start_date", "2000-01-01").put("end_date", "2999-01-01"));
        // r1's date range covers the racelist command's date and r0's ends before it, so only r1
        // is expected in the list.
        races.add(new JSONObject().put("race_id", "r0").put("race_name", "Old cup").put("start_date", "2000-01-01").put("end_date", "2000-01-02"));
        server.<List<JSONObject>>state("challenges", ArrayList::new).add(new JSONObject().put("challenge_id", "c1").put("title", "100 dives")
                .put("start_date", "2024-01-01").put("end_date", "2024-12-31").put("description", "Dive!").put("members", new JSONArray().put(uid).put(friend)));
        start();

        cmd("{\"cmd\":\"webview\",\"url\":\"https://www.divelog.example/terms.html\",\"params\":{\"lang\":\"en\"}}");
        assertTrue(top() instanceof WebFragment);
        // A webview command for the site's page is expected to load the same path from the local
        // server's root, with params appended as the query string.
        assertEquals(server.root() + "terms.html?lang=en", shadowOf((WebView) top().getView()).getLastLoadedUrl());

        cmd("{\"cmd\":\"racelist\",\"date\":\"2024-05-01\"}");
        ListView raceList = (ListView) top().getView();
        waitFor(() -> raceList.getCount() == 1);
        assertTrue(raceList.getItemAtPosition(0).toString().startsWith("Reef 10k"));

        cmd("{\"cmd\":\"challenge\",\"challenge_id\":\"c1\"}");
        assertTrue(top() instanceof GroupChallengeDetailFragment);
        waitFor(() -> ((TextView) top().getView()).getText().toString().contains("Members: 2"));

        // close pops the challenge screen and returns to the race list beneath it.
        cmd("{\"cmd\":\"close\"}");
        assertTrue(top() instanceof RaceListFragmentNew);

        cmd("{\"cmd\":\"personal\",\"uid\":\"" + friend + "\"}");
        waitFor(() -> top() instanceof HomeFragment);
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.fragHome_name)).getText().toString());

        cmd("{\"cmd\":\"message\",\"id\":" + friend + ",\"type\":1}");
        assertTrue(top() instanceof MyMessageFragment);
        cmd("{\"cmd\":\"traindetail\",\"rid\":" + record() + "}");
        assertTrue(top() instanceof RecordFragment);
        cmd("{\"cmd\":\"recordMonthSummary\",\"uid\":" + uid + ",\"year\":2024,\"month\":5}");
        assertEquals("SummarySelectFragment", top().getClass().getSimpleName());
        cmd("{\"cmd\":\"racerating\",\"raceid\":\"r1\"}");
        assertTrue(top() instanceof RaceRatingFragmentNew);

        // A version_gcm of 999 is expected to bring up the update dialog. The unknown "nothing"
        // command below is expected to show the same text as a toast.
        cmd("{\"cmd\":\"versionCheck\",\"version_gcm\":999}");
        assertEquals(ctx.getString(R.string.please_update_application), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        cmd("{\"cmd\":\"nothing\"}");
        assertEquals(ctx.getString(R.string.please_update_application), ShadowToast.getTextOfLatestToast());

        // A string without the "mwapp:" prefix is expected to be opened as a URI in another
        // activity.
        UtilsMgr.sendMwAppCmd(activity, "https://www.divelog.example/");
        idle();
        assertEquals(Uri.parse("https://www.divelog.example/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void phoneTrackBecomesATrainingThatIsUploadedAndPopsUpItsEvent() throws Exception {
        MyTracksProviderUtils tracks = MyTracksProviderUtils.Factory.get(ctx);
        // The track row holds 1800000 ms, which is 30 minutes, and a distance of 1234.0. The
        // resulting training is expected to report 1.23, and the record screen shows "1.23km".
        tracks.getWritableDatabase().execSQL("INSERT INTO tracks (start_time, total_time, total_distance, ck_timestamp) VALUES (?, ?, ?, ?)",
                new Object[]{1714550400000L, 1800000L, 1234.0, 7L});
        start();
        Training training = tracks.getTraining(tracks.getLastTrainingId());
        assertNotNull(training);
        assertEquals(1.23, training.getDistance(), 0.001);
        // After start the training is uploaded on its own. The record event screen pops up, and
        // the training's status is uploaded with nothing left to upload.
        waitFor(() -> top() instanceof RecordEventFragment);
        training = tracks.getTraining(training.getId());
        assertEquals(Training.TR_STATUS_UPLOADED, training.getTrStatus());
        assertFalse(tracks.needToUpload());

        cmd("{\"cmd\":\"traindetail\",\"rid\":" + training.getRid() + "}");
        assertTrue(top() instanceof RecordFragment);
        waitFor(() -> activity.findViewById(R.id.recordFrag_loadingLayout).getVisibility() == View.GONE);
        assertEquals("1.23km", ((TextView) activity.findViewById(R.id.dailyRecordItem_distance)).getText().toString());
    }

    @Test
    public void profileRefreshReadsTheServersProfileAndRedrawsHome() throws Exception {
        start();
        // Opens the dashboard, whose home view shows the profile name.
        activity.replaceFragment(FragUtils.FragID.DASHBOARD, false, true, null);
        idle();
        server.accounts.get(uid).name = "Ann B";
        activity.sendBroadcast(new Intent("PREF_UPDATE_USER_PROFILE").setPackage(ctx.getPackageName()));
        // The profile broadcast makes the activity read the server's profile again. The redraw is
        // expected only after the separate "update_data_finish" broadcast.
        waitFor(() -> "Ann B".equals(activity.getPref().getUserProfile().name));
        activity.sendBroadcast(new Intent("update_data_finish").setPackage(ctx.getPackageName()));
        idle();
        assertEquals("Ann B", ((TextView) activity.findViewById(R.id.fragHome_name)).getText().toString());
    }

    @Test
    public void fitAndStoreLinksRunAgainstTheirStandIns() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.divelog.example/?link="
                + Uri.encode("https://www.shop.example/store/?product=12"))));
        Intent sent = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("do_cmd".equals(i.getAction())) sent = i;
        assertNotNull(sent);
        // substring(6) skips the six characters of "mwapp:". The rest is JSON whose product, 12,
        // comes from the store link wrapped in the launch URI.
        assertEquals(12, new JSONObject(sent.getStringExtra("cmd_info").substring(6)).getInt("product"));

        List<Intent> done = new ArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter("PREF_READ_FITNESS_HISTORY_DONE"));
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        activity.subscribe();
        // subscribe() starts the sign-in activity. Answering it with a default GoogleSignInAccount
        // completes the subscription before any step events arrive.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
        idle();
        for (float count : new float[]{18250, 19617})
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{count}).build());
        activity.readFitness(0, "StepsHistoryFragment");
        idle();
        assertEquals(1, done.size());
        assertEquals(1367, ctx.getSharedPreferences("MwPref", Context.MODE_PRIVATE).getLong("daily_step", 0));
        String today = Consts.getDateFormatWithType(System.currentTimeMillis() / 1000, 10);
        // The same 1367 is expected under today's date key in the fitness history JSON.
        assertEquals(1367, activity.getJsonObjectFitnessHistory().getLong(today));
    }

    @Test
    public void volumeUpLongPressSavesAScreenshot() {
        start();
        long t = SystemClock.uptimeMillis();
        // A volume-up key press is dispatched with the long-press flag and a repeat count of 1.
        // This alone is expected to write one non-empty .jpg file into the screenshot folder.
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        File[] shots = new File(activity.getPref().getScrrenshotSubFolder()).listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);
    }

    @Test
    public void scanStoppedAndStartedAgainRunsItsWholePeriod() {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // The BLE manager is built on the main looper's handler, so idleFor moves its scan timers
        // forward.
        MyBLEMgr ble = new MyBLEMgr(ctx, new MwPref(ctx), null, new Handler(Looper.getMainLooper()), null, false, null, null);
        ble.scanLeDevice(true);
        ble.scanLeDevice(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ble.scanLeDevice(true);
        // Eleven seconds after the first start and six after the restart, the scan must still be
        // running. A timer from the stopped scan must not end the new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ble.isScanning());
    }
}
