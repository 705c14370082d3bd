/*
 * Holds one IPTV channel from the API, with a getter and setter per stored property plus two
 * derived answers: isFree, from whether any groups are attached, and getId, computed from the
 * channel number. Channels sort by number through compareTo, highest number first, and toString
 * prints every stored field together with the computed free flag.
 */
package com.telvovia.api.data.iptv;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * This class describes an IPTV channel that we have received from the API.  It contains all the
 * things that we need to know to be able to display, play and check user access to this IPTV channel.
 */
public class IPTVChannel implements Comparable<IPTVChannel> {

    /**
     * Has no setter and getId does not read it; only toString prints it.
     */
    int id;
    private boolean audioOnly;
    private boolean encrypted;
    private String name;
    private int number;
    private String playbackUrl;
    private boolean restricted;
    /**
     * Maps group ids to names and starts empty, but setGroups can replace it with null, which
     * isFree also treats as free.
     */
    private Map<Integer, String> groups = new HashMap<>();

    /**
     * @return Is this IPTV channel audio only (no video)?
     */
    public boolean isAudioOnly() {
        return audioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    /**
     * @return Is this IPTV channel encrypted?
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public Map<Integer, String> getGroups() {
        return groups;
    }

    public void setGroups(Map<Integer, String> groups) {
        this.groups = groups;
    }

    /**
     * True for a null or empty groups map, so a channel attached to even one group is not free.
     */
    public boolean isFree() {
        return (getGroups() == null || getGroups().size() == 0);
    }

    /**
     * Adds 12345 to the channel number, so channel 7 gives 12352; two channels with the same
     * number get the same id.
     */
    public int getId() {
        return 12345+getNumber();
    }

    private int channelId;

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }


    private boolean hasSchedule;

    public boolean isHasSchedule() {
        return hasSchedule;
    }

    public void setHasSchedule(boolean hasSchedule) {
        this.hasSchedule = hasSchedule;
    }

    @Override
    public String toString() {
        return "IPTVChannel{" +
                "id=" + id +
                ", audioOnly=" + audioOnly +
                ", encrypted=" + encrypted +
                ", name='" + name + '\'' +
                ", number=" + number +
                ", playbackUrl='" + playbackUrl + '\'' +
                ", restricted=" + restricted +
                ", groups=" + groups +
                ", free=" + isFree() +
                ", channelId=" + channelId +
                ", hasSchedule=" + hasSchedule +
                '}';
    }

    @Override
    public int compareTo(@NonNull IPTVChannel iptvChannel) {
        // Compares the other channel's number with this one's, which reverses natural order: with
        // this at 5 and the other at 9 the result is positive, so a sort places channel 9 before
        // channel 5.
        return Integer.valueOf(iptvChannel.number).compareTo(this.number);
    }
}
