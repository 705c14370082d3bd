/*
 * Purchase-list event. The list constructor fixes 200, OK and success; the failure constructor
 * keeps code and message and leaves the list null.
 */
package com.telvovia.api.service.purchase.event;

import com.telvovia.api.data.Purchase;

import java.util.List;

public class GetPurchasesResponse extends PurchasingEventBase {

	private List<Purchase> mPurchases;

	public GetPurchasesResponse(int statusCode, String message) {
		super(statusCode,message,false);
	}

	public GetPurchasesResponse(List<Purchase> purchases) {
		super(200,"OK",true);
		mPurchases = purchases;
	}

	public List<Purchase> getPurchases() { return mPurchases; }
}
