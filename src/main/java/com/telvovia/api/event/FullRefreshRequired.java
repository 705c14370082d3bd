package com.telvovia.api.event;

/**
 * Event indicating that a full refresh of data has been requested.
 */
public class FullRefreshRequired {
}
