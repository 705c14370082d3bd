/*
 * Opens the SQLite database that holds Purchase rows through ORMLite, creates the Purchase table
 * on first open, and hands out a cached DAO for it. TransactionProvider reaches the rows only
 * through getDao.
 */
package com.telvovia.api.service.purchase.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.telvovia.api.data.Purchase;

import java.sql.SQLException;

public class TransactionDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private RuntimeExceptionDao<Purchase, Integer> purchaseDao = null;

    public TransactionDatabaseHelper(Context context) {
        // Version 1 is given to the framework; raising it makes onUpgrade run on the next open.
        super(context, "transactions.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        Log.d("TransactionDbHelper", "onCreate: ");
        try {
            TableUtils.createTable(connectionSource, Purchase.class);
        } catch (SQLException e) {
            Log.e("TransactionDbHelper", "onCreate: ", e);
            // The callback cannot declare SQLException, so the failure is wrapped in an unchecked
            // exception and aborts the open.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // clear-out all table contents
        try {
            // Only rows are removed and the table stays; a failure is logged and the upgrade
            // carries on.
            TableUtils.clearTable(connectionSource, Purchase.class);
        } catch (SQLException e) {
            Log.e("TransactionDbHelper", "onUpgrade: ", e);
        }
    }

    public RuntimeExceptionDao<Purchase, Integer> getDao() {
        // Built on first use and reused after that; close clears it so the next call after a close
        // builds a new one.
        if (purchaseDao == null) {
            purchaseDao = getRuntimeExceptionDao(Purchase.class);
        }
        return purchaseDao;
    }

    @Override
    public void close() {
        super.close();
        purchaseDao = null;
    }
}
