// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2okhttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/** Transfers a URL into a file with the given OkHttp client. */
public class OkHttpDownloader {

  /** Told about the bytes written so far and the total size (-1 when unknown). */
  public interface Progress {
    void onProgress(long downloaded, long total);
  }

  private final OkHttpClient client;

  public OkHttpDownloader(OkHttpClient client) {
    this.client = client;
  }

  /** Downloads url into file on the calling thread; returns the HTTP code of a failed response, or 0. */
  public int download(String url, File file, Progress progress) throws IOException {
    okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
    try (Response response = client.newCall(request).execute()) {
      if (!response.isSuccessful()) {
        return response.code();
      }
      long total = response.body().contentLength();
      File parent = file.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[16 * 1024];
        long done = 0;
        long lastReport = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
          done += read;
          long now = System.currentTimeMillis();
          if (now - lastReport >= 1000) {
            lastReport = now;
            progress.onProgress(done, total);
          }
        }
      }
      return 0;
    }
  }
}
