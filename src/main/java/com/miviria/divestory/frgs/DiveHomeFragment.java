/*
 * Shows the diver's home screen: avatar, name, country, city, dive log count and an EPO progress
 * row. onAttach caches the context, preferences and a snapshot of the user profile. onViewCreated
 * then binds the views, fills the avatar and name, and starts three asynchronous loads whose
 * callbacks each write one text view. While the fragment is resumed, it listens for local EPO
 * percent broadcasts and is registered with the host activity; onPause undoes both. The async
 * callbacks read the cached profile and the bound views, so onAttach and findViews must run before
 * initUserData.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.datas.mgrs.CityMgr;
import com.miviria.divestory.datas.mgrs.CountryMgr;
import com.miviria.divestory.frgs.utils.GetUserExtraInfoTask;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.UrLoadCityTask;
import com.miviria.divestory.frgs.utils.UrLoadCountryTask;
import com.miviria.divestory.utils.MwTextView;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.ios.GdFile;
import com.miviria.divestory.utils.prefs.MwPref;
import com.miviria.divestory.views.ImageViews.BezelImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class DiveHomeFragment extends MWFragment {
    private static final String TAG = DiveHomeFragment.class.getSimpleName();
    /**
     * Page opened in the in-app web view when the EPO row is tapped.
     */
    private static final String URL_EPO = "https://divegear.example/2021/12/30/what-is-epo-on-cr-5/";

    private Context mContext;

    //UI Controls

    private LinearLayout profileLayout;
    private BezelImageView profileImage;
    private MwTextView profileText;
    private TextView textViewCountry;
    private TextView textViewCity;
    private TextView textViewSystem;
    private TextView textViewLevel;
    private TextView textViewLogs;
    private TextView textViewMaxDepth;
    private TextView textViewProgressPercent;
    private LinearLayout layoutEpo;
    /**
     * A new receiver is built on every onResume, so only the most recent one is ever registered.
     */
    private BroadcastReceiver broadcastReceiver;

    private CountryMgr mgr;
    private CityMgr _cityMgr;
    /**
     * Starts at 1 but is overwritten with the profile's country id when the country list arrives.
     */
    private int queryCountryId = 1;

    MwPref _pref;
    private UserProfile _profile;
    /**
     * Lets unregisterReceiver skip the call when nothing is registered.
     */
    private boolean isRegister = false;

    public static DiveHomeFragment newInstance() {
        return new DiveHomeFragment();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mContext = context;
        // Casts the host, so this fragment only works inside MWMainActivity; the profile read here
        // is the snapshot every later callback uses.
        _pref = ((MWMainActivity) getActivity()).getPref();
        _profile = _pref.getUserProfile();
    }

    /**
     * The three tasks run independently and may finish in any order; the city list uses the
     * profile's country id directly instead of waiting for the country list.
     */
    private void initUserData(){
        loadCountryList();
        getCityList(_profile.country_id);
        getUserExtraInfo();
    }

    private void getUserExtraInfo() {
        GetUserExtraInfoTask task = new GetUserExtraInfoTask(mContext);
        task.setupTaskCallback(new GetUserExtraInfoTask.TaskCallback() {
            @Override
            public void onFinish(boolean isSuc) {
                // On failure the log count view keeps whatever text the layout gave it.
                if (isSuc){
                    updateInfo();
                }
            }
        });
        task.execute();
    }

    private void updateInfo(){
        if (_pref != null){
            // The callback only reports success, so the data is read back from the string held in
            // preferences.
            String logInfoStr = _pref.getUserExtraInfoStr();
            Log.e(TAG, "extraInfo>> " + logInfoStr);
            if (!TextUtils.isEmpty(logInfoStr)){
                try {
                    JSONObject jsonRoot = new JSONObject(logInfoStr);
                    if (!jsonRoot.isNull("user_extra")){
                        JSONObject jData = jsonRoot.getJSONObject("user_extra");
                        if (!jData.isNull("log_cnt")){
                            int logCount = jData.getInt("log_cnt");
                            // For example, {"user_extra":{"log_cnt":12}} shows "12"; a missing,
                            // null or zero log_cnt leaves the text unchanged, and malformed JSON
                            // is only printed.
                            if (logCount > 0){
                                textViewLogs.setText(""+logCount);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadCountryList(){
        UrLoadCountryTask taskCty = new UrLoadCountryTask(mContext);
        taskCty.setTaskCallback(new UrLoadCountryTask.TaskCallback() {
            @Override
            public void onFinish(String response) {
                refreshCountry(response);

            }
        });
        taskCty.execute();
    }

    /**
     * The argument is the raw response from the country task.
     */
    private void refreshCountry(String countryList){
        // Each load replaces the manager with one parsed from the new response.
        mgr = new CountryMgr(countryList);
        queryCountryId = _profile.country_id;
        String country = mgr.getCountryById(queryCountryId);
        textViewCountry.setText(country);
    }

    /**
     * The city text is set when the task's result arrives on the main thread, so the screen does
     * not wait for the network.
     */
    private void getCityList(int countryId){
        UrLoadCityTask taskCity = new UrLoadCityTask(mContext, countryId) {
            @Override
            protected void onPostExecute(String reply) {
                // countryId is captured from the method argument, so the manager matches the
                // country that was queried even if the profile changes later.
                _cityMgr = new CityMgr(countryId, reply);
                textViewCity.setText(_cityMgr.getCityById(_profile.city_id));
            }
        };
        taskCity.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.frag_dive_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before initViews and the async loads, whose callbacks write to these
        // fields.
        findViews(view);
        initViews();
        initUserData();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity)getActivity()).addFrag(this);
        // Progress broadcasts sent while the fragment is paused are not received.
        initReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
        ((MWMainActivity)getActivity()).removeFrag(this);
    }

    private void findViews(View v){
        profileLayout = v.findViewById(R.id.fragDiveHome_profileLayout);
        profileImage = v.findViewById(R.id.fragDiveHome_profileImage);
        profileText = v.findViewById(R.id.fragDiveHome_profileText);
        textViewCountry = v.findViewById(R.id.fragDiveHome_country);
        textViewCity = v.findViewById(R.id.fragDiveHome_city);
        textViewSystem = v.findViewById(R.id.fragDiveHome_system);
        textViewLevel = v.findViewById(R.id.fragDiveHome_level);
        textViewLogs = v.findViewById(R.id.fragDiveHome_logs);
        textViewMaxDepth = v.findViewById(R.id.fragDiveHome_maxDepth);
        textViewProgressPercent = v.findViewById(R.id.fragDiveHome_percent);
        layoutEpo = v.findViewById(R.id.fragDiveHome_layoutEpo);
    }

    private void initViews(){
        MWMainActivity mwACT = (MWMainActivity) getActivity();
        MwPref _pref = mwACT.getPref();
        if (_pref != null){
            String avatar = _pref.getUserImagePath();
            // An exact match with the default avatar path shows the launcher icon instead of
            // reading a local file.
            if (TextUtils.equals(avatar, "http://www.runner-app.example/app/images/index_10.gif")){ //default image
                profileImage.setImageResource(R.drawable.ic_launcher);
            }else {
                // The avatar is drawn only if the file exists and decodes to a bitmap that has not
                // been recycled; otherwise the view keeps its layout image.
                if (GdFile.isFileExist(avatar)){
                    Drawable d  = BitmapDrawable.createFromPath(_pref.getUserImagePath());
                    if (null != profileImage && null != d && null != ((BitmapDrawable)d).getBitmap() && !((BitmapDrawable)d).getBitmap().isRecycled()) {
                        profileImage.setImageDrawable(d);
                    }
                }
            }
            UserProfile profile = _pref.getUserProfile();
            if (profile != null && profileText != null && profile.name != null){
                // With isDisable false, the name is shown as "name@uid", or the name alone when
                // uid is null.
                updateProfileTextWithBlockStatus(profile.name, profile.uid, false);
            }
        }
        // The EPO row stays hidden until a broadcast reports a percent above zero.
        layoutEpo.setVisibility(View.GONE);
        layoutEpo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUrl(URL_EPO);
            }
        });
    }

    private void showUrl(String url) {
        try{
            // Sends "mwapp:" followed by a JSON object holding the cmd, auth and url keys.
            JSONObject jObj = new JSONObject();
            jObj.put("cmd", "webview");
            jObj.put("auth", "0");
            jObj.put("url", url);
            UtilsMgr.sendMwAppCmd(mContext, "mwapp:" + jObj.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void updateProfileTextWithBlockStatus(final String displayName, final String uid, final boolean isDisable){
        // The update is posted to the main looper, so callers may be on any thread; the text
        // changes in a later message, not during this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isDisable){
                    if (uid != null){
                        profileText.setText(displayName + "@" + uid);
                    }else {
                        profileText.setText(displayName);
                    }
                }else {
                    // In the blocked case, HTML is stripped from the name, the block label is
                    // appended and the uid is left out.
                    profileText.setText(Html.fromHtml(displayName).toString() + mContext.getString(R.string.home_name_block));
                }
            }
        });
    }

    private void initReceiver(){
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;
                if (action.equals("ACTION_UPDATE_EPO_PERCENT")){
                    Bundle bundle = intent.getExtras();
                    // The percent is stored in the extras under the action string itself as the
                    // key.
                    int percent = bundle.getInt(action);
                    updateProgressV(percent);
                }
            }
        };
        registerReceiver();
    }

    private void registerReceiver(){
        LocalBroadcastManager.getInstance(mContext).registerReceiver((broadcastReceiver),
                new IntentFilter("ACTION_UPDATE_EPO_PERCENT")
        );
        isRegister = true;
    }

    private void unregisterReceiver(){
        if (isRegister){
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
            isRegister = false;
        }
    }

    private void updateProgressV(final Integer percent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // For example, 35 shows the row and "35%"; 0 or below only updates the text, and
                // once shown the row is never hidden again here.
                if (percent > 0) {
                    layoutEpo.setVisibility(View.VISIBLE);
                }
                textViewProgressPercent.setText(String.valueOf(percent)+"%");
            }
        });
    }

    @Override
    public int msgId() {
        // Fixed message id this fragment reports to the base class.
        return 610307;
    }

    @Override
    public void msgDispatch(Message msg) {

    }


}
