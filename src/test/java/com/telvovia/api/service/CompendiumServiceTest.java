/*
 * Starts CompendiumService through an intent naming the site server's host, port and site. It
 * waits for the CompendiumUpdate the service posts, then checks that fetching again reports no
 * change until the server's items change.
 */
package com.telvovia.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.event.CompendiumUpdate;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CompendiumService as another app starts it; ODServiceManager tells whether the items changed (ETag). */
@RunWith(RobolectricTestRunner.class)
public class CompendiumServiceTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    private CompendiumUpdate fetch() {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the log first makes await return this fetch's update rather than an earlier
        // one.
        rule.events().clear();
        context.startService(new Intent(context, CompendiumService.class).setAction("ACTION_FETCH_COMPENDIUM")
                .putExtra("HOST", "localhost").putExtra("PORT", ServerRule.PORT).putExtra("SITE_ID", 7));
        return rule.events().await(CompendiumUpdate.class);
    }

    @Test
    public void fetchesItemsAndTellsChanges() {
        // The manager singleton is created before any fetch.
        ODServiceManager.instance();

        CompendiumUpdate first = fetch();
        assertTrue(first.isSuccessfull());
        assertEquals(2, first.getItems().size());
        assertEquals("Spa", first.getItems().get(1).getTitle());
        assertTrue(first.isHasChanged());
        // A second fetch of unchanged items reports no change.
        assertFalse(fetch().isHasChanged());

        JsonObject bar = new JsonObject();
        bar.addProperty("id", 3);
        bar.addProperty("title", "Rooftop Bar");
        bar.addProperty("order", 1);
        rule.server().putCompendiumItem(bar);
        CompendiumUpdate changed = fetch();
        assertTrue(changed.isHasChanged());
        // The added item comes back as the third item.
        assertEquals("Rooftop Bar", changed.getItems().get(2).getTitle());
    }
}
