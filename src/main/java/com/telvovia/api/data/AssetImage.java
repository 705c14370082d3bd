/*
 * Describes one image by id, width, height and URI. Its static helpers pick, from a list of
 * candidates, the image whose width or height is closest to a requested size. Setters are private,
 * so outside code can only read an instance. A null or empty list yields a shared placeholder
 * image with zero id and size.
 */
package com.telvovia.api.data;

import android.util.Log;

import java.io.Serializable;
import java.util.List;

public class AssetImage implements Serializable {

    private static final String TAG = "AssetImage";

    private static final long serialVersionUID = -4364131548675841004L;

    /**
     * A single static instance, so every caller that hits the empty case receives the same object.
     */
    private static AssetImage EMPTY_IMAGE;

    static {
        EMPTY_IMAGE = new AssetImage();
        EMPTY_IMAGE.setUri("");
        EMPTY_IMAGE.setId(0);
        EMPTY_IMAGE.setHeight(0);
        EMPTY_IMAGE.setWidth(0);
    }

    private int id;
    private int width;
    private int height;
    private String uri;

    public int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    public int getWidth() {
        return width;
    }

    private void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    private void setHeight(int height) {
        this.height = height;
    }

    public String getUri() {
        return uri;
    }

    private void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * A linear scan keeps the first image with the smallest absolute width gap, and a tie keeps
     * the earlier image because the test is strict. For a request of 500 over widths 480, 520 and
     * 640, the gaps are 20, 20 and 140, so the 480 image wins.
     */
    public static AssetImage findBestImageForWidth(int width, List<AssetImage> assetImages) {

        Log.d(TAG, "findBestImageForWidth: width = " + width);

        // Null and empty lists both return the placeholder instead of null.
        if (assetImages == null || assetImages.size() < 1) {
            return EMPTY_IMAGE;
        }

        int minDifference = Integer.MAX_VALUE;
        AssetImage result = null;

        for(AssetImage image : assetImages) {
            int difference = Math.abs(image.width - width);
            if(difference < minDifference) {
                minDifference = difference;
                result = image;
            }
        }

        Log.d(TAG, "findBestImageForWidth: width, height: " + result.getWidth() + "," + result.getHeight());
        return result;
    }

    /**
     * This is the same scan as the width search, measured on height. For a request of 800 over
     * heights 360, 720 and 1080, the gaps are 440, 80 and 280, so the 720 image is returned.
     */
    public static AssetImage findBestImageForHeight(int height, List<AssetImage> assetImages) {

        Log.d(TAG, "findBestImageForHeight() called with: height = [" + height + "]");

        if (assetImages == null || assetImages.size() < 1) {
            Log.d(TAG, "findBestImageForHeight: None Found");
            return EMPTY_IMAGE;
        }

        int minDifference = Integer.MAX_VALUE;
        AssetImage result = null;

        for(AssetImage image : assetImages) {
            int difference = Math.abs(image.height - height);
            if(difference < minDifference) {
                minDifference = difference;
                result = image;
            }
        }

        Log.d(TAG, "findBestImageForHeight: height, width: " + result.getHeight() + "," + result.getWidth());
        return result;
    }

    @Override
    public String toString() {
        return "AssetImage{" +
                "id=" + id +
                ", width=" + width +
                ", height=" + height +
                ", uri='" + uri + '\'' +
                '}';
    }
}
