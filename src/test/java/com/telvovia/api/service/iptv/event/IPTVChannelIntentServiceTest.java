/*
 * Starts each of the two IPTV channel services with a FETCH_CHANNELS intent aimed at ServerRule's
 * local server. It then waits for the FetchChannelResponse the service posts and checks the
 * channels and groups in it. Both services must give the same answer.
 */
package com.telvovia.api.service.iptv.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.telvovia.api.data.iptv.IPTVChannel;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Both IPTV channel services (service.iptv and service.channel) as another app starts them. In this
 * package to read FetchChannelResponse, whose fields are package-private.
 */
@RunWith(RobolectricTestRunner.class)
public class IPTVChannelIntentServiceTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void fetchesChannelsAndGroups() {
        Context context = RuntimeEnvironment.getApplication();
        List<Class<? extends Service>> services = List.of(com.telvovia.api.service.iptv.IPTVChannelIntentService.class,
                com.telvovia.api.service.channel.IPTVChannelIntentService.class);
        for (Class<? extends Service> service : services) {
            // Cleared before each start so that await returns this service's reply, not the
            // previous service's.
            rule.events().clear();
            // Host, port and site id travel as intent extras, the way another app would send them.
            context.startService(new Intent(context, service).setAction("FETCH_CHANNELS")
                    .putExtra("com.telvovia.messaging.HOST_EXTRA", "localhost")
                    .putExtra("com.telvovia.messaging.PORT_EXTRA", ServerRule.PORT)
                    .putExtra("SITE_ID", "7"));
            FetchChannelResponse fetched = rule.events().await(FetchChannelResponse.class);

            assertTrue(fetched.success);
            List<IPTVChannel> channels = fetched.response.channels;
            // Both services must return the same three channels. The third channel maps group id 2
            // to Sports, the first belongs to group 1, and group 2 is priced at 9.95 (compared
            // within 0.001).
            assertEquals(3, channels.size());
            assertEquals("Sports One", channels.get(2).getName());
            assertEquals("Sports", channels.get(2).getGroups().get(2));
            assertTrue(channels.get(0).getGroups().containsKey(1));
            assertEquals(9.95, fetched.response.groups.get(2).price, 0.001);
        }
    }
}
