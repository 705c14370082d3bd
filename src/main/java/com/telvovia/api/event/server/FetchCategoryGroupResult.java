/*
 * Result of fetching the categories of one category group, built in one of two shapes: a failure
 * with a code and throwable, or a success with the category list and group name. The constructor
 * sets the success flag, so the flag always matches which fields are filled.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.Category;

import java.util.List;

public class FetchCategoryGroupResult {
    boolean isSuccess;
    int code;
    Throwable error;

    List<Category> results;

    String categoryGroup;

    /**
     * Failure shape: results and categoryGroup stay null.
     */
    public FetchCategoryGroupResult(int code, Throwable error) {
        this.isSuccess = false;
        this.code = code;
        this.error = error;
    }

    /**
     * Success shape: code is fixed at 200, the HTTP OK status, and error stays null.
     */
    public FetchCategoryGroupResult(List<Category> results, String categoryGroup) {
        this.isSuccess = true;
        this.results = results;
        this.categoryGroup = categoryGroup;
        this.code = 200;
    }

    public boolean isSuccess () {
        return this.isSuccess;
    }

    public int getCode () {
        return this.code;
    }

    public Throwable getError () {
        return this.error;
    }

    public List<Category> getResults() {
        return this.results;
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }

    /**
     * categoryGroup is not included in this output.
     */
    @Override
    public String toString() {
        return "FetchCategoryGroupResult{" +
                "isSuccess=" + isSuccess +
                ", code=" + code +
                ", error=" + error +
                ", results=" + results +
                ", success=" + isSuccess() +
                '}';
    }
}
