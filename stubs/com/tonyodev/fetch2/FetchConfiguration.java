// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2;

import android.content.Context;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

/** Settings of a {@link Fetch}: how many downloads run at once and the downloader used. */
public class FetchConfiguration {
  final int concurrentLimit;
  final OkHttpDownloader downloader;

  private FetchConfiguration(int concurrentLimit, OkHttpDownloader downloader) {
    this.concurrentLimit = concurrentLimit;
    this.downloader = downloader;
  }

  /** Builds a configuration. */
  public static class Builder {
    private int concurrentLimit = 1;
    private OkHttpDownloader downloader;

    public Builder(Context context) {
    }

    public Builder setDownloadConcurrentLimit(int limit) {
      concurrentLimit = limit;
      return this;
    }

    /** The replacement does no logging either way. */
    public Builder enableLogging(boolean enabled) {
      return this;
    }

    public Builder setHttpDownloader(OkHttpDownloader downloader) {
      this.downloader = downloader;
      return this;
    }

    public FetchConfiguration build() {
      return new FetchConfiguration(concurrentLimit,
          downloader != null ? downloader : new OkHttpDownloader(new okhttp3.OkHttpClient()));
    }
  }
}
