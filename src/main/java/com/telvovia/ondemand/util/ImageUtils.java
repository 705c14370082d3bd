package com.telvovia.ondemand.util;

import android.view.ViewGroup;

/**
 * Fits an image's aspect ratio into a target size. Both methods write the fitted size into
 * target and return it; an image without a size leaves target as it was.
 */
public class ImageUtils {

    /**
     * Keeps the target height and sets the width that keeps the image's aspect ratio, e.g. a
     * 200x300 image in a 120x180 target stays 120x180, and a 300x200 image gives 270x180.
     */
    public static ViewGroup.LayoutParams getBestImageSizeForHeight(ViewGroup.LayoutParams target, ViewGroup.LayoutParams imageWH) {
        if (imageWH.width > 0 && imageWH.height > 0) {
            target.width = Math.round((float) target.height * imageWH.width / imageWH.height);
        }
        return target;
    }

    /**
     * Keeps the target width and sets the height that keeps the image's aspect ratio.
     */
    public static ViewGroup.LayoutParams getBestImageSizeForWidth(ViewGroup.LayoutParams target, ViewGroup.LayoutParams imageWH) {
        if (imageWH.width > 0 && imageWH.height > 0) {
            target.height = Math.round((float) target.width * imageWH.height / imageWH.width);
        }
        return target;
    }
}
