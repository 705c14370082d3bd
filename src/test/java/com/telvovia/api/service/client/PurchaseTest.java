/*
 * Tests TransactionManager and PurchaseService against the rule's site server. A purchase is
 * started and finalised with a token while still pending, approved on the server and finalised
 * again, after which play rights are checked. The start and finalise helpers clear the event log
 * first, so each await sees only events posted after the call. The last test points
 * PurchaseService at a local HttpServer that answers 502 with an HTML page.
 */
package com.telvovia.api.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.telvovia.api.data.purchase.Payment;
import com.telvovia.api.data.purchase.PaymentKt;
import com.telvovia.api.data.purchase.Transaction;
import com.telvovia.api.service.purchase.PurchaseService;
import com.telvovia.api.service.purchase.event.GetPurchasesResponse;
import com.telvovia.api.service.purchase.event.StartTransactionFailure;
import com.telvovia.api.service.purchase.event.StartTransactionSuccess;
import com.telvovia.api.service.purchase.event.TransactionManagerStatus;
import com.telvovia.api.service.purchase.event.TransactionStatusResponse;
import com.telvovia.api.service.purchase.event.TransactionSucceeded;
import com.telvovia.testutil.EventLog;
import com.telvovia.testutil.ServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import odserver.OdServer;

/** TransactionManager with PurchaseService against the site server (the gateway approves on the server). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private TransactionManager manager;
    private EventLog events;
    private OdServer server;

    @Before
    public void register() {
        // Each test registers dev-101 afresh and takes the transaction manager from the registered
        // manager.
        manager = rule.registerApp("dev-101").getTransactionManager();
        events = rule.events();
        server = rule.server();
    }

    /** Starts a purchase as BillingManager does (item id, then type) and returns its transaction id. */
    private int start(String itemId, String type) {
        events.clear();
        manager.createTransaction(context, itemId, type);
        return events.await(StartTransactionSuccess.class).getTransactionId();
    }

    /** Asks for the transaction's status, as BillingManager does after payment, until the purchases are reloaded. */
    private void finalise(int transactionId) {
        events.clear();
        manager.finalisePurchase(context, String.valueOf(transactionId), "token-" + transactionId);
        events.await(TransactionSucceeded.class);
        events.await(TransactionManagerStatus.class);
    }

    @Test
    public void buysAnAsset() {
        assertFalse(manager.canPlay(context, 101));

        int transaction = start("101", "asset");
        manager.finalisePurchase(context, String.valueOf(transaction), "token-1");
        // Finalising before approval only reports the transaction as pending.
        assertEquals("pending", events.await(TransactionStatusResponse.class).getTransactionStatus().status);
        // The finalise token is recorded on the server as the gateway transaction id.
        assertEquals("token-1", server.gatewayTransactionId(transaction));
        assertFalse(manager.canPlay(context, 101));

        // approveTransaction returns true when the server accepts the approval.
        assertTrue(server.approveTransaction(transaction));
        finalise(transaction);
        assertTrue(manager.canPlay(context, 101));
        // The purchase grants only the asset bought.
        assertFalse(manager.canPlay(context, 102));
    }

    @Test
    public void channelGroupsPayWallAndCancel() {
        // Before any purchase the pay wall is active and channel group 2 cannot be played.
        assertTrue(manager.isPayWallActive(context));
        assertFalse(manager.canPlayTvChannelGroup(context, 2));

        int sports = start("2", "tv_chan_group");
        int pass = start("1", "paywall");
        server.approveTransaction(sports);
        server.approveTransaction(pass);
        finalise(pass);
        // Only the pass is finalised, yet the reloaded purchases include both approved
        // transactions.
        assertEquals(2, events.await(GetPurchasesResponse.class).getPurchases().size());
        assertTrue(manager.canPlayTvChannelGroup(context, 2));
        // Group 1 was not bought, so it stays locked.
        assertFalse(manager.canPlayTvChannelGroup(context, 1));
        assertFalse(manager.isPayWallActive(context));

        int cancelled = start("102", "asset");
        manager.cancelPurchase(context, String.valueOf(cancelled));
        // The cancellation is asynchronous, so the test waits until the server shows the status.
        events.until(() -> "cancelled".equals(server.transactionStatus(cancelled)), "the cancellation");
        assertFalse(server.approveTransaction(cancelled));
        events.clear();
        // Finalising the cancelled transaction, with no token, still returns a status response.
        manager.finalisePurchase(context, String.valueOf(cancelled), null);
        Payment payment = new Payment();
        payment.getTransaction().setStatus(Transaction.Status.WAITING);
        // Updating a WAITING payment from that response marks it FAILED.
        PaymentKt.update(payment, events.await(TransactionStatusResponse.class));
        assertEquals(Transaction.Status.FAILED, payment.getTransaction().getStatus());

        events.clear();
        manager.createTransaction(context, "103", "asset"); // a free asset is not sold
        assertEquals(400, events.await(StartTransactionFailure.class).getStatusCode());
    }

    @Test
    public void errorPageInsteadOfJsonIsAFailure() throws IOException {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The body length is sent up front, matching the page bytes written below.
            exchange.sendResponseHeaders(502, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        proxy.start();
        try {
            events.clear();
            // PurchaseService is called directly with the local server's port in place of the site
            // server.
            PurchaseService.startBeginTransaction(context, "7", "asset", "101", "", "dev-101", "localhost", proxy.getAddress().getPort());
            assertEquals(502, events.await(StartTransactionFailure.class).getStatusCode());
        } finally {
            // Stopping in finally frees the port even when the assert fails.
            proxy.stop(0);
        }
    }
}
