package com.miviria.divestory.connects.mwapiv1;

import android.util.Log;

import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.prefs.MwPref;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The web service client core: every call is a POST of form or multipart fields to BASE_URL + php.
 * A call is OK when the server answers 200 with a body that carries no non-zero top-level error_type.
 */
public class MwBase {
    protected static final String TAG = "MwBase";

    public static final String BASE_URL = "https://www.divelog.example/api/";
    private static final String APP_AUTH = "divestory-android";
    /**
     * The one setting that points the app at another server: a system property holding that
     * server's root (e.g. http://127.0.0.1:8080/). It replaces the scheme and host of every web
     * service call and file download.
     */
    public static final String SERVER_PROPERTY = "divestory.server";

    protected MwPref _mw_pref;

    public enum ErrorType {
        OK, FAIL
    }

    public static class RetVal {
        public ErrorType err_type = ErrorType.FAIL;
        public String ret_str;

        public boolean isOK() {
            return err_type == ErrorType.OK;
        }
    }

    public MwBase(MwPref pref) {
        _mw_pref = pref;
    }

    /** url with its scheme and host replaced by the server setting, when one is set. */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
    }

    public static String getAuth() {
        return APP_AUTH;
    }

    /** The request token: hex SHA-1 of the session signature and the password. */
    public static String getToken(String signature, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest((signature + password).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** auth, token and uid, then the name/value fields; null when the stored account is incomplete. */
    protected List<NameValuePair> accountPairs(String... fields) {
        if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null)
            return null;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
        nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
        nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
        for (int i = 0; i + 1 < fields.length; i += 2)
            nameValuePairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        return nameValuePairs;
    }

    /** A form call with accountPairs(fields); FAIL without a call when signed out. */
    protected RetVal runAccountCommand(String php, String... fields) {
        List<NameValuePair> nameValuePairs = accountPairs(fields);
        if (nameValuePairs == null)
            return new RetVal();
        return runCommand(php, nameValuePairs);
    }

    protected RetVal runCommand(String php, List<NameValuePair> nameValuePairs) {
        return runCommandNew(BASE_URL, php, nameValuePairs);
    }

    protected RetVal runCommandNew(String baseUrl, String php, List<NameValuePair> nameValuePairs) {
        try {
            return post(baseUrl + php, new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, php + ": " + e);
            return new RetVal();
        }
    }

    protected RetVal runCommand(String php, MultipartEntity entity) {
        return post(BASE_URL + php, entity);
    }

    private RetVal post(String url, HttpEntity entity) {
        RetVal ret = new RetVal();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
            OutputStream out = conn.getOutputStream();
            entity.writeTo(out);
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + " -> HTTP " + conn.getResponseCode());
                return ret;
            }
            ret.ret_str = new String(UtilsMgr.getFile(conn.getInputStream()), "UTF-8");
            ret.err_type = ErrorType.OK;
            try {
                if (new JSONObject(ret.ret_str).optInt("error_type", 0) != 0) ret.err_type = ErrorType.FAIL;
            } catch (Exception e) {
                // not a JSON object: the body is the reply
            }
        } catch (Exception e) {
            Log.e(TAG, url + ": " + e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return ret;
    }


    /** Drops the cached user statistics after a record changed, so the next load asks the server. */
    protected void cleanUserStatic() {
        _mw_pref.setUserExtraInfoStr(null);
    }

    /** Where downloadImageNew keeps the picture of url: the download folder, under its last path segment. */
    public File downloadedImage(String url) {
        return new File(_mw_pref.getDownloadFolder(), url.substring(url.lastIndexOf('/') + 1));
    }

    /** Saves the image at url into the download folder; true when it is saved. */
    public boolean downloadImageNew(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            byte[] data = UtilsMgr.getFile(conn.getInputStream());
            FileOutputStream fos = new FileOutputStream(downloadedImage(url));
            fos.write(data);
            fos.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "downloadImageNew: " + e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
