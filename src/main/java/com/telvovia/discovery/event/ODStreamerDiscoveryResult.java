package com.telvovia.discovery.event;

/**
 * Posted by ODServiceDiscoveryManager for a streamer.
 */
public class ODStreamerDiscoveryResult extends DiscoveryResult {
}
