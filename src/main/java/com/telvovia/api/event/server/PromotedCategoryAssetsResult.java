/*
 * Public-field holder for the assets of a promoted category.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.Asset;

import java.util.List;

public class PromotedCategoryAssetsResult {

    public List<Asset> assets;
}
