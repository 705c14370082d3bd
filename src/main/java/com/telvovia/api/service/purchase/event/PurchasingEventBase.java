package com.telvovia.api.service.purchase.event;

/**
 * Common part of the purchase service's replies: the HTTP status (-1 for a network failure), its
 * message, and whether the request succeeded.
 */
public class PurchasingEventBase {

	private final int mResponseCode;
	private final String mResponseString;
	private final boolean mSuccess;

	public PurchasingEventBase(int statusCode, String message, boolean success) {
		mResponseCode = statusCode;
		mResponseString = message;
		mSuccess = success;
	}

	public boolean isSuccess() { return mSuccess; }
	public int getResponseCode() { return mResponseCode; }
	public String getResponseString() { return mResponseString; }

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" +
				"responseCode=" + mResponseCode +
				", responseString='" + mResponseString + '\'' +
				", success=" + mSuccess +
				'}';
	}
}
