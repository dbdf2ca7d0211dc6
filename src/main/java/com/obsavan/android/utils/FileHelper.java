package com.obsavan.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.apache.commons.io.FilenameUtils;

/**
 * File name helpers for names and Uris.
 */
public class FileHelper {

  private FileHelper() {
  }

  /**
   * The extension with its dot, e.g. ".jpg" for "photo.jpg"; null for a null name or a name
   * without extension.
   */
  public static String getFileExtension(String fileName) {
    String extension = fileName == null ? null : FilenameUtils.getExtension(fileName);
    return extension == null || extension.isEmpty() ? null : "." + extension;
  }

  /**
   * The display name of a content Uri, or the last path segment of any other Uri; null when
   * neither is known.
   */
  public static String getNameFromUri(Context context, Uri uri) {
    if (uri == null) {
      return null;
    }
    if ("content".equals(uri.getScheme())) {
      try (Cursor cursor = context.getContentResolver()
          .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          String name = cursor.getString(0);
          if (name != null) {
            return name;
          }
        }
      } catch (Exception e) {
        Utilities.handleException(e);
      }
    }
    return uri.getLastPathSegment();
  }
}
