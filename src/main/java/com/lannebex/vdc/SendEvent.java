package com.lannebex.vdc;

import android.content.Context;

/**
 * One numbered monitoring event: id, name, time (dt seconds + dms milliseconds), severity flags,
 * filter group, four data values d0..d3 and four registers r0..r3. It keeps the context and
 * configuration it was made with, so the queue can store and send it.
 */
final class SendEvent {

    /**
     * The filter group of an event; the name is the prefix of its "*_active" and "*_severity"
     * settings.
     */
    enum FilterFlag {
        NONE("none"), SESSION("session"), DATA("data"), QOS("qos"), HEARTBEAT("heartbeat"), CPU("cpu"),
        LOCATION("location"), MEMORY("memory"), NETWORK("network"), APP("app"), DIRECT("direct"),
        IP_ADDRESS("ip_address"), MAC_ADDRESS("mac_address");

        private final String name;

        FilterFlag(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    private final Context context;
    private final Configuration configuration;

    private int eventId;
    private String name;
    private long timestamp;
    private int flags;
    private long flagsAddition;
    private String filterFlag;
    private long dt;
    private long dms;
    private long d0, d1, d2, d3;
    private long r0 = -1, r1 = -1, r2 = Monitor.MediaType.IDLE.getValue(), r3 = -1;
    private boolean assetised;

    SendEvent(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    Context getContext() {
        return context;
    }

    Configuration getConfiguration() {
        return configuration;
    }

    int getEventId() {
        return eventId;
    }

    void setEventId(int eventId) {
        this.eventId = eventId;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The severity id; the addition (128, 129, 130 mark the error timer events) is kept apart.
     */
    int getFlags() {
        return flags;
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    long getFlagsAddition() {
        return flagsAddition;
    }

    void setFlagsAddition(long flagsAddition) {
        this.flagsAddition = flagsAddition;
    }

    String getFilterFlag() {
        return filterFlag;
    }

    void setFilterFlag(String filterFlag) {
        this.filterFlag = filterFlag;
    }

    long getDt() {
        return dt;
    }

    void setDt(long dt) {
        this.dt = dt;
    }

    long getDms() {
        return dms;
    }

    void setDms(long dms) {
        this.dms = dms;
    }

    long getD0() { return d0; }
    long getD1() { return d1; }
    long getD2() { return d2; }
    long getD3() { return d3; }

    void setD0(long d0) { this.d0 = d0; }
    void setD1(long d1) { this.d1 = d1; }
    void setD2(long d2) { this.d2 = d2; }
    void setD3(long d3) { this.d3 = d3; }

    long getR0() { return r0; }
    long getR1() { return r1; }
    long getR2() { return r2; }
    long getR3() { return r3; }

    void setR0(long r0) { this.r0 = r0; }
    void setR1(long r1) { this.r1 = r1; }
    void setR2(long r2) { this.r2 = r2; }
    void setR3(long r3) { this.r3 = r3; }

    boolean isAssetised() {
        return assetised;
    }

    void setAssetised(boolean assetised) {
        this.assetised = assetised;
    }
}
