/*
 * Holds serializable advertising settings: an enabled flag, host and format strings, three roll
 * counts, a seconds value, and free-form string metadata. The constructor sets every field at
 * once, and the setters change them one at a time. toString prints all eight fields, with the
 * metadata shown through the map's own toString.
 */
package com.telvovia.api.data;

import java.io.Serializable;
import java.util.Map;

public class Advertising implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized data readable after compatible class edits, and
     * changing it makes older data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 973698176541325841L;

    private boolean enabled;
    private String host;
    private String format;
    private int moviePreRollCount;
    private int moviePostRollCount;
    private int trailerPreRollCount;
    private int skipAfterSeconds;
    /**
     * The map reference is stored and returned as given, so outside edits to it show through here.
     * It must itself be serializable, or serializing this object throws NotSerializableException.
     */
    private Map<String, String> metadata;

    /**
     * Arguments follow field order. Declaring this constructor removes the implicit no-arg one, so
     * every instance is built with all eight values.
     */
    public Advertising(boolean enabled, String host, String format, int moviePreRollCount, int moviePostRollCount, int trailerPreRollCount, int skipAfterSeconds, Map<String, String> metadata) {
        this.enabled = enabled;
        this.host = host;
        this.format = format;
        this.moviePreRollCount = moviePreRollCount;
        this.moviePostRollCount = moviePostRollCount;
        this.trailerPreRollCount = trailerPreRollCount;
        this.skipAfterSeconds = skipAfterSeconds;
        this.metadata = metadata;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * The three roll counts and skipAfterSeconds are plain ints that are never range-checked, so
     * zero or negative values pass through unchanged.
     */
    public int getMoviePreRollCount() {
        return moviePreRollCount;
    }

    public void setMoviePreRollCount(int moviePreRollCount) {
        this.moviePreRollCount = moviePreRollCount;
    }

    public int getMoviePostRollCount() {
        return moviePostRollCount;
    }

    public void setMoviePostRollCount(int moviePostRollCount) {
        this.moviePostRollCount = moviePostRollCount;
    }

    public int getTrailerPreRollCount() {
        return trailerPreRollCount;
    }

    public void setTrailerPreRollCount(int trailerPreRollCount) {
        this.trailerPreRollCount = trailerPreRollCount;
    }

    public int getSkipAfterSeconds() {
        return skipAfterSeconds;
    }

    public void setSkipAfterSeconds(int skipAfterSeconds) {
        this.skipAfterSeconds = skipAfterSeconds;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        return "Advertising{" +
                "enabled=" + enabled +
                ", host=" + host +
                ", format=" + format +
                ", moviePreRollCount=" + moviePreRollCount +
                ", moviePostRollCount=" + moviePostRollCount +
                ", trailerPreRollCount=" + trailerPreRollCount +
                ", skipAfterSeconds=" + skipAfterSeconds +
                ", metadata=" + metadata +
                '}';
    }

}
