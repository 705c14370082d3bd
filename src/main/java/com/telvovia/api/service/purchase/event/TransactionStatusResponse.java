/*
 * Status-poll event. The success constructor stores the TransactionStatus with 200 and OK; the
 * failure constructor keeps code and message and sets the status to null.
 */
package com.telvovia.api.service.purchase.event;

import com.telvovia.api.data.TransactionStatus;

public class TransactionStatusResponse  extends PurchasingEventBase{
	private final TransactionStatus mStatus;

	public TransactionStatusResponse(int statusCode, String message) {
		super(statusCode, message,false);

		mStatus = null;
	}

	public TransactionStatusResponse(TransactionStatus status) {
		super(200,"OK", true);
		mStatus = status;
	}

	public TransactionStatus getTransactionStatus() { return mStatus; }
}
