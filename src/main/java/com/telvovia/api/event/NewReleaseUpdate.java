package com.telvovia.api.event;

import com.telvovia.api.data.Asset;

import java.util.List;

/**
 * Event carrying a list of new-release assets and a group string; the constructor sets both and
 * either can be replaced later through its setter.
 */
public class NewReleaseUpdate {

    private List<Asset> newReleases;
    private String group;

    public NewReleaseUpdate(List<Asset> newReleases, String group) {
        this.newReleases = newReleases;
        this.group = group;
    }

    public List<Asset> getNewReleases() {
        return newReleases;
    }

    public String getGroup() {
        return group;
    }

    public void setNewReleases(List<Asset> newReleases) {
        this.newReleases = newReleases;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
