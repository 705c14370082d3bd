/*
 * Retrofit interface for a device's messaging endpoints. It registers a push token by form POST,
 * fetches pending messages as a list, and dismisses one message by id. Every path is keyed by the
 * device id.
 */
package com.telvovia.api.service.messaging;

import com.telvovia.api.data.messaging.DismissResponse;
import com.telvovia.api.data.messaging.Message;
import com.telvovia.api.data.messaging.RegisterResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Handles Messaging
 */
public interface MessagingRestService {

    @FormUrlEncoded
    @POST("api/od/device/{id}/messaging/register")
    Call<RegisterResponse> register(@Path("id") String id,
                                    @Field("token") String token); // device token

    @GET("api/od/device/{id}/messaging/fetch")
    Call<List<Message>> fetchMessages(@Path("id") String id);

    @POST("api/od/device/{id}/messaging/dismiss/{messageId}")
    Call<DismissResponse> dismissMessage(@Path("id") String id,
                                         @Path("messageId") String messageId);

}
