/*
 * Drives TransactionManager the way the purchase service would: a GetPurchasesResponse posted on
 * the default EventBus reaches the manager. The test then checks the manager's canPlay answers and
 * counts the rows in the transactions provider. A second manager built over the same context shows
 * that stored purchases are read back from the provider. A later refresh replaces the stored
 * purchases, and resetAllTransactions removes them. tearDown destroys whichever manager was built
 * last.
 */
package com.telvovia.api.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.telvovia.api.data.Config;
import com.telvovia.api.data.Purchase;
import com.telvovia.api.service.purchase.event.GetPurchasesResponse;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Purchases reach TransactionManager as GetPurchasesResponse; TransactionCache keeps them (with five
 * minutes of slack at both ends) and mirrors them into TransactionProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    /**
     * Content URI queried by storedRows; every row under it is counted.
     */
    private static final Uri TRANSACTIONS = Uri.parse("content://com.telvovia.od.transactions/transactions");
    /**
     * Minimal site configuration parsed from JSON: site id 7, charge mode pms and an empty
     * application list.
     */
    private static final Config CONFIG = new Gson().fromJson(
            "{\"id\":7,\"billingModel\":{\"chargeMode\":\"pms\"},\"applications\":[]}", Config.class);

    private final Context context = RuntimeEnvironment.getApplication();
    private TransactionManager manager;

    @After
    public void tearDown() {
        manager.destroy();
    }

    /**
     * Builds a purchase whose window is given in minutes relative to now. For example, (2, 3, 60)
     * starts three minutes from now and ends sixty minutes from now. Both ends are passed as
     * DateTime strings.
     */
    private static Purchase purchase(int id, int startMinutes, int endMinutes) {
        DateTime now = DateTime.now();
        return new Purchase(id, "asset", now.plusMinutes(startMinutes).toString(), now.plusMinutes(endMinutes).toString());
    }

    /**
     * Counts all rows in the provider; try-with-resources closes the cursor on each call.
     */
    private int storedRows() {
        try (Cursor cursor = context.getContentResolver().query(TRANSACTIONS, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void purchasesAreKeptInTheProviderAndPlayableInTheirWindow() {
        manager = new TransactionManager(context, CONFIG, "dev-1", "localhost", 80);
        // The assertions follow directly, so the manager must have taken the list in by the time
        // post returns.
        EventBus.getDefault().post(new GetPurchasesResponse(Arrays.asList(
                purchase(1, -60, 60),     // running
                purchase(2, 3, 60),       // starts within five minutes
                purchase(3, -60, -3),     // ended less than five minutes ago
                purchase(4, -60, -10),    // ended
                purchase(5, 10, 60))));   // not started yet

        // Five minutes of slack at each end decides these answers. Id 2 starts in 3 minutes and id
        // 3 ended 3 minutes ago, so both are inside. Id 4 ended 10 minutes ago and id 5 starts in
        // 10, so both are outside. Id 6 was never bought.
        assertTrue(manager.canPlay(context, 1));
        assertTrue(manager.canPlay(context, 2));
        assertTrue(manager.canPlay(context, 3));
        assertFalse(manager.canPlay(context, 4));
        assertFalse(manager.canPlay(context, 5));
        assertFalse(manager.canPlay(context, 6));
        // All five purchases are stored, including the ones that cannot be played now.
        assertEquals(5, storedRows());

        // a new manager (next start) reads them back from the provider
        manager.destroy();
        manager = new TransactionManager(context, CONFIG, "dev-1", "localhost", 80);
        assertTrue(manager.canPlay(context, 1));
        assertFalse(manager.canPlay(context, 4));

        // a refresh replaces them all; a reset removes them
        EventBus.getDefault().post(new GetPurchasesResponse(Arrays.asList(purchase(9, -1, 60))));
        // Only one row is left, so the earlier five were deleted rather than merged with the new
        // list.
        assertEquals(1, storedRows());
        assertFalse(manager.canPlay(context, 1));
        manager.resetAllTransactions();
        assertEquals(0, storedRows());
        // After the reset, even the purchase stored last can no longer be played.
        assertFalse(manager.canPlay(context, 9));
    }
}
