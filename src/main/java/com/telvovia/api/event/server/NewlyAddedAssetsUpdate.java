/*
 * Mutable holder for newly added assets with their category group, filled by setters. Fields stay
 * null until set, and the list is kept by reference.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.Asset;

import java.util.List;

public class NewlyAddedAssetsUpdate {

    private List<Asset> assets;

    private String categoryGroup;

    public void setAssets(List<Asset> assets) {
        this.assets = assets;
    }

    public void setCategoryGroup(String categoryGroup) {
        this.categoryGroup = categoryGroup;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }
}
