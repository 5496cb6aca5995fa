/*
 * Reads a barcode either from the back camera or from a typed manual dialog, then acts on it
 * according to the launch mode. In search mode the value and its format are returned to the caller
 * as the activity result. In add mode the value is handed to GlobalData.loadBarcodeAndAdd with the
 * target category and the REQUEST_CLEAR request code. The detecting flag gates the camera
 * callback: onResume sets it, and onPause or an accepted scan clears it, so camera frames produce
 * at most one accepted barcode per resume. If camera permission is denied, cameraAvailable goes
 * false and the manual dialog opens instead, and opens again on every resume.
 */
package com.talvevik.beep.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.talvevik.beep.GlobalData;
import com.talvevik.beep.PrefKeys;
import com.talvevik.beep.R;
import com.talvevik.beep.ui.camera.BarcodeScanningProcessor;
import com.talvevik.beep.ui.camera.CameraSource;
import com.talvevik.beep.ui.camera.CameraSourcePreview;
import com.talvevik.beep.util.Util;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.pixplicity.easyprefs.library.Prefs;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.List;

public class BarcodeScanActivity extends AppCompatActivity {

    public static final String EXTRA_BARCODE = "barcode";
    public static final String EXTRA_BARCODE_FORMAT = "barcode-format";
    public static final String EXTRA_CATEGORY_ID = "category-id";
    public static final String EXTRA_MODE = "mode";
    /**
     * Mode values read from EXTRA_MODE; a missing extra reads as 0, which is add mode.
     */
    public static final int ITEM_MODE_SEARCH = 1;
    public static final int ITEM_MODE_ADD = 0;

    private static final String TAG = BarcodeScanActivity.class.getName();
    /**
     * Request code passed along with added barcodes; an OK result for it closes the manual dialog.
     */
    protected static final int REQUEST_CLEAR = 5000;
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;

    private SoundPool soundPool;
    private int soundId;
    /**
     * Add mode unless the intent says otherwise.
     */
    private int mode = ITEM_MODE_ADD;
    private Dialog manualDialog;
    /**
     * Category that added items go into; -1 means none was supplied, which add mode does not
     * allow.
     */
    private int categoryId = -1;
    /**
     * Set in onResume and cleared in onPause and after each accepted scan, so late frames are
     * ignored.
     */
    private boolean detecting;
    /**
     * False after a permission denial, which makes onResume open the manual dialog.
     */
    private boolean cameraAvailable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.barcode_scan);
        setSupportActionBar(findViewById(R.id.toolbar));
        try {
            // getExtras() can return null when no extras were sent; the catch then keeps the
            // default mode.
            mode = getIntent().getExtras().getInt(EXTRA_MODE);
        } catch (Exception e) {
            Log.d(TAG, "Not found mode information.");
        }
        try {
            categoryId = getIntent().getExtras().getInt(EXTRA_CATEGORY_ID, -1);
        } catch (Exception e) {
            Log.d(TAG, "Not found mode information.");
        }
        // Add mode has nowhere to put an item without a category, so the screen closes.
        if (mode == ITEM_MODE_ADD && categoryId == -1) {
            Log.d(TAG, "Need group id.");
            finish();
        }

        if (mode == ITEM_MODE_SEARCH) {
            // Search mode offers no switch to the separate camera scan screen.
            findViewById(R.id.camera_scan).setVisibility(View.GONE);
        }

        manualDialog = Util.createBarcodeInputDialog(this, getString(R.string.barcode_scan_manual_title), new Util.OnTextEditHandler() {
            @Override
            public void onOK(DialogInterface dialog, String text) {
                // Typed values have no detected format, so 0 is passed, which skips the UPC-A
                // adjustment in onNext.
                onNext(text, 0);
            }
        });

        // Up to 5 simultaneous streams; the beep is loaded once here and played on each accepted
        // scan.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 100);
        soundId = soundPool.load(getApplicationContext(), R.raw.scan_beep, 1);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#88000000")));
        getWindow().setStatusBarColor(Color.BLACK);
        mPreview = findViewById(R.id.preview);

        // Without permission no camera source is built until the permission result arrives.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            String[] permissions = new String[]{Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
        }

        Util.setBackButtonActionBar(BarcodeScanActivity.this, getSupportActionBar(), getString(R.string.barcode_scan_toolbar_title), -1);

        findViewById(R.id.camera_scan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BarcodeScanActivity.this, CameraScanActivity.class);
                intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
                BarcodeScanActivity.this.startActivity(intent);
                // Hands the category to the camera scan screen and closes this one.
                finish();
            }
        });
    }

    private void createCameraSource() {
        // Reuses an existing source, so calling this twice only swaps in a new processor.
        if (mCameraSource == null) {
            mCameraSource = new CameraSource(BarcodeScanActivity.this);
        }

        // The processor only looks for these linear formats and Data Matrix; QR codes are not in
        // the mask.
        BarcodeScanningProcessor processor = new BarcodeScanningProcessor(
                Barcode.FORMAT_UPC_A
                        | Barcode.FORMAT_UPC_E
                        | Barcode.FORMAT_EAN_13
                        | Barcode.FORMAT_EAN_8
                        | Barcode.FORMAT_CODE_39
                        | Barcode.FORMAT_CODE_93
                        | Barcode.FORMAT_CODE_128
                        | Barcode.FORMAT_ITF
                        | Barcode.FORMAT_CODABAR
                        | Barcode.FORMAT_DATA_MATRIX
        );
        mCameraSource.setMachineLearningFrameProcessor(processor);
        mCameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        processor.setCallback(new BarcodeScanningProcessor.Callback() {
            @Override
            public boolean didScanBarcode(List<Barcode> barcodes) {
                // Frames are ignored while the user is typing or after a scan has already been
                // accepted.
                if (manualDialog.isShowing()) return false;
                if (!detecting) return false;

                if (barcodes.size() > 0) {
                    for (int i = 0; i < barcodes.size(); i++) {
                        Log.d(TAG, "detected barcode. format=" + barcodes.get(i).getFormat() + ", value=" + barcodes.get(i).getRawValue());
                    }
                    // The beep is on unless the user turned the sound preference off.
                    if (Prefs.getBoolean(PrefKeys.SOUND_BOOL, true)) {
                        soundPool.play(soundId, 1.0f, 1.0f, 10, 0, 1.0f);
                    }
                    // Only the first barcode in a frame is used; the others are just logged.
                    final Barcode barcode = barcodes.get(0);
                    onNext(barcode.getRawValue(), barcode.getFormat());
                    // Cleared after onNext so the following frames of the same barcode are not
                    // handled again.
                    detecting = false;
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("value", barcode.getRawValue());
                    params.put("format", barcode.getFormat());
                    // Reports the raw value and numeric format as an analytics event.
                    YandexMetrica.reportEvent("barcode_scan", params);
                }
                return true;
            }

            @Override
            public void failScanBarcode() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
        detecting = true;
        // Reopens the manual dialog on each resume while the camera is unavailable.
        if (!cameraAvailable) {
            manualDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            mPreview.stop();
        }
        // Stops any frame still in flight from being handled while paused.
        detecting = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
        // Releases the loaded beep along with the pool.
        soundPool.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.camera, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void openTypePopup() {
        if (!manualDialog.isShowing()) {
            manualDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Reloads shared data on leaving, as onBackPressed does.
                GlobalData.load();
                finish();
                return true;
            case R.id.action_barcode_text:
                openTypePopup();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalData.load();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, which happens when the request is interrupted, is treated as a
        // denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            createCameraSource();
            cameraAvailable = true;
            return;
        }

        Toast.makeText(BarcodeScanActivity.this, getString(R.string.barcode_scan_need_camera_permission), Toast.LENGTH_SHORT).show();
        openTypePopup();
        cameraAvailable = false;
    }

    private void startCameraSource() throws SecurityException {
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource);
            } catch (Exception e) {
                Log.e(TAG, "Unable to start camera source.", e);
                Toast.makeText(this, getString(R.string.barcode_scan_can_not_use_camera), Toast.LENGTH_SHORT).show();
                // Releasing and nulling the source makes later resumes skip starting the camera.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    private void onNext(String barcode, int format) {
        Log.d(TAG, String.format("Barcode input text is %s", barcode));
        if (mode == ITEM_MODE_SEARCH) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_BARCODE, barcode);
            intent.putExtra(EXTRA_BARCODE_FORMAT, format);
            setResult(RESULT_OK, intent);
            finish();
        } else if (mode == ITEM_MODE_ADD) {
            // UPC-A values get a leading zero to form the 13-digit EAN form, for example
            // "012345678905" becomes "0012345678905". This applies only in add mode; search mode
            // returns the raw value along with its format.
            if (format == Barcode.FORMAT_UPC_A) {
                barcode = "0" + barcode;
            }
            GlobalData.loadBarcodeAndAdd(this, barcode, categoryId, REQUEST_CLEAR);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful add flow closes the manual dialog so it does not reappear on return.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CLEAR) {
            if (manualDialog.isShowing()) {
                manualDialog.dismiss();
            }
        }
    }
}
