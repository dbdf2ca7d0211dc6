// Replacement written for this project for Google Play services' vision Frame, whose recognizer
// needs Play services: the image handed to text/TextRecognizer, which reads it with Tesseract.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

/** An image to recognize text in. */
public class Frame {
  private Bitmap bitmap;

  public Bitmap getBitmap() {
    return bitmap;
  }

  public static class Builder {
    private final Frame frame = new Frame();

    public Builder setBitmap(Bitmap bitmap) {
      frame.bitmap = bitmap;
      return this;
    }

    public Frame build() {
      return frame;
    }
  }
}
