/*
 * Carries a single message text and has no accessors of its own.
 */
package com.telvovia.api.data;

public class VersionsResponse {
    String message;
}
