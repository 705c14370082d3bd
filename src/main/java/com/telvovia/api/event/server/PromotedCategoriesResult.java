/*
 * Mutable holder for the promoted categories of one category group, filled by setters. Both fields
 * are null until set, and the list is kept by reference.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.Category;

import java.util.List;

public class PromotedCategoriesResult {

    private List<Category> categories;

    private String categoryGroup;

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public void setCategoryGroup(String categoryGroup) {
        this.categoryGroup = categoryGroup;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }


}
