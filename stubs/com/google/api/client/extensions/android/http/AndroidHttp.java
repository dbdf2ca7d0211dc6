// Small replacement written for this project for google-http-client-android's AndroidHttp, which the
// served Google API client artifacts do not include.
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

/** Gives the HTTP transport for Google API clients on Android. */
public final class AndroidHttp {
  private AndroidHttp() {
  }

  /** HttpURLConnection works on every supported Android version. */
  public static HttpTransport newCompatibleTransport() {
    return new NetHttpTransport();
  }
}
