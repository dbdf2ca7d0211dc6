/*
 * Photographs a page with a camera app and hands the recognized text back to the caller. onCreate
 * points the camera at a new cache file through a FileProvider URI and keeps that file in the
 * photo field, which onSaveInstanceState stores so a recreated activity can still find it.
 * onActivityResult then decodes and deletes the file, runs the Play services text recognizer over
 * the bitmap and sets the result; each path for the capture request ends with finish.
 */
package com.obsavan.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;

import androidx.core.content.FileProvider;

import com.obsavan.android.utils.Utilities;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.File;

/**
 * Takes a photo with the camera app and returns the text recognized in it as the
 * "RECOGNIZED_TEXT" result extra, its blocks joined with "&lt;br&gt;" as the editor's own image
 * recognition does. Without a camera app or a working recognizer (no Play services) it ends with
 * RESULT_CANCELED.
 */
public class TakeTextFromCamera extends Activity {
  private static final int REQUEST_CAPTURE = 1;
  private File photo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null && savedInstanceState.getString("photo") != null) {
      // The camera is already open; the result arrives in onActivityResult.
      photo = new File(savedInstanceState.getString("photo"));
      return;
    }
    File dir = new File(getCacheDir(), "text_from_camera");
    dir.mkdirs();
    // The timestamp gives each capture its own file name.
    photo = new File(dir, "scan_" + System.currentTimeMillis() + ".jpg");
    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".com.obsavan.android.provider", photo);
    // With EXTRA_OUTPUT the camera app writes the full photo to the URI; the grant flags let it
    // write there.
    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      startActivityForResult(capture, REQUEST_CAPTURE);
    } catch (ActivityNotFoundException e) {
      Utilities.showMessage(this, R.string.activity_not_found);
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (photo != null) {
      // Lets a recreated activity, e.g. after the process was stopped while the camera was open,
      // find the same file again.
      outState.putString("photo", photo.getPath());
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != REQUEST_CAPTURE) {
      return;
    }
    // decodeFile gives null when the file is missing or cannot be decoded, which also ends as a
    // cancel.
    Bitmap bitmap = resultCode == RESULT_OK ? BitmapFactory.decodeFile(photo.getPath()) : null;
    // The file is deleted before any outcome, so the photo is not kept in the cache once read.
    photo.delete();
    if (bitmap == null) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    TextRecognizer recognizer = null;
    try {
      recognizer = new TextRecognizer.Builder(this).build();
      if (!recognizer.isOperational()) {
        Utilities.showMessage(this, R.string.text_recognition_unavailable);
        setResult(RESULT_CANCELED);
        // Returning here still runs the finally block, which releases the recognizer and finishes.
        return;
      }
      SparseArray<TextBlock> textBlocks = recognizer.detect(new Frame.Builder().setBitmap(bitmap).build());
      StringBuilder text = new StringBuilder();
      // Every block is followed by the separator, so blocks "A" and "B" give "A<br>B<br>".
      for (int i = 0; i < textBlocks.size(); i++) {
        text.append(textBlocks.valueAt(i).getValue());
        text.append("<br>");
      }
      Intent result = new Intent();
      // Nothing recognized returns no extra, which the caller skips.
      if (text.length() > 0) {
        result.putExtra("RECOGNIZED_TEXT", text.toString());
      }
      setResult(RESULT_OK, result);
    } catch (Exception e) {
      Utilities.handleException(e);
      setResult(RESULT_CANCELED);
    } finally {
      if (recognizer != null) {
        recognizer.release();
      }
      finish();
    }
  }
}
