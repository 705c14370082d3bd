/*
 * Wraps one TransactionStatus for subscribers, with a package-visible field and a getter.
 */
package com.telvovia.api.service.purchase.event;

import com.telvovia.api.data.TransactionStatus;

public class TransactionSucceeded {
	TransactionStatus status;

	public TransactionSucceeded(TransactionStatus status) {
		this.status = status;
	}

	public TransactionStatus getStatus() { return status; }
}
