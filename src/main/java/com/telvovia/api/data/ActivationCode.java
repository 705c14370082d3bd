/*
 * Gives activation codes their own ProvisioningCode type, adding no members.
 */
package com.telvovia.api.data;

public class ActivationCode extends ProvisioningCode {
}
