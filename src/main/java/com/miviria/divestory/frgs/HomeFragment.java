/*
 * Shows a user's name and picture from layout frag_home. The source decides whose data is shown:
 * newInstance with a Like or Friend fixes the name and URL, and otherwise each requeryUserProfile
 * reads the signed-in user's profile from the MwPref taken in onAttach. The picture is loaded
 * through UtilsMgr's image loader. A separate progress bar can be shown while an upload runs.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.Friend;
import com.miviria.divestory.datas.Like;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.prefs.MwPref;

/**
 * A user's dashboard: name and picture. Without a value it is the signed-in user's own; a Like
 * or Friend opens another user's (_is_personal_home).
 */
public class HomeFragment extends MWFragment {
    private static final String TAG = "HomeFragment";

    /**
     * This is public, so other code can tell another user's home from the user's own.
     */
    public boolean _is_personal_home = false;
    private String name, imgUrl;

    private MwPref _pref;
    private ImageView imageViewPhoto;
    private TextView textViewName;
    private ProgressBar progressUploading;

    /**
     * Any other value, including null, leaves _is_personal_home false, so the screen follows the
     * stored profile. For example, a Friend fixes friend.name and friend.img_url.
     */
    public static HomeFragment newInstance(Object value) {
        HomeFragment frag = new HomeFragment();
        if (value instanceof Like) {
            Like like = (Like) value;
            frag.setUser(like.getName(), like.getImgUrl());
        } else if (value instanceof Friend) {
            Friend friend = (Friend) value;
            frag.setUser(friend.name, friend.img_url);
        }
        return frag;
    }

    /**
     * This is called only from newInstance, before the view exists. The values are shown later by
     * requeryUserProfile.
     */
    private void setUser(String name, String imgUrl) {
        this.name = name;
        this.imgUrl = imgUrl;
        _is_personal_home = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The pref must be read here, before onViewCreated, because requeryUserProfile uses it for
        // the user's own home.
        _pref = ((MWMainActivity) activity).getPref();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageViewPhoto = view.findViewById(R.id.fragHome_photo);
        textViewName = view.findViewById(R.id.fragHome_name);
        progressUploading = view.findViewById(R.id.fragHome_uploading);
        // The view fields are all found before the first requery, which writes to them.
        requeryUserProfile();
    }

    /** Shows the user's name and picture again; the signed-in user's come from the stored profile. */
    public void requeryUserProfile() {
        // For the user's own home, the stored profile is read on every call, so later profile
        // changes appear after a requery. A fixed user keeps the values set by newInstance.
        if (!_is_personal_home) {
            UserProfile profile = _pref.getUserProfile();
            name = profile.name;
            imgUrl = profile.img_url;
        }
        textViewName.setText(name);
        // An empty or null URL leaves whatever picture the view already shows.
        if (!TextUtils.isEmpty(imgUrl)) {
            UtilsMgr.getImageLoader(getActivity()).displayImage(imgUrl, imageViewPhoto, UtilsMgr.getDisplayOptions(), null);
        }
    }

    /**
     * This is valid only after onViewCreated has set progressUploading.
     */
    public void enableUploading(boolean enable) {
        progressUploading.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * The fragment is registered with the activity only while resumed.
     */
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
