/*
 * Stores two play records through the ORMLite DatabaseHelper, then deletes the previousWatched URI
 * through the content resolver. It expects the returned count to be 2 and the table to be empty
 * afterwards.
 */
package com.telvovia.ondemand.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvovia.ondemand.data.AssetPlayRecord;
import com.telvovia.ondemand.data.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The daily tidy-up's delete of content://com.telvovia.ondemand.provider/previousWatched empties the play history. */
@RunWith(RobolectricTestRunner.class)
public class PlayHistoryProviderTest {

    @Test
    public void deletingPreviousWatchedRemovesThePlayRecords() {
        Application app = RuntimeEnvironment.getApplication();
        // OpenHelperManager counts the users of the helper, so this getHelper is paired with the
        // releaseHelper at the end.
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        // Two records are stored so that a count of 2 shows the delete removed every row, not just
        // one.
        db.getDao().createOrUpdate(new AssetPlayRecord(11, 3600000, 600000, "PG", 1000, "on_demand"));
        db.getDao().createOrUpdate(new AssetPlayRecord(12, 3600000, 900000, "M", 2000, "on_demand"));

        int deleted = app.getContentResolver().delete(
                Uri.parse("content://com.telvovia.ondemand.provider/previousWatched"), null, null);

        assertEquals(2, deleted);
        // The count is read from the table itself rather than from the number the delete returned.
        assertEquals(0, db.getDao().countOf());
        OpenHelperManager.releaseHelper();
    }
}
