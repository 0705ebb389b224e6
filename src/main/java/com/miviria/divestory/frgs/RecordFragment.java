/*
 * Shows one training or dive record on a detail screen. The record is either handed in or fetched
 * by id on a background thread, and a RecordItemView is then built over it. The loading overlay
 * shown in onViewCreated stays until showTrainingRecord runs; that method also wires the back,
 * edit, comment and share buttons and shows edit controls only to the record's owner. A child map
 * fragment set up in onActivityCreated draws the route through TrMapTask once a record with a
 * start point is present. Text comments from a dialog and gallery photos returned through
 * onActivityResult both go through prepareLeaveComment, while item-view events drive Facebook
 * sharing and photo capture, and delete asks for confirmation first.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.connects.FbApi;
import com.miviria.divestory.contents.Training;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.frgs.utils.AddCommentToRecordTask;
import com.miviria.divestory.frgs.utils.AlertCaller;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.GMapFragment;
import com.miviria.divestory.frgs.utils.GetTrainingRecordTask;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.TrDelRecordTask;
import com.miviria.divestory.frgs.utils.TrFBShare;
import com.miviria.divestory.frgs.utils.TrLoadRecordTask;
import com.miviria.divestory.frgs.utils.TrMapTask;
import com.miviria.divestory.frgs.utils.getDetailRecordTask;
import com.miviria.divestory.utils.MyFileUtils;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;
import com.miviria.divestory.views.RecordItemView;
import com.miviria.divestory.views.dlgs.SimpleDlg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most handlers here dereference _tr, so showTrainingRecord wires them only when a record is
 * present; prepareLeaveComment and deleteRecord read it directly.
 */
public class RecordFragment extends MWFragment{
    public static final String TAG = "RecordFragment";
    MwPref _pref;
    UserProfile _user;
    Training _training; // Add record, cause upload Facebook
    /**
     * The record on screen. It is null until given through newInstance or loaded by id, and
     * choosePhoto and takePicture reassign it so a later comment attaches to that record.
     */
    TrainingRecord _tr;
    int _rec_id=0;  // for view only.

    LinearLayout backLayout, editLayout, shareLayout, commentLayout, actionLayout;
    LinearLayout _record_layout;
    RelativeLayout layoutHeaderTab;
    TextView layoutEdit;
    View foreground;
    private LinearLayout layoutLoading;
    private LinearLayout layoutDelete;

    private Context mContext;
    CallbackManager _callbackManager;


    View viewSelf;
    RecordItemView _record_item_view;
    Animation animScale;

    /**
     * Copied from _tr in showTrainingRecord, and 0 when there is no record. 22 is the value
     * isDiveRecord tests for, and for it sharing and comment-view refresh are skipped.
     */
    int workoutType=0;

    /**
     * Built in onActivityCreated around the child SupportMapFragment and handed to each TrMapTask.
     */
    GMapFragment _mygmap_frg;
    /**
     * True from the start of a Facebook publish login until a callback clears it; doFBUpload does
     * nothing while it is set.
     */
    boolean _doing_fb_share = false;

    public static RecordFragment newInstance() {
        return new RecordFragment();
    }

    /**
     * A rec_id of 0 keeps the default and leaves the fragment without an id. Any positive id makes
     * onViewCreated fetch that record.
     */
    public static RecordFragment newInstance(int rec_id) {
        RecordFragment frag = new RecordFragment();
        if(rec_id != 0)
            frag._rec_id = rec_id;
        return frag;
    }

    /**
     * A null record is ignored, so showTrainingRecord runs with no record and wires only the back
     * button.
     */
    public static RecordFragment newInstance(TrainingRecord tr) {
        RecordFragment frag = new RecordFragment();
        if(tr != null){
            frag._tr = tr;
        }
        return frag;
    }


    // camera
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {

            // 20001 is the request code choosePhoto uses for its gallery pick. Other codes and
            // cancelled picks are ignored.
            case 20001:
                if(resultCode == Activity.RESULT_OK){
                    String path = parsePhotoPath(imageReturnedIntent);
                    prepareImage(path);

                }

                break;
        }
    }

    /**
     * An unresolved path gives a File that is not a regular file, and then no comment is sent. For
     * example, parsePhotoPath returns "" when no Uri came back, and new File("") fails isFile.
     */
    private void prepareImage(String path){

        File file = new File(path);
        if(file.isFile()) {
            prepareLeaveComment(null, file);
        }   // end if isFile

    } // end of prepareImage


    /**
     * Resolves the picked content Uri to a file path. On API 19 and later MyFileUtils.getPath is
     * tried first, with Consts.getPath as fallback; below 19 only Consts.getPath is used. Returns
     * "" when there is no Uri or neither helper resolves it.
     */
    private String parsePhotoPath(Intent imageReturnedIntent){
        Uri selectedImage = imageReturnedIntent.getData();
        String realPath = "";
        if (selectedImage != null) {
            if(Build.VERSION.SDK_INT >= 19){
                String path = MyFileUtils.getPath(mContext, selectedImage);
                if(path != null)
                    realPath = path;
                else{
                    String path2 = Consts.getPath(mContext, selectedImage);
                    if(path2 != null)
                        realPath = path2;
                }
            }else{
                String path2 = Consts.getPath(mContext, selectedImage);
                if(path2 != null)
                    realPath = path2;
            }

        }

        return realPath;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an MWMainActivity. Its pref and user profile are cached here and read
        // later when the item view is built and ownership is checked.
        mContext = activity;

        _pref = ((MWMainActivity)getActivity()).getPref();
        _user = _pref.getUserProfile();

        animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewSelf = view;
        findViews(view);
        // Overlay and spinner cover the screen until the end of showTrainingRecord hides them.
        foreground.setVisibility(View.VISIBLE);
        layoutLoading.setVisibility(View.VISIBLE);

        Log.e(TAG, "_rec_id>> " + _rec_id);
        // On the id path the record arrives later from a worker thread. Otherwise the record given
        // to newInstance, possibly null, is shown at once.
        if(_rec_id > 0) {
            getRecordDetail(_rec_id);
        }else {
            showTrainingRecord();
        }

        // Runs right after an id load starts, not after it ends, and the delete button is wired
        // whether or not _tr is set yet.
        initViews();
    }

    private void initViews() {
        layoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayConfirm();
            }
        });
    }

    private void findViews(View view) {

        layoutHeaderTab = view.findViewById(R.id.recordFrag_headerLayout);

        _record_layout = view.findViewById(R.id.record_layout);
        backLayout = view.findViewById(R.id.recordFrag_backLayout);
        layoutEdit = view.findViewById(R.id.recordFrag_edit);
        actionLayout = view.findViewById(R.id.record_action_layout);
        commentLayout = view.findViewById(R.id.recordFrag_commentLayout);
        shareLayout = view.findViewById(R.id.recordFrag_shareLayout);
        editLayout = view.findViewById(R.id.recordFrag_editLayout);
        foreground = view.findViewById(R.id.recordFrag_foreground);
        layoutLoading = view.findViewById(R.id.recordFrag_loadingLayout);

        layoutDelete = view.findViewById(R.id.record_detail_delete); // 刪除按鈕
    }

    /**
     * Loads a record by id through GetTrainingRecordTask. On failure _tr is left as it was, and
     * the view is built in either case.
     */
    private void getTrainingRecord(int rec_id){
        GetTrainingRecordTask tr_task = new GetTrainingRecordTask(mContext, String.valueOf(rec_id));
        tr_task.setupTaskCallback(new GetTrainingRecordTask.TaskCallback() {
            @Override
            public void onFinish(boolean result, TrainingRecord rec) {

                if(result){
                    _tr = rec;

                }
                showTrainingRecord();

            }
        });
        tr_task.execute();
    }


    private void getRecordDetail(int rec_id) {

        // The load runs on its own thread, so downloadTask.get() waits there, not on the main
        // thread; the record is shown back on the main looper, after onViewCreated has returned.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run() {

                // The request body is a nested JSON array holding the id as a string; for example,
                // rec_id 42 gives [["42"]].
                String json = "[[\""+ rec_id +"\"";
                json = json + "]]";

                getDetailRecordTask downloadTask = new getDetailRecordTask(_pref, "preloadTrainingRecords.php", json);
                downloadTask.execute();
                try {

                    // Blocks this worker thread until the task's result string is ready.
                    // Interruption or task failure lands in the catches below and falls through to
                    // the final post.
                    String re = downloadTask.get();

                    ArrayList<TrainingRecord> tr_list = TrainingRecord.getInstances(re);

                    Log.e(TAG, "tr_list: " + tr_list.size());

                    // Only the first parsed record is used.
                    if(tr_list != null && tr_list.size() > 0)
                        _tr = tr_list.get(0);

                    // for judge the member could be view the detail of others.
                    else{   // error case

                        try {

                            // No record was parsed, so the raw reply is read as an object whose
                            // records array may carry an error_type in its first entry.
                            JSONObject jobject = new JSONObject(re);

                            if(!jobject.isNull("records")){

                                JSONObject error = jobject.getJSONArray("records").getJSONObject(0);
                                if(!error.isNull("error_type")){
                                    switch (error.getInt("error_type")){
                                        // For this error type a dialog is posted to the main
                                        // looper, and pressing OK pops the back stack.
                                        case 13:

                                            new Handler(Looper.getMainLooper())
                                                    .post(new Runnable () {
                                                        @Override
                                                        public void run () {

                                                            String alt_title = "Warning!";
                                                            String alt_msg = "很抱歉，此紀錄權限為私人!";

                                                            AlertCaller.showOkDialog(mContext, alt_title , alt_msg
                                                                    , new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {

                                                                            getActivity().getSupportFragmentManager().popBackStack();

                                                                        }
                                                                    });

                                                        }
                                                    });

                                            // Returning skips the final post, so
                                            // showTrainingRecord never runs here and the loading
                                            // overlay stays up under the dialog.
                                            return;

                                        // Any other error type falls through to the shared display
                                        // step with _tr still null.
                                        default:

                                            break;


                                    }   // end switch error type~

                                }


                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }



                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                // Reached after a successful load, after an unknown error type, after a JSON parse
                // error, or when the task was interrupted or failed. onActivityCreated ran before
                // the record came, so its route is started here.
                handler.post(() -> {
                    showTrainingRecord();
                    if(_tr != null && _tr._ana != null && _tr._ana.hasStartPoint())
                        new TrMapTask(getActivity(), _tr, _mygmap_frg).execute();
                });

            }
        }).start();

    }

    private void showTrainingRecord(){

        // Cached so the share and comment callbacks can test for a dive record without reading
        // _tr.
        workoutType = _tr != null ? _tr._workout_type : 0;
        Log.e(TAG, "showTrainingRecord workoutType: " + workoutType);

        RelativeLayout layout_details = viewSelf.findViewById(R.id.record_detail_layout); //詳細資訊


        // A new RecordItemView is built on every call from _tr and the cached user. The user's uid
        // must parse as a long, or Long.parseLong throws here.
        _record_item_view = new RecordItemView(_ritem_evt, _record_layout,
                layout_details, _tr,
                Long.parseLong(_user.uid), _user.name, _user.img_url, _user.unit,
                _pref.getStrMgr(), true);    // detail page.

        // Wired before the null check, so back works even when the load produced no record.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // opened by record id: go back to the dashboard
                if(_rec_id > 0){
                    MWMainActivity main = (MWMainActivity)getActivity();
                    main.replaceFragment(FragUtils.FragID.DASHBOARD, false, true, null);
                }else
                    getActivity().getSupportFragmentManager().popBackStack();

            }
        });


        // Edit and header start hidden and are shown only when the logged-in uid equals the
        // owner's id; for example, uid "7" matches owner id 7.
        layoutEdit.setVisibility(View.GONE);
        layoutHeaderTab.setVisibility(View.GONE);
        if(_tr != null){
            Log.e(TAG, "showTrainingRecord 2");
            if(Long.parseLong(_pref.getUid()) == _tr._owner.id) {
                layoutEdit.setVisibility(View.VISIBLE);
                layoutHeaderTab.setVisibility(View.VISIBLE);
            }


            // Dive records open the dive edit screen with _tr, and other types are reloaded for
            // editing by id through TrLoadRecordTask. editLayout below behaves the same way.
            layoutEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(isDiveRecord()){

                        // start to edit dive record.
                        MWMainActivity main = (MWMainActivity)mContext;
                        main.replaceFragment(FragUtils.FragID.DIVE_RECORD_EDIT, true, true, _tr);

                    }else{
                        v.startAnimation(animScale);
                        TrLoadRecordTask loadTask = new TrLoadRecordTask(getActivity(), _tr._id);
                        loadTask.execute();
                    }



                }
            });

            // The action row is hidden whenever a record is shown.
            actionLayout.setVisibility(View.GONE);
            commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    v.startAnimation(animScale);

                    LinearLayout dialog_root = (LinearLayout)LayoutInflater.from(_record_layout.getContext()).inflate(R.layout.view_comment, null);
                    FragmentManager fm = ((MWMainActivity) _record_layout.getContext()).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // Any earlier dialog with the same tag is removed in the same transaction. The
                    // transaction is added to the back stack, so popping it dismisses the dialog.
                    Fragment prev = ((MWMainActivity)_record_layout.getContext()).getSupportFragmentManager().findFragmentByTag("simple_dlg_tag");
                    if(prev != null)
                        ft.remove(prev);
                    ft.addToBackStack(null);

                    SimpleDlg sdlg = new SimpleDlg(_record_layout.getContext());
                    sdlg.setTitle(R.string.comment);
                    sdlg.setView(dialog_root);
                    sdlg.setOnOkClick(new SimpleDlg.onOKClick() {
                        @Override
                        public void okClick(View view) {

                            // The edit text is looked up in the view handed to okClick, and
                            // nothing is sent if it is absent. Empty text is still sent as a
                            // comment.
                            EditText comment_edit = view.findViewById(R.id.comment_edit);
                            if(comment_edit != null){

                                // get current text
                                String comment = comment_edit.getText().toString();
                                prepareLeaveComment(comment, null);

                            }

                        }   // end okclick interface

                    });

                    sdlg.show(ft, "simple_dlg_tag");


                }
            });

            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    v.startAnimation(animScale);

                    // Dive records get no share dialog.
                    if(workoutType != 22)
                        _record_item_view.showDlg(RecordFragment.this);

                }
            });

            editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isDiveRecord()){

                        // start to edit dive record.
                        MWMainActivity main = (MWMainActivity)mContext;
                        main.replaceFragment(FragUtils.FragID.DIVE_RECORD_EDIT, true, true, _tr);

                    }else{
                        v.startAnimation(animScale);
                        TrLoadRecordTask loadTask = new TrLoadRecordTask(getActivity(), _tr._id);
                        loadTask.execute();
                    }


                }
            });

        } // _tr != null

        // Reached on every call, including when no record was loaded, so the overlay always clears
        // here.
        foreground.setVisibility(View.GONE);
        layoutLoading.setVisibility(View.GONE);


    } // end of showTrainingRecord

    /**
     * True only for a present record whose workout type is 22.
     */
    private boolean isDiveRecord(){
        if(_tr != null && _tr._workout_type == 22){
            return true;
        }
        return false;
    }   // end of isDiveRecord


    /**
     * Sends either a text comment (photo null) or a photo comment (text null) for _tr, which must
     * be set. On success the returned comment is added to the item view except for dive records;
     * on failure nothing changes.
     */
    public void prepareLeaveComment(String comment, File photo_file){

        AddCommentToRecordTask task_comment = new AddCommentToRecordTask(mContext, _tr._id, comment, photo_file);
        task_comment.setupAddCommentTaskCallback(new AddCommentToRecordTask.TaskCallback() {
            @Override
            public void onFinish(boolean result, TrainingRecord.Comment comment) {

                if(result){

                    if(workoutType != 22)
                        _record_item_view.refreshCommentView(comment);

                }

            }
        });
        task_comment.execute();

    }



    RecordItemView.Event _ritem_evt = new RecordItemView.Event(){
        @Override
        public void doFBUpload(Training tr) {

            // Prevent upload multiple times.
            if(!_doing_fb_share && tr!=null){

                _training = tr;
                _doing_fb_share = true;
                List permissions = Arrays.asList("publish_actions");
                // Comes from the host activity and is null when the host is not an MWMainActivity
                // or the fragment is detached.
                _callbackManager = createCallbackManager();
                LoginManager.getInstance().logInWithPublishPermissions(getActivity(), permissions);

                LoginManager.getInstance().registerCallback(_callbackManager
                        , new FacebookCallback<LoginResult>(){

                            @Override
                            public void onSuccess(LoginResult loginResult) {

                                FbApi fbapi = ((MWMainActivity)getActivity()).getFBApi();
                                if(fbapi != null){
                                    // The flag is cleared here only when the activity supplies an
                                    // FbApi, and the stored _training is then shared through
                                    // TrFBShare.
                                    _doing_fb_share = false;
                                    TrFBShare fbshare_task = new TrFBShare(getActivity(), fbapi, _training);
                                    fbshare_task.execute();
                                }
                            }

                            @Override
                            public void onCancel() {
                                // Cancel and error both clear the flag so that a later share can
                                // start again.
                                _doing_fb_share = false;

                                Log.d("FB", "CANCEL");
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                _doing_fb_share = false;

                                Log.d("FB", exception.toString());
                            }
                        });

            }

        }   // end of do fb upload

        @Override
        public void choosePhoto(TrainingRecord tr, RecordItemView riv){

            // Stored so the photo returned to onActivityResult is commented on this record.
            _tr = tr;

            // pick image
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The result comes back to onActivityResult with request code 20001.
            startActivityForResult(i, 20001);

        }

        @Override
        public void takePicture(TrainingRecord tr, RecordItemView riv) {

            _tr = tr;
            MWMainActivity mact = (MWMainActivity) mContext;
            // Opens the picture screen and passes this fragment's TAG as its argument.
            mact.replaceFragment(FragUtils.FragID.CHAT_TAKE_PICTURE, true, true, TAG);

        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map lives in the child manager. An existing SupportMapFragment is reused; otherwise
        // a new one is committed into map_frg.
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment f = (SupportMapFragment) fm.findFragmentById(R.id.map_frg);
        if(f == null){
            f = new SupportMapFragment();
            fm.beginTransaction().replace(R.id.map_frg, f).commit();
        }

        if(f!=null){

            _mygmap_frg = new GMapFragment(getActivity(), f);

            _mygmap_frg.createEndMarker(true);

            // Draws only when a record is already present and its analysis data has a start point.
            if(_tr != null && _tr._ana != null && _tr._ana.hasStartPoint()){

                TrMapTask mapTask = new TrMapTask(getActivity(), _tr, _mygmap_frg);
                mapTask.execute();

            }

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.record_detail);

    }

    @Override
    public void onResume() {
        // addFrag here pairs with removeFrag in onPause, so registration with the activity spans
        // only the resumed period.
        super.onResume();
        ((MWMainActivity)getActivity()).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity)getActivity()).removeFrag(this);

    }

    /**
     * Dispatched messages are ignored.
     */
    @Override
    public void msgDispatch(Message msg) {

    }

    @Override
    public int msgId() {
        return 133888;
    }

    /**
     * Returns null when the fragment is detached or hosted by another activity type.
     */
    public CallbackManager createCallbackManager()
    {
        Activity act = getActivity();
        if(act != null){
            if(act instanceof  MWMainActivity) {
                return ((MWMainActivity) act).createCallbackManager();
            }
        }
        return null;
    }

    /**
     * check confirm dialog for delete records
     */
    private void displayConfirm(){
        FragmentManager fm = ((MWMainActivity)mContext).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        SimpleConfirmDialogFragment dialogFragment = new SimpleConfirmDialogFragment();
        dialogFragment.setDisplayContent(mContext.getString(R.string.delete_record), null, null);
        dialogFragment.setConfirmListener(
                new SimpleConfirmDialogFragment.ConfirmListener() {
                    @Override
                    public void onClick(boolean pass) {

                        // Only a confirmed choice deletes; a declined one does nothing.
                        if (pass) {
                            deleteRecord();
                        }
                    }
                });

        dialogFragment.show(ft, TAG);
    }

    private void deleteRecord() {
        // Deletes whatever _tr holds at click time, including a record set by choosePhoto or
        // takePicture.
        TrDelRecordTask delRecordTask = new TrDelRecordTask(mContext, _tr, null);
        delRecordTask.execute();
    }
}
