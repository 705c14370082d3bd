package com.telvovia.api.event;

/**
 * Event signalling that the OD service is ready.
 */
public class ODServiceReady {
}
