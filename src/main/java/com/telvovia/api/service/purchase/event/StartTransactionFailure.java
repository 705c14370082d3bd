/*
 * Holds the reason, message and status code of a failed purchase start as plain values. The
 * constructor takes reason first, then message, then code, so callers must not swap the two
 * strings.
 */
package com.telvovia.api.service.purchase.event;

public class StartTransactionFailure {
	String Message;
	int statusCode;
	String reason;

	public StartTransactionFailure(String reason, String message, int statusCode) {
		Message = message;
		this.statusCode = statusCode;
		this.reason = reason;
	}

	public String getMessage() { return Message; }
	public int getStatusCode() { return statusCode; }
	public String getReason() { return reason; }

	@Override
	public String toString() {
		return "StartTransactionFailure{" +
				"statusCode=" + statusCode +
				", Message='" + Message + '\'' +
				", reason='" + reason + '\'' +
				", message='" + getMessage() + '\'' +
				'}';
	}
}
