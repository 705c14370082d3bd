/*
 * Wraps a SQLite database with two tables, events and logs, behind a process-wide instance that
 * init must create before getInstance is called. addEvent writes events, getEvents reads them back
 * oldest first in batches, and they are deleted by row id once uploaded. Every insert is followed
 * by a trim of that table. All public methods are synchronized on the instance, so inserts, trims,
 * reads and deletes never interleave.
 */
package com.lannebex.vdc;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the agent: the events waiting for upload and the log lines. Each table keeps at
 * most "limit" rows; the oldest go first.
 */
final class DatabaseManager {
    private static final String DB_NAME = "vdc_monitor.db";
    private static final int DB_VERSION = 1;

    private static DatabaseManager instance;
    private final Helper helper;
    private final Context context;

    /**
     * An event as stored, with its row id, so the uploader can delete what the server took.
     */
    static final class StoredEvent {
        /**
         * The AUTOINCREMENT _id only grows with insertion order, which getEvents and
         * deleteEventsUpTo rely on.
         */
        long rowId;
        int eventId;
        String name;
        int flags;
        long flagsAddition;
        long dt;
        long dms;
        /**
         * Four entries each, filled from columns d0 to d3 and r0 to r3.
         */
        long[] d = new long[4];
        long[] r = new long[4];
    }

    private DatabaseManager(Context context) {
        this.context = context;
        this.helper = new Helper(context);
    }

    static synchronized void init(Application application) {
        // A call with a different Application closes the old helper before replacing the instance.
        // A repeat call with the same one keeps the open database.
        if (instance == null || instance.context != application) {
            if (instance != null) {
                instance.helper.close();
            }
            instance = new DatabaseManager(application);
        }
    }

    static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DatabaseManager is not initialised");
        }
        return instance;
    }

    synchronized void addEvent(SendEvent event, Integer limit) {
        ContentValues values = new ContentValues();
        values.put("event_id", event.getEventId());
        values.put("name", event.getName());
        values.put("flags", event.getFlags());
        values.put("flags_addition", event.getFlagsAddition());
        values.put("dt", event.getDt());
        values.put("dms", event.getDms());
        values.put("d0", event.getD0());
        values.put("d1", event.getD1());
        values.put("d2", event.getD2());
        values.put("d3", event.getD3());
        values.put("r0", event.getR0());
        values.put("r1", event.getR1());
        values.put("r2", event.getR2());
        values.put("r3", event.getR3());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert("events", null, values);
        trim(db, "events", limit);
    }

    synchronized void addLogEvent(LogEvent event, Integer limit) {
        ContentValues values = new ContentValues();
        values.put("name", event.getName());
        values.put("time", event.getTime());
        // A null array is stored as an empty string, and ["a=1","b=2"] becomes "a=1|b=2".
        values.put("properties", event.getProperties() == null ? "" : TextUtils.join("|", event.getProperties()));
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert("logs", null, values);
        trim(db, "logs", limit);
    }

    /**
     * The stored events, oldest first, at most max of them.
     */
    synchronized List<StoredEvent> getEvents(int max) {
        List<StoredEvent> events = new ArrayList<>();
        // Orders by _id ascending and passes max as the SQL LIMIT, so the first element is the
        // oldest row still stored.
        Cursor c = helper.getReadableDatabase().query("events", null, null, null, null, null, "_id ASC", String.valueOf(max));
        try {
            while (c.moveToNext()) {
                StoredEvent e = new StoredEvent();
                e.rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                e.eventId = c.getInt(c.getColumnIndexOrThrow("event_id"));
                e.name = c.getString(c.getColumnIndexOrThrow("name"));
                e.flags = c.getInt(c.getColumnIndexOrThrow("flags"));
                e.flagsAddition = c.getLong(c.getColumnIndexOrThrow("flags_addition"));
                e.dt = c.getLong(c.getColumnIndexOrThrow("dt"));
                e.dms = c.getLong(c.getColumnIndexOrThrow("dms"));
                for (int i = 0; i < 4; i++) {
                    e.d[i] = c.getLong(c.getColumnIndexOrThrow("d" + i));
                    e.r[i] = c.getLong(c.getColumnIndexOrThrow("r" + i));
                }
                events.add(e);
            }
        } finally {
            // Closed in finally so that a throwing getColumnIndexOrThrow still releases the
            // cursor.
            c.close();
        }
        return events;
    }

    /**
     * Deletes the stored events up to and including the given row id.
     */
    synchronized void deleteEventsUpTo(long rowId) {
        // Events inserted while an upload runs get higher ids than the batch just read, so they
        // stay stored.
        helper.getWritableDatabase().delete("events", "_id <= ?", new String[]{String.valueOf(rowId)});
    }

    synchronized void deleteAllEvents() {
        helper.getWritableDatabase().delete("events", null, null);
    }

    private void trim(SQLiteDatabase db, String table, Integer limit) {
        // A null, zero or negative limit keeps every row.
        if (limit == null || limit <= 0) {
            return;
        }
        // Keeps the limit rows with the highest _id and deletes the rest: with limit 3 and ids 1
        // to 5, ids 1 and 2 go. A table name can't be a bound parameter, so it is concatenated;
        // only the fixed names events and logs are passed here.
        db.execSQL("DELETE FROM " + table + " WHERE _id NOT IN (SELECT _id FROM " + table + " ORDER BY _id DESC LIMIT ?)",
                new Object[]{limit});
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, name TEXT, flags INTEGER, "
                    + "flags_addition INTEGER, dt INTEGER, dms INTEGER, d0 INTEGER, d1 INTEGER, d2 INTEGER, d3 INTEGER, "
                    + "r0 INTEGER, r1 INTEGER, r2 INTEGER, r3 INTEGER)");
            db.execSQL("CREATE TABLE logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, time INTEGER, properties TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops and recreates both tables, losing the stored events and
            // logs.
            db.execSQL("DROP TABLE IF EXISTS events");
            db.execSQL("DROP TABLE IF EXISTS logs");
            onCreate(db);
        }
    }
}
