/*
 * Checks that MwUser's server calls succeed only while a valid sign-in is stored, using a local
 * WebServer with one account. Login answers a JSON string whose uid and signature are saved into
 * MwPref by hand. The same MwUser then reads those stored values on each later call, so logout is
 * checked by seeing the next call fail.
 */
package com.miviria.divestory.connects.mwapiv1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.WebServer;

@RunWith(RobolectricTestRunner.class)
public class MwUserTest {
    private WebServer server;

    @Before
    public void setUp() throws Exception {
        server = WebServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void callsFailWithoutValidSignIn() throws Exception {
        server.addAccount("ann@example.com", "secret", "Ann");
        MwPref pref = new MwPref(RuntimeEnvironment.getApplication());
        MwUser user = new MwUser(pref);
        // No login is stored yet, so the user-info call has no credentials to send and must report
        // failure.
        assertFalse("signed out: no call", user.getUserInfo().isOK());

        JSONObject login = new JSONObject(user.login("ann@example.com", "secret").ret_str);
        // Login does not store anything by itself; the test copies the uid and signature from
        // ret_str into the pref that MwUser was built with.
        pref.setLogin(login.getString("uid"), login.getString("signature"), "secret", false);
        assertTrue(user.getUserInfo().isOK());
        assertFalse("unknown data id", user.transferUserData("nope").isOK());
        assertTrue(user.logout().isOK());
        // The pref still holds the old uid and signature, so this failure shows the server ended
        // the session rather than the app forgetting it.
        assertFalse("session ended by logout", user.getUserInfo().isOK());
    }
}
