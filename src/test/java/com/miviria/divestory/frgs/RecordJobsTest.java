/*
 * Drives the dive log and record screens end to end under Robolectric. Each test starts from a
 * WebServer with Ann signed in and three dives uploaded through the same .mwb to GPX to record
 * path, then launches MWMainActivity and walks the fragment stack. Helpers read the topmost
 * fragment's views, build list rows straight from adapters, click and then idle the looper, and
 * confirm the latest AlertDialog. Results are checked on screen and by reading records back
 * through MwRecord, so setUp's upload order fixes the record ids and list positions the tests rely
 * on. Tests that add accounts or uploads do so before calling start.
 */
package com.miviria.divestory.frgs;

import static com.miviria.divestory.TestLooper.idle;
import static com.miviria.divestory.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GoogleApiAvailability;
import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.datas.converts.MwBinReader;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.prefs.MwPref;
import com.miviria.divestory.views.RecordView;
import com.miviria.divestory.views.utils.CustomLineChartNew;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.WebServer;
import stubs.watch.MwbFile;

/** The dive log and record jobs, signed in, with dives uploaded the way the watch download does. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    /**
     * Started fresh in each setUp and stopped in tearDown; tests add accounts to it, override its
     * handlers and read its accounts map.
     */
    private WebServer server;
    /**
     * Prefs bound to the application; signIn and upload write through it, and stored reads records
     * back through it.
     */
    private MwPref pref;
    /**
     * Null until start runs; every view helper goes through it.
     */
    private MWMainActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        server = WebServer.start();
        pref = new MwPref(app);
        signIn(server.addAccount("ann@example.com", "secret", "Ann"), "Ann");
        // Two dives fall in one month and one in a later year, so the log list gets two year rows
        // and two month rows. Tests address these uploads as records 1, 2 and 3, in upload order.
        upload(1700000000L, 7, new int[]{0, 1835, 920}, new int[]{230, 215, 221});      // 2023-11-14
        upload(1700600000L, 8, new int[]{0, 1200, 600}, new int[]{240, 232, 236});      // 2023-11-21
        upload(1710000000L, 9, new int[]{0, 2400, 1500}, new int[]{200, 190, 195});     // 2024-03-09
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String uid, String name) {
        // The same signature is put on the server account and in the login prefs, so the two sides
        // hold a matching pair.
        server.accounts.get(uid).signature = "sig" + uid;
        pref.setLogin(uid, "sig" + uid, "secret", false);
        // The stored profile carries the name the record page and home screen show, which is Ann
        // in most tests.
        UserProfile profile = new UserProfile();
        profile.uid = uid;
        profile.name = name;
        pref.setUserProfile(profile);
    }

    /** A watch log (.mwb) turned into GPX and uploaded, as the device screen does after a download. */
    private void upload(long startUtc, int logIndex, int[] depthCm, int[] tempDeciC) throws Exception {
        // The file is named by the start time in eight upper-case hex digits: 1700000000 gives
        // 6553F100.mwb.
        File mwb = new File(pref.getBinSubFolder(), String.format("%08X.mwb", startUtc));
        try (FileOutputStream out = new FileOutputStream(mwb)) {
            out.write(MwbFile.dive(startUtc, logIndex, 1800, depthCm, tempDeciC));
        }
        // The reader works from the written file's path. Its GPX goes to the track path for this
        // start time, and as text into the record request together with the .mwb path.
        MwBinReader reader = new MwBinReader();
        reader.readFile(mwb.getPath());
        reader.writeGPx(pref.newTrackGPXPath(startUtc));
        // A failed create fails setUp at once, so it cannot turn up later as a short list.
        assertTrue(new MwRecord(pref).createTrainingRecordByGPXNew2(reader.getGpxContent(), mwb.getPath()).isOK());
    }

    private void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent for the app's own package starts the activity as a normal launch,
        // and setup takes it through create, start and resume.
        activity = Robolectric.buildActivity(MWMainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Lets work posted during startup run before any helper reads views.
        idle();
    }

    private Fragment top() {
        // The last entry of the fragment manager's list is taken as the screen in view; an empty
        // list would throw here.
        List<Fragment> frags = activity.getSupportFragmentManager().getFragments();
        return frags.get(frags.size() - 1);
    }

    private View find(int id) {
        // Looks only inside the top fragment's view, so ids on screens lower in the stack are not
        // found.
        return top().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void click(int id) {
        // Each click idles the looper afterward, so its handlers and any fragment change finish
        // before the next check.
        find(id).performClick();
        idle();
    }

    private AlertDialog dialog() {
        // Returns the most recently shown AlertDialog, whether or not it is still showing, or null
        // if none was shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void ok() {
        // Presses the positive button of the latest dialog, so callers must make sure one exists.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<String> rows(int listId, int textId) {
        ListView list = (ListView) find(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh by the adapter with no convert view, so rows can be read
            // even though the ListView is never laid out.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private void tapRow(int listId, int position, int viewId) {
        ListView list = (ListView) find(listId);
        // A viewId of 0 clicks the whole row; any other id clicks that child inside the freshly
        // built row.
        View row = list.getAdapter().getView(position, null, list);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        idle();
    }

    /** Logs tab -> the month of 2023/11 -> its dive at position. */
    private void openNovemberDive(int position) throws InterruptedException {
        // The four rows are two year headers and two month rows, newest first, so position 3 is
        // 2023/11.
        waitFor(() -> top() instanceof DiveLogsFragment && ((ListView) find(R.id.fragDiveLogs_list)).getAdapter().getCount() == 4);
        tapRow(R.id.fragDiveLogs_list, 3, 0);
        waitFor(() -> top() instanceof SummarySelectFragment && ((ListView) find(R.id.fragSummarySelect_list)).getAdapter().getCount() > 0);
        // Within the month the later dive comes first: position 0 is log #8 and position 1 is log
        // #7.
        tapRow(R.id.fragSummarySelect_list, position, R.id.dailyRecordItem);
        // The record page counts as ready once its loading layout is gone.
        waitFor(() -> top() instanceof RecordFragment && find(R.id.recordFrag_loadingLayout).getVisibility() == View.GONE);
    }

    private JSONObject stored(String rid) {
        try {
            // Fetches the record from the service as JSON and returns the first element of its
            // records array.
            return new JSONObject(new MwRecord(pref).getTrainingRecord(rid).ret_str).getJSONArray("records").getJSONObject(0);
        } catch (Exception e) {
            // Checked exceptions become an AssertionError, so this can be called inside waitFor
            // lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void logsTabListsYearsAndMonths() throws Exception {
        start();
        waitFor(() -> top() instanceof DiveLogsFragment && ((ListView) find(R.id.fragDiveLogs_list)).getAdapter().getCount() == 4);
        // Years and months interleave newest first, with each year row followed by its months.
        assertEquals(List.of("2024", "2024/03", "2023", "2023/11"), rows(R.id.fragDiveLogs_list, R.id.itemRecordSummary_date));
        // Row 3, the 2023/11 month, counts its two uploaded dives.
        assertEquals("Logs: 2", rows(R.id.fragDiveLogs_list, R.id.itemRecordSummary_count).get(3));
        assertEquals(View.GONE, find(R.id.fragDiveLogs_logEmpty).getVisibility());
    }

    @Test
    public void logsTabWithoutDivesShowsEmptyText() throws Exception {
        // Bob's login replaces Ann's before start, and Bob has no uploads.
        signIn(server.addAccount("bob@example.com", "secret", "Bob"), "Bob");
        start();
        // Waits for loading to end, since the empty text is only checked once loading is done.
        waitFor(() -> find(R.id.fragDiveLogs_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, find(R.id.fragDiveLogs_logEmpty).getVisibility());
    }

    @Test
    public void monthListsItsDivesAndOpensOne() throws Exception {
        start();
        openNovemberDive(0);
        // Position 0 holds the later November dive, log #8.
        assertEquals("#8", text(R.id.dailyRecordItem_logIndex));
        // Going back must return to the same month list, still holding both of its dives.
        click(R.id.recordFrag_backLayout);
        assertTrue(top() instanceof SummarySelectFragment);
        assertEquals("2023/11", text(R.id.fragSummarySelect_title));
        assertEquals(2, ((ListView) find(R.id.fragSummarySelect_list)).getAdapter().getCount());
    }

    @Test
    public void divePageShowsItsValuesAndDepthChart() throws Exception {
        start();
        openNovemberDive(1);
        // On the record page the item's frame is shown, while the list-style row inside it stays
        // hidden.
        assertEquals(View.VISIBLE, find(R.id.dailyRecordItem_frame).getVisibility());
        assertEquals(View.GONE, find(R.id.dailyRecordItem).getVisibility());
        assertEquals("Ann", text(R.id.dailyRecordItem_profileTextNew));
        // Values trace from the first upload: max depth 1835 cm shows as 18.35m, the lowest
        // temperature of 215 tenths as 21.5°C, and the 1800 passed to MwbFile.dive as 30:00.
        assertEquals("18.35m", text(R.id.dailyRecordItem_maxDepth));
        assertEquals("21.5°C", text(R.id.dailyRecordItem_temperature));
        assertEquals("30:00", text(R.id.dailyRecordItem_totalTime));
        assertEquals("#7", text(R.id.dailyRecordItem_logIndex));
        assertEquals("Air", text(R.id.dailyRecordItem_diveType));
        // The depth chart must be the only child of this layout.
        LinearLayout chart = (LinearLayout) find(R.id.dailyRecordItem_layoutDiveChart);
        assertEquals(1, chart.getChildCount());
        assertTrue(chart.getChildAt(0) instanceof CustomLineChartNew);
        assertEquals(View.VISIBLE, find(R.id.recordFrag_headerLayout).getVisibility());
    }

    @Test
    public void privateRecordOpenedByIdShowsItsDialogAndGoesBack() throws Exception {
        String bob = server.addAccount("bob@example.com", "secret", "Bob");
        signIn(bob, "Bob");
        // Bob's single dive is the fourth upload, so it is updated and later opened as record 4.
        upload(1700300000L, 1, new int[]{0, 900}, new int[]{250, 240});
        TrainingRecord hidden = new TrainingRecord();
        hidden._id = "4";
        hidden._workout_type = 22;
        hidden._view_level = 1;
        // Raises the record's view level to 1 while Bob is signed in; the test expects Ann to be
        // refused it.
        assertTrue(new MwRecord(pref).updateTrainingRecord(hidden, true, true).isOK());
        // Signs Ann back in, so the record belongs to another user when it is opened.
        signIn(server.accounts.keySet().iterator().next(), "Ann");
        start();
        waitFor(() -> top() instanceof DiveLogsFragment);

        // An mwapp command asks for the detail page of record 4 directly, without going through
        // the lists.
        UtilsMgr.sendMwAppCmd(activity, "mwapp:{\"cmd\":\"traindetail\",\"rid\":4}");
        // Waits for the latest dialog to show the app's exact private-record message.
        waitFor(() -> dialog() != null && "很抱歉，此紀錄權限為私人!".equals(String.valueOf(shadowOf(dialog()).getMessage())));
        ok();
        // Confirming the dialog leaves the log list on top, with no record page pushed.
        assertTrue(top() instanceof DiveLogsFragment);
    }

    @Test
    public void missingRecordOpenedByIdShowsAnEmptyPage() throws Exception {
        start();
        waitFor(() -> top() instanceof DiveLogsFragment);

        // Record 99 was never uploaded.
        UtilsMgr.sendMwAppCmd(activity, "mwapp:{\"cmd\":\"traindetail\",\"rid\":99}");
        waitFor(() -> top() instanceof RecordFragment && find(R.id.recordFrag_loadingLayout).getVisibility() == View.GONE);
        // With no record loaded, the page still finishes loading but offers no edit button.
        assertEquals(View.GONE, find(R.id.recordFrag_edit).getVisibility());
    }

    @Test
    public void recordOpenedByIdLoadsItsRoute() throws Exception {
        // This fourth upload is built by hand, so that one header byte can be changed before the
        // file is written.
        byte[] log = MwbFile.dive(1700300000L, 1, 1800, new int[]{0, 900}, new int[]{250, 240});
        log[32 + 68] = 1;                                       // the log header's start latitude
        File mwb = new File(pref.getBinSubFolder(), String.format("%08X.mwb", 1700300000L));
        java.nio.file.Files.write(mwb.toPath(), log);
        MwBinReader reader = new MwBinReader();
        reader.readFile(mwb.getPath());
        reader.writeGPx(pref.newTrackGPXPath(1700300000L));
        assertTrue(new MwRecord(pref).createTrainingRecordByGPXNew2(reader.getGpxContent(), mwb.getPath()).isOK());
        // Counts requests to the route endpoint so the test can check the page asks for the map
        // exactly once.
        java.util.concurrent.atomic.AtomicInteger routes = new java.util.concurrent.atomic.AtomicInteger();
        server.handle("getRecordMAP.php", r -> {
            routes.incrementAndGet();
            return "{\"coordinates\":[[24.9,121.5],[24.95,121.55]]}";
        });
        start();
        waitFor(() -> top() instanceof DiveLogsFragment);

        UtilsMgr.sendMwAppCmd(activity, "mwapp:{\"cmd\":\"traindetail\",\"rid\":4}");
        waitFor(() -> top() instanceof RecordFragment && find(R.id.recordFrag_loadingLayout).getVisibility() == View.GONE);
        // Exactly one route request is expected once the page has loaded.
        waitFor(() -> routes.get() == 1);
    }

    @Test
    public void textAndCameraCommentsReachTheService() throws Exception {
        start();
        openNovemberDive(1);
        // The comment layout opens a dialog with a text field, and its positive button sends the
        // comment.
        click(R.id.recordFrag_commentLayout);
        ((EditText) dialog().findViewById(R.id.comment_edit)).setText("Turtle at 18 m");
        ok();
        // Record 1 is log #7, the dive opened at position 1.
        waitFor(() -> stored("1").optJSONArray("comments").length() == 1);
        assertEquals("Turtle at 18 m", stored("1").getJSONArray("comments").getJSONObject(0).getString("comment"));

        // Opens the take-picture screen with RecordFragment's tag, and that screen starts the
        // camera for a result.
        activity.replaceFragment(FragUtils.FragID.CHAT_TAKE_PICTURE, true, true, RecordFragment.TAG);
        idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Returns an 8 by 8 bitmap in the data extra, the way a camera thumbnail result arrives.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        waitFor(() -> stored("1").optJSONArray("comments").length() == 2);
        // The second comment's image URL ends in the record id and the comment number.
        assertTrue(stored("1").getJSONArray("comments").getJSONObject(1).getString("image").endsWith("/download/comment/1_2.jpg"));
        // Afterward the record page is back on top.
        assertTrue(top() instanceof RecordFragment);
    }

    @Test
    public void editIsSavedAndSeenOnReload() throws Exception {
        start();
        openNovemberDive(1);
        click(R.id.recordFrag_edit);
        assertTrue(top() instanceof DiveRecordEditFragment);
        click(R.id.fragDiveRecordEdit_locationFrame);
        // The location dialog's content view is itself the EditText.
        EditText place = (EditText) shadowOf(dialog()).getView();
        place.setText("Green Island");
        ok();
        ((EditText) find(R.id.fragDiveRecordEdit_note)).setText("Strong current at the wall");
        click(R.id.fragDiveRecordEdit_weight);
        ((EditText) shadowOf(dialog()).getView()).setText("6");
        ok();

        // Saving returns to the log list.
        click(R.id.fragDiveRecordEdit_save);
        waitFor(() -> top() instanceof DiveLogsFragment);

        JSONObject saved = stored("1");
        assertEquals("Green Island", saved.getString("place"));
        assertEquals("6", saved.getString("dive_weight"));
        // Reopening the same dive shows the new place, and the edit page reloads the note and the
        // weight.
        openNovemberDive(1);
        assertEquals("Green Island", text(R.id.dailyRecordItem_place));
        click(R.id.recordFrag_edit);
        assertEquals("Strong current at the wall", text(R.id.fragDiveRecordEdit_note));
        assertEquals("6", text(R.id.fragDiveRecordEdit_weightValue));
    }

    @Test
    public void deletesRemoveDivesFromTheMonth() throws Exception {
        start();
        openNovemberDive(0);
        // The first delete, from the record page, removes log #8; November keeps one dive and
        // still has its row.
        click(R.id.record_detail_delete);
        ok();
        waitFor(() -> top() instanceof DiveLogsFragment && ((ListView) find(R.id.fragDiveLogs_list)).getAdapter().getCount() == 4);
        assertEquals("Logs: 1", rows(R.id.fragDiveLogs_list, R.id.itemRecordSummary_count).get(3));

        openNovemberDive(0);
        click(R.id.recordFrag_edit);
        // The second delete, from the edit page, removes log #7, the last November dive. Both 2023
        // rows then disappear, and record 1 is gone from the service.
        click(R.id.fragDiveRecordEdit_delete);
        ok();
        waitFor(() -> top() instanceof DiveLogsFragment && ((ListView) find(R.id.fragDiveLogs_list)).getAdapter().getCount() == 2);
        assertEquals(List.of("2024", "2024/03"), rows(R.id.fragDiveLogs_list, R.id.itemRecordSummary_date));
        assertFalse(new MwRecord(pref).getTrainingRecord("1").isOK());
    }

    @Test
    public void ownerTapOpensTheDashboard() throws Exception {
        start();
        openNovemberDive(1);
        // Tapping the owner's name opens that user's home screen.
        click(R.id.dailyRecordItem_profileTextNew);
        assertTrue(top() instanceof HomeFragment);
        assertEquals("Ann", text(R.id.fragHome_name));
    }

    @Test
    public void eventShareListsTheRecord() throws Exception {
        start();
        waitFor(() -> top() instanceof DiveLogsFragment);
        // The second card's dive info is expected to contain 24.0m, the 2400 cm maximum of the
        // third upload.
        activity.replaceFragment(FragUtils.FragID.EVENT_SHARE, false, true, "3");
        idle();
        ListAdapter list = ((ListView) find(R.id.fragGroupAnnounce_list)).getAdapter();
        // The adapter is captured once, so the wait watches its count grow as results arrive.
        waitFor(() -> list.getCount() == 2);
        View card = list.getView(1, null, (ListView) find(R.id.fragGroupAnnounce_list));
        assertTrue(((TextView) card.findViewById(R.id.dailyRecordItem_diveInfo)).getText().toString().contains("24.0m"));
    }

    @Test
    public void reusedRecordRowShowsOnlyItsOwnRecord() throws Exception {
        start();
        // A race with three legs and a plain record with one leg; the plain record shares the
        // race's first leg object.
        TrainingRecord race = new TrainingRecord();
        race._is_race = true;
        race.multiSports = new ArrayList<>();
        for (String name : new String[]{"swim", "bike", "run"}) {
            TrainingRecord.MultiSport leg = new TrainingRecord.MultiSport();
            leg.name = name;
            leg.dist = 5;
            leg.time = 1800;
            race.multiSports.add(leg);
        }
        TrainingRecord plain = new TrainingRecord();
        plain.multiSports = new ArrayList<>(race.multiSports.subList(0, 1));
        // The adapter is built directly, with a null second argument, outside any fragment.
        RecordView.RecordAdapter adapter = new RecordView.RecordAdapter(pref, null);
        adapter.setRecords(new ArrayList<>(List.of(race, plain)));
        ListView list = new ListView(activity);
        // The race's row, created without a convert view.
        View row = adapter.getView(0, null, list);
        // A fresh row for the plain record gives the number of leg views it should have.
        int plainRows = ((LinearLayout) adapter.getView(1, null, list).findViewById(R.id.dailyRecordItem_multiSportLayout)).getChildCount();
        // Binding the plain record into the race's row must reuse that same view.
        assertEquals(row, adapter.getView(1, row, list));
        assertEquals(View.VISIBLE, row.findViewById(R.id.dailyRecordItem_recordSummaryLayout).getVisibility());
        // The reused row keeps the summary shown but holds only the plain record's leg views, with
        // none of the race's extra legs left over.
        assertEquals(plainRows, ((LinearLayout) row.findViewById(R.id.dailyRecordItem_multiSportLayout)).getChildCount());
    }
}
