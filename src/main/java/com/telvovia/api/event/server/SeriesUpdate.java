/*
 * Mutable holder that pairs a series id with the loaded Series and its category group, filled by
 * setters. The id reads 0 and the other fields null until set.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.Series;

public class SeriesUpdate {

    private int seriesId;

    private Series series;

    private String categoryGroup;

    public void setSeriesId(int seriesId) {
        this.seriesId = seriesId;
    }

    public void setSeries(Series series) {
        this.series = series;
    }

    public void setCategoryGroup(String categoryGroup) {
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
}
