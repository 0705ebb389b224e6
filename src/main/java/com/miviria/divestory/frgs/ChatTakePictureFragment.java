/*
 * Opens the camera as soon as the fragment is created, writes the returned bitmap to a JPEG in the
 * app's external pictures folder, and then removes itself from the back stack. When a file was
 * saved, it broadcasts the file name with the requesting screen's name to receivers in this app
 * only. The pop and the broadcast are posted to the main looper rather than run inside
 * onActivityResult. While resumed, the fragment is registered with MWMainActivity.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.frgs.utils.MWFragment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes a picture with the camera app, saves it under the app's pictures folder and hands its file
 * name to the screen named by the given tag (broadcast PREF_SEND_CHAT_IMAGE), then closes.
 */
public class ChatTakePictureFragment extends MWFragment {
    private static final String TAG = "ChatTakePictureFragment";
    /**
     * Any other request code reaching onActivityResult is ignored.
     */
    private static final int REQUEST_TAKE_PICTURE = 20002;

    private String fromFragName;

    public static ChatTakePictureFragment newInstance(String fromFragName) {
        ChatTakePictureFragment frag = new ChatTakePictureFragment();
        frag.fromFragName = fromFragName;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no output extra, the camera app returns only a small thumbnail bitmap under the
        // "data" extra, which onActivityResult saves.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PICTURE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_chat_take_picture, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PICTURE) return;
        String fileName = null;
        // A cancelled capture or missing extras leaves fileName null, so the fragment still closes
        // but nothing is broadcast.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            fileName = savePicture((Bitmap) data.getExtras().get("data"));
        }
        final String sendName = fileName;
        final Activity activity = getActivity();
        // after the activity has resumed and registered its picture receiver again
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs first and in every case, so the fragment leaves the back stack whether or
                // not a picture was saved.
                getParentFragmentManager().popBackStackImmediate();
                if (sendName != null) {
                    Intent intent = new Intent("PREF_SEND_CHAT_IMAGE");
                    intent.putExtra("PREF_SEND_CHAT_IMAGE", sendName);
                    intent.putExtra("PREF_FROM_FRAG_NAME", fromFragName);
                    // Restricts delivery to receivers in this app's own package.
                    intent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(intent);
                }
            }
        });
    }

    /** Saves the picture as JPEG in the pictures folder; returns its file name, or null. */
    private String savePicture(Bitmap bitmap) {
        // Named from the current time in ms; for example, 123 gives "chat_123.jpg".
        String fileName = "chat_" + System.currentTimeMillis() + ".jpg";
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; try-with-resources closes the stream on success and on failure.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return fileName;
        } catch (Exception e) {
            Log.e(TAG, "savePicture>> " + e);
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity) getActivity()).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity) getActivity()).removeFrag(this);
    }

    @Override
    public int msgId() {
        return 0;
    }

    @Override
    public void msgDispatch(Message msg) {
    }
}
