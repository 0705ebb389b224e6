/*
 * Static helpers used across the app: runtime permission checks and requests keyed by request
 * code, an in-app command broadcast, web addresses with account credentials added, signing key
 * hash logging, stream reading, image loader setup, and time and size conversions. Permission
 * checks and requests both go through getPermissions, so a given code resolves to the same
 * permission list in both.
 */
package com.miviria.divestory.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.utils.prefs.MwPref;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UtilsMgr {
    private static final String TAG = "UtilsMgr";

    /** The permissions behind each request code: 1 at start, 101 location, 102 the watch scan. */
    private static String[] getPermissions(int code) {
        List<String> perms = new ArrayList<>();
        // An unknown code leaves the list empty, so checkPermissions reports true and a request
        // asks for nothing.
        switch (code) {
            case 1:
                // Below API 33 the list for code 1 stays empty, since posting notifications needs
                // no runtime grant there.
                if (Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS);
                break;
            case 101:
                perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case 102:
                // From API 31 the scan uses the Bluetooth runtime permissions; older versions need
                // fine location for a BLE scan.
                if (Build.VERSION.SDK_INT >= 31) {
                    perms.add(Manifest.permission.BLUETOOTH_SCAN);
                    perms.add(Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
        }
        return perms.toArray(new String[0]);
    }

    public static boolean checkPermissions(Context ctx, int code) {
        for (String p : getPermissions(code)) {
            // Returns false at the first permission that is not granted; an empty list gives true.
            if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static void requestPermissions(Context ctx, int code) {
        // ctx must be an Activity or the cast throws; code comes back as the request code in the
        // activity's permission result callback.
        ActivityCompat.requestPermissions((Activity) ctx, getPermissions(code), code);
    }

    public static boolean isSupportBle(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Sends an in-app command ("mwapp:{json}" or a URL) to MWMainActivity's do_cmd receiver. */
    public static void sendMwAppCmd(Context ctx, String cmd) {
        Intent intent = new Intent("do_cmd");
        intent.putExtra("cmd_info", cmd);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    /** Adds the account's auth, token and uid to a web address. */
    public static String genUrlWithAuth(String url, MwPref pref) {
        String auth = "auth=" + enc(MwBase.getAuth()) + "&token=" + enc(MwBase.getToken(pref.getSignature(), pref.getPassword()))
                + "&uid=" + enc(pref.getUid());
        // An address with no query gets "?auth=…" appended, while one already holding "?a=1" gets
        // "&auth=…"; each value is URL-encoded first.
        return url + (getQueryParameterNames(url).isEmpty() ? "?" : "&") + auth;
    }

    private static String enc(String s) {
        try {
            // A null value becomes an empty parameter, and a failed encoding also gives an empty
            // string.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static Set<String> getQueryParameterNames(String url) {
        Uri uri = Uri.parse(url);
        // Opaque Uris such as mailto: addresses have no query parameters, so an empty set comes
        // back and genUrlWithAuth starts a new query with "?".
        return uri.isHierarchical() ? uri.getQueryParameterNames() : new HashSet<String>();
    }

    /** Logs the app's signing key hash (what the Facebook app settings ask for). */
    public static void getKeyHash(Context ctx) {
        try {
            // GET_SIGNATURES fills info.signatures; each signature is hashed with SHA and logged
            // as Base64 with no line breaks.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) return;
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] getFile(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        // The loop ends when read returns -1. The given stream is closed here, so callers must not
        // read it afterwards; an IOException from read leaves the method before the close.
        is.close();
        return out.toByteArray();
    }

    public static ImageLoader getImageLoader(Context ctx) {
        ImageLoader loader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton; on first use it is set up with defaults from
        // the application context and is reused after that.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(ctx.getApplicationContext()));
        }
        return loader;
    }

    public static DisplayImageOptions getDisplayOptions() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    public static Typeface getDinTf(Context ctx) {
        // ctx is not used; the condensed system sans-serif face is returned.
        return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    }

    /** How long ago a record was uploaded (timeSec in seconds), e.g. "5 minutes ago". */
    public static String getUploadTimeString(Context ctx, long timeSec) {
        // timeSec is scaled to milliseconds, and the minute resolution means the text never shows
        // seconds.
        return DateUtils.getRelativeTimeSpanString(timeSec * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static int dpToPixel(Context ctx, int dp) {
        // Scales by the display density and truncates: 10 dp at density 2.0 gives 20 px, while 3
        // dp at 1.5 gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }
}
