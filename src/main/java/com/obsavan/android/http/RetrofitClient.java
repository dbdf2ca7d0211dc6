package com.obsavan.android.http;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The shared Retrofit client of the app's backend API, with RxJava 2 calls and Gson bodies.
 */
public class RetrofitClient {

  private static final String BASE_URL = "https://www.app.example/api/";

  /**
   * Also used directly to parse streamed chunks and error bodies.
   */
  public static final Gson gson = new Gson();

  private static RetrofitClient instance;

  private final CMNApi cmnApi;

  private RetrofitClient() {
    // Streamed chat replies can pause for a while between chunks.
    OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build();
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build();
    cmnApi = retrofit.create(CMNApi.class);
  }

  public static synchronized RetrofitClient getInstance() {
    if (instance == null) {
      instance = new RetrofitClient();
    }
    return instance;
  }

  public CMNApi getCMNApi() {
    return cmnApi;
  }
}
