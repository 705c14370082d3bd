/*
 * Sends MessagingService's actions in order, waits for the event each one posts, and checks both
 * that reply and what ServerRule's server recorded. The steps depend on their order. Registering
 * stores the push token. Fetching then lists the device's two messages. Dismissing one leaves one,
 * and dismissing the same id again fails.
 */
package com.telvovia.api.service.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.telvovia.api.data.messaging.DismissResponse;
import com.telvovia.api.service.messaging.event.FetchResult;
import com.telvovia.api.service.messaging.event.RegisterResult;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/** MessagingService as another app starts it: register, fetch, dismiss. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts the service with the prefixed action, the server's host and port, device id stb-101
     * and one extra, then blocks until an event of the reply class is posted. Clearing first keeps
     * an older event of the same class from being returned.
     */
    private <T> T send(String action, String extra, String value, Class<T> reply) {
        rule.events().clear();
        context.startService(new Intent(context, MessagingService.class).setAction("com.telvovia.messaging." + action)
                .putExtra("com.telvovia.messaging.HOST_EXTRA", "localhost")
                .putExtra("com.telvovia.messaging.PORT_EXTRA", ServerRule.PORT)
                .putExtra("com.telvovia.messaging.ID_EXTRA", "stb-101")
                .putExtra(extra, value));
        return rule.events().await(reply);
    }

    @Test
    public void registersFetchesAndDismisses() {
        RegisterResult registered = send("REGISTER", "com.telvovia.messaging.FB_EXTRA", "push-token-1", RegisterResult.class);
        assertTrue(registered.success);
        assertTrue(registered.hasMessages);
        // The token sent as the FB extra is the one the server stored for device stb-101.
        assertEquals("push-token-1", rule.server().messagingToken("stb-101"));

        // FETCH needs no extra of its own, so a placeholder extra fills the helper's slot.
        assertEquals(2, send("FETCH", "unused", "", FetchResult.class).messages.size());

        assertTrue(send("DISMISS", "com.telvovia.messaging.MESSAGE_ID_EXTRA", "1", DismissResponse.class).ok);
        assertEquals(Set.of(1), rule.server().dismissedMessages("stb-101"));
        assertEquals(1, send("FETCH", "unused", "", FetchResult.class).messages.size());
        // Dismissing an id that is already dismissed is answered with ok false.
        assertFalse(send("DISMISS", "com.telvovia.messaging.MESSAGE_ID_EXTRA", "1", DismissResponse.class).ok);
    }
}
