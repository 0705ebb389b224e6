/*
 * Builds a feed post from the training's share text and a link carrying its record id, and
 * publishes it through the Facebook Graph API with the current access token. The result is true
 * only when the Graph reply carries no error. With no onPostExecute, the result is available only
 * through get() or a subclass.
 */
package com.miviria.divestory.frgs.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.miviria.divestory.connects.FbApi;
import com.miviria.divestory.contents.Training;

import org.json.JSONObject;

/** Posts an uploaded training to the signed-in Facebook user's feed, with the record's link. */
public class TrFBShare extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "TrFBShare";

    private Training _training;

    public TrFBShare(Activity activity, FbApi fbApi, Training training) {
        _training = training;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        try {
            JSONObject post = new JSONObject();
            post.put("message", _training.getFBShareDsc());
            post.put("link", "http://www.share-host.example/artapp/fbOpenGraph.php?rid=" + _training.getRid() + "&ver=2");
            // executeAndWait blocks until the reply arrives, which is allowed here because
            // doInBackground runs off the main thread.
            GraphResponse response = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", post, null).executeAndWait();
            return response.getError() == null;
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        return false;
    }
}
