/*
 * Uploads a chosen image by first resizing it with ImageResizer and then posting the resulting
 * file as an image/jpeg body through API.imgService.upload. A loading dialog stays up for the
 * whole sequence and is dismissed either when the API call finishes or when resizing fails.
 * Progress and outcome go to the ImageUploadHandler passed in, with toasts shown alongside.
 */
package com.talvevik.beep.util.uploader;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.talvevik.beep.API;
import com.talvevik.beep.R;
import com.talvevik.beep.model.ItemPhotoResp;
import com.talvevik.beep.util.ImageResizer;
import com.talvevik.beep.util.Util;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class S3ImageUploader extends ImageUploader {
    public S3ImageUploader(Activity activity, ImageUploadHandler callback) {
        super(activity, callback);
    }

    @Override
    void uploadImage(final Uri pathToImage) {
        Log.d(TAG, "uploadImage:" + pathToImage);
        final Dialog dialog = Util.createLoadingDialog(this.activity, activity.getString(R.string.photo_uploading));
        dialog.show();
        // The handler is notified before resizing starts, with the source Uri as text.
        this.callback.beforeUpload(pathToImage.toString());

        // Start time for the resize duration log; resizedTime then starts the upload duration.
        final long startTime = System.currentTimeMillis();
        ImageResizer.resizeImage(this.activity, pathToImage, new ImageResizer.ImageResizeCallback() {
            @Override
            public void onOK(File resultFile) {
                final long resizedTime = System.currentTimeMillis();
                Log.d(TAG, String.format("Resize elapsed:%d", resizedTime - startTime));

                RequestBody postBody = RequestBody.create(MediaType.parse("image/jpeg"), resultFile);

                // Runs asynchronously; onFINISH closes the dialog on this path, separately from
                // onOK and onFAIL.
                API.imgService.upload(postBody).enqueue(new API.APICallback<ItemPhotoResp>() {
                    @Override
                    public void onOK(ItemPhotoResp resp) {
                        long uploadEndTime = System.currentTimeMillis();
                        Log.d(TAG, String.format("Upload elapsed:%d", uploadEndTime - resizedTime));
                        Toast.makeText(activity, activity.getString(R.string.photo_upload_complete), Toast.LENGTH_SHORT).show();
                        callback.uploadOK(resp.url);
                    }

                    @Override
                    public void onFAIL(String errMsg, String errCode) {
                        Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                        // The server's message is both shown and passed on; errCode is not
                        // forwarded.
                        callback.uploadFAIL(errMsg);
                    }

                    @Override
                    public void onFINISH() {
                        Util.dismissDialog(activity, dialog);
                    }
                });

            }

            @Override
            public void onFAIL() {
                Toast.makeText(activity, activity.getString(R.string.photo_resize_failure), Toast.LENGTH_SHORT).show();
                callback.uploadFAIL(activity.getString(R.string.photo_resize_failure));
                // No request is made on this path, so the dialog is dismissed here directly.
                Util.dismissDialog(activity, dialog);
            }
        });

    }

}
