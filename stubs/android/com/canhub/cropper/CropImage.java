package com.canhub.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the canhub cropper's CropImage entry points (the 3.x API the app calls; the
 * served 4.x has dropped it): activity() builds the Intent that starts CropImageActivity, which
 * lets the user pick an image, crops it to the aspect ratio, sizes it and saves it as a JPEG;
 * getActivityResult() reads that activity's answer back.
 */
public final class CropImage {
    /** Result code of CropImageActivity when the image could not be read or saved. */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_REQUESTED_WIDTH = "com.canhub.cropper.REQUESTED_WIDTH";
    static final String EXTRA_REQUESTED_HEIGHT = "com.canhub.cropper.REQUESTED_HEIGHT";
    static final String EXTRA_ASPECT_RATIO_X = "com.canhub.cropper.ASPECT_RATIO_X";
    static final String EXTRA_ASPECT_RATIO_Y = "com.canhub.cropper.ASPECT_RATIO_Y";
    static final String EXTRA_TITLE = "com.canhub.cropper.TITLE";
    static final String EXTRA_RESULT_URI = "com.canhub.cropper.RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "com.canhub.cropper.RESULT_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * The result carried by CropImageActivity's answer, or null when there is none (the user
     * cancelled).
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        String uri = data.getStringExtra(EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR);
        if (uri == null && error == null) {
            return null;
        }
        return new ActivityResult(uri != null ? Uri.parse(uri) : null, error);
    }

    /** Collects the crop options; getIntent() puts them on the Intent for CropImageActivity. */
    public static final class ActivityBuilder {
        private int requestedWidth;
        private int requestedHeight;
        private int aspectRatioX;
        private int aspectRatioY;
        private CharSequence title;

        ActivityBuilder() {
        }

        /** Flipping is done on a crop screen, which this stand-in does not have. */
        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            return this;
        }

        /** The saved image fits inside width x height; RESIZE_FIT is the only option the app uses. */
        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
            requestedWidth = width;
            requestedHeight = height;
            return this;
        }

        /** The picked image is cropped, centred, to this width:height ratio. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        /** Menu icons belong to the crop screen, which this stand-in does not have. */
        public ActivityBuilder setActivityMenuIconColor(int color) {
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Guidelines belong to the crop screen, which this stand-in does not have. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class)
                    .putExtra(EXTRA_REQUESTED_WIDTH, requestedWidth)
                    .putExtra(EXTRA_REQUESTED_HEIGHT, requestedHeight)
                    .putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX)
                    .putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY)
                    .putExtra(EXTRA_TITLE, title);
        }
    }

    /** The saved image (a file:// Uri in the app's cache folder) or the error that stopped it. */
    public static final class ActivityResult {
        private final Uri uriContent;
        private final Exception error;

        ActivityResult(Uri uriContent, Exception error) {
            this.uriContent = uriContent;
            this.error = error;
        }

        public Uri getUriContent() {
            return uriContent;
        }

        public Exception getError() {
            return error;
        }
    }
}
