package com.telvovia.api.event;

import com.telvovia.api.data.Asset;

import java.util.List;

/**
 * Event carrying the promoted assets list passed to the constructor; getAssets returns that same
 * list.
 */
public class PromotedCategoryAssetsRetrieved {

    private List<Asset> mPromotedAssets;

    public PromotedCategoryAssetsRetrieved(List<Asset> promotedAssets) {
        this.mPromotedAssets = promotedAssets;
    }

    public List<Asset> getAssets() {
        return mPromotedAssets;
    }
}
