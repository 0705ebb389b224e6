/*
 * Wraps a caller-supplied view in a dialog whose title, button row, background, size and
 * outside-tap behaviour are set through setters. The setters only store values that
 * onCreateDialog, onCreateView and onStart read, so they must be called before the dialog is
 * shown.
 */
package com.miviria.divestory.frgs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.miviria.divestory.R;

/**
 * A dialog around a given view, with an optional title and a close button row. Sizes of -1 fill
 * the window; 0 keeps the default.
 */
public class CommentEditDlgFragment extends DialogFragment {
    private View contentView;
    private int windowWidth, windowHeight;
    /**
     * Size of the supplied view inside the content frame; WRAP_CONTENT unless setViewSize is
     * called.
     */
    private int viewWidth = ViewGroup.LayoutParams.WRAP_CONTENT, viewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean hideTitle;
    private boolean hideActLayout;
    private int backgroundResId;
    private boolean otherAreaClickBack;

    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setHideTitle(boolean hide) {
        hideTitle = hide;
    }

    public void setHideActLayout(boolean hide) {
        hideActLayout = hide;
    }

    public void setDlgBackgroundResource(int resId) {
        backgroundResId = resId;
    }

    public void setOtherAreaClickBack(boolean back) {
        otherAreaClickBack = back;
    }

    public void setView(View view) {
        contentView = view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested here, before the dialog gets its content, since a window feature cannot be
        // requested after that.
        if (hideTitle) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(otherAreaClickBack);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dlg_comment_edit, container, false);
        FrameLayout content = root.findViewById(R.id.commentEditDlg_content);
        // The supplied view must not already have a parent; addView throws IllegalStateException
        // if it does.
        content.addView(contentView, new FrameLayout.LayoutParams(viewWidth, viewHeight));
        LinearLayout actLayout = root.findViewById(R.id.commentEditDlg_actLayout);
        actLayout.setVisibility(hideActLayout ? View.GONE : View.VISIBLE);
        Button close = root.findViewById(R.id.commentEditDlg_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // 0 keeps the layout's own background.
        if (backgroundResId != 0) root.setBackgroundResource(backgroundResId);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is resized only when both sizes are non-zero; for example, setWindowSize(-1,
        // 0) keeps the default size because the height is 0.
        if (windowWidth != 0 && windowHeight != 0) getDialog().getWindow().setLayout(windowWidth, windowHeight);
    }
}
