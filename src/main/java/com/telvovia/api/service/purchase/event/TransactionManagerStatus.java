/*
 * Event wrapping one public, mutable readiness flag set at construction.
 */
package com.telvovia.api.service.purchase.event;

public class TransactionManagerStatus {
	public boolean ready;
	public TransactionManagerStatus(boolean status) {
		this.ready = status;
	}

}
