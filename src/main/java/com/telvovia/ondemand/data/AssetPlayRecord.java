/*
 * Stores per-asset playback progress as an ORMLite table row: duration, last position, rating,
 * update time and a category group. Because assetId is the id column, there is one row per asset,
 * and storing the same id again targets that row. DatabaseHelper creates the table and adds the
 * categoryGroup column when upgrading from version 1.
 */
package com.telvovia.ondemand.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class AssetPlayRecord {

    /**
     * The primary key comes from the caller and is not generated by the database.
     */
    @DatabaseField(id = true)
    int assetId;

    @DatabaseField
    long duration;

    @DatabaseField
    long lastPosition;

    @DatabaseField
    String rating;

    @DatabaseField
    long updatedTime;

    /**
     * Rows written before schema version 2 read 'on_demand' here through DatabaseHelper's upgrade;
     * new rows hold whatever the constructor or setter gave.
     */
    @DatabaseField
    String categoryGroup;

    /**
     * ORMLite needs a no-arg constructor to build objects when reading rows, then fills the
     * annotated fields by reflection.
     */
    public AssetPlayRecord() {
    }

    public AssetPlayRecord(int assetId, long duration, long lastPosition, String rating, long updatedTime, String categoryGroup) {
        this.assetId = assetId;
        this.duration = duration;
        this.lastPosition = lastPosition;
        this.rating = rating;
        this.updatedTime = updatedTime;
        this.categoryGroup = categoryGroup;
    }

    public long getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(long lastPosition) {
        this.lastPosition = lastPosition;
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getCategoryGroup() {
        return categoryGroup;
    }

    public void setCategoryGroup(String categoryGroup) {
        this.categoryGroup = categoryGroup;
    }

    @Override
    public String toString() {
        return "AssetPlayRecord{" +
                "assetId=" + assetId +
                ", lastPosition=" + lastPosition +
                ", updatedTime=" + updatedTime +
                ", rating='" + rating + '\'' +
                ", duration=" + duration +
                ", categoryGroup='" + categoryGroup + '\'' +
                '}';
    }
}
