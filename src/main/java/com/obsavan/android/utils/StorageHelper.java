package com.obsavan.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.models.Attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * App storage: the attachment folder (the app's external files dir), backup folders and files,
 * copies between Uris, files and folders picked through the storage access framework, and mime
 * types. Attachment mime types are reduced to the app's internal kinds: image/jpeg, video/mp4,
 * audio/amr and file/*.
 */
public class StorageHelper {

  private static final String INTERNAL_BACKUP_DIR = "backup";

  private StorageHelper() {
  }

  public static boolean checkStorage() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * The app's external files dir, or its internal files dir when external storage is missing.
   */
  public static File getAttachmentDir(Context context) {
    File dir = context.getExternalFilesDir(null);
    return dir != null ? dir : context.getFilesDir();
  }

  /**
   * A time-stamped file name with the given extension (which includes its dot).
   */
  public static String createNewAttachmentName(String extension) {
    String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    return stamp + (extension == null ? "" : extension);
  }

  /**
   * A new, not yet created file in the attachment dir; null when the dir cannot be made.
   */
  public static File createNewAttachmentFile(Context context, String extension) {
    File dir = getAttachmentDir(context);
    if (!dir.exists() && !dir.mkdirs()) {
      return null;
    }
    return new File(dir, createNewAttachmentName(extension));
  }

  /**
   * The extension without dot of the Uri's content, from its mime type or else its name; "" when
   * unknown.
   */
  public static String getFileExtensionFromUri(Context context, Uri uri) {
    String mimeType = context.getContentResolver().getType(uri);
    String extension = mimeType == null ? null
        : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    if (TextUtils.isEmpty(extension)) {
      extension = FilenameUtils.getExtension(FileHelper.getNameFromUri(context, uri));
    }
    return extension == null ? "" : extension;
  }

  /**
   * Copies the Uri's content into a new file in the attachment dir; null when it cannot be read.
   */
  public static File createExternalStoragePrivateFile(Context context, Uri uri, String extension) {
    File file = createNewAttachmentFile(context, extension);
    if (file == null || !copyUriToFile(context, uri, file)) {
      return null;
    }
    return file;
  }

  /**
   * Copies the Uri's content into the public Downloads folder; null when that fails.
   */
  public static File createExternalStoragePublicFile(Context context, Uri uri, String extension) {
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    if (!dir.exists() && !dir.mkdirs()) {
      return null;
    }
    File file = new File(dir, createNewAttachmentName(extension));
    return copyUriToFile(context, uri, file) ? file : null;
  }

  private static boolean copyUriToFile(Context context, Uri uri, File file) {
    try (InputStream in = context.getContentResolver().openInputStream(uri);
         OutputStream out = new FileOutputStream(file)) {
      if (in == null) {
        FileUtils.deleteQuietly(file);
        return false;
      }
      IOUtils.copy(in, out);
      return true;
    } catch (Exception e) {
      Utilities.handleException(e);
      FileUtils.deleteQuietly(file);
      return false;
    }
  }

  /**
   * Copies a file into a new document of the picked folder (a tree Uri string). With deleteSource
   * the local file is removed after the copy. Returns the new document.
   */
  public static DocumentFile copyFileToUri(String treeUri, File file, boolean deleteSource)
      throws IOException {
    DocumentFile folder = DocumentFile.fromTreeUri(ObsaVan.getAppContext(), Uri.parse(treeUri));
    DocumentFile document = folder == null ? null
        : folder.createFile(getMimeType(ObsaVan.getAppContext(), Uri.fromFile(file)), file.getName());
    if (document == null) {
      throw new IOException("Cannot create " + file.getName() + " in " + treeUri);
    }
    try (InputStream in = new FileInputStream(file);
         OutputStream out = ObsaVan.getAppContext().getContentResolver().openOutputStream(document.getUri())) {
      IOUtils.copy(in, out);
    }
    if (deleteSource) {
      FileUtils.deleteQuietly(file);
    }
    return document;
  }

  /**
   * Writes the bytes into a new document of the picked folder (a tree Uri string) and returns it.
   */
  public static DocumentFile addContentToFile(String treeUri, String mimeType, String name,
      byte[] content) throws IOException {
    DocumentFile folder = DocumentFile.fromTreeUri(ObsaVan.getAppContext(), Uri.parse(treeUri));
    DocumentFile document = folder == null ? null : folder.createFile(mimeType, name);
    if (document == null) {
      throw new IOException("Cannot create " + name + " in " + treeUri);
    }
    try (OutputStream out = ObsaVan.getAppContext().getContentResolver().openOutputStream(document.getUri())) {
      out.write(content);
    }
    return document;
  }

  /**
   * Writes the stream (closed afterwards) to dir/name, creating the dir.
   */
  public static boolean copyToBackupDir(File backupDir, String name, InputStream inputStream)
      throws IOException {
    try (InputStream in = inputStream) {
      FileUtils.copyInputStreamToFile(in, new File(backupDir, name));
    }
    return true;
  }

  /**
   * The real mime type of a Uri, from the content resolver or else from its extension.
   */
  public static String getMimeType(Context context, Uri uri) {
    if (uri == null) {
      return null;
    }
    String mimeType = "content".equals(uri.getScheme())
        ? context.getContentResolver().getType(uri) : null;
    if (mimeType == null) {
      String extension = FilenameUtils.getExtension(uri.getPath());
      mimeType = extension == null ? null
          : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }
    return mimeType;
  }

  /**
   * The app's kind of attachment for a Uri: image/jpeg, video/mp4, audio/amr or file/*.
   */
  public static String getMimeTypeInternal(Context context, Uri uri) {
    return getMimeTypeInternal(context, getMimeType(context, uri));
  }

  /**
   * The app's kind of attachment for a mime type: image/jpeg, video/mp4, audio/amr or file/*.
   */
  public static String getMimeTypeInternal(Context context, String mimeType) {
    if (mimeType == null) {
      return null;
    }
    if (mimeType.startsWith("image/")) {
      return "image/jpeg";
    } else if (mimeType.startsWith("video/")) {
      return "video/mp4";
    } else if (mimeType.startsWith("audio/")) {
      return "audio/amr";
    }
    return "file/*";
  }

  /**
   * The local file behind a Uri without copying it: the path of a file Uri, or the data column
   * of a media content Uri. Null when there is none.
   */
  public static File getFileFromUri(Context context, Uri uri) {
    if (uri == null) {
      return null;
    }
    if ("file".equals(uri.getScheme())) {
      return new File(uri.getPath());
    }
    try (Cursor cursor = context.getContentResolver()
        .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        String path = cursor.getString(0);
        if (path != null && new File(path).exists()) {
          return new File(path);
        }
      }
    } catch (Exception e) {
      // Providers without a data column end up here; there is no local file then.
    }
    return null;
  }

  public static Attachment createAttachmentFromFile(Context context, File file, String mimeType) {
    Attachment attachment = new Attachment(Uri.fromFile(file), mimeType);
    attachment.setFilePath(file.getAbsolutePath());
    return attachment;
  }

  /**
   * Copies the Uri's content into the attachment dir and describes the copy; the attachment keeps
   * the original name. Null when the content cannot be copied.
   */
  public static Attachment createAttachmentFromUri(Context context, Uri uri) {
    String extension = getFileExtensionFromUri(context, uri);
    File file = createExternalStoragePrivateFile(context, uri,
        extension.isEmpty() ? "" : "." + extension);
    if (file == null) {
      return null;
    }
    Attachment attachment = createAttachmentFromFile(context, file, getMimeTypeInternal(context, uri));
    String name = FileHelper.getNameFromUri(context, uri);
    if (!TextUtils.isEmpty(name)) {
      attachment.setName(name);
    }
    return attachment;
  }

  /**
   * Deletes a file or a whole folder; false when nothing was deleted.
   */
  public static boolean delete(Context context, String path) {
    return path != null && delete(context, new File(path));
  }

  public static boolean delete(Context context, File file) {
    return FileUtils.deleteQuietly(file);
  }

  /**
   * An empty working folder in internal storage for building or unpacking a backup; name picks a
   * sub folder, null the default one.
   */
  public static File getInternalBackupDir(String name) {
    File dir = new File(ObsaVan.getAppContext().getFilesDir(),
        name == null ? INTERNAL_BACKUP_DIR : name);
    FileUtils.deleteQuietly(dir);
    dir.mkdirs();
    return dir;
  }

  public static File getBackupDir(File parent, String name) {
    File dir = new File(parent, name);
    dir.mkdirs();
    return dir;
  }

  public static String getExternalStorageBackupFileName() {
    return "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".zip";
  }

  /**
   * A new backup zip file in the given folder, or in "backups" under the attachment dir when the
   * folder is null.
   */
  public static File getExternalStorageBackupFile(String dirPath) {
    File dir = dirPath != null ? new File(dirPath)
        : getBackupDir(getAttachmentDir(ObsaVan.getAppContext()), "backups");
    dir.mkdirs();
    return new File(dir, getExternalStorageBackupFileName());
  }
}
