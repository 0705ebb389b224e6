/*
 * Downloads one file named by a URL into the download folder, replacing any file already saved
 * under the same guessed name, and reports rough progress to an optional callback while copying.
 * The constructor takes the preferences from the context, which must be an MWMainActivity.
 * setTaskCallback has to be called before execute so that doInBackground sees the listener.
 * doInBackground opens the server URL, streams the body to disk in 1 KB chunks and returns true
 * only when the copy and the closes finish without an exception.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFIleNewTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = DownloadFIleNewTask.class.getSimpleName();

    private Context mContext;
    private MwPref mwPref;
    private String urlString;

    /**
     * Highest whole percent seen so far. It only increases, so each percent value is reported at
     * most once.
     */
    private int percent = 0;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void updateProgress(int size);
    }

    public DownloadFIleNewTask(Context context, String url) {
        this.mContext = context;
        // The cast requires an MWMainActivity; any other Context throws ClassCastException when
        // the task is constructed.
        this.mwPref = ((MWMainActivity) mContext).getPref();
        this.urlString = url;
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        try {
            Log.e(TAG, "download: " + urlString);
            // MwBase.serverUrl decides the address that is actually fetched, while the file name
            // below is still guessed from the raw string.
            URL url = new URL(MwBase.serverUrl(urlString));
            URLConnection connection = url.openConnection();
            connection.connect();

            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            // An existing file with the same guessed name is removed first so the new download
            // replaces it.
            String guessFileName = URLUtil.guessFileName(urlString, null, null);
            if (Consts.isFileExists(mwPref, guessFileName)) {
                Consts.deleteFile(mwPref, guessFileName);
            }

            String savePath = mwPref.getDownloadFolder() + File.separator + guessFileName;
            Log.e(TAG, "outputPath>> " + savePath);
            OutputStream output = new FileOutputStream(savePath);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                int newPercent = (int)(total * 100 / fileLength);
                if (newPercent>percent) {
                    percent = newPercent;
                    // Only percents ending in 9 are sent (9, 19 … 99). The percent can jump
                    // between reads, so a step from 8 to 11 reports nothing.
                    if (callback != null && percent%10 == 9) {
                        Log.e(TAG, "download percent: " + percent);
                        callback.updateProgress(percent);
                    }
                }
                output.write(data, 0, count);
            }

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
