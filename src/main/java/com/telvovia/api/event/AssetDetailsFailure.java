package com.telvovia.api.event;

/**
 * Error retrieving the detail about a piece of content.
 */
public class AssetDetailsFailure {

    private int id;

    /**
     * Only the asset id is kept, with no reason or code.
     */
    public AssetDetailsFailure(int assetId) {
        this.id = assetId;
    }

    public int getAssetId() {
        return id;
    }
}
