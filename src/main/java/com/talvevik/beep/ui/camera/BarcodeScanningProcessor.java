package com.talvevik.beep.ui.camera;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * Scans NV21 camera frames with ML Kit for barcodes of the given formats (Barcode.FORMAT_*
 * flags or-ed together). One frame is scanned at a time; frames arriving meanwhile are dropped.
 */
public class BarcodeScanningProcessor {
    private static final String TAG = BarcodeScanningProcessor.class.getName();

    /**
     * Called on the main thread after each scanned frame, with an empty list when it held no
     * barcode.
     */
    public interface Callback {
        /**
         * Returns whether the barcodes were taken; the processor does not use it.
         */
        boolean didScanBarcode(List<Barcode> barcodes);

        void failScanBarcode();
    }

    private final int formats;
    private BarcodeScanner scanner;
    private Callback callback;
    private boolean busy;

    public BarcodeScanningProcessor(int formats) {
        this.formats = formats;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    void process(byte[] nv21, int width, int height, int rotation) {
        if (busy) return;
        busy = true;
        // Made on the first frame, so a screen without a camera never loads the scanner.
        if (scanner == null) {
            scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(formats)
                    .build());
        }
        scanner.process(InputImage.fromByteArray(nv21, width, height, rotation, InputImage.IMAGE_FORMAT_NV21))
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {
                        busy = false;
                        if (callback != null) callback.didScanBarcode(barcodes);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        busy = false;
                        Log.e(TAG, "Barcode scan failed.", e);
                        if (callback != null) callback.failScanBarcode();
                    }
                });
    }

    void stop() {
        if (scanner != null) {
            scanner.close();
            scanner = null;
        }
    }
}
