/*
 * Two paths use the same mime test. getThumbnailUri hands an image loader either the attachment's
 * own Uri, for images and videos, or an android.resource Uri of a placeholder.
 * getBitmapFromAttachment decodes the picture itself: an image through Utilities.getThumbnail, a
 * video's frame, or the placeholder drawn at the requested size.
 */
package com.obsavan.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.obsavan.android.R;
import com.obsavan.android.models.Attachment;

/**
 * Thumbnails of attachments: images and videos show themselves, audio and other files a
 * placeholder.
 */
public class BitmapHelper {

  private BitmapHelper() {
  }

  /**
   * The Uri an image loader should show for the attachment.
   */
  public static Uri getThumbnailUri(Context context, Attachment attachment) {
    String mimeType = attachment.getMime_type();
    // A null mime type gets the generic placeholder.
    if (mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/"))) {
      return attachment.getUri();
    }
    int placeholder = mimeType != null && mimeType.startsWith("audio/")
        ? R.drawable.ic_audio_placeholder : R.drawable.placeholder;
    return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName()
        + "/" + placeholder);
  }

  /**
   * A width x height center-cropped thumbnail; null when the attachment cannot be decoded. Works
   * on any thread.
   */
  public static Bitmap getBitmapFromAttachment(Context context, Attachment attachment, int width,
      int height) {
    String mimeType = attachment.getMime_type();
    Uri uri = attachment.getUri();
    Bitmap bitmap = null;
    try {
      if (uri != null && mimeType != null && mimeType.startsWith("image/")) {
        bitmap = Utilities.getThumbnail(uri, context);
      } else if (uri != null && mimeType != null && mimeType.startsWith("video/")) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
          retriever.setDataSource(context, uri);
          // A frame chosen by the retriever; this may be null, which then makes the result null.
          bitmap = retriever.getFrameAtTime();
        } finally {
          // In finally, so the retriever is released even when setDataSource throws.
          retriever.release();
        }
      } else {
        // Also reached for an image or video without a Uri, which then gets the generic
        // placeholder.
        Drawable drawable = ContextCompat.getDrawable(context,
            mimeType != null && mimeType.startsWith("audio/") ? R.drawable.ic_audio_placeholder
                : R.drawable.placeholder);
        if (drawable != null) {
          bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bitmap);
          drawable.setBounds(0, 0, width, height);
          drawable.draw(canvas);
          // Returned directly, since it is already at the requested size and needs no crop.
          return bitmap;
        }
      }
    } catch (Exception e) {
      // The failure is reported and the bitmap stays null, so the method returns null.
      Utilities.handleException(e);
    }
    // Scales and centre-crops, e.g. 400x300 to 100x100 keeps the middle 300x300; the recycle
    // option frees the source bitmap.
    return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height,
        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
  }
}
