/*
 * Mutable holder for the assets loaded for one category, tagged with the category id and category
 * group. All three fields are set through setters and read 0 or null until then.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.Asset;

import java.util.List;

public class CategoryAssetsUpdate {

    private String categoryGroup;

    private int categoryId;

    /**
     * Stored by reference, so later changes by the caller show through getAssets.
     */
    private List<Asset> assets;

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setAssets(List<Asset> assets) {
        this.assets = assets;
    }

    public void setCategoryGroup(String categoryGroup) {
        this.categoryGroup = categoryGroup;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }
}
