/*
 * Failure for promoted-category assets that adds a category group to the base message, code and
 * cause. The group stays null unless setCategoryGroup is called.
 */
package com.telvovia.api.event.server;

public class PromotedCategoryAssetsFailure extends BaseUpdateFailure {

    private String categoryGroup;

    public PromotedCategoryAssetsFailure(String message, int code) {
        super(message, code);
    }

    public PromotedCategoryAssetsFailure(Exception exception) {
        super(exception);
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }

    public void setCategoryGroup(String categoryGroup) {
        this.categoryGroup = categoryGroup;
    }
}
