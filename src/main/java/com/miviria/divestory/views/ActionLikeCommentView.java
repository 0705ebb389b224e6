/*
 * Inflates the like and comment bar and routes every tap through one shared click handler, which
 * turns it into a MyAction for the single registered listener. The owner calls setupTrainingRecord
 * to fill in the counts, reads getComment after an ACTION_COMMENT, and calls dismissCommentLoading
 * when the send has finished. Between those two calls the send button stays disabled. The more
 * button starts hidden until setMoreLayoutEnable(true).
 */
package com.miviria.divestory.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miviria.divestory.R;
import com.miviria.divestory.datas.TrainingRecord;

/** A record's like and comment bar: likes, a comment box, photo and camera buttons, more. */
public class ActionLikeCommentView extends LinearLayout {
    private TextView textViewLikes;
    private EditText editTextComment;
    private Button buttonSend;
    private Button buttonMore;
    /**
     * Holds one listener at a time. It may be null, and taps still run their local effects without
     * it.
     */
    private MyActionListener listener;

    public enum MyAction {
        ACTION_SHOW_LIKE_LIST, ACTION_LIKE, ACTION_COMMENT, ACTION_CHOOSE_PHOTO, ACTION_TAKE_PICTURE, ACTION_MORE_DETAIL
    }

    public interface MyActionListener {
        void onClickAction(MyAction action);
    }

    public ActionLikeCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_action_like_comment, this);
        textViewLikes = findViewById(R.id.actionLikeComment_likes);
        editTextComment = findViewById(R.id.actionLikeComment_comment);
        buttonSend = findViewById(R.id.actionLikeComment_send);
        buttonMore = findViewById(R.id.actionLikeComment_more);
        // The likes text is bound as well, so tapping the counts asks for the like list rather
        // than a like.
        bind(textViewLikes, MyAction.ACTION_SHOW_LIKE_LIST);
        bind(findViewById(R.id.actionLikeComment_like), MyAction.ACTION_LIKE);
        bind(buttonSend, MyAction.ACTION_COMMENT);
        bind(findViewById(R.id.actionLikeComment_photo), MyAction.ACTION_CHOOSE_PHOTO);
        bind(findViewById(R.id.actionLikeComment_camera), MyAction.ACTION_TAKE_PICTURE);
        bind(buttonMore, MyAction.ACTION_MORE_DETAIL);
        // Hidden from the start. Only setMoreLayoutEnable(true) makes it visible.
        buttonMore.setVisibility(View.GONE);
    }

    private void bind(View v, final MyAction action) {
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button is disabled before the listener runs, so a second tap can't send
                // the same comment twice. It stays disabled until dismissCommentLoading, including
                // when the send fails.
                if (action == MyAction.ACTION_COMMENT) buttonSend.setEnabled(false);
                if (listener != null) listener.onClickAction(action);
            }
        });
    }

    public void setupTrainingRecord(TrainingRecord tr) {
        // Fills the format string with two numbers, the like count and then the comment count. A
        // record with 3 likes and 1 comment passes (3, 1). Both lists must be non-null. Clearing
        // the box drops any half-typed comment.
        textViewLikes.setText(getContext().getString(R.string.item_likes_comments, tr._likes.size(), tr._comments.size()));
        editTextComment.setText("");
    }

    public void setMoreLayoutEnable(boolean enable) {
        buttonMore.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setActionListener(MyActionListener listener) {
        this.listener = listener;
    }

    public String getComment() {
        return editTextComment.getText().toString();
    }

    public void dismissCommentLoading() {
        buttonSend.setEnabled(true);
    }
}
