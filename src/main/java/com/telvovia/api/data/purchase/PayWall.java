/*
 * Holds pay-wall data: a list of price entries and a list of application configs that are exempt
 * from the wall. The class is Serializable so an instance can be written out and read back whole,
 * and isAppExcluded checks a single app id against the exempt list.
 */
package com.telvovia.api.data.purchase;

import com.google.gson.annotations.SerializedName;
import com.telvovia.api.data.AppConfig;

import java.io.Serializable;
import java.util.List;

/**
 * Provide information about prices and any applications that are excluded from the pay wall
 */
public class PayWall implements Serializable {

    /**
     * An explicit version keeps the serialization check fixed when the class is recompiled.
     */
    private static final long serialVersionUID = 1892305008686496862L;

    List<AppConfig> excludedApplications;
    //details of prices
    @SerializedName("price")
    List<Price> prices;

    public List<AppConfig> getExcludedApplications() {
        return excludedApplications;
    }

    public void setExcludedApplications(List<AppConfig> excludedApplications) {
        this.excludedApplications = excludedApplications;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    /**
     * Returns false at once for a null or empty list; otherwise it scans in order and returns true
     * at the first config whose app id matches, so duplicate entries change nothing.
     */
    public boolean isAppExcluded(int appId) {
        if(excludedApplications == null || excludedApplications.size() == 0)
            return false;

        for(AppConfig app : excludedApplications)
            if(app.getAppId() == appId)
                return true;

        return false;
    }

    @Override
    public String toString() {
        return "PayWall{" +
                "excludedApplications=" + excludedApplications +
                ", prices=" + prices +
                '}';
    }
}
