/*
 * Robolectric tests of the ads tracking adaptor for VOD and live streams. Each test builds an
 * adaptor from SDK parameters, runs its init work on the main Looper, and feeds it fake ad events.
 * It then checks the ordered messages the ad manager recorded through getReceived. The last test
 * also reads the private ads loader by reflection and cycles init and unInit.
 */
package com.telvinex.OSMPAdMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

// The libraries need no app: a plain Application hosts them.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VOOSMPIMADAITrackingAdaptorTest {

    /**
     * params are key/value pairs, so an odd count fails at params[i + 1].
     */
    private static VOOSMPIMADAITrackingAdaptor adaptor(boolean live, String... params) {
        VOOSMPIMADAITrackingAdaptor adaptor = new VOOSMPIMADAITrackingAdaptor();
        VOOSMPAdManager mgr = adaptor.getAdMgr();
        mgr.setSDKParam(VOOSMPAdType.VO_OSMP_SDK_ID.VO_OSMP_SDK_IMADAI, "context", RuntimeEnvironment.getApplication());
        mgr.setSDKParam(VOOSMPAdType.VO_OSMP_SDK_ID.VO_OSMP_SDK_IMADAI, "isLive", live);
        for (int i = 0; i < params.length; i += 2) {
            mgr.setSDKParam(VOOSMPAdType.VO_OSMP_SDK_ID.VO_OSMP_SDK_IMADAI, params[i], params[i + 1]);
        }
        adaptor.init();
        // Runs the work init posts, so the stream request has been made when the adaptor is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return adaptor;
    }

    private static AdEvent event(final AdEvent.AdEventType type) {
        // A pod of two ads with this one first; the ad lasts 15 s and is skippable.
        final AdPodInfo pod = new AdPodInfo() {
            public double getTimeOffset() { return 0; }
            public int getTotalAds() { return 2; }
            public int getAdPosition() { return 1; }
            public int getPodIndex() { return 0; }
        };
        final Ad ad = new Ad() {
            public AdPodInfo getAdPodInfo() { return pod; }
            public double getDuration() { return 15; }
            public String getAdId() { return "ad-1"; }
            public String getTitle() { return "Spa offer"; }
            public String getAdSystem() { return "dai"; }
            public String getCreativeAdId() { return "cad-1"; }
            public String getCreativeId() { return "cr-1"; }
            public boolean isSkippable() { return true; }
        };
        return new AdEvent() {
            public AdEventType getType() { return type; }
            public Ad getAd() { return ad; }
        };
    }

    @Test
    public void vodStreamRequestAdEventsAndErrorsReachTheAdManager() {
        VOOSMPIMADAITrackingAdaptor adaptor = adaptor(false, "contentSourceId", "cs-1", "videoId", "v-9", "apiKey", "key");
        adaptor.onAdEvent(event(AdEvent.AdEventType.STARTED));
        adaptor.onAdEvent(event(AdEvent.AdEventType.CLICKED));
        adaptor.unInit();

        List<String> got = adaptor.getAdMgr().getReceived();
        // The first message reports the stream as loaded, with the VOD URL built from
        // contentSourceId and videoId; the slashes appear JSON-escaped.
        assertTrue(got.get(0), got.get(0).startsWith("sdkEvent ") && got.get(0).contains("\"eventType\":\"streamLoaded\"")
                && got.get(0).contains("imadai:\\/\\/vod\\/cs-1\\/v-9"));
        assertTrue(got.get(1).contains("\"extraObjParName\":\"extraObj#0\""));
        // The skipOffset of 5000 comes from the adaptor, as the fake ad has no such value.
        assertEquals("adDetails podIndex=0 position=1 skippable=true skipOffset=5000 adId=ad-1 creativeId=cr-1 title=Spa offer", got.get(2));
        // The click maps to the click-through notification at index 4; index 3 is not checked.
        assertEquals("notify VO_OSMP_APP_NOTIFICATION_CLICK_THROUGH", got.get(4));

        // a live request without its asset key is refused by the SDK; the error reaches the manager
        List<String> error = adaptor(true).getAdMgr().getReceived();
        assertTrue(error.get(0), error.get(0).contains("\"eventType\":\"onAdError\"")
                && error.get(0).contains("\"adErrorCodeName\":\"STREAM_INITIALIZATION_FAILED\""));
    }

    @Test
    public void liveAdStartIsPrecededByOneBreakStart() {
        VOOSMPIMADAITrackingAdaptor adaptor = adaptor(true, "assetKey", "live-1");
        adaptor.onAdEvent(event(AdEvent.AdEventType.STARTED));
        adaptor.onAdEvent(event(AdEvent.AdEventType.STARTED));
        StringBuilder names = new StringBuilder();
        for (String s : adaptor.getAdMgr().getReceived()) {
            if (s.startsWith("adEvent ")) {
                names.append(s.split(" ")[1]).append(' ');
            }
        }
        // Only the first of two ad starts is preceded by a break start.
        assertEquals("IMADAI_AD_BREAK_START IMADAI_AD_START IMADAI_AD_START ", names.toString());
    }

    @Test
    public void settingsReachTheLoaderAndEachStreamHasItsOwnSession() throws Exception {
        VOOSMPIMADAITrackingAdaptor adaptor = adaptor(false, "contentSourceId", "cs-1", "videoId", "v-9", "playerType", "osmp");
        // The loader is private, so it is read by reflection to check that playerType reached its
        // settings.
        Field loader = VOOSMPIMADAITrackingAdaptor.class.getDeclaredField("mAdsLoader");
        loader.setAccessible(true);
        assertEquals("osmp", ((AdsLoader) loader.get(adaptor)).getSettings().getPlayerType());

        // a live stream after the VOD one, then a session torn down as soon as it was asked for
        VOOSMPAdManager mgr = adaptor.getAdMgr();
        // Switching to live requires an unInit, new parameters and a fresh init.
        adaptor.unInit();
        mgr.setSDKParam(VOOSMPAdType.VO_OSMP_SDK_ID.VO_OSMP_SDK_IMADAI, "isLive", true);
        mgr.setSDKParam(VOOSMPAdType.VO_OSMP_SDK_ID.VO_OSMP_SDK_IMADAI, "assetKey", "live-1");
        adaptor.init();
        shadowOf(Looper.getMainLooper()).idle();
        adaptor.unInit();
        // This session is torn down before the Looper runs, so it must add nothing; that is why
        // exactly two messages are expected.
        adaptor.init();
        adaptor.unInit();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> got = mgr.getReceived();
        assertEquals(got.toString(), 2, got.size());
        assertTrue(got.get(0), got.get(0).contains("\"cuePoints\":[{"));
        // The live stream reports an empty cue point list, unlike the VOD one.
        assertTrue(got.get(1), got.get(1).contains("imadai:\\/\\/live\\/live-1") && got.get(1).contains("\"cuePoints\":[]"));
    }
}
