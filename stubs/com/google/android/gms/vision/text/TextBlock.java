// Replacement written for this project for Google Play services' vision TextBlock: one block of
// the text that TextRecognizer (Tesseract) found.
package com.google.android.gms.vision.text;

/** A block of recognized text, its lines joined with new lines. */
public class TextBlock {
  private final String value;

  TextBlock(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
