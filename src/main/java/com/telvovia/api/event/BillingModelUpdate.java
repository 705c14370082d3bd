package com.telvovia.api.event;

import com.telvovia.api.data.BillingModel;

/**
 * Event wrapping one BillingModel given to the constructor, with a getter and no setter.
 */
public class BillingModelUpdate {

    private BillingModel billingModel;

    public BillingModelUpdate(BillingModel model) {
        this.billingModel = model;
    }

    public BillingModel getBillingModel() {
        return billingModel;
    }
}
