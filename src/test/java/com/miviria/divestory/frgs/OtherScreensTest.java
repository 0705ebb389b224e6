/*
 * Exercises the feedback history, order return and events screens for a user who is already signed
 * in. Setup writes the login and profile straight into MwPref and sets the same signature on the
 * server account, so the activity starts past the login screen. Each test puts data into the
 * server's named state lists before the screen loads it, opens the screen with replaceFragment or
 * a direct fragment transaction, then waits for background replies with waitFor. Results are
 * checked in the screen's views and dialogs and in the shared JSON objects the server changes.
 */
package com.miviria.divestory.frgs;

import static com.miviria.divestory.TestLooper.idle;
import static com.miviria.divestory.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.frgs.utils.FragUtils;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.server.WebServer;

/** Feedback history, order return and events: the screens of the first commit no tab reaches. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private WebServer server;
    private String uid;
    private MWMainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = WebServer.start();
        uid = server.addAccount("ann@example.com", "secret", "Ann");
        server.accounts.get(uid).signature = "sig";
        MwPref pref = new MwPref(RuntimeEnvironment.getApplication());
        // The pref and the server account share the signature sig, so the stored login matches
        // what the server holds.
        pref.setLogin(uid, "sig", "secret", false);
        UserProfile profile = new UserProfile();
        profile.uid = uid;
        profile.name = "Ann";
        // Country 2 is the profile's country; the events screen is expected to start its country
        // spinner on Japan.
        profile.country_id = 2;
        pref.setUserProfile(profile);
        activity = Robolectric.buildActivity(MWMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout_content);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text of the list's one footer, or null while it is the loading row. */
    private String footer(ListView list) {
        // The footer is the adapter's last position; anything other than a single footer, or a
        // footer that is not a TextView such as the loading row, gives null.
        if (list.getFooterViewsCount() != 1) return null;
        View v = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void feedbackHistoryPagesReportsAndShowsItsFooters() throws Exception {
        // Requests go to an address where the test server is not listening, so the first page load
        // fails and shows the no-network footer.
        System.setProperty(MwBase.SERVER_PROPERTY, "http://127.0.0.1:1/");
        activity.replaceFragment(FragUtils.FragID.FEEDBACK, true, true, null);
        idle();
        ListView list = activity.findViewById(R.id.listViewHistory);
        String noNetwork = activity.getString(R.string.list_no_network);
        waitFor(() -> noNetwork.equals(footer(list)));

        // Points requests back at the test server before the retry below.
        System.setProperty(MwBase.SERVER_PROPERTY, server.root());
        List<JSONObject> reports = server.state("feedback_reports", ArrayList::new);
        // Twelve reports are seeded so the list needs two pages: 10 rows, then 2 more.
        for (int i = 1; i <= 12; i++)
            reports.add(new JSONObject().put("uid", uid).put("report_id", i).put("content", "report " + i).put("create_time", "2024-01-01"));
        // Clicking the failed footer row retries the load.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        waitFor(() -> list.getFooterViewsCount() == 0);
        // The first page holds 10 rows and loading it removes the footer.
        assertEquals(10, list.getAdapter().getCount());

        // Selecting row 9, the last of the first page, asks for the next page; 10 plus 2 gives 12
        // rows once footers are excluded.
        list.setSelection(9);
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 12);
        // Reaching row 11, the last report, with nothing left on the server brings the no-data
        // footer.
        list.setSelection(11);
        String noData = activity.getString(R.string.list_no_data);
        waitFor(() -> noData.equals(footer(list)));
    }

    @Test
    public void returnOrderNeedsEveryFieldThenSubmitsTheChosenGoods() throws Exception {
        // Product 8 is already marked returned, so only product 7 can be chosen.
        JSONArray products = new JSONArray()
                .put(new JSONObject().put("product_id", 7).put("name", "Fins").put("quantity", 1))
                .put(new JSONObject().put("product_id", 8).put("name", "Mask").put("quantity", 1).put("returned", true));
        // need_bank set to 1 is expected to show the bank fields; the pickup address fills the
        // address field.
        JSONObject order = new JSONObject().put("order_id", 55).put("uid", uid).put("need_bank", 1).put("products", products)
                .put("pickup", new JSONObject().put("pickup_name", "Ann").put("pickup_phone", "0912").put("pickup_addr", "Harbour Rd 1"));
        server.<List<JSONObject>>state("orders", ArrayList::new).add(order);
        activity.replaceFragment(FragUtils.FragID.RETURN_ORDER, true, true, 55L);
        idle();
        RecyclerView goods = activity.findViewById(R.id.fragReturnOrder_returnGoods);
        waitFor(() -> goods.getAdapter().getItemCount() == 2);
        assertEquals("Harbour Rd 1", ((EditText) activity.findViewById(R.id.fragReturnOrder_userAddress)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragReturnOrder_bankInfo).getVisibility());
        // Measuring and laying out the RecyclerView makes it create its item views; without this
        // getChildAt finds no children.
        goods.measure(0, 0);
        goods.layout(0, 0, 480, 800);

        // Tapping the already returned product shows the none-return tip instead of selecting it.
        goods.getChildAt(1).performClick();
        idle();
        assertEquals(activity.getString(R.string.item_none_return_tip), message());
        ok();
        goods.getChildAt(0).performClick();
        assertTrue(((RadioButton) goods.getChildAt(0).findViewById(R.id.itemReturnGoods_radio)).isChecked());

        // A product is chosen but the reason and bank fields are still empty, so submitting asks
        // for the missing information.
        activity.findViewById(R.id.fragReturnOrder_returnButton).performClick();
        idle();
        assertEquals(activity.getString(R.string.item_please_complete_the_information), message());
        ok();

        ((EditText) activity.findViewById(R.id.fragReturnOrder_returnReason)).setText("too small");
        activity.findViewById(R.id.fragReturnOrder_bankName).performClick();
        idle();
        // Accepting the bank chooser without changing its selection leaves First Bank in the
        // field.
        ok();
        assertEquals("First Bank", ((EditText) activity.findViewById(R.id.fragReturnOrder_bankName)).getText().toString());
        ((EditText) activity.findViewById(R.id.fragReturnOrder_bankBranch)).setText("Port");
        ((EditText) activity.findViewById(R.id.fragReturnOrder_accName)).setText("Ann");
        ((EditText) activity.findViewById(R.id.fragReturnOrder_accNunber)).setText("123456");
        activity.findViewById(R.id.fragReturnOrder_returnButton).performClick();
        // Waits until the screen closes after submitting; the server is then expected to have
        // marked product 7 returned and stored the bank.
        waitFor(() -> !(top() instanceof ReturnOrderFragment));
        assertTrue(products.getJSONObject(0).optBoolean("returned"));
        assertEquals("First Bank", order.getString("return_bank"));
    }

    @Test
    public void returnOrderWithoutItsFormAsksForTheInformation() throws Exception {
        // Order 56 is not seeded, so the form stays empty once loading ends and submitting must
        // ask for the information.
        activity.replaceFragment(FragUtils.FragID.RETURN_ORDER, true, true, 56L);
        idle();
        waitFor(() -> activity.findViewById(R.id.fragReturnOrder_loading).getVisibility() == View.GONE);
        activity.findViewById(R.id.fragReturnOrder_returnButton).performClick();
        idle();
        assertEquals(activity.getString(R.string.item_please_complete_the_information), message());
    }

    @Test
    public void eventsListTheMonthOfTheChosenCountry() throws Exception {
        Calendar now = Calendar.getInstance();
        // The 15th of the current month falls in the month shown by default; Calendar.MONTH counts
        // from 0, hence the plus 1.
        String thisMonth = String.format("%d-%02d-15", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        List<JSONObject> events = server.state("events", ArrayList::new);
        events.add(new JSONObject().put("date", thisMonth).put("name", "Night dive").put("place", "Izu").put("country_id", 2));
        events.add(new JSONObject().put("date", thisMonth).put("name", "Reef clean-up").put("place", "Cebu").put("country_id", 3));
        // This event lies outside the current month and shows only after the date is moved to
        // February 2001.
        events.add(new JSONObject().put("date", "2001-02-03").put("name", "Old trip").put("place", "Izu").put("country_id", 2));
        activity.getSupportFragmentManager().beginTransaction().add(R.id.mainLayout_content, new EventsFragment()).commitNow();
        ListView list = activity.findViewById(R.id.race_list);
        // Of the two events this month, only the one for country 2, the profile's country, is
        // listed.
        waitFor(() -> list.getCount() == 1);
        assertTrue(list.getAdapter().getItem(0).toString().contains("Night dive"));
        Spinner country = activity.findViewById(R.id.event_spinner_country);
        waitFor(() -> country.getAdapter() != null);
        assertEquals("Japan", country.getSelectedItem());

        // Spinner position 2 is expected to select the country of the Cebu event, country 3.
        country.setSelection(2);
        waitFor(() -> list.getCount() == 1 && list.getAdapter().getItem(0).toString().contains("Reef clean-up"));

        Button date = activity.findViewById(R.id.event_date_selector);
        date.performClick();
        idle();
        android.widget.DatePicker picker = (android.widget.DatePicker) shadowOf(dialog()).getView();
        // DatePicker months count from 0, so 1 means February and the button shows 2001/02.
        picker.updateDate(2001, 1, 1);
        ok();
        assertEquals("2001/02", date.getText().toString());
        // Going back to position 1, Japan, lists only the 2001 event for that month.
        country.setSelection(1);
        waitFor(() -> list.getCount() == 1 && list.getAdapter().getItem(0).toString().contains("Old trip"));
    }
}
