package com.telvovia.discovery.event;

/**
 * Posted by ODServiceDiscoveryManager for the on-demand server.
 */
public class ODServerDiscoveryResult extends DiscoveryResult {
}
