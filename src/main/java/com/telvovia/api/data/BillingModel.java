/*
 * Serializable record of a billing model: a numeric id, a name, a last-updated timestamp kept as a
 * string, and a charge-mode string. Fields are package-private, so classes in this package can set
 * them directly as well as through the setters.
 */
package com.telvovia.api.data;

import java.io.Serializable;

public class BillingModel implements Serializable {

    /**
     * Known charge-mode values. setChargeMode accepts any string, not only these.
     */
    public static final String CHARGE_MODE_UNKNOWN = "unknown";
    public static final String CHARGE_MODE_GUEST = "guest";
    public static final String CHARGE_MODE_PMS = "pms";
    public static final String CHARGE_MODE_ADMIN = "admin";
    public static final String CHARGE_MODE_IN_APP = "in-app";

    private final String DATE_TIME_FORMAT = "yyyy-mm-dd'T'HH:mm:ssZ";

    int id;
    String name;
    String lastUpdated;
    String chargeMode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(String chargeMode) {
        this.chargeMode = chargeMode;
    }

    @Override
    public String toString() {
        // The string form lists id, name and lastUpdated only.
        return "BillingModel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", lastUpdated='" + lastUpdated + '\'' +
                '}';
    }
}
