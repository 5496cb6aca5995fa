/*
 * Starts the camera preview on its own SurfaceView child once the camera is open and the surface
 * exists, in whichever order those happen. onLayout sizes the surface from the preview size,
 * swapping width and height in portrait, so it covers the view with any overflow split evenly.
 */
package com.talvevik.beep.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on a SurfaceView that fills this view, centre-cropped to the
 * preview's aspect ratio.
 */
@SuppressWarnings("deprecation")
public class CameraSourcePreview extends ViewGroup implements SurfaceHolder.Callback {
    private static final String TAG = CameraSourcePreview.class.getName();

    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    /**
     * Set and cleared by the surface callbacks, so start and surfaceCreated can each tell whether
     * the other has already run.
     */
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
    }

    /**
     * Opens the camera now, so a camera that cannot be opened throws here. The preview starts
     * once the surface exists.
     */
    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        cameraSource.open();
        // Starts the preview now only if the surface already exists; otherwise surfaceCreated
        // starts it.
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) cameraSource.stop();
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (surfaceAvailable && cameraSource != null) {
            cameraSource.startPreview(surfaceView.getHolder());
            // The preview size is known only after open, so a new layout lets onLayout fit the
            // surface to it.
            requestLayout();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        try {
            // surfaceCreated cannot throw, so a failed start is only logged.
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera preview.", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the next surfaceCreated starts the preview again while a
        // source is set.
        surfaceAvailable = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int childWidth = width;
        int childHeight = height;
        Camera.Size size = cameraSource == null ? null : cameraSource.getPreviewSize();
        if (size != null) {
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            float previewWidth = portrait ? size.height : size.width;
            float previewHeight = portrait ? size.width : size.height;
            // The larger ratio makes the surface cover the view. Example: a 1080x2160 portrait
            // view and a 1280x720 preview give 720x1280, scale max(1.5, 1.6875) = 1.6875, so the
            // surface is 1215x2160.
            float scale = Math.max(width / previewWidth, height / previewHeight);
            childWidth = Math.round(previewWidth * scale);
            childHeight = Math.round(previewHeight * scale);
        }
        // In that example x = (1080 - 1215) / 2 = -67, so about 67 pixels are cropped on each
        // side.
        int x = (width - childWidth) / 2;
        int y = (height - childHeight) / 2;
        surfaceView.layout(x, y, x + childWidth, y + childHeight);
    }
}
