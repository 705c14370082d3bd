/*
 * Promoted-categories failure that adds a category group to the base message, code and cause.
 * Neither constructor sets the group, so it stays null until setCategoryGroup is called.
 */
package com.telvovia.api.event.server;

public class PromotedCategoriesFailure extends BaseUpdateFailure {

    private String categoryGroup;

    public PromotedCategoriesFailure(String message, int code) {
        super(message, code);
    }

    public PromotedCategoriesFailure(Exception exception) {
        super(exception);
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }

    public void setCategoryGroup(String categoryGroup) {
        this.categoryGroup = categoryGroup;
    }
}
