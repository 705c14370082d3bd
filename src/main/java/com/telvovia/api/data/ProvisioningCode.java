package com.telvovia.api.data;

/**
 * Response of api/od/device/{id}/provision. Nothing in the client reads its contents.
 */
public class ProvisioningCode {
}
