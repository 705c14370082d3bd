package com.telvovia.api.data.iptv;

/**
 * IPTvChannelResponse holds these in a map with Integer keys.
 */
public class IPTVGroup {

    /**
     * The unique ID for this group of IPTV channels
     */
    public int id;

    /**
     * The human readable string describing the group of IPTV channels.
     */
    public String name;

    /**
     * The price for this IPTV channel group
     */
    public double price;
}
