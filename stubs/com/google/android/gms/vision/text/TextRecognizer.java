// Replacement written for this project for Google Play services' vision TextRecognizer, which
// needs Play services: it hands the frame's image to Tesseract (Debian's tesseract-ocr, the
// `tesseract` command) and returns its text as blocks.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Recognizes text with the tesseract command; its blank-line separated paragraphs are the blocks. */
public class TextRecognizer {
  private final File dir;

  private TextRecognizer(Context context) {
    dir = context.getCacheDir();
  }

  public static class Builder {
    private final Context context;

    public Builder(Context context) {
      this.context = context;
    }

    public TextRecognizer build() {
      return new TextRecognizer(context);
    }
  }

  /** Whether the tesseract command runs here. */
  public boolean isOperational() {
    try {
      Process process = new ProcessBuilder("tesseract", "--version").redirectErrorStream(true).start();
      process.getInputStream().readAllBytes();
      return process.waitFor() == 0;
    } catch (IOException e) {
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /** The text blocks in the frame's image, none when it has no image or Tesseract fails. */
  public SparseArray<TextBlock> detect(Frame frame) {
    SparseArray<TextBlock> blocks = new SparseArray<>();
    if (frame.getBitmap() == null) {
      return blocks;
    }
    File image = null;
    try {
      image = File.createTempFile("frame", ".png", dir);
      try (OutputStream out = new FileOutputStream(image)) {
        frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      String text;
      try (InputStream in = process.getInputStream()) {
        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      if (process.waitFor() != 0) {
        return blocks;
      }
      for (String block : text.replace("\f", "").split("\\n\\s*\\n")) {
        if (!block.trim().isEmpty()) {
          blocks.append(blocks.size(), new TextBlock(block.trim()));
        }
      }
    } catch (IOException e) {
      // No tesseract or no image written: no blocks.
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      if (image != null) {
        image.delete();
      }
    }
    return blocks;
  }

  public void release() {
  }
}
