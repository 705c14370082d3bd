package com.telvovia.api.event;

import com.telvovia.api.data.Asset;

import java.util.List;

/**
 * Event carrying the newly added assets and their category group string. The constructor sets
 * both, and either can be replaced later through its setter; the list is stored as passed, not
 * copied.
 */
public class NewlyAddedUpdate {

    private List<Asset> newlyAdded;
    private String categoryGroup;

    public NewlyAddedUpdate(List<Asset> newlyAdded, String categoryGroup) {
        this.newlyAdded = newlyAdded;
        this.categoryGroup = categoryGroup;
    }

    public List<Asset> getNewlyAdded() {
        return newlyAdded;
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }

    public void setNewlyAdded(List<Asset> newlyAdded) {
        this.newlyAdded = newlyAdded;
    }

    public void setCategoryGroup(String categoryGroup) {
        this.categoryGroup = categoryGroup;
    }
}
