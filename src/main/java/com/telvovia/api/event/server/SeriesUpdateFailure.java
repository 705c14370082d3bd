/*
 * Series-update failure that adds a series id to the base message, code and cause. Neither
 * constructor sets the id, so it reads 0 until setSeriesId is called.
 */
package com.telvovia.api.event.server;

public class SeriesUpdateFailure extends BaseUpdateFailure {

    private int seriesId;

    public SeriesUpdateFailure(String message, int code) {
        super(message, code);
    }

    public SeriesUpdateFailure(Exception exception) {
        super(exception);
    }

    public int getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(int seriesId) {
        this.seriesId = seriesId;
    }
}
