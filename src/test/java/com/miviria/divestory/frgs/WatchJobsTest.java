/*
 * Runs the watch screens end to end against a Watch that advertises through Robolectric's
 * Bluetooth shadows and a WebServer holding Ann's signed-in account. Each test starts from the log
 * list, connects through the scan screen and presses a device-screen button, then waits with
 * Watch.idleUntil for a view state, a dialog message or a change on the watch or server. Queued
 * jobs and started services are not run by the system here, so runJob and the settings test create
 * them directly. tearDown clears static Consts fields between tests, and heldServer points the
 * service URL at a socket that never answers, to check what blocks the main thread.
 */
package com.miviria.divestory.frgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.services.MyWatchService;
import com.miviria.divestory.services.OtaService;
import com.miviria.divestory.services.SyncEpoService;
import com.miviria.divestory.services.utils.MyBLEMgr;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.WatchApi;
import stubs.server.WebServer;
import stubs.watch.MwbFile;
import stubs.watch.Watch;

/** The watch jobs, started from the device screens against the watch and web-service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {
    private WebServer server;
    /**
     * Built in setUp with the CR5 model name; tests seed it with logs and settings and check what
     * it received.
     */
    private Watch watch;
    private MWMainActivity activity;
    private MwPref pref;
    /**
     * The account id the server gave Ann, used to count her uploaded records.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        server = WebServer.start();
        uid = server.addAccount("ann@example.com", "secret", "Ann");
        // This signature matches the one stored by setLogin below.
        server.accounts.get(uid).signature = "sig";
        new MwPref(app).setLogin(uid, "sig", "secret", false);
        // Location and Bluetooth permissions are granted up front, so scanning and connecting meet
        // no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        watch = new Watch(app, MyBLEMgr.CR5);
        activity = Robolectric.buildActivity(MWMainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The activity's own prefs instance, so tests read back the connect address and sync times
        // it wrote.
        pref = activity.getPref();
        // Each test starts once the log list is the main content.
        Watch.idleUntil(() -> top() instanceof DiveLogsFragment, 5000);
    }

    @After
    public void tearDown() {
        server.stop();
        // Static service references and EPO flags are reset so they do not carry into the next
        // test.
        Consts.epoService = null;
        Consts.otaService = null;
        Consts.testEpo = Consts.testEpoForeground = false;
    }

    private void idle(long ms) {
        // Waits on the wall clock rather than on a task count. The limit given to idleUntil adds
        // 5000 ms, so the deadline comes before the limit.
        long end = System.currentTimeMillis() + ms;
        Watch.idleUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    private Fragment top() {
        // The fragment currently held by the main content container, rather than the last entry in
        // the stack.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout_content);
    }

    private String text(int id) {
        // Looks ids up across the whole activity, not inside one fragment.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // No idling here; callers wait with idleUntil afterward.
        activity.findViewById(id).performClick();
    }

    private static View row(RecyclerView list, int i) {
        // A RecyclerView creates child views only during layout, so it is measured and laid out at
        // 480 by 1600 first. getChildAt returns null for a position that was not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(i);
    }

    /** Scan, tap the watch, wait for its firmware version on the device screen. */
    private void connect() {
        click(R.id.fragDiveLogs_scan);
        // Gives the scan a moment to start before the watch advertises.
        idle(100);
        watch.advertise();
        RecyclerView list = activity.findViewById(R.id.fragDiveScan_list);
        Watch.idleUntil(() -> list.getAdapter().getItemCount() == 1, 5000);
        row(list, 0).performClick();
        // Connecting counts as done once the device screen shows a version starting with ABC030,
        // the watch's current firmware.
        Watch.idleUntil(() -> top() instanceof DiveDeviceFragment && text(R.id.fragDiveDevice_verS).startsWith("ABC030"), 10000);
        // A dialog still showing after connect is closed with its negative button before the test
        // goes on.
        if (dialog() != null && dialog().isShowing()) dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** The system's part: run the job a receiver enqueued. */
    private void runJob(Class<? extends android.app.Service> service) {
        JobScheduler js = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Waits until the first pending job names the given service; only index 0 is checked.
        Watch.idleUntil(() -> !js.getAllPendingJobs().isEmpty()
                && js.getAllPendingJobs().get(0).getService().getClassName().equals(service.getName()), 5000);
        // The queued jobs are cancelled and the service is then created directly, so it runs once,
        // under the test's control.
        js.cancelAll();
        Robolectric.buildService(service).create();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void scanListsWatchAndTapConnects() {
        connect();
        assertEquals(Watch.ADDRESS, pref.getConnectAddress());
        assertEquals(MyBLEMgr.CR5, text(R.id.fragDiveDevice_name));
        // After connect the download button is at full alpha, the same state the failed-upload
        // test waits for to see the buttons freed.
        assertEquals(1f, activity.findViewById(R.id.fragDiveDevice_download).getAlpha(), 0f);
    }

    @Test
    public void characteristicWithoutDescriptorsStillEndsSetupWithTheVersion() {
        click(R.id.fragDiveLogs_scan);
        idle(100);
        watch.advertise();
        RecyclerView list = activity.findViewById(R.id.fragDiveScan_list);
        Watch.idleUntil(() -> list.getAdapter().getItemCount() == 1, 5000);
        row(list, 0).performClick();
        List<BluetoothGatt> gatts = shadowOf(watch.device).getBluetoothGatts();
        // Runs main-looper tasks one at a time, up to 1000, until the app has opened a GATT
        // connection, so the service list can be changed before the app reads it.
        for (int i = 0; i < 1000 && gatts.isEmpty(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // The watch's service also offers a write-only characteristic, which has no descriptors.
        Set<BluetoothGattService> services = ReflectionHelpers.getField(shadowOf(gatts.get(0)), "discoverableServices");
        // Adds a write-only characteristic to the first discoverable service through the shadow's
        // private field; setup must still reach the version.
        services.iterator().next().addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        Watch.idleUntil(() -> top() instanceof DiveDeviceFragment && text(R.id.fragDiveDevice_verS).startsWith("ABC030"), 10000);
    }

    @Test
    public void downloadUploadsNewerDivesAndShowsThemInLogs() {
        int[] depth = new int[1000], temp = new int[1000];
        for (int i = 0; i < depth.length; i++) {
            // 1000 samples, with depth cycling from 1500 to 1799 and a constant temperature of
            // 240.
            depth[i] = 1500 + i % 300;
            temp[i] = 240;
        }
        watch.addLog(MwbFile.dive(1700000000L, 1, 1800, depth, temp));
        connect();
        click(R.id.fragDiveDevice_download);
        // The first download is done once the server holds one record for Ann.
        Watch.idleUntil(() -> server.recordCount.applyAsInt(uid) == 1, 30000);
        // Log files are named by start time in eight hex digits: 1700000000 is 6553F100.
        File first = new File(pref.getBinSubFolder(), "6553F100.mwb");
        assertArrayEquals(watch.logs.get(1700000000L), read(first));
        // Deleting the first file lets the second download show whether that log is fetched again.
        assertTrue(first.delete());

        watch.addLog(MwbFile.dive(1700100000L, 2, 1800, depth, temp));
        click(R.id.fragDiveDevice_t);
        // Waits for the version to show again before downloading.
        Watch.idleUntil(() -> text(R.id.fragDiveDevice_verS).startsWith("ABC030"), 10000);
        click(R.id.fragDiveDevice_download);
        Watch.idleUntil(() -> server.recordCount.applyAsInt(uid) == 2, 30000);
        // Only the newer log is fetched: its file matches the watch's bytes, and the deleted first
        // log is not written again.
        assertArrayEquals(watch.logs.get(1700100000L), read(new File(pref.getBinSubFolder(), "655577A0.mwb")));
        assertFalse(first.exists());

        click(R.id.fragDiveDevice_toLogsFrame);
        Watch.idleUntil(() -> top() instanceof DiveLogsFragment
                && ((ListView) activity.findViewById(R.id.fragDiveLogs_list)).getCount() > 0, 10000);
    }

    @Test
    public void nothingNewerIsReported() {
        // Version 030 matches the watch's ABC030, so the upgrade screen has nothing newer to
        // offer; the watch also holds no logs to download.
        WatchApi.addFirmware(server, "ABC", "030", "Current");
        connect();
        click(R.id.fragDiveDevice_download);
        // startsWith allows text after the fixed message.
        Watch.idleUntil(() -> dialog().isShowing() && shadowOf(dialog()).getMessage().toString()
                .startsWith(activity.getString(R.string.otg_no_newest_data)), 10000);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        click(R.id.fragDiveDevice_upgrade);
        Watch.idleUntil(() -> top() instanceof WatchUpgradeFragment
                && text(R.id.fragWatchUpgrade_confirm).equals(activity.getString(R.string.firmware_is_already_latest_version)), 5000);
        assertFalse(activity.findViewById(R.id.fragWatchUpgrade_confirm).isEnabled());
    }

    @Test
    public void failedLastUploadTimeIsReportedAndFreesTheButtons() {
        // Every getLastUploadTime.php request answers WebServer.FAIL.
        server.handle("getLastUploadTime.php", r -> WebServer.FAIL);
        connect();
        click(R.id.fragDiveDevice_download);
        Watch.idleUntil(() -> dialog().isShowing()
                && activity.getString(R.string.list_no_network).equals(shadowOf(dialog()).getMessage().toString()), 10000);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the error is confirmed, the download button returns to full alpha and the loading
        // view is hidden.
        Watch.idleUntil(() -> activity.findViewById(R.id.fragDiveDevice_download).getAlpha() == 1f, 5000);
        assertEquals(View.GONE, activity.findViewById(R.id.fragDiveDevice_loading).getVisibility());
    }

    @Test
    public void upgradeDownloadsLatestFirmwareAndWatchReboots() {
        // Version 031 is newer than the watch's 030, and the returned zip is what the watch must
        // receive.
        byte[] zip = WatchApi.addFirmware(server, "ABC", "031", "Faster sync");
        connect();
        click(R.id.fragDiveDevice_upgrade);
        Watch.idleUntil(() -> top() instanceof WatchUpgradeFragment
                && activity.findViewById(R.id.fragWatchUpgrade_confirm).isEnabled(), 5000);
        assertEquals("Faster sync", text(R.id.fragWatchUpgrade_description));
        click(R.id.fragWatchUpgrade_confirm);
        Watch.idleUntil(() -> dialog().isShowing(), 5000);
        // Confirms the upgrade prompt, after which the app queues the OTA job that runJob creates.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        runJob(OtaService.class);
        // Success means one watch reboot, the done message, and the zip stored at /FW on the
        // watch.
        Watch.idleUntil(() -> watch.reboots == 1 && dialog().isShowing()
                && "Upgrade done.".equals(shadowOf(dialog()).getMessage().toString()), 20000);
        assertArrayEquals(zip, watch.files.get("/FW"));
    }

    @Test
    public void epoButtonUploadsEpoWithProgress() {
        connect();
        // holdAcks is set so the transfer stalls at 50% until releaseAck, which lets the test see
        // the progress layout part way through.
        watch.holdAcks = true;
        click(R.id.fragDiveDevice_epo);
        runJob(SyncEpoService.class);
        Watch.idleUntil(() -> text(R.id.fragDiveDevice_percent).equals("50%"), 10000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragDiveDevice_progressLayout).getVisibility());
        watch.releaseAck();
        Watch.idleUntil(() -> watch.files.containsKey("/EPO"), 10000);
        // The body WatchApi.bytes built arrives whole at /EPO, and a sync time is recorded for
        // this watch address.
        assertArrayEquals(WatchApi.bytes("EPO", 1000), watch.files.get("/EPO"));
        assertTrue(pref.getEpoSyncTimeNew(Watch.ADDRESS) > 0);
    }

    @Test
    public void settingsShowWatchSettingsAndWriteAChange() {
        // Raw settings records 3 and 8 are seeded on the watch; the screen is expected to show
        // weight 72 and birthday 19901220 from them.
        watch.settings.put(3, new byte[]{1, 3, 0x20, 0x1C});
        watch.settings.put(8, new byte[]{1, 8, 76, 11, 19});
        connect();
        click(R.id.fragDiveDevice_setting);
        // The settings button starts MyWatchService with an intent, and the test builds and
        // creates the service from that intent.
        Robolectric.buildService(MyWatchService.class,
                shadowOf(activity).getNextStartedService()).create();
        Watch.idleUntil(() -> top() instanceof WatchSettingFragment, 5000);

        RecyclerView list = activity.findViewById(R.id.fragWatchSetting_recycle);
        EditText weight = row(list, 0).findViewById(R.id.itemSettingConfig_value);
        EditText birthday = row(list, 1).findViewById(R.id.itemSettingConfig_value);
        assertEquals("72", weight.getText().toString());
        assertEquals("19901220", birthday.getText().toString());
        weight.setText("75");
        // Each edit is committed with the Done editor action before the update button writes to
        // the watch.
        weight.onEditorAction(EditorInfo.IME_ACTION_DONE);
        birthday.setText("19911231");
        birthday.onEditorAction(EditorInfo.IME_ACTION_DONE);
        click(R.id.fragWatchSetting_update);

        // Waits for byte 2 of setting 8 to become 77, then checks both records whole against the
        // expected bytes.
        Watch.idleUntil(() -> watch.settings.get(8)[2] == 77, 5000);
        assertArrayEquals(new byte[]{1, 3, 0x4C, 0x1D}, watch.settings.get(3));
        assertArrayEquals(new byte[]{1, 8, 77, 11, 30}, watch.settings.get(8));
        // Lays the list out again until row 0 shows the saved 75.
        Watch.idleUntil(() -> "75".equals(((EditText) row(list, 0).findViewById(R.id.itemSettingConfig_value)).getText().toString()), 5000);
    }

    /**
     * Reads a whole file; an IOException becomes an AssertionError, so the call can sit inside
     * assertArrayEquals.
     */
    private static byte[] read(File f) {
        try {
            return java.nio.file.Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void otaServiceStartsWithoutWaitingForTheFirmwareDownload() throws Exception {
        // The prefs hold a firmware bundle and file name, so creating OtaService has a download to
        // start against the held server.
        pref.setFwDownloadBundle("ABC");
        pref.setDownloadFwFileName("EOC05_031.zip");
        try (java.net.ServerSocket held = heldServer(5000)) {
            Robolectric.buildService(OtaService.class).create();
            // The socket closes only after 5000 ms, so it is still open here only if create
            // returned without waiting for the download to end.
            assertFalse(held.isClosed());
        }
    }

    @Test
    public void epoDownloadLeavesTheMainThreadFree() throws Exception {
        pref.tempConnectAddress(Watch.ADDRESS);
        try (java.net.ServerSocket held = heldServer(5000)) {
            Robolectric.buildService(SyncEpoService.class).create();
            // Running the queued main-thread work must also return before the held server's time
            // is up.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(held.isClosed());
        }
    }

    /** A web service that takes connections but answers none; it closes (failing them) after holdMs. */
    private static java.net.ServerSocket heldServer(long holdMs) throws java.io.IOException {
        // Port 0 picks a free port, and the socket binds to loopback with a backlog of 50. Nothing
        // ever accepts, so connections wait unanswered.
        java.net.ServerSocket held = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        // Sets the system property named by MwBase.SERVER_PROPERTY to this socket's URL.
        System.setProperty(com.miviria.divestory.connects.mwapiv1.MwBase.SERVER_PROPERTY, "http://127.0.0.1:" + held.getLocalPort() + "/");
        // A daemon timer closes the socket after holdMs, failing any waiting connections, and does
        // not keep the JVM alive.
        new java.util.Timer(true).schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                try {
                    held.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }, holdMs);
        return held;
    }
}
