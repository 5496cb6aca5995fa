/*
 * Lets the user pick an image from the gallery or take one with the camera, then hands the
 * resulting Uri to a subclass's uploadImage. The host activity opens the chooser with openPopup
 * and must forward its onRequestPermissionsResult, onActivityResult and instance-state callbacks
 * here, because the picker and the camera answer through the activity. A camera capture writes to
 * a file created in advance and kept in captureFile, which survives activity recreation only
 * through onSaveInstanceState and restoreSavedInstanceState.
 */
package com.talvevik.beep.util.uploader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talvevik.beep.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ImageUploader {
    /**
     * SELECT_CAMERA is used as a permission request code, while SELECT_PICTURE and REQUEST_CAMERA
     * tag startActivityForResult calls; onActivityResult and onRequestPermissionsResult branch on
     * these values.
     */
    private static final int SELECT_PICTURE = 1000, SELECT_CAMERA = 1001, REQUEST_CAMERA = 1002;
    protected Activity activity;
    protected ImageUploadHandler callback;
    /**
     * The file the pending camera capture writes to; it is set before the camera intent starts and
     * cleared once its result is uploaded.
     */
    private File captureFile;
    public static final String TAG = ImageUploader.class.getName();

    public interface ImageUploadHandler {
        public void uploadOK(String imgUrl);

        public void uploadFAIL(String reason);

        public void beforeUpload(String msg);
    }

    public ImageUploader(Activity activity, ImageUploadHandler callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Should be called from the host's onCreate so that a camera result arriving after the
     * activity was recreated still finds the file it wrote; a null bundle leaves captureFile
     * untouched.
     */
    public void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.captureFile = (File) savedInstanceState.getSerializable("file");
            Log.d(TAG, "onCreate restore:" + this.captureFile);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "save state:" + this.captureFile);
        // Stored under the key that restoreSavedInstanceState reads back; the value is null when
        // no capture is pending.
        outState.putSerializable("file", this.captureFile);
    }

    public void openPopup() {
        final String[] items = new String[]{activity.getString(R.string.photo_gallery), activity.getString(R.string.photo_camera)};

        new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.photo_chooser))
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which is the index into items, so 0 is the gallery entry and 1 the
                        // camera entry.
                        if (which == 0) {
                            openGallery();
                        } else if (which == 1) {
                            // The camera needs the runtime permission first; when it is missing,
                            // request code SELECT_CAMERA routes the answer through
                            // onRequestPermissionsResult, which then calls openCamera.
                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, SELECT_CAMERA);
                            } else {
                                openCamera();
                            }
                        }
                    }
                })
                .negativeText(activity.getString(R.string.cancel))
                .show();
    }

    private File createImageFile() throws IOException {
        // The timestamp prefix plus the digits createTempFile generates before .jpg keep two
        // captures in the same second from colliding; the file lands in the app-specific pictures
        // directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Toast.makeText(activity, activity.getString(R.string.photo_can_not_create_file), Toast.LENGTH_SHORT).show();
                return;
            }

            // Recorded before launching so onActivityResult can upload the file the camera app
            // writes.
            this.captureFile = photoFile;

            Uri photoURI;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoURI = FileProvider.getUriForFile(activity, "com.talvevik.beep.fileprovider", photoFile);
                Log.d(TAG, "photoURI:" + photoURI);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
            else {
                Log.d(TAG, "captureFile:" + this.captureFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.captureFile));
            }

            activity.startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        }
        else {
            Toast.makeText(activity, activity.getString(R.string.photo_no_camera_app), Toast.LENGTH_SHORT).show();
        }
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The result comes back with SELECT_PICTURE and the picked image's Uri in data.getData().
        activity.startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_PICTURE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SELECT_PICTURE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
                else {
                    new MaterialDialog.Builder(activity)
                            .title(activity.getString(R.string.photo_gallery_failure))
                            .content(activity.getString(R.string.photo_gallery_failure_desc))
                            .negativeText(activity.getString(R.string.cancel))
                            .show();
                }
                break;
            }

            case SELECT_CAMERA: {
                // A cancelled request yields an empty grantResults, which is treated like a denial
                // and shows the failure dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                else {
                    new MaterialDialog.Builder(activity)
                            .title(activity.getString(R.string.photo_camera_failure))
                            .content(activity.getString(R.string.photo_camera_failure_desc))
                            .negativeText(activity.getString(R.string.cancel))
                            .show();
                }

                break;
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult");
        // A cancelled picker or capture gives a non-OK result, so nothing is uploaded and
        // captureFile stays set.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                uploadImage(Uri.fromFile(this.captureFile));
                // Cleared so the saved state no longer points at a capture that has already been
                // handled.
                this.captureFile = null;
            }
            else if (requestCode == SELECT_PICTURE) {
                uploadImage(data.getData());
            }
        }
    }


    /**
     * Implemented by subclasses to send the image; it receives a file Uri for camera shots and the
     * picker's Uri for gallery picks.
     */
    abstract void uploadImage(Uri imgPath);
}
