/*
 * A device's registration as parsed from JSON; handleConfigPoll in OnDemandService reads it with
 * Gson. Only id and site have setters, and the other fields stay as parsed. The poll counts a
 * non-null location that differs from the previous one as the device being provisioned.
 */
package com.telvovia.api.data;

/**
 * The body of api/device/{id}: the device's site, and its room (location) and stay, if any.
 */
public class DeviceRegistration {

    private String id;
    /**
     * Int fields missing from the JSON stay 0.
     */
    private int site;
    private String location;
    private int locationId;
    private String guestName;
    private String stayId;

    public void setId(String id) {
        this.id = id;
    }

    public int getSite() {
        return site;
    }

    public void setSite(int site) {
        this.site = site;
    }

    public String getLocation() {
        return location;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getGuestName() {
        return guestName;
    }

    public String getStayId() {
        return stayId;
    }

    @Override
    public String toString() {
        return "DeviceRegistration{" +
                "id='" + id + '\'' +
                ", site=" + site +
                ", location='" + location + '\'' +
                ", locationId=" + locationId +
                ", guestName='" + guestName + '\'' +
                ", stayId='" + stayId + '\'' +
                '}';
    }
}
