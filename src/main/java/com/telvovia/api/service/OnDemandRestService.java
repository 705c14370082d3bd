/*
 * Declares, as a Retrofit interface, the HTTP endpoints the client uses for on-demand catalog
 * browsing and search, recommendations, device provisioning, activation and registration, site
 * configuration, channels, compendium items, channel logos and viewing reports. Each method only
 * builds a Call, and nothing is sent until the caller runs execute() or enqueue() on it. Retrofit
 * fills each {name} segment from the matching @Path argument and appends @Query arguments to the
 * URL. On form methods it encodes @Field arguments into the body, and every path resolves against
 * the base URL of whichever Retrofit instance created the implementation. Methods marked
 * @Deprecated hard-code the "od" category group where their replacements take it as an argument.
 */
package com.telvovia.api.service;

import com.telvovia.api.data.ActivationCode;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.ChannelResponse;
import com.telvovia.api.data.CompendiumItem;
import com.telvovia.api.data.DeviceActivation;
import com.telvovia.api.data.LogoUrl;
import com.telvovia.api.data.PersonSearchResult;
import com.telvovia.api.data.ProvisioningCode;
import com.telvovia.api.data.Recommendations;
import com.telvovia.api.data.Series;
import com.telvovia.api.data.Versions;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

@SuppressWarnings({"RedundantSuppression", "SameParameterValue", "DeprecatedIsStillUsed"})
public interface OnDemandRestService {

    // Argument order need not follow the URL, because Retrofit binds by annotation name: siteId 7,
    // categoryGroup "od" and assetId "42" request api/site/7/od/asset/42/popular.
    @GET("api/site/{id}/{categoryGroup}/asset/{assetId}/popular")
    Call<List<Recommendations>> getRecommendationsForAsset(@Path("id") int siteId,
                                                           @Path("categoryGroup") String categoryGroup,
                                                           @Path("assetId") String assetId);

    // Returns the same recommendation list type as above, but for a whole category group, with no
    // asset segment.
    @GET("api/site/{id}/{categoryGroup}/popular")
    Call<List<Recommendations>> getRecommendationsForCategory(@Path("id") int siteId,
                                                              @Path("categoryGroup") String categoryGroup);

    // Fixes the category group segment to "od", so calling the two-argument overload with "od"
    // requests the same path.
    @Deprecated
    @GET("api/site/{id}/od/newReleases")
    Call<java.util.List<Asset>> getNewReleases(@Path("id") int siteId);

    @GET("api/site/{id}/{categoryGroup}/newReleases")
    Call<java.util.List<Asset>> getNewReleases(@Path("id") int siteId,
                                               @Path("categoryGroup") String categoryGroup);

    @Deprecated
    @GET("api/site/{id}/od/newlyAdded")
    Call<java.util.List<Asset>> getNewlyAdded(@Path("id") int siteId);

    @GET("api/site/{id}/{categoryGroup}/newlyAdded")
    Call<java.util.List<Asset>> getNewlyAdded(@Path("id") int siteId,
                                              @Path("categoryGroup") String categoryGroup);

    // The search text becomes a path segment, and Retrofit percent-encodes @Path values by
    // default, so a space is sent as %20 and a slash as %2F rather than splitting the path.
    @Deprecated
    @GET("api/site/{id}/od/search/assets/{search}")
    Call<List<Asset>> assetSearch(@Path("id") int id,
                                  @Path("search") String search);

    // Takes categoryGroup last although it comes before the search text in the URL; binding is by
    // annotation name, not by position.
    @GET("api/site/{id}/{categoryGroup}/search/assets/{search}")
    Call<List<Asset>> assetSearch(@Path("id") int id,
                                  @Path("search") String search,
                                  @Path("categoryGroup") String categoryGroup);

    @Deprecated
    @GET("api/site/{id}/od/search/people/{search}")
    Call<List<PersonSearchResult>> peopleSearch(@Path("id") int id,
                                                @Path("search") String search);

    @GET("api/site/{id}/{categoryGroup}/search/people/{search}")
    Call<List<PersonSearchResult>> peopleSearch(@Path("id") int id,
                                                @Path("search") String search,
                                                @Path("categoryGroup") String categoryGroup);

    @GET("api/site/{id}/{categoryGroup}/category/{categoryId}")
    Call<List<Asset>> getAssetsForCategory(@Path("id") int id,
                                           @Path("categoryId") int categoryId,
                                           @Path("categoryGroup") String categoryGroup);

    // Not marked @Deprecated, but like the deprecated methods it uses the fixed "od" group
    // segment.
    @GET("api/site/{id}/od/category/{categoryId}")
    Call<List<Asset>> getAssetsForCategory(@Path("id") int id,
                                           @Path("categoryId") int categoryId);

    // Both ids are ints in the path: siteId 7, group "od", promotedId 3 and categoryId 12 give
    // api/site/7/od/categories/promoted/3/category/12.
    @GET("api/site/{id}/{categoryGroup}/categories/promoted/{promotedId}/category/{categoryId}")
    Call<List<Asset>> getAssetsForCategoryFromPromoted(@Path("id") int id,
                                                       @Path("categoryGroup") String categoryGroup,
                                                       @Path("promotedId") int promotedId,
                                                       @Path("categoryId") int categoryId);

    @GET("api/site/{id}/{categoryGroup}/categories")
    Call<java.util.List<Category>> getCategoriesForKey(@Path("id") int id,
                                                       @Path("categoryGroup") String categoryGroup);

    @GET("api/site/{id}/{categoryGroup}/categories/promoted")
    Call<java.util.List<Category>> getPromotedCategories(@Path("id") int id,
                                                         @Path("categoryGroup") String categoryGroup);

    // Unlike the site-scoped calls, this path carries only the asset id, with no site or category
    // group segment.
    @GET("api/od/asset/{id}")
    Call<Asset> getAsset(@Path("id") int id);

    @GET("api/site/{id}/od/series/{seriesId}")
    Call<Series> getSeries(@Path("id") int id,
                           @Path("seriesId") int seriesId);

    // The push token travels as the notificationId query parameter, and Retrofit leaves out a
    // query parameter whose value is null.
    @GET("api/od/device/{id}/provision")
    Call<ProvisioningCode> provisionDevice(@Path("id") String id,
                                           @Query("notificationId") String pushToken);

    @GET("api/device/{id}/requestActivationCode")
    Call<ActivationCode> requestActivationCode(@Path("id") String deviceId,
                                               @Query("notificationId") String pushToken);

    // A POST with no request body: the activation code is sent in the pin query parameter.
    @POST("api/device/{id}/activate")
    Call<DeviceActivation> activateDevice(@Path("id") String deviceId,
                                          @Query("pin") String activationCode);

    // Returns the raw ResponseBody instead of a converted type, so the caller parses it and must
    // close it to release the connection.
    @GET("api/site/{id}/config")
    Call<ResponseBody> getSiteConfig(@Path("id") int siteId);

    @GET("api/site/{id}/applications/{deviceId}")
    Call<ResponseBody> getApplications(@Path("id") int siteId,
                                       @Path("deviceId") String id);

    // All registerDevice overloads issue the same GET and differ only in which query parameters
    // they can send; a null argument drops its parameter.
    @GET("api/device/{id}")
    Call<ResponseBody> registerDevice(@Path("id") String id,
                                      @Query("deviceType") String deviceType,
                                      @Query("ip") String ip,
                                      @Query("lannebexIpTvId") String lannebexIpTvId);

    @GET("api/device/{id}")
    Call<ResponseBody> registerDevice(@Path("id") String id,
                                      @Query("deviceType") String deviceType,
                                      @Query("ip") String ip,
                                      @Query("lannebexId") String lannebexId,
                                      @Query("lannebexIpTvId") String lannebexIpTvId);

    // With macAddress and serialNumber fields
    @GET("api/device/{id}")
    Call<ResponseBody> registerDevice(@Path("id") String id,
                                      @Query("deviceType") String deviceType,
                                      @Query("ip") String ip,
                                      @Query("lannebexId") String lannebexId,
                                      @Query("lannebexIpTvId") String lannebexIpTvId,
                                      @Query("macAddress") String mac,
                                      @Query("serialNumber") String serialNumber);

    // Adds the push token as notificationId on top of the two identifier parameters.
    @GET("api/device/{id}")
    Call<ResponseBody> registerDevice(@Path("id") String id,
                                      @Query("deviceType") String deviceType,
                                      @Query("ip") String ip,
                                      @Query("lannebexId") String lannebexId,
                                      @Query("lannebexIpTvId") String lannebexIpTvId,
                                      @Query("notificationId") String pushToken);

    // This has the same four-String signature as the first registerDevice, so it needs its own
    // name. It sends notificationId in the slot where that overload sends lannebexIpTvId.
    @GET("api/device/{id}")
    Call<ResponseBody> registerDeviceNoVM(@Path("id") String id,
                                          @Query("deviceType") String deviceType,
                                          @Query("ip") String ip,
                                          @Query("notificationId") String pushToken);

    // Unlike most list calls here, channels come back wrapped in a single ChannelResponse object.
    @GET("api/site/{id}/channels")
    Call<ChannelResponse> fetchChannels(@Path("id") int siteId);

    @GET("api/site/{id}/compendium")
    Call<List<CompendiumItem>> fetchCompendiumItems(@Path("id") int siteId);

    // The channel name is a percent-encoded path segment, so a name with spaces or slashes still
    // forms one segment.
    @GET("api/tv/logo/{name}")
    Call<LogoUrl> tvLogoUrl(@Path("name") String channelName);

    // @FormUrlEncoded is required for @Field parameters; the body becomes
    // state=…&compendiumItemId=…&deviceId=…&uuid=…, and a field whose value is null is left out.
    @FormUrlEncoded
    @POST("api/compendiumItem/viewing")
    Call<Void> compendiumItemViewingUpdate(@Field("state") String state,
                                           @Field("compendiumItemId") int assetId,
                                           @Field("deviceId") String deviceId,
                                           @Field("uuid") String uuid);

    // The Java parameter names differ from the wire names: uuid is sent as viewingUuid and
    // assetStreamId as assetStream.
    @FormUrlEncoded
    @POST("api/od/viewing")
    Call<Void> viewingUpdate(@Field("state") String state,
                             @Field("assetId") int assetId,
                             @Field("deviceId") String deviceId,
                             @Field("viewingUuid") String uuid,
                             @Field("assetStream") String assetStreamId);

    // contentStart and contentEnd are plain strings, so whatever format the caller passes is sent
    // as is.
    @FormUrlEncoded
    @POST("api/channel/viewing")
    Call<Void> tvViewingUpdate(@Field("state") String state,
                               @Field("channelId") int channelId,
                               @Field("deviceId") String deviceId,
                               @Field("uuid") String uuid,
                               @Field("contentStart") String contentStart,
                               @Field("contentEnd") String contentEnd,
                               @Field("contentTitle") String contentTitle);

    // The Versions object is serialized by the Retrofit instance's converter and sent as the
    // request body. That converter is Gson where PromotedCategoryAssetsService builds the
    // instance.
    @POST("api/device/{id}/versions")
    Call<ResponseBody> updateAppVersion(@Path("id") String id,
                                        @Body Versions appVersion);
}
