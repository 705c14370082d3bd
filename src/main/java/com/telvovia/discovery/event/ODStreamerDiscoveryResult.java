package com.telvovia.discovery.event;

/**
 * Posted by ODServiceDiscoveryManager: the address and port found, or success=false.
 */
public class ODStreamerDiscoveryResult {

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
        return "ODStreamerDiscoveryResult{" +
                "success=" + success +
                ", serverAddress='" + serverAddress + '\'' +
                ", serverPort=" + serverPort +
                '}';
    }
}
