/*
 * Exercises ODServiceManager's requests against ServerRule's site server. Each test registers a
 * device id through the rule, calls a request method and blocks on the rule's EventLog for the
 * event that request posts, or on a callback. The asserted titles, ids and orders are the data the
 * rule's server serves for the registered site.
 */
package com.telvovia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvovia.api.data.Asset;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.Person;
import com.telvovia.api.data.Recommendations;
import com.telvovia.api.event.AssetDetailsRetrieved;
import com.telvovia.api.event.AssetSeriesRetrieved;
import com.telvovia.api.event.CategoriesForGroupResponse;
import com.telvovia.api.event.CategoryAssetsUpdate;
import com.telvovia.api.event.DeviceActivationUpdate;
import com.telvovia.api.event.NewlyAddedUpdate;
import com.telvovia.api.event.PromotedCategoriesRetrieved;
import com.telvovia.api.event.PromotedCategoryAssetsRetrieved;
import com.telvovia.api.event.ProvisioningResult;
import com.telvovia.api.event.SearchAssetsUpdate;
import com.telvovia.api.event.SearchPeopleUpdate;
import com.telvovia.api.event.SendViewingUpdateFailure;
import com.telvovia.api.event.server.ProvisioningCodeResult;
import com.telvovia.api.event.server.RecommendationsForAssetResult;
import com.telvovia.api.event.server.RecommendationsForCategoryResult;
import com.telvovia.api.service.OnDemandRestService;
import com.telvovia.testutil.AppServices;
import com.telvovia.testutil.EventLog;
import com.telvovia.testutil.ServerRule;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** ODServiceManager's requests to the site server and the events they end in. */
@RunWith(RobolectricTestRunner.class)
public class ODServiceManagerTest {

    /**
     * The rule supplies the site server, the event log and device registration.
     */
    @Rule
    public final ServerRule rule = new ServerRule();

    private ODServiceManager manager;
    private EventLog events;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registration is left out of setUp because one test must set a server feature first and
        // another registers a different device id.
        events = rule.events();
    }

    private void register() {
        manager = rule.registerApp("dev-101");
    }

    @Test
    public void playsFromAStreamerThatHoldsTheStream() {
        // The feature is switched on before registering, so the device registers while it is in
        // force.
        rule.server().setFeature("doNotPlayUncached", true);
        register();
        List<String> urls = new ArrayList<>();
        // Answers are appended in arrival order, with null marking an unavailable stream; the
        // asserts assume the two answers arrive in request order.
        ODServiceManager.PlaybackUrlResult result = new ODServiceManager.PlaybackUrlResult() {
            @Override
            public void onStreamerFound(String url) {
                urls.add(url);
            }

            @Override
            public void streamUnavailable() {
                urls.add(null);
            }
        };
        manager.getAvailablePlaybackUrlAsync(context, "movies/101.m3u8", result); // cached 100%
        manager.getAvailablePlaybackUrlAsync(context, "movies/102.m3u8", result); // cached 40%
        // Both requests are asynchronous, so the test waits until the callback has answered twice.
        events.until(() -> urls.size() == 2, "both answers");
        // The playback URL is the streamer's host and port followed by the requested path.
        assertEquals("http://localhost:80/movies/101.m3u8", urls.get(0));
        assertNull(urls.get(1));
    }

    /**
     * Keeps the assets' order, so the asserts also check the order the server returned.
     */
    private static List<Integer> ids(List<Asset> assets) {
        List<Integer> ids = new ArrayList<>();
        for (Asset a : assets) {
            ids.add(a.getId());
        }
        return ids;
    }

    /**
     * Keeps the people's order, for the same reason as ids.
     */
    private static List<String> names(List<Person> people) {
        List<String> names = new ArrayList<>();
        for (Person p : people) {
            names.add(p.getName());
        }
        return names;
    }

    @Test
    public void browsesCategoriesAssetsSeriesAndPromoted() {
        register();
        manager.requestCategoriesForGroup(context, "on_demand");
        // await blocks until an event of that class has been posted and returns it.
        List<Category> categories = events.await(CategoriesForGroupResponse.class).getCategories();
        // Index 2 is the third category.
        assertEquals("Series", categories.get(2).getName());
        assertEquals(4, categories.get(2).getNumAssets());

        manager.requestAssetsForCategory(context, 1, "on_demand");
        assertEquals(List.of(101, 102), ids(events.await(CategoryAssetsUpdate.class).getAssets()));

        manager.requestAssetDetails(context, 101, "on_demand");
        Asset asset = events.await(AssetDetailsRetrieved.class).getAsset();
        assertEquals("Harbour Run", asset.getTitle());
        assertFalse(asset.isSummary());
        // Asserts two things about the detail response: it is a full asset rather than a summary,
        // and it lists two people for the Star role in the expected order.
        assertEquals(List.of("Mara Quill", "Ted Okafor"), names(asset.getSortedPeopleForRole("Star")));

        manager.requestSeriesDetails(context, 20, "on_demand");
        List<Asset> episodes = events.await(AssetSeriesRetrieved.class).getSeries().getEpisodes();
        assertEquals(List.of(201, 202, 203, 204), ids(episodes));
        // The third episode, 203, belongs to season 2.
        assertEquals(2, episodes.get(2).getSeries().getSeasonNumber());

        manager.requestPromotedCategories(context, "on_demand");
        Category picks = events.await(PromotedCategoriesRetrieved.class).getCategories().get(0);
        assertEquals("Staff Picks", picks.getName());
        manager.requestAssetsForPromotedCategories(context, "on_demand", picks.getId(), picks.getId());
        // The promoted category's assets come back in the server's order, which mixes movies and
        // an episode.
        assertEquals(List.of(103, 101, 201), ids(events.await(PromotedCategoryAssetsRetrieved.class).getAssets()));

        // the older overload reads the fixed "od" group
        OnDemandRestService rest = new Retrofit.Builder().baseUrl("http://localhost/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(OnDemandRestService.class);
        // Call.request() builds the HTTP request without sending it, so the encoded path can be
        // checked for site 7 and category 1 with no server involved.
        assertEquals("/api/site/7/od/category/1", rest.getAssetsForCategory(7, 1).request().url().encodedPath());
    }

    @Test
    public void findsRecommendationsNewlyAddedAndSearches() {
        register();
        manager.requestRecommendationsForCategory(context, "on_demand");
        Recommendations popular = events.await(RecommendationsForCategoryResult.class).getRecommendations().get(0);
        assertEquals(102, popular.getAssets().get(0).getId()); // most viewed first

        manager.requestRecommendationsForAsset(context, "on_demand", "101");
        Recommendations like = events.await(RecommendationsForAssetResult.class).getRecommendations().get(0);
        assertEquals("More like Harbour Run", like.getName());
        // An asset's recommendations leave out the asset itself.
        assertFalse(ids(like.getAssets()).contains(101));
        assertTrue(ids(like.getAssets()).contains(103)); // shares a star

        manager.requestNewlyAdded(context, "on_demand");
        assertEquals(List.of(203, 204, 103), ids(events.await(NewlyAddedUpdate.class).getNewlyAdded()));

        manager.startAssetSearch(context, "harbour", "on_demand");
        // The search term matches assets 101 and 103, returned in that order.
        assertEquals(List.of(101, 103), ids(events.await(SearchAssetsUpdate.class).assets));

        manager.startPersonSearch(context, "voss");
        SearchPeopleUpdate people = events.await(SearchPeopleUpdate.class);
        assertEquals("Lena Voss", people.people.get(0).getName());
        // Each person found carries roles that name the asset they appear in.
        assertEquals(101, people.people.get(0).getRoles().get(0).getAsset_id());
    }

    @Test
    public void activatesDeviceAndReportsViewings() {
        register();
        manager.requestDeviceActivation(context, "ZZZZ");
        DeviceActivationUpdate wrong = events.await(DeviceActivationUpdate.class);
        assertFalse(wrong.isSuccessful());
        // A wrong activation code ends in an unsuccessful update carrying the server's 404.
        assertEquals(404, wrong.getCode());

        // Clearing the log stops the next await from returning the earlier failed update.
        events.clear();
        manager.requestDeviceActivation(context, "k7q2");
        DeviceActivationUpdate right = events.await(DeviceActivationUpdate.class);
        assertTrue(right.isSuccessful());
        assertEquals("P1D", right.getDuration());
        // The expiry string must end with the given time of day.
        assertTrue(right.getExpiry().endsWith("T10:00:00Z")); // the stay's check-out

        manager.sendViewingUpdate(context, "playing", "movie", 102, "view-1", true);
        manager.sendViewingUpdate(context, "stopped", "movie", 102, "view-1", false);
        manager.sendTvViewingUpdate(context, "viewing", 11, "tv-1", "", "", "", true);
        // runStarted runs the services the updates started, so the server has recorded them before
        // it is read.
        AppServices.runStarted();
        List<Map<String, String>> viewings = rule.server().viewings();
        // Only the two movie updates are counted here; the TV update is kept in tvViewings.
        assertEquals(2, viewings.size());
        assertEquals("102", viewings.get(0).get("assetId"));
        // The device id in a viewing comes from the registration of dev-101.
        assertEquals("dev-101", viewings.get(1).get("deviceId"));
        assertEquals("stopped", viewings.get(1).get("state"));
        assertEquals("11", rule.server().tvViewings().get(0).get("channelId"));

        // a stopped viewing cannot be updated again
        manager.sendViewingUpdate(context, "playing", "movie", 102, "view-1", true);
        // This update follows the stopped one for the same view id, so the server refuses it.
        SendViewingUpdateFailure refused = events.await(SendViewingUpdateFailure.class);
        assertEquals(SendViewingUpdateFailure.VIEWING_STOPPED_CODE, refused.getErrorCode());
        assertEquals(SendViewingUpdateFailure.VIEWING_STOPPED_MSG, refused.getMessage());
    }

    @Test
    public void provisioningCodePollsUntilThePhoneHasARoom() {
        // A device freshly registered as phone-1 has no location yet.
        manager = rule.registerApp("phone-1");
        assertNull(manager.getLocation());
        manager.requestDeviceActivation(context, "K7Q2");
        assertTrue(events.await(DeviceActivationUpdate.class).isSuccessful());

        // The code result is posted straight on the default bus without waiting for a poll; the
        // manager then posts a ProvisioningResult with the room and keeps it as its location.
        EventBus.getDefault().post(new ProvisioningCodeResult(true, "K7Q2", ""));
        assertEquals("Room 101", events.await(ProvisioningResult.class).getLocation());
        assertEquals("Room 101", manager.getLocation());
    }
}
