/*
 * Wraps a private SharedPreferences file named MwPref, kept apart from the default preferences. It
 * offers typed getters and setters for the signed-in account, app and display data, per-watch
 * settings, EPO and firmware download state, phone workout settings, and app-specific storage
 * folders. Every write goes through apply, so it lands in memory at once and reaches disk in the
 * background. Some keys are prefixes that get a watch address or id appended, giving one entry per
 * device. The folder getters create their folder on each call and return its absolute path.
 */
package com.miviria.divestory.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.utils.MWStringMgr;
import com.miviria.divestory.utils.UtilsMgr;

import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** The app's settings and the signed-in account, kept in SharedPreferences. */
public class MwPref {
    private static final String PREF_NAME = "MwPref";

    private static final String UID = "uid";
    private static final String SIGNATURE = "signature";
    private static final String PASSWORD = "password";
    private static final String FB_LOGIN = "fb_login";
    private static final String USER_PROFILE = "user_profile";
    private static final String USER_EXTRA_INFO = "user_extra_info";
    private static final String USER_IMAGE_PATH = "user_image_path";
    private static final String DATA_ID = "data_id";
    private static final String REGISTER_TIME = "register_time";
    private static final String CHECK_APP_VER_TIME = "check_app_ver_time";
    /**
     * NOTIFICATION_ID, AUTO_CONNECT, DEVICE_SHOW_DIALOG and EPO_SYNC_TIME_NEW are key prefixes; a
     * suffix such as a watch address is appended, e.g. "auto_connect_" + mac.
     */
    private static final String NOTIFICATION_ID = "notification_id_";
    private static final String CONNECT_ADDRESS = "connect_address";
    private static final String AUTO_CONNECT = "auto_connect_";
    private static final String DEVICE_SHOW_DIALOG = "device_show_dialog_";
    private static final String EPO_SYNC_TIME_NEW = "epo_sync_time_";
    /**
     * A key distinct from the prefix above, since it has no trailing underscore; getEpoSyncTime
     * reads this single value, not the per-watch entries.
     */
    private static final String EPO_SYNC_TIME = "epo_sync_time";
    private static final String EPO_DOWNLOAD_TIME = "epo_download_time";
    private static final String EPO_UPGRADE_TIME = "epo_upgrade_time";
    private static final String CMD_DELAY = "cmd_delay";
    private static final String FW_DOWNLOAD_BUNDLE = "fw_download_bundle";
    private static final String FW_DOWNLOAD_FILE_NAME = "fw_download_file_name";
    private static final String TIP_COUNT = "tip_count";
    private static final String GPS_WORKOUT_TYPE = "gps_workout_type";
    private static final String WORKOUT_COND_TYPE = "workout_cond_type";
    private static final String USER_PRIVACY = "user_privacy";
    private static final String RECORD_FINISH_STATUS = "record_finish_status";
    private static final String LAST_UPLOAD_TRAINING_ID = "last_upload_training_id";
    private static final String DAILY_STEP = "daily_step";
    private static final String USER_STARTING_DATE = "user_starting_date";
    private static final String FITNESS_SUBSCRIBED = "fitness_subscribed";
    private static final String DISPLAY_WIDTH = "display_width";
    private static final String DISPLAY_HEIGHT = "display_height";

    private final Context mContext;
    private final SharedPreferences _sp;

    public MwPref(Context context) {
        // The application context is kept, so holding an MwPref does not keep an activity alive.
        mContext = context.getApplicationContext();
        _sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // account
    public boolean isLogin() {
        // Both uid and signature must be stored; putString with a null value removes the key, so
        // setLogin with either one null leaves the user logged out.
        return getUid() != null && getSignature() != null;
    }

    public void setLogin(String uid, String signature, String password, boolean fbLogin) {
        _sp.edit().putString(UID, uid).putString(SIGNATURE, signature).putString(PASSWORD, password)
                .putBoolean(FB_LOGIN, fbLogin).apply();
    }

    public void setLogout() {
        // Removes the account keys only; the data id, watch settings, EPO and firmware state,
        // counters and display size all survive a logout.
        _sp.edit().remove(UID).remove(SIGNATURE).remove(PASSWORD).remove(FB_LOGIN).remove(USER_PROFILE)
                .remove(USER_EXTRA_INFO).remove(USER_IMAGE_PATH).remove(REGISTER_TIME).apply();
    }

    public String getUid() {
        return _sp.getString(UID, null);
    }

    public String getSignature() {
        return _sp.getString(SIGNATURE, null);
    }

    public String getPassword() {
        return _sp.getString(PASSWORD, null);
    }

    public boolean isFBLogin() {
        return _sp.getBoolean(FB_LOGIN, false);
    }

    public UserProfile getUserProfile() {
        String json = _sp.getString(USER_PROFILE, null);
        try {
            if (json != null) return UserProfile.newInstance(new JSONObject(json));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no profile is stored or building it threw; the fallback carries only the
        // stored uid.
        UserProfile profile = new UserProfile();
        profile.uid = getUid();
        return profile;
    }

    public void setUserProfile(UserProfile profile) {
        _sp.edit().putString(USER_PROFILE, profile.toJSON().toString()).apply();
    }

    public String getUserExtraInfoStr() {
        return _sp.getString(USER_EXTRA_INFO, null);
    }

    public void setUserExtraInfoStr(String json) {
        _sp.edit().putString(USER_EXTRA_INFO, json).apply();
    }

    public String getUserImagePath() {
        // Defaults to an empty string rather than null, as do the data id, connect address and
        // firmware strings.
        return _sp.getString(USER_IMAGE_PATH, "");
    }

    public void setUserImagePath(String path) {
        _sp.edit().putString(USER_IMAGE_PATH, path).apply();
    }

    public String getDataId() {
        return _sp.getString(DATA_ID, "");
    }

    public void tempDataId(String dataId) {
        _sp.edit().putString(DATA_ID, dataId).apply();
    }

    public MWStringMgr getStrMgr() {
        // Builds a new MWStringMgr on the application context for each call.
        return new MWStringMgr(mContext);
    }

    // app
    public String getAppVersion() {
        PackageInfo info = getPackageInfo();
        // An empty version name, and a "0" code below, are returned when the package info cannot
        // be read.
        return info == null ? "" : info.versionName;
    }

    public String getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? "0" : String.valueOf(info.versionCode);
    }

    private PackageInfo getPackageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decodes a URL-encoded web address and, with withAuth, adds the account's auth parameters. */
    public String generateUrl(String urlEncode, boolean withAuth) {
        String url = urlEncode;
        try {
            // Decoding turns %2F into / and + into a space; if decoding fails, the undecoded text
            // is used.
            url = URLDecoder.decode(urlEncode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // With withAuth, the auth, token and uid parameters are appended through
        // UtilsMgr.genUrlWithAuth, which reads the account back from this object.
        return withAuth ? UtilsMgr.genUrlWithAuth(url, this) : url;
    }

    public long getRegisterTime() {
        return _sp.getLong(REGISTER_TIME, 0);
    }

    public void setRegisterTime(long sec) {
        _sp.edit().putLong(REGISTER_TIME, sec).apply();
    }

    public long getCheckAppVerTime() {
        return _sp.getLong(CHECK_APP_VER_TIME, 0);
    }

    public void logCheckAppVerTime() {
        // Stores the current time in seconds, the unit that getCheckAppVerTime returns.
        _sp.edit().putLong(CHECK_APP_VER_TIME, System.currentTimeMillis() / 1000).apply();
    }

    public void resetNotificationId(String id) {
        // Removes the per-id entry, e.g. "notification_id_" + id.
        _sp.edit().remove(NOTIFICATION_ID + id).apply();
    }

    public int getDisplayWidth() {
        return _sp.getInt(DISPLAY_WIDTH, 0);
    }

    public int getDisplayHeight() {
        return _sp.getInt(DISPLAY_HEIGHT, 0);
    }

    public void refreshDisplayMetrics(DisplayMetrics metrics) {
        // Stores the pixel size from the given metrics; both getters return 0 until this has run.
        _sp.edit().putInt(DISPLAY_WIDTH, metrics.widthPixels).putInt(DISPLAY_HEIGHT, metrics.heightPixels).apply();
    }

    public void addTipCount() {
        // Reads the count, adds one and writes it back; the count starts from 0.
        _sp.edit().putInt(TIP_COUNT, _sp.getInt(TIP_COUNT, 0) + 1).apply();
    }

    // watch
    public String getConnectAddress() {
        return _sp.getString(CONNECT_ADDRESS, "");
    }

    public void tempConnectAddress(String mac) {
        _sp.edit().putString(CONNECT_ADDRESS, mac).apply();
    }

    public boolean autoConnectStatus(String mac) {
        // Each watch address has its own entry, and an address never seen reads as false.
        return _sp.getBoolean(AUTO_CONNECT + mac, false);
    }

    public void setAutoConnectStatus(String mac, boolean auto) {
        _sp.edit().putBoolean(AUTO_CONNECT + mac, auto).apply();
    }

    public boolean deviceShowDialog(String mac) {
        return _sp.getBoolean(DEVICE_SHOW_DIALOG + mac, false);
    }

    public void setDeviceShowDialog(String mac) {
        // Only ever sets true; no method here clears it.
        _sp.edit().putBoolean(DEVICE_SHOW_DIALOG + mac, true).apply();
    }

    public long getEpoSyncTimeNew(String mac) {
        return _sp.getLong(EPO_SYNC_TIME_NEW + mac, 0);
    }

    public void setEpoSyncTimeNew(String mac, long sec) {
        _sp.edit().putLong(EPO_SYNC_TIME_NEW + mac, sec).apply();
    }

    public long getEpoSyncTime() {
        return _sp.getLong(EPO_SYNC_TIME, 0);
    }

    public void tempEpoDownloadTime(long sec) {
        _sp.edit().putLong(EPO_DOWNLOAD_TIME, sec).apply();
    }

    public void tempEpoUpgradeTime(long sec) {
        _sp.edit().putLong(EPO_UPGRADE_TIME, sec).apply();
    }

    public int getCmdDelay() {
        // Gives 20 when no delay has been stored.
        return _sp.getInt(CMD_DELAY, 20);
    }

    public void tempCmdDelay(int ms) {
        _sp.edit().putInt(CMD_DELAY, ms).apply();
    }

    public String getFwDownloadBundle() {
        return _sp.getString(FW_DOWNLOAD_BUNDLE, "");
    }

    public void setFwDownloadBundle(String bundle) {
        _sp.edit().putString(FW_DOWNLOAD_BUNDLE, bundle).apply();
    }

    public String getDownloadFwFileName() {
        return _sp.getString(FW_DOWNLOAD_FILE_NAME, "");
    }

    public void setDownloadFwFileName(String name) {
        _sp.edit().putString(FW_DOWNLOAD_FILE_NAME, name).apply();
    }

    // folders
    private String folder(String name) {
        File dir = new File(mContext.getExternalFilesDir(null), name);
        // mkdirs creates any missing parent folders and does nothing when the folder already
        // exists; its result is not checked.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public String getM1Folder() {
        return folder("M1");
    }

    public String getDownloadFolder() {
        // The Download folder inside the app's external files directory, not the shared public
        // one.
        return folder(Environment.DIRECTORY_DOWNLOADS);
    }

    public String getBinSubFolder() {
        return folder("M1/bin");
    }

    public String getScrrenshotSubFolder() {
        return folder("M1/screenshot");
    }

    public String newTrackGPXPath(long utc) {
        // A utc of 123 gives <M1 folder>/gpx/123.gpx, and the gpx folder is created first.
        return folder("M1/gpx") + "/" + utc + ".gpx";
    }

    // phone workouts and steps
    public int getGPSWorkoutTypeSelected() {
        return _sp.getInt(GPS_WORKOUT_TYPE, 0);
    }

    public int getWorkoutCondType() {
        return _sp.getInt(WORKOUT_COND_TYPE, 0);
    }

    public int getUserPrivacy() {
        return _sp.getInt(USER_PRIVACY, 0);
    }

    public boolean getRecordFinishStatus() {
        return _sp.getBoolean(RECORD_FINISH_STATUS, false);
    }

    public void setRecordFinishStatus(boolean status) {
        _sp.edit().putBoolean(RECORD_FINISH_STATUS, status).apply();
    }

    public long getLastUploadTrainingId() {
        return _sp.getLong(LAST_UPLOAD_TRAINING_ID, 0);
    }

    public void setLastUploadTrainingId(long id) {
        _sp.edit().putLong(LAST_UPLOAD_TRAINING_ID, id).apply();
    }

    public void setDailyStep(long steps, String from) {
        // Only steps is stored; from is not used.
        _sp.edit().putLong(DAILY_STEP, steps).apply();
    }

    public void setUserStartingDate(long sec) {
        _sp.edit().putLong(USER_STARTING_DATE, sec).apply();
    }

    public void scribeFitnessOk() {
        // Only ever sets the flag to true.
        _sp.edit().putBoolean(FITNESS_SUBSCRIBED, true).apply();
    }
}
