/*
 * Drives MWMainActivity through its account screens the way a user would, against a local
 * WebServer that holds one account. Each test starts signed out from a launcher intent, types into
 * views by id, clicks, and presses dialog buttons. Clicks idle the main looper right away, but
 * server replies arrive later, so results are awaited with waitFor. Outcomes are checked in two
 * places: the MwPref the activity keeps and the account record the server changed.
 */
package com.miviria.divestory.frgs;

import static com.miviria.divestory.TestLooper.idle;
import static com.miviria.divestory.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.datas.converts.MwBinReader;
import com.miviria.divestory.utils.prefs.MwPref;

import java.io.File;
import java.io.FileOutputStream;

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

/** The account jobs, started from the launcher against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * A new server is started before each test and stopped after it, so account changes never
     * carry over between tests.
     */
    private WebServer server;
    /**
     * The id addAccount returns; tests use it to read and change that account's server-side
     * record.
     */
    private String uid;
    private MWMainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = WebServer.start();
        uid = server.addAccount("ann@example.com", "secret", "Ann");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MWMainActivity.class.getName());
        // With nothing stored in the pref, the app opens on LoginFragment, which signIn asserts.
        activity = Robolectric.buildActivity(MWMainActivity.class, launcher).setup().get();
        // Runs work posted during startup so the first fragment is attached before views are
        // looked up.
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The fragment in the main content container; tests use its type to tell which screen is
     * showing.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout_content);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click runs posted handlers and fragment transactions, but a reply from the
     * server may still be pending.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Does not wait for the result, so the wrong-password test can check the error message instead
     * of the log screen.
     */
    private void signIn(String password) throws InterruptedException {
        assertTrue(top() instanceof LoginFragment);
        type(R.id.fragLogin_emailEdit, "ann@example.com");
        type(R.id.fragLogin_passwordEdit, password);
        click(R.id.fragLogin_login);
    }

    private void signedIn() throws InterruptedException {
        signIn("secret");
        waitFor(() -> top() instanceof DiveLogsFragment);
    }

    /**
     * ShadowAlertDialog keeps only the most recently shown dialog, so after one dialog opens
     * another, this returns the newer one.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private MwPref pref() {
        return activity.getPref();
    }

    @Test
    public void signInLandsOnLogs() throws Exception {
        // The bottom tab group stays hidden while signed out and is expected to appear after
        // sign-in.
        assertEquals(View.GONE, activity.findViewById(R.id.mainLayout_radioGroup).getVisibility());
        signedIn();
        assertEquals(uid, pref().getUid());
        assertEquals("Ann", pref().getUserProfile().name);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout_radioGroup).getVisibility());
        // The login screen must be removed from the fragment manager, not only covered by the logs
        // screen.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof LoginFragment));
    }

    @Test
    public void wrongPasswordStaysOnSignIn() throws Exception {
        signIn("wrong");
        // The failure message arrives after the server reply, so the test waits until the field is
        // no longer empty.
        waitFor(() -> text(R.id.fragLogin_message).length() > 0);
        assertEquals(activity.getString(R.string.login_failed), text(R.id.fragLogin_message));
        assertTrue(top() instanceof LoginFragment);
        assertFalse(pref().isLogin());
    }

    @Test
    public void forgottenPassword() throws Exception {
        click(R.id.fragLogin_forgetPwd);
        assertTrue(top() instanceof ForgetPwdFragment);
        type(R.id.fragForgetPwd_emailEdit, "ann@example.com");
        click(R.id.fragForgetPwd_confirm);
        // The positive button confirms the reset; the tip dialog that follows replaces this one as
        // the latest dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        String tip = activity.getString(R.string.item_forget_pwd_tip);
        waitFor(() -> tip.equals(String.valueOf(shadowOf(dialog()).getMessage())));
        // The server counts reset mails, so exactly one request must have reached it.
        assertEquals(1, server.accounts.get(uid).resetMails);
    }

    @Test
    public void changePasswordThenSignInWithIt() throws Exception {
        signedIn();
        click(R.id.mainLayout_moreButton);
        click(R.id.fragDiveMore_manageMyAccount);
        type(R.id.fragChangePwd_password1, "better");
        type(R.id.fragChangePwd_password2, "better");
        ((EditText) activity.findViewById(R.id.fragChangePwd_password2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        click(R.id.fragChangePwd_confirm);
        // Waits for the fixed confirmation message; pressing its positive button is what leaves
        // the app signed out.
        waitFor(() -> "密碼已變更，請重新登入!".equals(String.valueOf(shadowOf(dialog()).getMessage())));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pref().isLogin());
        // The new password only works if the server saved it, which the last assertion checks
        // directly.
        signIn("better");
        waitFor(() -> top() instanceof DiveLogsFragment);
        assertEquals("better", server.accounts.get(uid).password);
    }

    @Test
    public void differentPasswordsKeepConfirmDisabled() throws Exception {
        signedIn();
        click(R.id.mainLayout_moreButton);
        click(R.id.fragDiveMore_manageMyAccount);
        type(R.id.fragChangePwd_password1, "better");
        type(R.id.fragChangePwd_password2, "bettor");
        ((EditText) activity.findViewById(R.id.fragChangePwd_password2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // Fields reading better and bettor do not match, so the confirm button stays disabled.
        assertFalse(activity.findViewById(R.id.fragChangePwd_confirm).isEnabled());
    }

    @Test
    public void signOut() throws Exception {
        signedIn();
        click(R.id.mainLayout_moreButton);
        click(R.id.fragDiveMore_logout);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(top() instanceof LoginFragment);
        assertFalse(pref().isLogin());
    }

    @Test
    public void unitChangeSeenOnNextProfileLoad() throws Exception {
        signedIn();
        click(R.id.mainLayout_moreButton);
        click(R.id.fragDiveMore_unit);
        click(R.id.fragDiveUnit_imperial);
        // Choosing imperial is expected to store unit 2 on both the server and the reloaded
        // profile in the pref.
        waitFor(() -> pref().getUserProfile().unit == 2);
        assertEquals(2, server.accounts.get(uid).unit);
    }

    @Test
    public void profileEdit() throws Exception {
        signedIn();
        click(R.id.mainLayout_moreButton);
        click(R.id.fragDiveMore_manageMyProfile);
        // A 3 by 2 PNG is written so the later width check of 3 can tell this picture apart from
        // any default image.
        File photo = new File(activity.getExternalFilesDir(null), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((PersonalEditFragment) top()).refreshPersonalPhoto(photo);
        type(R.id.fragPersonalEdit_name, "Ann Diver");
        click(R.id.fragPersonalEdit_save);
        waitFor(() -> "Ann Diver".equals(pref().getUserProfile().name));
        assertEquals(photo.getAbsolutePath(), pref().getUserImagePath());
        // After saving, the profile's image URL points at the server's photo download path for
        // this account.
        assertTrue(pref().getUserProfile().img_url.contains("/download/photo/" + uid));

        // Signing out and back in shows whether the home tab displays the saved photo after a
        // fresh sign-in.
        click(R.id.fragDiveMore_logout);
        press(DialogInterface.BUTTON_POSITIVE);
        signedIn();
        click(R.id.mainLayout_buttonHome);
        Drawable shown = ((ImageView) activity.findViewById(R.id.fragDiveHome_profileImage)).getDrawable();
        assertEquals(3, ((BitmapDrawable) shown).getBitmap().getWidth());
    }

    @Test
    public void dataIdSync() throws Exception {
        String other = server.addAccount("bob@example.com", "pw", "Bob");
        signedIn();
        click(R.id.mainLayout_moreButton);
        click(R.id.fragDiveMore_sync);
        // The sync dialog's input is found by walking its view tree rather than by id.
        EditText edit = findEditText((ViewGroup) dialog().getWindow().getDecorView());
        edit.setText(server.accounts.get(other).dataId);
        press(DialogInterface.BUTTON_POSITIVE);
        // The pref takes on the other account's data id, and the server records that id on the
        // signed-in account as its synced id.
        waitFor(() -> pref().getDataId().equals(server.accounts.get(other).dataId));
        assertEquals(server.accounts.get(other).dataId, server.accounts.get(uid).syncedDataId);
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null if none. A
     * nested group is searched a second time to return its match.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof EditText) return (EditText) v;
            if (v instanceof ViewGroup && findEditText((ViewGroup) v) != null) return findEditText((ViewGroup) v);
        }
        return null;
    }

    @Test
    public void homeTabShowsProfile() throws Exception {
        // The server reports country 2 and city 201, which the home tab is expected to show as
        // Japan and Okinawa.
        server.accounts.get(uid).countryId = 2;
        server.accounts.get(uid).cityId = 201;
        signedIn();
        File mwb = new File(activity.getExternalFilesDir(null), "6553F100.mwb");
        try (FileOutputStream out = new FileOutputStream(mwb)) {
            out.write(MwbFile.dive(1700000000L, 1, 1800, new int[]{0, 1835, 920}, new int[]{230, 215, 221}));
        }
        MwBinReader reader = new MwBinReader();
        reader.readFile(mwb.getPath());
        reader.writeGPx(mwb.getPath() + ".gpx");
        // Uploads one dive record built from a GPX made from a watch log, so the home tab's log
        // count should read 1.
        assertTrue(new MwRecord(pref()).createTrainingRecordByGPXNew2(reader.getGpxContent(), mwb.getPath()).isOK());
        click(R.id.mainLayout_buttonHome);
        assertTrue(top() instanceof DiveHomeFragment);
        waitFor(() -> "Japan".equals(text(R.id.fragDiveHome_country)));
        // The profile line joins the profile name and the uid with an at sign.
        assertEquals("Ann@" + uid, text(R.id.fragDiveHome_profileText));
        waitFor(() -> "Okinawa".equals(text(R.id.fragDiveHome_city)));
        waitFor(() -> "1".equals(text(R.id.fragDiveHome_logs)));
    }
}
