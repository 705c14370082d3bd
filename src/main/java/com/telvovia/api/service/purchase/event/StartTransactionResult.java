package com.telvovia.api.service.purchase.event;

import com.telvovia.api.data.StartTransactionResponse;

public class StartTransactionResult extends PurchasingEventBase {

	StartTransactionResponse mResponse;

	/**
	 * Failure form. The response holds the parsed error body, or null on network failure or an
	 * empty or non-JSON body.
	 */
	public StartTransactionResult(int status, String message, StartTransactionResponse startTransactionResponse) {
		super(status, message, false);
		mResponse = startTransactionResponse;
	}

	/**
	 * Always reports 200 "OK"; a 201 reply, for example, is still reported as 200.
	 */
	public StartTransactionResult(StartTransactionResponse response) {
		super(200,"OK", true);
		mResponse = response;
	}

	public StartTransactionResponse getResponse() { return mResponse; }
}
