/*
 * Signals the end of provisioning with a success flag and a new location string, both fixed at
 * construction.
 */
package com.telvovia.api.event.server;

public class ProvisioningComplete {

    boolean successful;
    String newLocation;

    public ProvisioningComplete(boolean successful, String newLocation) {
        this.successful = successful;
        this.newLocation = newLocation;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getNewLocation() {
        return newLocation;
    }
}
