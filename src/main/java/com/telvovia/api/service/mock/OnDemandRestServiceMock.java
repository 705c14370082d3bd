/*
 * Stands in for OnDemandRestService by answering a few calls with canned data read from raw JSON
 * resources instead of the network. The constructor parses three resources with Gson into a full
 * asset list, a category asset list and a site Config, and those fields are not changed
 * afterwards. getAsset, the two-argument getAssetsForCategory, getSiteConfig and the four
 * registerDevice overloads pass a canned value to the BehaviorDelegate. returningResponse wraps
 * that value in a Call shaped by the delegate's mock network behavior. Every other method returns
 * null instead of a Call.
 */
package com.telvovia.api.service.mock;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvovia.api.R;
import com.telvovia.api.data.ActivationCode;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.ChannelResponse;
import com.telvovia.api.data.CompendiumItem;
import com.telvovia.api.data.Config;
import com.telvovia.api.data.DeviceActivation;
import com.telvovia.api.data.DeviceRegistration;
import com.telvovia.api.data.LogoUrl;
import com.telvovia.api.data.PersonSearchResult;
import com.telvovia.api.data.ProvisioningCode;
import com.telvovia.api.data.Recommendations;
import com.telvovia.api.data.Series;
import com.telvovia.api.data.Versions;
import com.telvovia.api.service.OnDemandRestService;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.mock.BehaviorDelegate;

public class OnDemandRestServiceMock implements OnDemandRestService {

    /**
     * Parsed from full_assets and read by list position in getAsset.
     */
    private List<Asset> assets;
    /**
     * Parsed from the assets resource and returned unchanged for any site and category.
     */
    private List<Asset> assetsForCategory;
    private Config siteConfig;
    /**
     * returningResponse(value).method(...) yields a Call that completes with that value, subject
     * to the delay and failure settings the delegate was built with.
     */
    private BehaviorDelegate<OnDemandRestService> delegate;
    private Context ctx;

    public OnDemandRestServiceMock(Context ctx, BehaviorDelegate<OnDemandRestService> delegate){
        this.delegate = delegate;
        this.ctx = ctx;
        createAssets();
    }

    /**
     * Parses eagerly in the constructor, so a missing raw resource makes construction fail with
     * Resources.NotFoundException instead of failing on a later call.
     */
    private void createAssets() {
        InputStream assetsForCategory = ctx.getResources().openRawResource(R.raw.assets);
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<Asset> type, which a plain class
        // literal loses to erasure; Gson needs it to build Asset elements.
        this.assetsForCategory = gson.fromJson(new InputStreamReader(assetsForCategory), new TypeToken<List<Asset>>(){}.getType());

        InputStream assets = ctx.getResources().openRawResource(R.raw.full_assets);
        this.assets = gson.fromJson(new InputStreamReader(assets), new TypeToken<List<Asset>>(){}.getType());

        InputStream config = ctx.getResources().openRawResource(R.raw.config);
        this.siteConfig = gson.fromJson(new InputStreamReader(config), Config.class);
    }

    @Override
    public Call<ProvisioningCode> provisionDevice(@Path("id") String  deviceId, @Query("notificationId") String registrationId) {
        return null;
    }

    @Override
    public Call<Asset> getAsset(int  assetId) {
        // assetId is used as a list index, not matched against an asset's own id. getAsset(0)
        // returns the first entry of full_assets, and an index at or past the list size throws
        // IndexOutOfBoundsException.
        Asset result = assets.get(assetId);
        return delegate.returningResponse(result).getAsset(assetId);
    }

    @Override
    public Call<List<Asset>> getAssetsForCategory(@Path("id") int  site, @Path("categoryId") int  categoryId) {
        // site and categoryId do not affect the result. The three-argument overload with
        // categoryGroup returns null.
        return delegate.returningResponse(assetsForCategory).getAssetsForCategory(site, categoryId);
    }

    @Override
    public Call<List<Asset>> assetSearch(@Path("id") int id, @Path("search") String search) {
        return null;
    }

    @Override
    public Call<List<Asset>> assetSearch(@Path("id") int site, @Path("search") String search, @Path("categoryGroup") String categoryGroup){
        return null;
    }

    @Override
    public Call<List<PersonSearchResult>> peopleSearch(@Path("id") int id, @Path("search") String search){
        return null;
    }

    @Override
    public Call<List<PersonSearchResult>> peopleSearch(@Path("id") int site, @Path("search") String search, @Path("categoryGroup") String categoryGroup){
        return null;
    }

    @Override
    public Call<List<Asset>> getNewReleases(@Path("id") int site){
        return null;
    }

    @Override
    public Call<List<Asset>> getNewReleases(@Path("id") int site, @Path("categoryGroup") String categoryGroup){
        return null;
    }

    @Override
    public Call<List<Asset>> getNewlyAdded(@Path("id") int site){
        return null;
    }

    @Override
    public Call<List<Asset>> getNewlyAdded(@Path("id") int site, @Path("categoryGroup") String categoryGroup){
        return null;
    }

    @Override
    public Call<List<Category>> getCategoriesForKey(@Path("id") int site, @Path("categoryName") String key){
        return null;
    }

    @Override
    public Call<List<Asset>> getAssetsForCategory(@Path("id") int site, @Path("categoryId") int categoryId, @Path("categoryGroup") String categoryGroup){
        return null;
    }

    @Override
    public Call<List<Category>> getPromotedCategories(int site, String categoryGroup){
        return null;
    }

    @Override
    public Call<List<Asset>> getAssetsForCategoryFromPromoted(int site, String categoryGroup, int promotedId, int categoryId){
        return null;
    }

    @Override
    public Call<List<Recommendations>> getRecommendationsForCategory(int site, String categoryGroup){
        return null;
    }

    @Override
    public Call<List<Recommendations>> getRecommendationsForAsset(int site, String categoryGroup, String assetId){
        return null;
    }

    @Override
    public Call<List<CompendiumItem>> fetchCompendiumItems(@Path("id") int site){
        return null;
    }

    @Override
    public Call<Series> getSeries(int site, int seriesId) {
        return null;
    }

    @Override
    public Call<Void> viewingUpdate(@Field("state") String state, @Field("assetId") int assetId, @Field("deviceId") String id, @Field("viewingUuid") String uuid, @Field("assetStream") String value) {
        return null;
    }

    @Override
    @POST("api/channel/viewing")
    @FormUrlEncoded
    public Call<Void> tvViewingUpdate(@Field("state") String state, @Field("channelId") int channelId, @Field("deviceId") String id, @Field("uuid") String uuid, @Field("contentStart") String contentStart, @Field("contentEnd") String contentEnd, @Field("contentTitle") String contentTitle) {
        return null;
    }

    @Override
    @POST("api/compendiumItem/viewing")
    @FormUrlEncoded
    public Call<Void> compendiumItemViewingUpdate(@Field("state") String state, @Field("compendiumItemId") int compendiumItemId, @Field("deviceId") String id, @Field("uuid") String uuid) {
        return null;
    }

    /**
     * Serialized back to JSON because this method returns a raw ResponseBody, so the caller parses
     * the body just as it would a server reply.
     */
    @Override
    public Call<ResponseBody> getSiteConfig(@Path("id") int siteId) {
        // The same parsed Config is returned, as JSON, for every siteId.
        return delegate.returningResponse(json(siteConfig)).getSiteConfig(siteId);
    }

    @Override
    public Call<DeviceActivation> activateDevice(@Path("id") String deviceId, @Query("pin") String pin) {
        return null;
    }

    @Override
    public Call<ChannelResponse> fetchChannels(int siteId) {
        return null;
    }

    @Override
    public Call<ActivationCode> requestActivationCode(@Path("id") String deviceId, @Query("notificationId") String registrationId) {
        return null;
    }

    @Override
    public Call<LogoUrl> tvLogoUrl(@Path("name") String channelName) {
        return null;
    }

    @Override
    public Call<ResponseBody> getApplications(int siteId, String device) {
        return null;
    }

    @Override
    public Call<ResponseBody> updateAppVersion(@Path("id") String deviceId, @Body Versions versions) {
        return null;
    }

    /**
     * Only deviceId shapes the reply: a DeviceRegistration with that id and a fixed site value.
     * deviceType, vmId and registrationId are ignored. The arguments handed to the delegate do not
     * change the canned body it returns.
     */
    @Override
    public Call<ResponseBody> registerDevice(@Path("id") String deviceId, @Query("deviceType")String deviceType, @Query("lannebexId") String vmId, @Query("notificationId") String registrationId) {
        DeviceRegistration reg = new DeviceRegistration();
        reg.setId(deviceId);
        reg.setSite(1234);
        return delegate.returningResponse(json(reg)).registerDevice(deviceId, Build.DISPLAY,"", "");
    }

    /**
     * Same canned registration as the four-argument overload, with ipTvId also ignored.
     */
    @Override
    public Call<ResponseBody> registerDevice(@Path("id") String deviceId, @Query("deviceType")String deviceType, @Query("lannebexId") String vmId, @Query("lannebexIpTvId") String ipTvId, @Query("notificationId") String registrationId) {
        DeviceRegistration reg = new DeviceRegistration();
        reg.setId(deviceId);
        reg.setSite(1234);
        return delegate.returningResponse(json(reg)).registerDevice(deviceId, Build.DISPLAY,"", "");
    }

    /**
     * Same canned registration as the other overloads. ip, vmId, ipTvId and registrationId are all
     * ignored.
     */
    @Override
    public Call<ResponseBody> registerDevice(@Path("id") String deviceId, @Query("deviceType")String deviceType, @Query("ip") String ip, @Query("lannebexId") String vmId, @Query("lannebexIpTvId") String ipTvId, @Query("notificationId") String registrationId) {
        DeviceRegistration reg = new DeviceRegistration();
        reg.setId(deviceId);
        reg.setSite(1234);
        return delegate.returningResponse(json(reg)).registerDevice(deviceId, Build.DISPLAY,"", "");
    }

    /**
     * Same canned registration again. macAddress and serialNumber are ignored along with the other
     * query values.
     */
    @Override
    public Call<ResponseBody> registerDevice(@Path("id") String deviceId, @Query("deviceType")String deviceType, @Query("ip") String ip, @Query("lannebexId") String vmId, @Query("lannebexIpTvId") String ipTvId, @Query("macAddress") String macAddress, @Query("serialNumber") String serialNumber) {
        DeviceRegistration reg = new DeviceRegistration();
        reg.setId(deviceId);
        reg.setSite(1234);
        return delegate.returningResponse(json(reg)).registerDevice(deviceId, Build.DISPLAY,"", "");
    }


    /**
     * Unlike the registerDevice overloads, this returns no Call at all.
     */
    @Override
    public Call<ResponseBody> registerDeviceNoVM(@Path("id") String deviceId, @Query("deviceType")String deviceType, @Query("ip") String ip, @Query("notificationId") String registrationId) {
        return null;
    }

    /** The raw body of an answer that the real service sends as JSON. */
    private static ResponseBody json(Object value) {
        // Gson serializes value to a string, and the body is tagged application/json. This lets
        // methods declared with ResponseBody return the same kind of canned objects that typed
        // methods return directly.
        return ResponseBody.create(MediaType.parse("application/json"), new Gson().toJson(value));
    }
}
