package com.telvovia.ondemand.data;

import com.telvovia.api.data.Channel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One TV channel group as rented: its id, the server's ChannelGroup (name, price, duration, store
 * SKU) and the channels in it. Serializable, as ChannelGroupRentActivity gets a list of them as an
 * extra.
 */
public class ChannelGroupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final double price;
    private final String purchaseDuration;
    private final String sku;
    private final ArrayList<Channel> channels = new ArrayList<>();

    public ChannelGroupInfo(int id, String name, double price, String purchaseDuration, String sku) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.purchaseDuration = purchaseDuration;
        this.sku = sku;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public String getPurchaseDuration() {
        return purchaseDuration;
    }

    public String getSku() {
        return sku;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }
}
