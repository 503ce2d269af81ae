package com.canhub.cropper;

/**
 * Stand-in for the canhub cropper's CropImageView: the app uses only its option enums, with the
 * one value each that it passes to CropImage.ActivityBuilder. There is no crop view here.
 */
public final class CropImageView {
    private CropImageView() {
    }

    /** How the cropped image is sized to setRequestedSize's width and height. */
    public enum RequestSizeOptions {
        /** Scaled uniformly so that it just fits inside the requested width and height. */
        RESIZE_FIT
    }

    /** When a crop screen would draw its guidelines; this stand-in has no crop screen. */
    public enum Guidelines {
        ON_TOUCH
    }
}
