package com.lannebex.vdc;

/**
 * Settings decided while the agent runs.
 */
final class DynamicConfiguration {
    /**
     * True when the stored privacy key is the agent's built-in one (or none was stored): the
     * device id then identifies the device instead of a provisioned IUID.
     */
    static boolean LEGACY_VRT_SERVER_FLAG = false;

    private DynamicConfiguration() {}
}
