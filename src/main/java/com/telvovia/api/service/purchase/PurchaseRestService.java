/*
 * Declares the Retrofit HTTP endpoints for site purchases: starting a typed purchase, listing a
 * device's purchases, polling a transaction's status with or without a gateway transaction id, and
 * cancelling a transaction. Each method returns a Call that the caller executes or enqueues.
 */
package com.telvovia.api.service.purchase;

import com.telvovia.api.data.CancelTransactionResponse;
import com.telvovia.api.data.Purchase;
import com.telvovia.api.data.StartTransactionResponse;
import com.telvovia.api.data.TransactionStatus;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PurchaseRestService {


	/**
	 * Sends id, duration and deviceId as form-encoded body fields; siteId and the purchase type
	 * fill the path.
	 */
	@FormUrlEncoded
	@POST("/api/site/{id}/purchase/{type}/start")
	Call<StartTransactionResponse> startTransaction(@Path("id") String siteId,
												 @Path("type") String purcahseType,
													 @Field("id") String purchaseId,
												 	@Field("duration") String duration,
													@Field("deviceId") String deviceId);



	@GET("/api/site/{id}/purchase/{deviceId}/purchases")
	Call<List<Purchase>> getPurchases(@Path("id") String siteId,
												@Path("deviceId") String deviceId);



	@GET("/api/site/{id}/purchase/{transactionId}/status")
	Call<TransactionStatus> getTransactionStatus(@Path("id") String id, @Path("transactionId") String transactionId, @Query("deviceId") String deviceId);

	/**
	 * Uses the same endpoint as the plain status call, with gatewayTransactionId added as a second
	 * query parameter.
	 */
	@GET("/api/site/{id}/purchase/{transactionId}/status")
	Call<TransactionStatus> getTransactionStatusWithToken(@Path("id") String id, @Path("transactionId") String transactionId, @Query("deviceId") String deviceId, @Query("gatewayTransactionId") String gatewayTransactionId);



	@FormUrlEncoded
	@POST("/api/site/{id}/purchase/{transactionId}/cancel")
	Call<CancelTransactionResponse> cancelTransaction(@Path("id") String id, @Path("transactionId") String transactionId, @Field("deviceId") String deviceId);
}
