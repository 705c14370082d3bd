package com.telvovia.ondemand.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvovia.ondemand.data.DatabaseHelper;

import java.sql.SQLException;

/**
 * The play history (the AssetPlayRecords of recently played assets) as other parts of the system
 * see it, at content://com.telvovia.ondemand.provider. The registration service deletes the root
 * when a new stay starts and the daily tidy-up deletes /previousWatched: either delete removes
 * every record, whatever the selection. Nothing else is offered.
 */
public class PlayHistoryProvider extends ContentProvider {

    private static final String TAG = "PlayHistoryProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
        try {
            int deleted = dbHelper.getDao().deleteBuilder().delete();
            Log.d(TAG, "delete: " + uri + " removed " + deleted + " play records");
            return deleted;
        } catch (SQLException e) {
            Log.e(TAG, "delete: ", e);
            return 0;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
