/*
 * Lists one channel's messages in a ListView and posts new ones. LoadMessagesTask fetches the
 * channel through MwFriend and replaces the messages list, which MessageAdapter renders.
 * PostMessageTask sends text or a file and, on success, starts a full reload. Tapping a row with a
 * picture loads it through Glide into a full-size ImageView. That image stays shown until it is
 * tapped or hideSourceImage is called. The channel must be set by newInstance before the view is
 * created, because onCreateView and both tasks read it.
 */
package com.miviria.divestory.frgs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwFriend;
import com.miviria.divestory.datas.MyMessageChannel;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The messages of one channel. Text is sent from the edit box, pictures from the gallery or the
 * camera; tapping a picture shows it full size until back is pressed.
 */
public class MyMessageFragment extends MWFragment {

    public static final String TAG = "MyMessageFragment";
    /**
     * This flag is static, so it reflects whichever instance last showed or hid a full-size image.
     * showSourceImage sets it, while hideSourceImage and onDestroyView clear it.
     */
    public static boolean isDisplaySourceImage = false;

    private MyMessageChannel channel;
    private Context mContext;
    private MwPref mwPref;
    /**
     * This list backs the adapter. It is changed only on the main thread, in onPostExecute, so the
     * adapter is notified right after each change.
     */
    private ArrayList<JSONObject> messages = new ArrayList<>();
    /**
     * The adapter is created with the fragment and reads messages directly, so it needs no data of
     * its own.
     */
    private MessageAdapter adapter = new MessageAdapter();
    private ImageView imageViewSource;
    private EditText editTextMessage;

    /**
     * The channel is stored in a field rather than in an argument Bundle.
     */
    public static MyMessageFragment newInstance(MyMessageChannel channel) {
        MyMessageFragment f = new MyMessageFragment();
        f.channel = channel;
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The pref is captured here because both tasks build MwFriend from it.
        mwPref = ((MWMainActivity) context).getPref();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_message, container, false);
        ((TextView) view.findViewById(R.id.fragMyMessage_title)).setText(channel.getChannelName());
        ListView listView = view.findViewById(R.id.fragMyMessage_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // The position indexes messages directly. A row without img_url gets "" from
            // optString, so the tap is ignored.
            String imgUrl = messages.get(position).optString("img_url");
            if (!TextUtils.isEmpty(imgUrl)) showSourceImage(imgUrl);
        });
        imageViewSource = view.findViewById(R.id.fragMyMessage_sourceImage);
        imageViewSource.setOnClickListener(v -> hideSourceImage());
        editTextMessage = view.findViewById(R.id.fragMyMessage_edit);
        view.findViewById(R.id.fragMyMessage_send).setOnClickListener(v -> {
            String text = editTextMessage.getText().toString();
            // Empty text is not sent. The box is cleared at once, before the server answers.
            if (TextUtils.isEmpty(text)) return;
            editTextMessage.setText("");
            new PostMessageTask(text, null).execute();
        });
        // The chosen picture is returned to the activity. postFileMessage is the entry point that
        // sends a file.
        view.findViewById(R.id.fragMyMessage_photo).setOnClickListener(v -> ((MWMainActivity) mContext).sendChoosePhotoIntent());
        view.findViewById(R.id.fragMyMessage_camera).setOnClickListener(v ->
                ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.CHAT_TAKE_PICTURE, true, true, TAG));
        // Messages are loaded again each time the view is created.
        new LoadMessagesTask().execute();
        return view;
    }

    private void showSourceImage(String imgUrl) {
        // The stored path is passed through MwBase.serverUrl before Glide loads it.
        Glide.with(this).load(MwBase.serverUrl(imgUrl)).into(imageViewSource);
        imageViewSource.setVisibility(View.VISIBLE);
        isDisplaySourceImage = true;
    }

    public void hideSourceImage() {
        imageViewSource.setVisibility(View.GONE);
        isDisplaySourceImage = false;
    }

    /** Sends the picture as a message of this channel. */
    public void postFileMessage(File file) {
        // Text is null here, so the post carries only the file.
        new PostMessageTask(null, file).execute();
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
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag stops it from staying true once this screen's view is gone.
        isDisplaySourceImage = false;
    }

    @Override
    public int msgId() {
        return 0;
    }

    @Override
    public void msgDispatch(Message msg) {
    }

    /**
     * doInBackground runs off the main thread, and onPostExecute runs on it.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<JSONObject>> {
        @Override
        protected ArrayList<JSONObject> doInBackground(Void... voids) {
            // The list stays null when the call fails or any exception is thrown. onPostExecute
            // then keeps the messages already shown.
            ArrayList<JSONObject> list = null;
            try {
                MwBase.RetVal retVal = new MwFriend(mwPref).getChannelMessages(channel.getChannelId(), channel.getChannelType());
                if (retVal.isOK()) {
                    list = new ArrayList<>();
                    // The body must be a JSON object with a "messages" array. For example,
                    // {"messages":[a,b]} yields [a,b].
                    JSONArray array = new JSONObject(retVal.ret_str).getJSONArray("messages");
                    for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> list) {
            // An empty array still clears the list, but null leaves it alone.
            if (list == null) return;
            messages.clear();
            messages.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Callers give either text or an image, with the other left null. A failure is silent, and the
     * list is not reloaded.
     */
    private class PostMessageTask extends AsyncTask<Void, Void, Boolean> {
        private final String text;
        private final File image;

        PostMessageTask(String text, File image) {
            this.text = text;
            this.image = image;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // isOK is boxed into the Boolean result and unboxed again in onPostExecute.
            return new MwFriend(mwPref).postChannelMessage(channel.getChannelId(), channel.getChannelType(), text, image).isOK();
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (ok) new LoadMessagesTask().execute();
        }
    }

    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each field below is set on every call to overwrite a previous
            // row's content.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false);
            JSONObject message = messages.get(position);
            ((TextView) view.findViewById(R.id.itemMessage_name)).setText(message.optString("name") + "  " + message.optString("create_time"));
            ((TextView) view.findViewById(R.id.itemMessage_text)).setText(message.optString("message"));
            ImageView imageView = view.findViewById(R.id.itemMessage_image);
            String imgUrl = message.optString("img_url");
            // Visibility is reset for every row, so a recycled row that had a picture hides it
            // when this message has none.
            imageView.setVisibility(TextUtils.isEmpty(imgUrl) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(imgUrl))
                Glide.with(MyMessageFragment.this).load(MwBase.serverUrl(imgUrl)).into(imageView);
            return view;
        }
    }
}
