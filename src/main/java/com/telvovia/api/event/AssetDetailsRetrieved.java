/*
 * Event carrying an asset id, the Asset object and a category group string, all set once in the
 * constructor and exposed only through getters. toString prints all three, showing the asset
 * through its own toString and a null asset as null.
 */
package com.telvovia.api.event;

import com.telvovia.api.data.Asset;

/**
 * Updated detail about a piece of {@link Asset} content.
 */
public class AssetDetailsRetrieved {

    private int assetId;
    private Asset asset;
    private String categoryGroup;

    public AssetDetailsRetrieved(int assetId, Asset asset, String categoryGroup) {
        this.assetId = assetId;
        this.asset = asset;
        this.categoryGroup = categoryGroup;
    }

    public int getAssetId() {
        return assetId;
    }

    public Asset getAsset() {
        return asset;
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }

    @Override
    public String toString() {
        return "AssetDetailsRetrieved{" +
                "assetId=" + assetId +
                ", asset=" + asset +
                ", categoryGroup=" + categoryGroup +
                '}';
    }
}
