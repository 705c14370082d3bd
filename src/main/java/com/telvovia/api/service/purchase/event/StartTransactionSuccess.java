/*
 * Immutable record of a started purchase: an HTML body, an integer transaction id and a
 * payment-gateway name. All three are set once in the constructor and exposed through getters.
 * toString includes the full HTML body, so its output can be long.
 */
package com.telvovia.api.service.purchase.event;

public class StartTransactionSuccess {
	private final String mHtml;
	private final int mtransactionId;
	private final String paymentGateway;


	public StartTransactionSuccess(String htmlBody, int transactionId, String paymentGateway) {
		this.mHtml = htmlBody;
		this.mtransactionId = transactionId;
		this.paymentGateway = paymentGateway;
	}

	public int getTransactionId() {
		return mtransactionId;
	}
	public String getBodyHtml() {
		return mHtml;
	}
	public String getPaymentGateway() { return paymentGateway; }


	@Override
	public String toString() {
		return "StartTransactionSuccess{" +
				"bodyHtml='" + getBodyHtml() + '\'' +
				", mHtml='" + mHtml + '\'' +
				", mtransactionId=" + mtransactionId +
				", paymentGateway='" + paymentGateway + '\'' +
				'}';
	}
}
