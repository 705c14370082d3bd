/*
 * Keeps active purchases in memory, grouped by type and then by id, and mirrors them in a content
 * provider table at a fixed URI. refresh replaces both the table and the map with a new purchase
 * list. refreshTransactions rebuilds only the map from the table, and deleteAll empties both.
 * isActivePurchase and getPurchases read only the map, so they find nothing until one of the
 * refresh methods has run.
 */
package com.telvovia.api.service.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.telvovia.api.data.Purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.format.ISODateTimeFormat;

class TransactionCache {
    /**
     * The outer key is the purchase type and the inner key is the purchase id, so each id appears
     * at most once per type.
     */
    private Map<String, Map<Integer, Purchase>> mCache = new HashMap<>();

    TransactionCache() {
    }

    void refresh(Context c, List<Purchase> activePurchases) {
        Log.d("TransactionCache", "initialise() called with: c = [" + c + "], activePurchases = [" + activePurchases + "]");
        Uri uri = Uri.parse("content://com.telvovia.od.transactions/transactions");
        // An empty selection deletes every row before the new purchases are written.
        int numDeleted = c.getContentResolver().delete(uri, "", new String[]{});
        mCache.clear();
        for (Purchase p : activePurchases) {
            ContentValues values = new ContentValues();
            values.put("id", p.getId());
            values.put("start", p.getStart());
            values.put("end", p.getEnd());
            values.put("type", p.getType());
            c.getContentResolver().insert(uri, values);
            if (mCache.get(p.getType()) == null) {
                mCache.put(p.getType(), new HashMap<Integer, Purchase>());
            }
            // A repeated type and id leaves the later purchase in the map, though insert is still
            // called for both.
            mCache.get(p.getType()).put(p.id, p);
        }


    }

    boolean isActivePurchase(Context c, String type, int id) {
        Log.d("TransactionCache", "isActivePurchase() called with: c = [" + c + "], type = [" + type + "], id = [" + id + "]");
        if (mCache == null || !mCache.containsKey(type)) {
            return false;
        }
        Purchase p = mCache.get(type).get(id);
        if (p == null) {
            return false;
        }
        // Allow five minutes of slack at both the start and the end
        long startTime = ISODateTimeFormat.dateTimeParser().parseMillis(p.getStart());
        long expiry = ISODateTimeFormat.dateTimeParser().parseMillis(p.getEnd());

        long t = System.currentTimeMillis();
        // The slack is 300000 ms each way. A purchase starting four minutes from now, or one that
        // ended four minutes ago, counts as active, while one that ended six minutes ago doesn't.
        return (startTime <= t + (5 * 60 * 1000)) && (expiry > t - (5 * 60 * 1000));
    }

    Collection<Purchase> getPurchases(Context c, String purchaseType) {
        Log.d("TransactionCache", "getPurchases() called with: c = [" + c + "], purchaseType = [" + purchaseType + "]");
        if (mCache == null || mCache.get(purchaseType) == null) {
            // An unknown type gives an empty list rather than null.
            return Collections.emptyList();

        }
        // A copy of the values, so callers changing the result don't alter the cache.
        ArrayList<Purchase> result = new ArrayList<>(mCache.get(purchaseType).values());

        Log.d("TransactionCache", "getPurchases() returned: " + result);
        return result;
    }

    public void deleteAll(Context context) {
        mCache.clear();
        Uri uri = Uri.parse("content://com.telvovia.od.transactions/transactions");
        context.getContentResolver().delete(uri, "", null);
    }

    public void refreshTransactions(Context context) {
        Uri uri = Uri.parse("content://com.telvovia.od.transactions/transactions");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        mCache.clear();

        // A null or empty cursor leaves the map empty.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Columns are looked up by the same names that refresh writes.
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String start = cursor.getString(cursor.getColumnIndex("start"));
            String end = cursor.getString(cursor.getColumnIndex("end"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            if (mCache.get(type) == null) {
                mCache.put(type, new HashMap<Integer, Purchase>());
            }
            mCache.get(type).put(id, new Purchase(id, type, start, end));
            cursor.moveToNext();
        }
        cursor.close();

    }
}
