/*
 * Runs purchase requests against a site's server as queued Android service work. Static starters
 * pack host, port and request parameters into an Intent under a fixed action. onHandleIntent
 * builds a Retrofit client, maps the action to one of four request methods and enqueues the HTTP
 * call. Three requests turn success, HTTP error and network failure alike into an event object
 * posted on the default EventBus, so callers subscribe there instead of waiting on a return value.
 * Cancellation posts nothing and only logs. The action and extra-key constants at the end are the
 * only link between starters and handler.
 */
package com.telvovia.api.service.purchase;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.telvovia.api.data.CancelTransactionResponse;
import com.telvovia.api.data.Purchase;
import com.telvovia.api.data.StartTransactionResponse;
import com.telvovia.api.data.TransactionStatus;
import com.telvovia.api.service.purchase.event.GetPurchasesResponse;
import com.telvovia.api.service.purchase.event.StartTransactionResult;
import com.telvovia.api.service.purchase.event.TransactionStatusResponse;
import com.telvovia.util.OkHttpUtils;

import java.util.List;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PurchaseService extends IntentService {
	/**
	 * Default EventBus; every result event from the callbacks is posted here for subscribers.
	 */
	private EventBus mBus = EventBus.getDefault();
	/**
	 * Checked before each request; while false, onHandleIntent builds the client from that
	 * intent's host and port.
	 */
	private boolean mIsConfigured = false;
	/**
	 * Retrofit proxy built by configure; it must exist before any do method runs.
	 */
	private PurchaseRestService mService;

	public PurchaseService() {
		// Names the worker thread that IntentService creates.
		super("PurchasingService");
	}

	/**
	 * Queues a purchase-list request. Host and port go with every intent because the handler may
	 * need them to build the client.
	 */
	public static void startGetPurchases(final Context context, String siteId,  String deviceId,
										 String host, int port) {

		Intent intent = new Intent(context, PurchaseService.class);
		intent.putExtra(EXTRA_HOST, host);
		intent.putExtra(EXTRA_PORT, port);

		intent.putExtra(SITE_ID_EXTRA, siteId);
		intent.putExtra(DEVICE_ID_EXTRA, deviceId);
		intent.setAction(GET_PURCHASES_ACTION);

		context.startService(intent);

	}

	/**
	 * Queues a status request. A null gatewayId makes the handler use the status endpoint without
	 * the gateway query parameter.
	 */
	public static void startGetTransactionStatusWithToken(final Context context,
														  String siteId,  String transactionId,
														  String deviceId, String gatewayId,
														  String host, int port) {

		Intent intent = new Intent(context, PurchaseService.class);
		intent.putExtra(EXTRA_HOST, host);
		intent.putExtra(EXTRA_PORT, port);

		intent.putExtra(SITE_ID_EXTRA, siteId);
		intent.putExtra(TRANSACTION_ID_EXTRA, transactionId);
		intent.putExtra(DEVICE_ID_EXTRA, deviceId);
		intent.putExtra(GATEWAY_ID_EXTRA, gatewayId);
		intent.setAction(GET_TRANSACTION_ACTION);

		context.startService(intent);

	}

	/**
	 * Queues a purchase start. itemId travels under ITEM_ID_EXTRA and becomes the form field id in
	 * the HTTP body.
	 */
	public static void startBeginTransaction(final Context context, String siteId, String purchaseType, String itemId, String duration, String deviceId, String host, int port) {
		Intent intent = new Intent(context, PurchaseService.class);
		intent.putExtra(EXTRA_HOST, host);
		intent.putExtra(EXTRA_PORT, port);

		intent.putExtra(SITE_ID_EXTRA, siteId);
		intent.putExtra(PURCHASE_TYPE_EXTRA, purchaseType);
		intent.putExtra(ITEM_ID_EXTRA, itemId);
		intent.putExtra(DURATION_EXTRA, duration);

		intent.putExtra(DEVICE_ID_EXTRA, deviceId);

		intent.setAction(START_TRANSACTION_ACTION);
		context.startService(intent);

	}


	/**
	 * Queues a cancellation. Unlike the other starters, its result is only logged and never posted
	 * as an event.
	 */
	public static void cancelTransaction(final Context context, String siteId, String transactionId, String deviceId, String host, int port) {
		Intent intent = new Intent(context, PurchaseService.class);
		intent.putExtra(EXTRA_HOST, host);
		intent.putExtra(EXTRA_PORT, port);
		intent.putExtra(SITE_ID_EXTRA, siteId);
		intent.putExtra(TRANSACTION_ID_EXTRA, transactionId);
		intent.putExtra(DEVICE_ID_EXTRA, deviceId);

		intent.setAction(CANCEL_TRANSACTION_ACTION);
		context.startService(intent);
	}


	private void configure(String host, int port) {

		OkHttpClient client = OkHttpUtils.createClient(this, host);
		StringBuilder url = new StringBuilder();
		url.append(port==443?"https://":"http://").append(host).append(":").append(port).append("/");


		Retrofit.Builder builder = new Retrofit.Builder();
		builder.client(client);
		builder.baseUrl(url.toString());
		// The Gson converter parses successful JSON bodies into the data classes; error bodies
		// stay raw.
		builder.addConverterFactory(GsonConverterFactory.create());

		Retrofit retrofit = builder.build();
		mService = retrofit.create(PurchaseRestService.class);

	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. A missing port extra defaults
	 * to 80. The action is first mapped to a local request code. An action matching none of the
	 * four constants leaves the code at -1, which the default branch ignores. The do methods only
	 * enqueue their calls, so this method returns before any HTTP response arrives.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if(!mIsConfigured) {
			configure(intent.getStringExtra(EXTRA_HOST), intent.getIntExtra(EXTRA_PORT, 80));
		}

		String action = intent.getAction();

		final int GET_PURCHASES = 0, GET_STATUS = 1, BEGIN_TRANSACTION = 2, CANCEL_TRANSACTION = 3;
		int request = -1;

		// Map the action string to the request it stands for
		switch(action) {
			case GET_PURCHASES_ACTION : request = GET_PURCHASES; break;
			case START_TRANSACTION_ACTION : request = BEGIN_TRANSACTION; break;
			case CANCEL_TRANSACTION_ACTION: request = CANCEL_TRANSACTION; break;
			case GET_TRANSACTION_ACTION: request = GET_STATUS; break;
		}

		// Do the request
		switch(request) {
			case GET_PURCHASES: doGetPurchases(intent.getExtras()); break;
			case GET_STATUS:  doGetTransactionStatus(intent.getExtras()); break;
			case BEGIN_TRANSACTION: doStartTransaction(intent.getExtras()); break;
			case CANCEL_TRANSACTION: doCancelTransaction(intent.getExtras()); break;
			default: break;
		}

	}


	/**
	 * Fetches the purchases of one device on one site and posts a GetPurchasesResponse in each
	 * callback. Success gives the parsed list with 200 and OK. An error status gives the HTTP code
	 * and message. A failed call gives -1 with the exception message.
	 */
	private void doGetPurchases(Bundle extras) {
		Log.d("PurchaseService", "doGetPurchases() called with: " + "extras = [" + extras + "]");
		String siteId = extras.getString(SITE_ID_EXTRA);
		String deviceId = extras.getString(DEVICE_ID_EXTRA);

		Call<List<Purchase>> call = mService.getPurchases(siteId, deviceId );
		call.enqueue(new Callback<List<Purchase>>() {
			@Override
			public void onResponse(Call<List<Purchase>> call, Response<List<Purchase>> response) {
				Log.d("PurchaseService", "onResponse: GetPurchases");

				GetPurchasesResponse r = null;

				if(response.isSuccessful()) {
					r = new GetPurchasesResponse(response.body());
				} else {
					r = new GetPurchasesResponse(response.code(), response.message());
				}

				mBus.post(r);
			}

			@Override
			public void onFailure(Call<List<Purchase>> call, Throwable t) {
				Log.d("PurchaseService", "onFailure: GetPurchases");

				GetPurchasesResponse r = new GetPurchasesResponse(-1, t.getMessage());
				mBus.post(r);
			}
		});

	}

	/**
	 * Polls one transaction and posts a TransactionStatusResponse, with the same success,
	 * HTTP-error and -1 failure shapes as the purchase list.
	 */
	private void doGetTransactionStatus(Bundle extras) {
		Log.d("PurchaseService", "doGetTransactionStatus() called with: " + "extras = [" + extras + "]");
		String siteId = extras.getString(SITE_ID_EXTRA);
		String deviceId = extras.getString(DEVICE_ID_EXTRA);
		String transactionId = extras.getString(TRANSACTION_ID_EXTRA);
		String gatewayId = extras.getString(GATEWAY_ID_EXTRA);


		Call<TransactionStatus> call;

		// A null gateway id selects the plain status endpoint; any other value is sent as
		// gatewayTransactionId.
		if(gatewayId == null) {
			call = mService.getTransactionStatus(siteId,transactionId,deviceId);
		} else {
			call = mService.getTransactionStatusWithToken(siteId,transactionId,deviceId,gatewayId);
		}

		call.enqueue(new Callback<TransactionStatus>() {
			@Override
			public void onResponse(Call<TransactionStatus> call, Response<TransactionStatus> response) {
				TransactionStatusResponse result = null;

				if(response.isSuccessful()) {
					 result = new TransactionStatusResponse(response.body());
				} else {
					result = new TransactionStatusResponse(response.code(), response.message());
				}

				mBus.post(result);
			}

			@Override
			public void onFailure(Call<TransactionStatus> call, Throwable t) {
				mBus.post(new TransactionStatusResponse(-1, t.getMessage()));
			}
		});

	}

	/**
	 * Starts a purchase and posts a StartTransactionResult. Unlike the other handlers, it parses
	 * an error body as JSON into a StartTransactionResponse, so subscribers can read the server's
	 * error details. For example, a 4xx status with a JSON body yields code, message and the
	 * parsed object. A body that fails to parse leaves the object null.
	 */
	private void doStartTransaction(Bundle extras) {
		Log.d("PurchaseService", "doStartTransaction() called with: " + "extras = [" + extras + "]");
		String siteId = extras.getString(SITE_ID_EXTRA);
		String deviceId = extras.getString(DEVICE_ID_EXTRA);
		String purchaseType = extras.getString(PURCHASE_TYPE_EXTRA);
		String itemId = extras.getString(ITEM_ID_EXTRA);
		String duration = extras.getString(DURATION_EXTRA);

		Call<StartTransactionResponse> call = mService.startTransaction(siteId,purchaseType,itemId,duration,deviceId);


		call.enqueue(new Callback<StartTransactionResponse>() {

			@Override
			public void onResponse(Call<StartTransactionResponse> call, Response<StartTransactionResponse> response) {
				Log.d("PurchaseService", "onResponse: startTransaction");

				StartTransactionResult result = null;

				if(response.isSuccessful()) {

					result = new StartTransactionResult( response.body() );

				} else if(response.errorBody() != null) {

					// A separate Gson reads the raw error body, because Retrofit's converter
					// handles only successful responses.
					Gson gson = new GsonBuilder().create();
					StartTransactionResponse r = null;
					try {
						r = gson.fromJson( response.errorBody().charStream(), StartTransactionResponse.class);
					} catch (JsonParseException e) {
						// Not JSON, such as an HTML error page: no details, the response stays null.
					}
					result = new StartTransactionResult(response.code(), response.message(), r);

				} else {
					// With no error body, the result carries only the code and message.
					result = new StartTransactionResult(response.code(), response.message(), null);
				}

				mBus.post(result);
			}

			@Override
			public void onFailure(Call<StartTransactionResponse> call, Throwable t) {
				Log.d("PurchaseService", "onFailure: startTransaction");
				// -1 marks a call that produced no usable response; the exception message becomes
				// the event message.
				mBus.post(new StartTransactionResult(-1, t.getMessage(),null));
			}

		});

	}

	/**
	 * Asks the server to cancel a transaction and only logs the outcome. Success needs a non-null
	 * body whose isSuccess is true. Anything else, including an HTTP error with a null body, logs
	 * a failure. transactionId is final so the anonymous callback can capture it for the log
	 * lines.
	 */
	private void doCancelTransaction(Bundle extras) {
		Log.d("PurchaseService", "doCancelTransaction() called with: " + "extras = [" + extras + "]");

		String siteId = extras.getString(SITE_ID_EXTRA);
		String deviceId = extras.getString(DEVICE_ID_EXTRA);
		final String transactionId = extras.getString(TRANSACTION_ID_EXTRA);

		Call<CancelTransactionResponse> call = mService.cancelTransaction(siteId,transactionId,deviceId);
		call.enqueue(new Callback<CancelTransactionResponse>() {
			@Override
			public void onResponse(Call<CancelTransactionResponse> call, Response<CancelTransactionResponse> response) {
				CancelTransactionResponse r = response.body();
				Log.d("PurchaseService", "onResponse: cancelTransaction");

				if(r != null && r.isSuccess()) {
					Log.d("PurchaseService", "onResponse: cancelTransaction, Transaction:" + transactionId + " Cancelled");
				} else {
					Log.d("PurchaseService", "onResponse: cancelTransaction, Transaction:" + transactionId + " " + "Cancellation Failed.");
					Log.d("PurchaseService", String.valueOf(r));
				}

			}

			@Override
			public void onFailure(Call<CancelTransactionResponse> call, Throwable t) {
				// The error is logged with its stack trace; no event tells callers that the cancel
				// failed.
				Log.e("PurchaseService", "onFailure: cancelTransaction", t);

			}
		});


	}

	// Actions
	private static final String GET_PURCHASES_ACTION = "GET_PURCHASES_ACTION";
	/**
	 * Set by startGetTransactionStatusWithToken and mapped to the status request in
	 * onHandleIntent.
	 */
	private static final String GET_TRANSACTION_ACTION = "GET_TRANSACTION_ACTION";
	private static final String START_TRANSACTION_ACTION = "START_TRANSACTION_ACTION";
	private static final String CANCEL_TRANSACTION_ACTION = "CANCEL_TRANSACTION_ACTION";
	// Parameters
	private static final String SITE_ID_EXTRA = "SITE_ID";
	/**
	 * Extra keys shared by the starters and the do methods; a key written under one name and read
	 * under another comes back null from the Bundle.
	 */
	private static final String TRANSACTION_ID_EXTRA = "TRANSACTION_ID";
	private static final String DEVICE_ID_EXTRA = "DEVICE_ID";
	private static final String PURCHASE_TYPE_EXTRA = "PURCHASE_TYPE";
	private static final String GATEWAY_ID_EXTRA = "GATEWAY_ID";
	private static final String ITEM_ID_EXTRA = "ITEM_ID_EXTRA";
	private static final String DURATION_EXTRA = "DURATION";
	/**
	 * Host and port are read only by onHandleIntent for client setup, not by the request methods.
	 */
	private static final String EXTRA_HOST = "HOST";
	private static final String EXTRA_PORT = "PORT";
}
