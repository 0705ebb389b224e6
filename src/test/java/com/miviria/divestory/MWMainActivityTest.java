/*
 * Robolectric tests of the main activity's start screen, tab switching, exit on a second back
 * press, sign-out after a failed account check, and a shared track file. setUp starts a WebServer
 * for each test and tearDown stops it. signIn writes the account into the server and MwPref before
 * start(), so the activity starts in the signed-in state. After a launch or a click, the helpers
 * idle the main looper so that posted fragment transactions have run before anything is checked.
 */
package com.miviria.divestory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GoogleApiAvailability;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.frgs.DialogFragmentEditText;
import com.miviria.divestory.frgs.DiveHomeFragment;
import com.miviria.divestory.frgs.DiveLogsFragment;
import com.miviria.divestory.frgs.DiveMoreFragment;
import com.miviria.divestory.frgs.LoginFragment;
import com.miviria.divestory.utils.prefs.MwPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import stubs.server.WebServer;

@RunWith(RobolectricTestRunner.class)
public class MWMainActivityTest {
    private Context ctx;
    private WebServer server;
    private MwPref pref;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
        server = WebServer.start();
        pref = new MwPref(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the same signature and country and city ids on the server account and in the local
     * profile, so the activity's checks against the server agree with what MwPref holds.
     */
    private void signIn() {
        String uid = server.addAccount("ann@example.com", "secret", "Ann");
        WebServer.Account account = server.accounts.get(uid);
        account.signature = "sig";
        account.countryId = 2;
        account.cityId = 201;
        pref.setLogin(uid, "sig", "secret", false);
        UserProfile profile = new UserProfile();
        profile.uid = uid;
        profile.name = "Ann";
        profile.country_id = 2;
        profile.city_id = 201;
        pref.setUserProfile(profile);
    }

    private MWMainActivity start() {
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // setup() runs create, start and resume with the launcher intent.
        MWMainActivity activity = Robolectric.buildActivity(MWMainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment top(MWMainActivity activity) {
        // The fragment currently shown in the content container is the screen under test.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout_content);
    }

    private static int tabBar(MWMainActivity activity) {
        return activity.findViewById(R.id.mainLayout_radioGroup).getVisibility();
    }

    private static void click(MWMainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Fragment changes from a tab click are posted to the main looper, so it is idled before
        // any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freshStartShowsSignInWithoutTabBar() {
        MWMainActivity activity = start();
        assertTrue(top(activity) instanceof LoginFragment);
        // Without a login the tab bar is gone.
        assertEquals(View.GONE, tabBar(activity));
    }

    @Test
    public void signedInStartShowsLogsWithTabBar() {
        signIn();
        MWMainActivity activity = start();
        assertTrue(top(activity) instanceof DiveLogsFragment);
        assertEquals(View.VISIBLE, tabBar(activity));
        assertTrue(((RadioButton) activity.findViewById(R.id.mainLayout_buttonLog)).isChecked());
    }

    @Test
    public void tabsSwitchScreensAndBackAsksTwiceToExit() {
        signIn();
        MWMainActivity activity = start();
        click(activity, R.id.mainLayout_buttonHome);
        assertTrue(top(activity) instanceof DiveHomeFragment);
        click(activity, R.id.mainLayout_moreButton);
        assertTrue(top(activity) instanceof DiveMoreFragment);
        assertTrue(((RadioButton) activity.findViewById(R.id.mainLayout_moreButton)).isChecked());
        click(activity, R.id.mainLayout_buttonLog);
        assertTrue(top(activity) instanceof DiveLogsFragment);
        assertEquals(View.VISIBLE, tabBar(activity));

        // The first back press only shows the exit hint and keeps the activity open. The second
        // one finishes it.
        activity.onBackPressed();
        assertEquals(ctx.getString(R.string.click_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedAccountCheckSignsOutToSignIn() throws Exception {
        signIn();
        MWMainActivity activity = start();
        Message msg = Message.obtain();
        // Sends a background-handler message with an arg1 of 20014. The assertions below expect it
        // to sign the user out.
        msg.arg1 = 20014;
        activity.getBGHandler().sendMessage(msg);
        // Idling the handler's own looper runs the message. Idling the main looper afterwards runs
        // any UI work it posted before the checks.
        shadowOf(activity.getBGHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pref.isLogin());
        assertEquals(ctx.getString(R.string.account_check_failed_relogin), ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof LoginFragment);
        assertEquals(View.GONE, tabBar(activity));
    }

    @Test
    public void sharedFileWithOnlyAReadGrantAndNoNameAsksForTheTrackName() {
        signIn();
        MWMainActivity activity = start();
        Uri uri = Uri.parse("content://com.example.files/track/7");
        // The content URI serves a minimal GPX body. The intent carries no file name, only a read
        // grant.
        shadowOf(ctx.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("<gpx></gpx>".getBytes()));
        activity.handleSendText(new Intent(Intent.ACTION_SEND, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
        // A one-time read grant must not be persisted. The activity is expected to ask for a track
        // name in a DialogFragmentEditText tagged "MWMainActivity".
        assertTrue(ctx.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MWMainActivity") instanceof DialogFragmentEditText);
    }
}
