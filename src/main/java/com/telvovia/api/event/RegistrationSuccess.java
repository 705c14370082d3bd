package com.telvovia.api.event;

/**
 * Event signalling a successful registration.
 */
public class RegistrationSuccess {
}
