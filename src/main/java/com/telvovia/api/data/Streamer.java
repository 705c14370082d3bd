package com.telvovia.api.data;

/**
 * A streaming server (config "streamer" list, or found by discovery).
 */
public class Streamer {

    private String host;
    private int port;

    /**
     * The playback URL for a path on the given streamer, built like the REST base URLs: https on
     * port 443, http otherwise. Without a streamer the path is returned as it is.
     */
    public static String toURL(Streamer streamer, String path) {
        if (streamer == null || path == null) {
            return path;
        }
        String relative = path.startsWith("/") ? path.substring(1) : path;
        return (streamer.port == 443 ? "https://" : "http://") + streamer.host + ":" + streamer.port + "/" + relative;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return "Streamer{" +
                "host='" + host + '\'' +
                ", port=" + port +
                '}';
    }
}
