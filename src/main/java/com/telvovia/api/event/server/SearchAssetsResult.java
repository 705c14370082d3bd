/*
 * Public-field holder for the assets that an asset search returned.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.Asset;

import java.util.List;

public class SearchAssetsResult {

    public List<Asset> assets;
}
