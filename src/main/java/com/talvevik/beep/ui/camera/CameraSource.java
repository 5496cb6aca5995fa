package com.talvevik.beep.ui.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Runs one device camera (android.hardware.Camera) into a preview surface and hands each NV21
 * preview frame, with its rotation, to the frame processor.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private final Activity activity;
    private BarcodeScanningProcessor processor;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera camera;
    private Camera.Size previewSize;
    private int rotation;

    public CameraSource(Activity activity) {
        this.activity = activity;
    }

    public void setMachineLearningFrameProcessor(BarcodeScanningProcessor processor) {
        this.processor = processor;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /**
     * Opens the camera facing the set way, unless it is open. Throws when there is no such camera
     * or it cannot be opened.
     */
    public void open() throws IOException {
        if (camera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) id = i;
        }
        if (id < 0) throw new IOException("No camera facing " + facing);
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + id, e);
        }

        Camera.Parameters params = camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
        }
        previewSize = params.getPreviewSize();

        // The frame rotation is the sensor angle less the screen's; the front camera is mirrored.
        int degrees = 90 * displayRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + degrees) % 360;
            camera.setDisplayOrientation((360 - rotation) % 360);
        } else {
            rotation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(rotation);
        }
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (processor != null) {
                    processor.process(data, previewSize.width, previewSize.height, rotation);
                }
            }
        });
    }

    /**
     * Does nothing while the camera is closed.
     */
    public void startPreview(SurfaceHolder holder) throws IOException {
        if (camera == null) return;
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /**
     * Preview size in sensor orientation (landscape), or null while the camera is closed.
     */
    public Camera.Size getPreviewSize() {
        return camera == null ? null : previewSize;
    }

    /**
     * Closes the camera; open() opens it again.
     */
    public void stop() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Closes the camera and the processor for good.
     */
    public void release() {
        stop();
        if (processor != null) processor.stop();
    }

    private int displayRotation() {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 1;
            case Surface.ROTATION_180:
                return 2;
            case Surface.ROTATION_270:
                return 3;
            default:
                return 0;
        }
    }
}
