/*
 * Declares two HTTP calls on the same per-site path, filled from site id, carrier type and
 * manufacturer: GET returns the tuning data as a raw body, and POST sends a JSON body and parses a
 * ReturnValue reply.
 */
package com.telvovia.api.service.tuning;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface TuningRestService {

    @GET("/api/site/{id}/{type}/{manufacturer}")
    Call<ResponseBody> getTuningData(@Path("id") String siteID, @Path("type") String carrierType, @Path("manufacturer") String spawManufacturer);

    @POST("/api/site/{id}/{type}/{manufacturer}")
    Call<TuningService.ReturnValue> setTuningData(@Path("id") String siteID, @Path("type") String carrierType, @Path("manufacturer") String spawManufacturer, @Body RequestBody json);
}
