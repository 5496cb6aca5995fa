/*
 * Wraps a non-cancelable Material dialog that shows a spinner with a loading message, then
 * switches to a check mark with a completion message and closes itself. Call show when an upload
 * starts, then complete on success or dismiss to close it without the completion state. The views
 * are inflated once in the constructor and reused on every show.
 */
package com.talvevik.beep.util;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talvevik.beep.R;

public class UploadDialog {

    private Activity activity;
    private MaterialDialog dialog;
    private ImageView checkImage;
    private ProgressBar progressBar;
    private TextView msg;

    private String loadingStr;
    private String completeStr;

    public UploadDialog(Activity activity, String loadingStr, String completeStr) {
        this.activity = activity;
        this.loadingStr = loadingStr;
        this.completeStr = completeStr;

        View uploadView = activity.getLayoutInflater().inflate(R.layout.adding_dialog, null);
        this.checkImage = uploadView.findViewById(R.id.checkmark);
        this.progressBar = uploadView.findViewById(R.id.progress);
        this.msg = uploadView.findViewById(R.id.msg);

        this.dialog = new MaterialDialog.Builder(activity)
                .customView(uploadView, false)
                .build();
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Resets the views each time, so a dialog reused after complete shows the spinner again.
     */
    public void show() {
        this.progressBar.setVisibility(View.VISIBLE);
        this.checkImage.setVisibility(View.GONE);
        msg.setText(this.loadingStr);
        this.dialog.show();
    }

    public void dismiss() {
        Util.dismissDialog(this.activity, this.dialog);
    }

    /**
     * The 100 ms delay keeps the check mark and completion text on screen briefly before closing.
     * new Handler() binds to the calling thread's looper, so this must run on a thread with a
     * looper, normally the UI thread.
     */
    public void complete() {
        this.progressBar.setVisibility(View.GONE);
        this.checkImage.setVisibility(View.VISIBLE);
        msg.setText(this.completeStr);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Util.dismissDialog(activity, dialog);
            }
        }, 100);
    }
}
