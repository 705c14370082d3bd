/*
 * Asset-update failure that adds an asset id to the base message, code and cause. Neither
 * constructor sets the id, so it reads 0 until setAssetId is called.
 */
package com.telvovia.api.event.server;

public class AssetUpdateFailure extends BaseUpdateFailure {

    private int assetId;

    public AssetUpdateFailure(String message, int code) {
        super(message, code);
    }

    public AssetUpdateFailure(Exception exception) {
        super(exception);
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }
}
