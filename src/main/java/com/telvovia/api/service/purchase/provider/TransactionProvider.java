/*
 * Exposes the Purchase rows stored through TransactionDatabaseHelper as a content provider. insert
 * writes a row from ContentValues, query returns all rows or one row by id as a MatrixCursor with
 * the four names in columns, and delete empties the table. The static helper is created in
 * onCreate, which the framework runs before the other calls, and every operation goes through its
 * cached DAO. update is not supported.
 */
package com.telvovia.api.service.purchase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.telvovia.api.data.Purchase;

import java.sql.SQLException;
import java.util.List;

public class TransactionProvider extends ContentProvider {
    /**
     * Code 1 matches the collection path and code 2 matches it followed by one numeric segment,
     * since # accepts only digits; getType and query switch on these codes.
     */
    private static final UriMatcher sUriMatcher;
    private static TransactionDatabaseHelper dbHelper;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.telvovia.od.transactions", "transactions", 1);
        sUriMatcher.addURI("com.telvovia.od.transactions", "transactions/#", 2);
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        try {
            // The uri and selection are not used: a delete builder with no conditions removes
            // every row and returns how many went, and 0 is returned if the delete throws.
            return dbHelper.getDao().deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        Log.d("TransactionProvider", "getType: ");

        switch (sUriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd/com.telvovia.provider.transactions";
            case 2:
                return "vnd.android.cursor.item/vnd/com.telvovia.provider.transaction";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri.toString());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Log.d("TransactionProvider", "insert() called with: uri = [" + uri + "], values = [" + contentValues + "]");
        // getAsInteger gives an Integer that is unboxed here, so the values must carry an id.
        int id = contentValues.getAsInteger("id");
        String start = contentValues.getAsString("start");
        String end = contentValues.getAsString("end");
        String type = contentValues.getAsString("type");
        // The constructor takes type before start and end, which differs from the cursor column
        // order.
        Purchase purchase = new Purchase(id, type, start, end);
        // createOrUpdate replaces a row whose id already exists instead of adding another, so a
        // repeated insert with the same id acts as an update.
        dbHelper.getDao().createOrUpdate(purchase);
        // The incoming uri is handed back as it is, not a uri for the new row.
        return uri;
    }

    @Override
    public boolean onCreate() {
        Log.d("TransactionProvider", "onCreate() called");
        dbHelper = new TransactionDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d("TransactionProvider", "query() called with: uri = [" + uri + "], projection = [" + projection + "], selection = [" + selection + "], selectionArgs = [" + selectionArgs + "], sortOrder = [" + sortOrder + "]");
        // The capacity of 1 only sizes the first buffer and grows as rows are added. Projection,
        // selection and sort order are ignored, so callers always get all four columns.
        MatrixCursor cursor = new MatrixCursor(columns, 1);

        switch (sUriMatcher.match(uri)) {
            case 1:
                getTransactions(cursor);
                break;
            case 2:
                // The last segment matched #, so parseInt receives only digits; for example
                // transactions/42 looks up id 42.
                getTransaction(cursor, uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private Cursor getTransaction(MatrixCursor cursor, String id) {
        Log.d("TransactionProvider", "getTransaction() called with: cursor = [" + cursor + "], id = [" + id + "]");
        Purchase purchase = dbHelper.getDao().queryForId(Integer.parseInt(id));
        // An unknown id leaves the cursor empty instead of returning null.
        if (purchase != null) {
            cursor.addRow(new Object[]{purchase.getId(), purchase.getStart(), purchase.getEnd(), purchase.getType()});
        }
        return cursor;
    }

    private Cursor getTransactions(MatrixCursor cursor) {
        Log.d("TransactionProvider", "getTransactions() called with: cursor = [" + cursor + "]");
        List<Purchase> list = dbHelper.getDao().queryForAll();
        if (list != null) {
            for (Purchase purchase : list) {
                // Each row's values follow the order of columns: id, start, end, type.
                cursor.addRow(new Object[]{purchase.getId(), purchase.getStart(), purchase.getEnd(), purchase.getType()});
            }
        }
        return cursor;
    }

    public static final String[] columns = {"id", "start", "end", "type"};
}
