/*
 * Static helpers that turn each on-demand request into an explicit Intent aimed at OnDemandService
 * and start it with startService. Each helper sets an action string naming the job, copies its
 * arguments into extras under fixed key strings, and returns at once without waiting for any
 * result. The action and key literals are written out in every method, and the receiving service
 * can find the values only under exactly these strings, so renaming one means changing each copy.
 * PromotedCategoryAssetsService uses the same siteId, categoryId, categoryGroup, host and port
 * keys.
 */
package com.telvovia.api.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvovia.api.data.TvViewingUpdate;
import com.telvovia.api.data.ViewingUpdate;

@SuppressWarnings("unused")
public class OnDemandServiceHelper {
    /**
     * Host and port go into every intent rather than being stored here, so each request names the
     * server it is meant for.
     */
    public static void startFetchChannels(Context context, int siteId, String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.fetchChannels");
        intent.putExtra("com.telvovia.api.service.extra.siteId", siteId);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        // From Android 8.0, startService throws IllegalStateException when the app may not start
        // background services, so a call made while the app is in the background can throw.
        context.startService(intent);
    }


    /**
     * The activation code goes in as a String extra, so leading zeros in a numeric-looking code
     * survive.
     */
    public static void requestDeviceActivation(Context context, String deviceId, String activationCode, String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.activateDevice");
        intent.putExtra("com.telvovia.api.service.extra.deviceId", deviceId);
        intent.putExtra("com.telvovia.api.service.extra.activationCode", activationCode);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        context.startService(intent);
    }

    /**
     * A value stored with putExtra(String, int) reads back only through getIntExtra or
     * Bundle.getInt, and reading it as a String yields null. The int type of siteId and the String
     * type of assetId must therefore match on both sides.
     */
    public static void startFetchRecommendationsForAsset(Context context, int siteId, String categoryGroup, String assetId, String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.fetchRecommendationsForAsset");
        intent.putExtra("com.telvovia.api.service.extra.siteId", siteId);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        intent.putExtra("com.telvovia.api.service.extra.categoryGroup", categoryGroup);
        intent.putExtra("com.telvovia.api.service.extra.assetId", assetId);
        context.startService(intent);
    }

    public static void startFetchRecommendationsForCategory(Context context, int siteId, String categoryGroup, String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.fetchRecommendationsForCategory");
        intent.putExtra("com.telvovia.api.service.extra.siteId", siteId);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        intent.putExtra("com.telvovia.api.service.extra.categoryGroup", categoryGroup);
        context.startService(intent);
    }

    /**
     * Unlike startSearchAssets, this adds no categoryGroup extra, so the person search carries
     * only site, text, host and port.
     */
    public static void startSearchPerson(Context context, int siteId, String searchString, String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.searchPerson");
        intent.putExtra("com.telvovia.api.service.extra.siteId", siteId);
        intent.putExtra("com.telvovia.api.service.extra.searchString", searchString);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        context.startService(intent);
    }

    public static void startSearchAssets(Context context, int siteId, String searchString, String categoryGroup, String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.searchAsset");
        intent.putExtra("com.telvovia.api.service.extra.siteId", siteId);
        intent.putExtra("com.telvovia.api.service.extra.searchString", searchString);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        intent.putExtra("com.telvovia.api.service.extra.categoryGroup", categoryGroup);
        context.startService(intent);
    }

    /**
     * Both viewing helpers store their payload under the same viewingUpdate key, and only the
     * action tells the service which type to expect.
     */
    public static void sendTvViewingUpdate(Context context, TvViewingUpdate tvViewingUpdate, String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.tvViewingUpdate");
        // putExtra accepts tvViewingUpdate only if it is Parcelable or Serializable, since Intent
        // has no general Object overload.
        intent.putExtra("com.telvovia.api.service.extra.viewingUpdate", tvViewingUpdate);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        context.startService(intent);
    }

    public static void sendViewingUpdate(Context context, ViewingUpdate viewingUpdate, String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.viewingUpdate");
        intent.putExtra("com.telvovia.api.service.extra.viewingUpdate", viewingUpdate);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        context.startService(intent);
    }

    public static void startFetchAssetsForCategory(Context context, int siteId, int categoryId, String categoryGroup, String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.fetchCategoryAssets");
        intent.putExtra("com.telvovia.api.service.extra.siteId", siteId);
        intent.putExtra("com.telvovia.api.service.extra.categoryId", categoryId);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        intent.putExtra("com.telvovia.api.service.extra.categoryGroup", categoryGroup);
        context.startService(intent);
    }

    public static void startFetchNewlyAdded(Context context, int siteId, String categoryGroup, String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.fetchNewlyAdded");
        intent.putExtra("com.telvovia.api.service.extra.siteId", siteId);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        intent.putExtra("com.telvovia.api.service.extra.categoryGroup", categoryGroup);
        context.startService(intent);
    }

    /**
     * The action here is getCategories, which does not follow the fetchX wording of the method
     * name, so the service must match this exact literal.
     */
    public static void startFetchCategoriesForGroup(Context context, int siteId, String categoryGroup, String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.getCategories");
        intent.putExtra("com.telvovia.api.service.extra.siteId", siteId);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        intent.putExtra("com.telvovia.api.service.extra.categoryGroup", categoryGroup);
        context.startService(intent);
    }

    /**
     * prevLocation may be null: putExtra then stores a null String under the key, and a later
     * getStringExtra returns null.
     */
    public static void startPollConfig(Context context, String deviceId, @Nullable String prevLocation, @NonNull String host, int port) {
        Intent intent = new Intent(context, OnDemandService.class);
        intent.setAction("com.telvovia.api.service.configPoll");
        intent.putExtra("com.telvovia.api.service.extra.deviceId", deviceId);
        intent.putExtra("com.telvovia.api.service.extra.host", host);
        intent.putExtra("com.telvovia.api.service.extra.port", port);
        intent.putExtra("com.telvovia.api.service.extra.prevLocation", prevLocation);
        context.startService(intent);
    }
}
