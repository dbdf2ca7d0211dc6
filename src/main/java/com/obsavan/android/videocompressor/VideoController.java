package com.obsavan.android.videocompressor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares a video attachment file. There is no video compressor available to this app, so the
 * source video is copied as it is to the destination, reporting copy progress; the quality
 * argument is not used.
 */
public class VideoController {

  /**
   * Receives progress as a fraction from 0 to 1.
   */
  public interface CompressProgressListener {
    void onProgress(float percent);
  }

  private static VideoController instance;

  public static synchronized VideoController getInstance() {
    if (instance == null) {
      instance = new VideoController();
    }
    return instance;
  }

  /**
   * Copies sourcePath to destinationPath; true when the copy is complete.
   */
  public boolean convertVideo(String sourcePath, String destinationPath, int quality,
      CompressProgressListener listener) throws IOException {
    java.io.File source = new java.io.File(sourcePath);
    long total = source.length();
    long copied = 0;
    byte[] buffer = new byte[64 * 1024];
    try (InputStream in = new FileInputStream(source);
         OutputStream out = new FileOutputStream(destinationPath)) {
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        copied += read;
        if (listener != null && total > 0) {
          listener.onProgress((float) copied / total);
        }
      }
    }
    return total > 0 && copied == total;
  }
}
