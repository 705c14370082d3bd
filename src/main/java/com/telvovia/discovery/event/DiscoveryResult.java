/*
 * Mutable base for one service type's discovery outcome: a success flag, an address and a port,
 * each set separately and unchecked. Until they are set, they are false, null and 0. Being
 * abstract, it is only created as a subclass, and toString starts with that subclass's name so
 * logs can tell the results apart.
 */
package com.telvovia.discovery.event;

/**
 * What ODServiceDiscoveryManager found for one service type: the address and port, or success=false.
 */
public abstract class DiscoveryResult {

    private boolean success;
    private String serverAddress;
    private int serverPort;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "success=" + success +
                ", serverAddress='" + serverAddress + '\'' +
                ", serverPort=" + serverPort +
                '}';
    }
}
