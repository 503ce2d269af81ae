package com.canhub.cropper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the canhub cropper's CropImageActivity, with no screen of its own: it asks the
 * system picker (ACTION_GET_CONTENT, image/*) for an image, crops it centred to the requested
 * aspect ratio, scales it uniformly to fit inside the requested size, saves it as a JPEG in the
 * app's cache folder and finishes with RESULT_OK and the file's Uri (read with
 * CropImage.getActivityResult). A cancelled pick finishes with RESULT_CANCELED; an image that
 * cannot be read or saved finishes with CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the
 * error. The manifest declares it.
 */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST_CODE = 1;
    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence title = getIntent().getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                finishWithError(e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        Uri picked = data != null ? data.getData() : null;
        if (resultCode != RESULT_OK || picked == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            File saved = cropAndSave(picked);
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(saved).toString()));
            finish();
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
        }
    }

    private File cropAndSave(Uri source) throws IOException {
        Intent options = getIntent();
        int width = options.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
        int height = options.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
        int aspectX = options.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0);
        int aspectY = options.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0);

        Bitmap image = decode(source, width, height);
        image = cropToAspectRatio(image, aspectX, aspectY);
        image = fitInside(image, width, height);

        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Could not encode the image as JPEG");
            }
        }
        return file;
    }

    /**
     * Decodes the image, skipping pixels (by powers of two) while the image stays at least
     * twice the requested size, so a large photo does not have to fit in memory whole.
     */
    private Bitmap decode(Uri source, int width, int height) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (width > 0 && height > 0 && bounds.outWidth > 0 && bounds.outHeight > 0) {
            while (bounds.outWidth / (options.inSampleSize * 2) >= width * 2
                    && bounds.outHeight / (options.inSampleSize * 2) >= height * 2) {
                options.inSampleSize *= 2;
            }
        }
        Bitmap image;
        try (InputStream in = open(source)) {
            image = BitmapFactory.decodeStream(in, null, options);
        }
        if (image == null) {
            throw new IOException("Not a readable image: " + source);
        }
        return image;
    }

    private InputStream open(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Cannot open " + source);
        }
        return in;
    }

    /** The largest centred part of the image with the ratio aspectX:aspectY (all of it if unset). */
    private static Bitmap cropToAspectRatio(Bitmap image, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int cropWidth = width;
        int cropHeight = Math.round((float) width * aspectY / aspectX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.round((float) height * aspectX / aspectY);
        }
        cropWidth = Math.max(1, Math.min(width, cropWidth));
        cropHeight = Math.max(1, Math.min(height, cropHeight));
        if (cropWidth == width && cropHeight == height) {
            return image;
        }
        return Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    /** RESIZE_FIT: scaled uniformly so that it just fits inside width x height (unset: as it is). */
    private static Bitmap fitInside(Bitmap image, int width, int height) {
        if (width <= 0 || height <= 0) {
            return image;
        }
        float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
        int scaledWidth = Math.max(1, Math.round(image.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(image.getHeight() * scale));
        if (scaledWidth == image.getWidth() && scaledHeight == image.getHeight()) {
            return image;
        }
        return Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true);
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, error));
        finish();
    }
}
