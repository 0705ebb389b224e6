/*
 * Tests background tasks against a local web server that holds two accounts, with the first
 * account logged in through MwPref before the main activity is built. Each test fills the server's
 * named state tables, such as "cart_items", "races", "race_results" and "follows", with rows
 * tagged by uid. It then runs a task and polls with waitFor until the task's callback fills an
 * AtomicReference. After that it checks what the callback got, or the server's state, or the files
 * the task wrote to the download folder.
 */
package com.miviria.divestory.frgs.utils;

import static com.miviria.divestory.TestLooper.idle;
import static com.miviria.divestory.TestLooper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.datas.BestRaceItem;
import com.miviria.divestory.datas.MallCart;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.WebServer;

/** The frgs/utils tasks no screen of the first commit starts, each run against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtherTasksTest {
    /**
     * A new server is started for each test and stopped in tearDown, so state tables never carry
     * over between tests.
     */
    private WebServer server;
    /**
     * uid is the logged-in account; friend's rows are the ones each count and list must leave out,
     * or must pick out for friend-specific tasks.
     */
    private String uid, friend;
    private MWMainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = WebServer.start();
        uid = server.addAccount("ann@example.com", "secret", "Ann");
        friend = server.addAccount("bob@example.com", "pw", "Bob");
        server.accounts.get(uid).signature = "sig";
        // The signature saved with the login is the same one set on the server account, and the
        // activity is only built afterwards, with this login already saved.
        new MwPref(RuntimeEnvironment.getApplication()).setLogin(uid, "sig", "secret", false);
        activity = Robolectric.buildActivity(MWMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds {"uid": uid} plus alternating key/value pairs, so row("5", "a", 1) gives
     * {"uid":"5","a":1}; an odd count of pairs throws ArrayIndexOutOfBoundsException and a
     * non-String key throws ClassCastException.
     */
    private JSONObject row(String uid, Object... kv) throws Exception {
        JSONObject o = new JSONObject().put("uid", uid);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    @Test
    public void eachTaskHandsItsResultToItsCallback() throws Exception {
        List<JSONObject> cart = server.state("cart_items", ArrayList::new);
        cart.add(row(uid, "product_id", 7, "name", "Fins", "price", 50, "quantity", 2));
        cart.add(row(uid, "product_id", 8, "name", "Mask", "price", 30, "quantity", 1));
        cart.add(row(friend, "product_id", 9, "name", "Suit", "price", 99, "quantity", 5));
        AtomicReference<Integer> count = new AtomicReference<>();
        GetCartItemsCountTask countTask = new GetCartItemsCountTask(activity);
        // A failure is mapped to -1, so a null count means the callback has not run yet.
        countTask.setTaskCallback((ok, n) -> count.set(ok ? n : -1));
        countTask.execute();
        waitFor(() -> count.get() != null);
        // 3 is the sum of uid's quantities, 2 + 1, over two rows; friend's quantity of 5 is
        // excluded.
        assertEquals(3, (int) count.get());

        AtomicReference<MallCart> mallCart = new AtomicReference<>();
        GetCartItemsTask cartTask = new GetCartItemsTask(activity);
        cartTask.setTaskCallback((ok, c) -> mallCart.set(c));
        cartTask.execute();
        waitFor(() -> mallCart.get() != null);
        assertEquals(2, mallCart.get().items.size());
        // 130 = 50 × 2 + 30 × 1, priced over uid's two rows only.
        assertEquals(130, mallCart.get().total);

        List<JSONObject> races = server.state("races", ArrayList::new);
        races.add(new JSONObject().put("race_id", "r1").put("race_name", "Reef 10k").put("start_date", "2020-01-01").put("end_date", "2020-01-02"));
        List<JSONObject> results = server.state("race_results", ArrayList::new);
        results.add(row(friend, "race_id", "r1", "record_id", "11", "official_time", 3600));
        results.add(row(friend, "race_id", "r1", "record_id", "12", "official_time", 3400));
        AtomicReference<ArrayList<BestRaceItem>> best = new AtomicReference<>();
        GetBestRacesTask bestTask = new GetBestRacesTask(activity, friend);
        bestTask.setTaskCallback(best::set);
        bestTask.execute();
        waitFor(() -> best.get() != null);
        assertEquals(1, best.get().size());
        // Both results share race r1, so there is one item, and it is record 12, whose
        // official_time of 3400 beats 3600.
        assertEquals("12", best.get().get(0).record_id);

        TrainingRecord rec = new TrainingRecord();
        rec._owner.id = Long.parseLong(friend);
        AtomicReference<Boolean> followed = new AtomicReference<>();
        FollowFriendTask follow = new FollowFriendTask(activity, rec, true);
        follow.setTaskCallback(followed::set);
        follow.execute();
        waitFor(() -> followed.get() != null);
        assertTrue(rec._owner.is_followed);
        // The follows table is keyed by the follower's uid, and each value holds the uids that
        // follower follows.
        assertTrue(server.<Map<String, Set<String>>>state("follows", null).get(uid).contains(friend));

        AtomicReference<String> notice = new AtomicReference<>();
        GetAppUpgradeNoticeTask noticeTask = new GetAppUpgradeNoticeTask(activity);
        noticeTask.setTaskCallback((ok, state, msg, ver) -> notice.set(ok + " " + ver));
        noticeTask.execute();
        waitFor(() -> notice.get() != null);
        // Only ok and the version are kept, so the "true " prefix checks success whatever version
        // comes back.
        assertTrue(notice.get().startsWith("true "));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        server.put("/download/images/a.png", png);
        AtomicReference<Boolean> image = new AtomicReference<>();
        DownloadImageTask imageTask = new DownloadImageTask(activity, "https://www.divelog.example/download/images/a.png");
        imageTask.setTaskCallback(image::set);
        imageTask.execute();
        waitFor(() -> image.get() != null);
        assertTrue(image.get());
        // The file is stored in the download folder under the last path segment of the URL.
        File saved = new File(activity.getPref().getDownloadFolder(), "a.png");
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));

        byte[] big = new byte[200000];
        server.put("/download/file/big.bin", big);
        // The callback may add progress while waitFor reads the list, so a copy-on-write list
        // avoids ConcurrentModificationException.
        List<Integer> progress = new java.util.concurrent.CopyOnWriteArrayList<>();
        DownloadFIleNewTask fileTask = new DownloadFIleNewTask(activity, "https://www.divelog.example/download/file/big.bin");
        fileTask.setTaskCallback(progress::add);
        fileTask.execute();
        waitFor(() -> progress.contains(99));
        assertEquals(200000, new File(activity.getPref().getDownloadFolder(), "big.bin").length());
        File copy = new File(saved.getParent(), "copy.png");
        // Copies the image saved in the earlier step, so this check depends on that download
        // having run first.
        FileHandle.copyFile(saved, copy);
        assertArrayEquals(png, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void failuresReachTheCallbacksAsTheirCodeSays() throws Exception {
        TrainingRecord rec = new TrainingRecord();
        rec._owner.id = Long.parseLong(friend);
        // Starts false rather than null, so the final assertFalse can read it even if no callback
        // ever runs.
        AtomicReference<Boolean> called = new AtomicReference<>(false);
        FollowFriendTask unfollow = new FollowFriendTask(activity, rec, false);
        unfollow.setTaskCallback(ok -> called.set(true));
        AtomicReference<Integer> count = new AtomicReference<>();
        GetCartItemsCountTask countTask = new GetCartItemsCountTask(activity);
        countTask.setTaskCallback((ok, n) -> count.set(ok ? n : -1));
        // The login is cleared after both tasks are built but before either runs.
        activity.getPref().setLogout();
        countTask.execute();
        unfollow.execute();
        waitFor(() -> count.get() != null);
        assertEquals(-1, (int) count.get());
        // There is no callback to wait on, so the test sleeps and then drains the main looper to
        // let any late callback arrive before asserting that none did.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a failed unfollow never calls back", called.get());
    }
}
