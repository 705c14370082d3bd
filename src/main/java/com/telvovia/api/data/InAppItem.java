/*
 * Pairs the SKUs of one in-app product, one string per store, with plain getters and setters and
 * no checks, so either may be null.
 */
package com.telvovia.api.data;

import java.io.Serializable;

public class InAppItem implements Serializable {

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 2434131548671781093L;

    private String appStoreSKU;
    private String googleStoreSKU;


    public String getAppStoreSKU() {
        return appStoreSKU;
    }

    public void setAppStoreSKU(String appStoreSKU) {
        this.appStoreSKU = appStoreSKU;
    }

    public String getGoogleStoreSKU() {
        return googleStoreSKU;
    }

    public void setGoogleStoreSKU(String googleStoreSKU) {
        this.googleStoreSKU = googleStoreSKU;
    }

    private static final String TAG = "AssetImage";

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("InAppItem{");
        sb.append("appStoreSKU").append(appStoreSKU);
        sb.append(", googleStoreSKU=").append(googleStoreSKU);
        sb.append('}');
        return sb.toString();
    }
}
