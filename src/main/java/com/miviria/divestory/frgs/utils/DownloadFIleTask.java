/*
 * Downloads one file named by a URL into the M1 folder from the preferences, and chooses the file
 * name by whether the URL is a firmware link. The constructor sets the firmware flag once, from
 * the URL prefix. doInBackground fetches the server URL, streams the body to disk in 1 KB chunks
 * and returns true only if the whole copy completes without an exception. No progress or
 * completion callback is offered.
 */
package com.miviria.divestory.frgs.utils;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.utils.prefs.MwPref;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFIleTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = DownloadFIleTask.class.getSimpleName();

    private MwPref mwPref;
    private String urlString = "";

    private boolean isDownloadFirmware = false;

    /**
     * url must not be null, because startsWith is called on it right away.
     */
    public DownloadFIleTask(MwPref pref, String url) {
        this.mwPref = pref;

        this.urlString = url;
        // URLs with the fixed firmware download prefix get their name from URLUtil.guessFileName.
        // All others keep the text after the last '/'.
        if (urlString.startsWith("https://www.fileserver.example/download/firmware/")) {
            this.isDownloadFirmware = true;
        }
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        try {
            Log.e(TAG, "download: " + urlString);
            URL url = new URL(MwBase.serverUrl(urlString));

            URLConnection connection = url.openConnection();
            connection.connect();

            connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            String fileName = null;
            Log.e(TAG, "isDownloadFirmware>> " + isDownloadFirmware);
            if (!isDownloadFirmware) {
                // Takes the text after the last slash, e.g. "files/log.bin" gives "log.bin". A
                // string with no slash is used whole, since lastIndexOf returns -1.
                fileName = urlString.substring(urlString.lastIndexOf('/') + 1);
                Log.e(TAG, "fileName1>> " + fileName);
            } else {
                fileName = URLUtil.guessFileName(urlString, null, null);
                Log.e(TAG, "fileName2>> " + fileName);
            }

            // An existing file at this path is overwritten, because FileOutputStream truncates it
            // when opened.
            String savePath = mwPref.getM1Folder() + File.separator + fileName;
            Log.e(TAG, "savePath>> " + savePath);
            OutputStream output = new FileOutputStream(savePath);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                Log.e(TAG, "write>> " + count);
            }

            Log.e(TAG, "flushing output");
            output.flush();
            output.close();
            input.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
