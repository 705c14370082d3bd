package com.telvovia.api.event;

import com.telvovia.api.data.Asset;

import java.util.List;

/**
 * Mutable event carrying the assets for one category. It has no explicit constructor, so id, group
 * and list are filled by setters afterwards, and any that are never set stay at 0 or null.
 */
public class CategoryAssetsUpdate {

    private List<Asset> assets;
    private String categoryGroup;
    private int categoryId;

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
