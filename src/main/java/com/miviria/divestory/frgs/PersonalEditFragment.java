/*
 * Edits the signed-in user's name and photo in layout frag_personal_edit. onAttach reads the
 * MwPref and its UserProfile. onViewCreated fills the name and shows the stored photo file if it
 * exists. A picked file is kept in photoFile until save. After UrUpdateDataTask succeeds, the new
 * photo path is stored, a PREF_UPDATE_USER_PROFILE broadcast is sent and the screen is popped. On
 * failure a toast is shown and the screen stays.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.UrUpdateDataTask;
import com.miviria.divestory.utils.ios.GdFile;
import com.miviria.divestory.utils.prefs.MwPref;
import com.miviria.divestory.views.ImageViews.BezelImageView;

import java.io.File;

/**
 * Edits the profile name and photo. A tap on the photo opens the gallery; the picked picture comes
 * back through refreshPersonalPhoto. Save sends both with UrUpdateDataTask.
 */
public class PersonalEditFragment extends MWFragment {
    public static final String TAG = "PersonalEditFragment";

    private Context mContext;
    private MwPref mwPref;
    /**
     * This object is read once at attach. save writes the new name into this same object.
     */
    private UserProfile userProfile;
    /**
     * This stays null until a picture is picked. A null photoFile is passed to UrUpdateDataTask
     * when the photo has not changed.
     */
    private File photoFile;

    private LinearLayout layoutBack;
    private BezelImageView imageViewPhoto;
    private EditText editTextName;
    private Button buttonSave;

    public static PersonalEditFragment newInstance() {
        return new PersonalEditFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mwPref = ((MWMainActivity) activity).getPref();
        userProfile = mwPref.getUserProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_personal_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutBack = view.findViewById(R.id.fragPersonalEdit_back);
        imageViewPhoto = view.findViewById(R.id.fragPersonalEdit_photo);
        editTextName = view.findViewById(R.id.fragPersonalEdit_name);
        buttonSave = view.findViewById(R.id.fragPersonalEdit_save);

        editTextName.setText(userProfile.name);
        // The stored photo is shown only if a file exists at the saved path. Otherwise the view
        // keeps its layout default.
        if (GdFile.isFileExist(mwPref.getUserImagePath())) {
            imageViewPhoto.setImageBitmap(BitmapFactory.decodeFile(mwPref.getUserImagePath()));
        }
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        imageViewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MWMainActivity) mContext).sendChoosePhotoIntent();
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity) mContext).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity) mContext).removeFrag(this);
    }

    @Override
    public int msgId() {
        // This returns the fixed id 610321, although msgDispatch ignores any message.
        return 610321;
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    public void refreshPersonalPhoto(File file) {
        // A missing path or a directory is ignored, which keeps any earlier pick.
        if (!file.isFile()) return;
        photoFile = file;
        // The full file is decoded with no downscaling.
        imageViewPhoto.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    private void save() {
        // The name is trimmed and written into userProfile before the upload, whatever the
        // upload's outcome.
        userProfile.name = editTextName.getText().toString().trim();
        UrUpdateDataTask task = new UrUpdateDataTask(mContext, userProfile, photoFile);
        task.setTaskCallback(new UrUpdateDataTask.TaskCallback() {
            @Override
            public void onFinish(boolean success) {
                Log.e(TAG, "UrUpdateDataTask>> " + success);
                if (success) {
                    // The photo path is stored only after success, so onViewCreated shows the new
                    // picture the next time this screen opens.
                    if (photoFile != null) mwPref.setUserImagePath(photoFile.getAbsolutePath());
                    // A broadcast with this action lets registered receivers refresh their profile
                    // display.
                    mContext.sendBroadcast(new Intent("PREF_UPDATE_USER_PROFILE"));
                    // Leaving happens only on success. After a failure the user can retry with the
                    // same edits.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    Toast.makeText(mContext, R.string.personal_edit_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
        task.execute();
    }
}
