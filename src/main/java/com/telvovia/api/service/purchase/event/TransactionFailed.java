package com.telvovia.api.service.purchase.event;

import com.telvovia.api.data.TransactionStatus;

/**
 * A status request that failed, or a transaction that did not succeed. The status may be null.
 */
public class TransactionFailed {
	private final int mResponseCode;
	private final String mResponseString;
	private final TransactionStatus mStatus;

	public TransactionFailed(int responseCode, String responseString, TransactionStatus status) {
		mResponseCode = responseCode;
		mResponseString = responseString;
		mStatus = status;
	}

	@Override
	public String toString() {
		return "TransactionFailed{" +
				"responseCode=" + mResponseCode +
				", responseString='" + mResponseString + '\'' +
				", status=" + mStatus +
				'}';
	}
}
