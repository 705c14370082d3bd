/*
 * Carries an enabled flag and an endpoint string, readable through getters only.
 */
package com.telvovia.api.service.config;

public class MyFamilyEndpoint {
    boolean enabled;
    String endpoint;


    public boolean isEnabled() {
        return enabled;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
