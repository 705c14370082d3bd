/*
 * Mutable holder that pairs an asset id with the loaded Asset and its category group. It is filled
 * through setters, and unset fields read 0 or null.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.Asset;

public class AssetUpdate {

    private int assetId;

    private Asset asset;

    private String categoryGroup;

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
    }

    public int getAssetId() {
        return assetId;
    }

    public Asset getAsset() {
        return asset;
    }

    public void setCategoryGroup(String categoryGroup) {
        this.categoryGroup = categoryGroup;
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }
}
