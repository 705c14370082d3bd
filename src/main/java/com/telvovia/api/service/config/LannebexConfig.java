/*
 * Read-only holder for where the OTT server is. It has no setters or constructors, so host stays
 * null and port stays 0 unless they are filled from outside this code.
 */
package com.telvovia.api.service.config;

/**
 * The site config's "lannebex" object: where the DRM (OTT) server is.
 */
public class LannebexConfig {

    private Ott ott;

    public Ott getOtt() {
        return ott;
    }

    @Override
    public String toString() {
        return "LannebexConfig{" +
                "ott=" + ott +
                '}';
    }

    /**
     * Static, so it exists without an outer instance; its toString is nested inside the outer
     * one's.
     */
    public static class Ott {
        private String host;
        private int port;

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        @Override
        public String toString() {
            return "Ott{" +
                    "host='" + host + '\'' +
                    ", port=" + port +
                    '}';
        }
    }
}
