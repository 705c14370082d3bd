/*
 * Checks that SNTPClient reports a failure through its callback when the host name cannot be
 * resolved, and that it never reports a success in that case.
 */
package com.telvovia.api.service.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** SwiftRegistrationService waits for the SNTP answer without a timeout: it must always come. */
@RunWith(RobolectricTestRunner.class)
public class SNTPClientTest {

    @Test
    public void failsWhenTheHostCannotBeAsked() {
        AtomicInteger failures = new AtomicInteger();
        SNTPClient.NtpCallback callback = new SNTPClient.NtpCallback() {
            @Override
            public void onSuccess(long ntpMillis) {
                throw new AssertionError("no NTP server answered, yet " + ntpMillis);
            }

            @Override
            public void onFailure() {
                failures.incrementAndGet();
            }
        };
        // The .invalid top-level domain is reserved and never resolves, so no NTP answer can
        // arrive.
        new SNTPClient().requestTime("ntp.invalid", 2000, callback);
        // This is read right after requestTime returns, with no waiting, so the failure must be
        // reported before the call returns and exactly once.
        assertEquals(1, failures.get());
    }
}
