package com.telvovia.api.event;

import com.telvovia.api.data.Category;

import java.util.List;

/**
 * Event carrying promoted categories and their group string, both fixed at construction;
 * getCategories returns the stored list itself.
 */
public class PromotedCategoriesRetrieved {

    private List<Category> mPromotedCategories;
    private String mGroup;

    public PromotedCategoriesRetrieved(List<Category> categories, String group) {
        this.mPromotedCategories = categories;
        this.mGroup = group;
    }

    public List<Category> getCategories() {
        return mPromotedCategories;
    }

    public String getGroup() {
        return mGroup;
    }
}
