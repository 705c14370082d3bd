package com.telvovia.api.event;

import com.telvovia.api.data.Asset;

import java.util.List;

/**
 * Event with a public, mutable list of assets returned by a search.
 */
public class SearchAssetsUpdate {

    public List<Asset> assets;

    public SearchAssetsUpdate(List<Asset> assets) {
        this.assets = assets;
    }
}
