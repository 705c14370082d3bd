/*
 * Mutable holder for the recommendation lists returned for a category, tagged with a category
 * group. Both fields are set by setters, stay null until then, and the list is kept by reference.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.Recommendations;

import java.util.List;

public class RecommendationsForCategoryResult {
    private List<Recommendations> recommendations;

    private String categoryGroup;

    public void setRecommendations(List<Recommendations> recommendations) {
        this.recommendations = recommendations;
    }

    public void setCategoryGroup(String categoryGroup) {
        this.categoryGroup = categoryGroup;
    }

    public List<Recommendations> getRecommendations() {
        return recommendations;
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }
}
