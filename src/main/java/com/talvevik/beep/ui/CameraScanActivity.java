package com.talvevik.beep.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.talvevik.beep.R;
import com.talvevik.beep.util.Util;
import com.talvevik.beep.util.uploader.ImageUploader;
import com.talvevik.beep.util.uploader.S3ImageUploader;

/**
 * Adds an item that has no barcode, from a photo: opens the uploader's popup (camera or gallery)
 * at once and, when the photo is uploaded, AddItemActivity with it and the category
 * (EXTRA_CATEGORY_ID). A cancelled photo closes the screen; its button opens the popup again.
 */
public class CameraScanActivity extends AppCompatActivity implements ImageUploader.ImageUploadHandler {
    private ImageUploader uploader;
    private int categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_scan);
        Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.item_camera_toolbar_title));
        categoryId = getIntent().getIntExtra(BarcodeScanActivity.EXTRA_CATEGORY_ID, -1);

        uploader = new S3ImageUploader(this, this);
        uploader.restoreSavedInstanceState(savedInstanceState);
        findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploader.openPopup();
            }
        });
        // Not again when the screen is recreated while the camera app is open.
        if (savedInstanceState == null) {
            uploader.openPopup();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeUpload(String msg) {
    }

    @Override
    public void uploadOK(String imgUrl) {
        Intent intent = new Intent(this, AddItemActivity.class);
        intent.putExtra("category-id", categoryId);
        intent.putExtra("photo-url", imgUrl);
        startActivity(intent);
        finish();
    }

    /**
     * The uploader has shown the reason; the button can try again.
     */
    @Override
    public void uploadFAIL(String reason) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uploader.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        uploader.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        uploader.onActivityResult(requestCode, resultCode, data);
    }
}
