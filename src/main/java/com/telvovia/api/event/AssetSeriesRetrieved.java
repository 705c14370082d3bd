/*
 * Event carrying a series id, the Series object and a category group string, all set once in the
 * constructor and exposed only through getters. toString prints all three, showing the series
 * through its own toString and a null series as null.
 */
package com.telvovia.api.event;

import com.telvovia.api.data.Series;

/**
 * Updated detail about a {@link Series}.
 */
public class AssetSeriesRetrieved {

    private int seriesId;
    private Series series;
    private String categoryGroup;

    public AssetSeriesRetrieved(int seriesId, Series series, String categoryGroup) {
        this.seriesId = seriesId;
        this.series = series;
        this.categoryGroup = categoryGroup;
    }

    public int getSeriesId() {
        return seriesId;
    }

    public Series getSeries() {
        return series;
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }

    @Override
    public String toString() {
        return "AssetSeriesRetrieved{" +
                "seriesId=" + seriesId +
                ", series=" + series +
                ", categoryGroup=" + categoryGroup +
                '}';
    }
}
