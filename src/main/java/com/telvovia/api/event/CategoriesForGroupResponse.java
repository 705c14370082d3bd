/*
 * Event holding either a list of categories for a named group or a failure, and the constructor
 * used decides which. The two-argument form marks success, while the no-argument form marks
 * failure and leaves both the list and the group null, so isSuccessful tells whether they hold
 * anything.
 */
package com.telvovia.api.event;

import com.telvovia.api.data.Category;

import java.util.List;

/**
 * A list of {@link Category} items for a category group, or an unsuccessful result.
 */
public class CategoriesForGroupResponse {

    boolean isSuccessful;
    List<Category> categories;
    String categoryGroup;

    public CategoriesForGroupResponse(List<Category> categories, String categoryGroup) {
        this.categories = categories;
        this.categoryGroup = categoryGroup;
        isSuccessful = true;
    }

    public CategoriesForGroupResponse() {
        isSuccessful = false;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    @Override
    public String toString() {
        return "CategoriesForGroupResponse{" +
                "isSuccessful=" + isSuccessful +
                ", categories=" + categories +
                ", categoryGroup=" + categoryGroup +
                '}';
    }

    public List<Category> getCategories() {
        return categories;
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }
}
