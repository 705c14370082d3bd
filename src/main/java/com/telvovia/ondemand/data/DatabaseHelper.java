/*
 * Opens the app's SQLite database through ORMLite and hands out one cached DAO for AssetPlayRecord
 * rows keyed by asset id. The table is built when the database is first created, version 1
 * databases gain the categoryGroup column on upgrade, and closing the helper drops the cached DAO.
 */
package com.telvovia.ondemand.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "database.db";
    /**
     * Raising this makes existing databases go through onUpgrade, so each new version needs a
     * matching step there.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TAG = "DatabaseHelper";

    private RuntimeExceptionDao<AssetPlayRecord, Integer> playbackDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AssetPlayRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, "onCreate: ", e);
            // Rethrown unchecked so opening the database fails instead of carrying on without the
            // table.
            throw new RuntimeException(e);
        }
        // Fills the DAO cache right after the table exists.
        getDao();
    }

    @SuppressLint("SQLiteString")
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Fresh installs at version 2 skip this, since onCreate builds the table with every
        // annotated column; a version 1 database gains the column, and its existing rows read
        // 'on_demand'.
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL("ALTER TABLE AssetPlayRecord ADD COLUMN categoryGroup STRING DEFAULT 'on_demand'");
        }
    }

    /**
     * Created on first use and reused; close resets it to null, so the next call builds a fresh
     * DAO.
     */
    public RuntimeExceptionDao<AssetPlayRecord, Integer> getDao() {
        if (playbackDao == null) {
            playbackDao = getRuntimeExceptionDao(AssetPlayRecord.class);
        }
        return playbackDao;
    }

    @Override
    public void close() {
        super.close();
        playbackDao = null;
    }

    public void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

}
