/*
 * Retrofit declarations for two calls: a streamed AI chat request and a token lookup by email.
 */
package com.obsavan.android.http;

import com.obsavan.android.dto.AIChatMessage;
import com.obsavan.android.dto.RestResponse;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface CMNApi {

    /**
     * The full URL is given per call and the body is streamed as server-sent events, so the caller
     * reads ResponseBody incrementally rather than receiving it buffered.
     */
    @Headers("Accept:text/event-stream")
    @Streaming
    @POST
    Observable<ResponseBody> getAIResponse(@Url String serverURL,
                                           @Header("Authorization") String authorization,
                                           @Body List<AIChatMessage> messages);

    @POST("read/token")
    Observable<RestResponse<String>> getToken(@Query("email") String email);
}
