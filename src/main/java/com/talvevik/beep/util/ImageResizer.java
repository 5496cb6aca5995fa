/*
 * Downscales an image from a URI through the Fresco pipeline and writes it as a JPEG temp file in
 * the app's external cache, reporting the outcome on the UI thread. resizeImage builds a request
 * bounded to 1024 by 1024 and subscribes to the decoded result. The subscriber either compresses
 * the final bitmap to a file and calls onOK with it, or calls onFAIL.
 */
package com.talvevik.beep.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;

public class ImageResizer {

    /**
     * Receives the result of resizeImage; both methods are posted through runOnUiThread, so they
     * run on the UI thread.
     */
    public interface ImageResizeCallback {
        void onOK(File f);
        void onFAIL();
    }

    public static final String TAG = ImageResizer.class.getName();

    /**
     * Target width and height, in pixels, passed to ResizeOptions when decoding.
     */
    private static final int MAX_SIZE = 1024;

    /**
     * Returns right after subscribing, and the work happens later when the pipeline delivers. The
     * subscriber holds the activity until then, using it for the cache directory and to reach the
     * UI thread.
     */
    public static void resizeImage(final Activity activity, Uri originalUri,
                                   final ImageResizeCallback callback) {
        Log.d(TAG, "resize image: " + originalUri.getPath());

        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(originalUri)
                .setResizeOptions(new ResizeOptions(MAX_SIZE, MAX_SIZE))
                .build();

        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(request, null);

        // CallerThreadExecutor runs the subscriber on whatever thread delivers the result, not
        // necessarily the UI thread, which is why every callback below is posted with
        // runOnUiThread.
        dataSource.subscribe(
                new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                    @Override
                    protected void onNewResultImpl(
                            DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // Skips intermediate results, so only the finished image is written.
                        if (!dataSource.isFinished()) {
                            return;
                        }

                        // getResult hands out a clone of the reference, which is closed here once
                        // the file is written or has failed.
                        CloseableReference<CloseableImage> imageRef = dataSource.getResult();
                        CloseableImage image = imageRef.get();
                        // Any image that is not a CloseableBitmap skips the write and falls
                        // through to close the reference and report onFAIL.
                        if (image instanceof CloseableBitmap) {
                            Bitmap bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                            Log.d(TAG, "bitmap size=" + bitmap.getWidth() + "," + bitmap.getHeight());
                            try {
                                // Each call creates a new, uniquely named beep*.jpg that nothing
                                // here deletes, so the file belongs to the callback. If
                                // getExternalCacheDir returns null because storage is unavailable,
                                // createTempFile uses the default temp directory.
                                final File tempFile = File.createTempFile("beep", ".jpg", activity.getExternalCacheDir());
                                try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                                    // Encodes at JPEG quality 80 on the 0 to 100 scale.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                                    outputStream.flush();
                                }
                                // The file already holds the pixels, so the reference is released
                                // before the callback is posted.
                                CloseableReference.closeSafely(imageRef);
                                Log.d(TAG, "onOK");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onOK(tempFile);
                                    }
                                });
                                // Returning here keeps the shared failure code below from also
                                // running after a success.
                                return;
                            } catch (Exception e) {
                                // Any exception from creating or writing the file falls through to
                                // the failure path. A partly written temp file is left where it
                                // is.
                                e.printStackTrace();
                            }
                        }
                        // Reached for non-bitmap images and write failures; the reference must be
                        // closed on these paths too.
                        CloseableReference.closeSafely(imageRef);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFAIL();
                            }
                        });
                    }

                    // Called when the pipeline cannot fetch or decode the URI; no reference was
                    // obtained, so there is nothing to close.
                    @Override
                    protected void onFailureImpl(
                            DataSource<CloseableReference<CloseableImage>> dataSource) {
                        Log.d(TAG, "onFailure");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFAIL();
                            }
                        });
                    }
                },
                CallerThreadExecutor.getInstance()
        );
    }
}
