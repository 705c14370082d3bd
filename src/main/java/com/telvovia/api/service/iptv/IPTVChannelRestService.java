/*
 * Retrofit interface with one GET that fetches a site's IPTV channels, placing the site id in the
 * path.
 */
package com.telvovia.api.service.iptv;

import com.telvovia.api.data.iptv.IPTvChannelResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IPTVChannelRestService {
    @GET("api/site/{id}/iptv/channels")
    Call<IPTvChannelResponse> fetchChannels(@Path("id") String siteId);
}
