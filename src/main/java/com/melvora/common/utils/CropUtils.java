package com.melvora.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.melvora.presentation.cropper.CropImageActivity;

/**
 * Opens the crop screen for an image. The caller gets the result in onActivityResult with
 * CROP_IMAGE_REQUEST_CODE and the cropped image in the CropImageActivity.EXTRA_MEDIA extra.
 */
public final class CropUtils {

  public static final CropUtils INSTANCE = new CropUtils();

  public static final int CROP_IMAGE_REQUEST_CODE = 203;

  private CropUtils() {
  }

  /** Starts CropImageActivity on the image at uri. */
  public void beginCrop(Activity activity, Uri uri) {
    Intent intent = new Intent(activity, CropImageActivity.class);
    intent.setData(uri);
    activity.startActivityForResult(intent, CROP_IMAGE_REQUEST_CODE);
  }
}
