/*
 * Queries the DRM id provider through the content resolver and checks its single row. The row's
 * "id" column must be non-empty, equal the identifier a freshly created player reports, and match
 * what default shared preferences hold under DRM_KEY.
 */
package com.telvovia.ondemand.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.telvovia.ondemand.osmp.util.VOPlayerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The DRM id provider (manifest authority com.telvovia.ondemand.drm.provider) answers the player's DRM id. */
@RunWith(RobolectricTestRunner.class)
public class LanneBexIDProviderTest {

    @Test
    public void answersThePlayersDrmIdInOneRowAndKeepsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // A null projection, selection and sort order ask for the provider's whole answer, and
        // try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.telvovia.ondemand.drm.provider"),
                null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            assertFalse(id.isEmpty());
            assertEquals(VOPlayerUtils.createPlayer(app).getDRMUniqueIdentifier(), id);
            // This check passes only if the query itself has stored the id under DRM_KEY.
            assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getString("DRM_KEY", null));
        }
    }
}
