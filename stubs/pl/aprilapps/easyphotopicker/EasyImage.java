// Small replacement written for this project for the EasyImage photo picker library, which no
// registry serves.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Takes a photo with the camera app or picks an image from the gallery, and hands the result to a
 * {@link DefaultCallback} as files. Camera photos are written to cache/EasyImage, shared with the
 * camera app through the app's FileProvider. The pending photo, the caller's type and the
 * configuration live in shared preferences so they survive the app being killed meanwhile.
 */
public final class EasyImage {
  private static final int REQ_CAMERA = 0x3E01;
  private static final int REQ_CHOOSER = 0x3E02;
  private static final String PREFS = "easyimage";
  private static final String KEY_PHOTO = "photo";
  private static final String KEY_TYPE = "type";
  private static final String KEY_FOLDER = "folder";
  private static final String KEY_COPY = "copy";

  /** Where a picked image came from. */
  public enum ImageSource {
    GALLERY, CAMERA_IMAGE
  }

  private EasyImage() {
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static Configuration configuration(Context context) {
    return new Configuration(context);
  }

  /** Settings kept across picks. */
  public static final class Configuration {
    private final Context context;

    Configuration(Context context) {
      this.context = context;
    }

    /** When on, camera photos are also copied to Pictures/&lt;images folder&gt;. */
    public Configuration setCopyTakenPhotosToPublicGalleryAppFolder(boolean copy) {
      prefs(context).edit().putBoolean(KEY_COPY, copy).apply();
      return this;
    }

    public Configuration setImagesFolderName(String name) {
      prefs(context).edit().putString(KEY_FOLDER, name).apply();
      return this;
    }
  }

  public static void openCameraForImage(Fragment fragment, int type) {
    fragment.startActivityForResult(cameraIntent(fragment.requireContext(), type), REQ_CAMERA);
  }

  /** A gallery chooser that also offers the camera; type is handed back with the result. */
  public static void openChooserWithGallery(Fragment fragment, String title, int type) {
    Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        .addCategory(Intent.CATEGORY_OPENABLE);
    Intent chooser = Intent.createChooser(gallery, title);
    Intent camera = cameraIntent(fragment.requireContext(), type);
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
    fragment.startActivityForResult(chooser, REQ_CHOOSER);
  }

  private static Intent cameraIntent(Context context, int type) {
    File dir = new File(context.getCacheDir(), "EasyImage");
    dir.mkdirs();
    File photo = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
    prefs(context).edit().putString(KEY_PHOTO, photo.getPath()).putInt(KEY_TYPE, type).apply();
    Uri uri = FileProvider.getUriForFile(context,
        context.getPackageName() + ".com.obsavan.android.provider", photo);
    return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  /** The last camera photo file, if the capture was cancelled and it is still there. */
  public static File lastlyTakenButCanceledPhoto(Context context) {
    String path = prefs(context).getString(KEY_PHOTO, null);
    return path != null && new File(path).exists() ? new File(path) : null;
  }

  /** Does nothing for request codes it did not start. */
  public static void handleActivityResult(int requestCode, int resultCode, Intent data,
      Activity activity, DefaultCallback callback) {
    if (requestCode != REQ_CAMERA && requestCode != REQ_CHOOSER) {
      return;
    }
    SharedPreferences prefs = prefs(activity);
    int type = prefs.getInt(KEY_TYPE, 0);
    boolean fromGallery = requestCode == REQ_CHOOSER && data != null && data.getData() != null;
    ImageSource source = fromGallery ? ImageSource.GALLERY : ImageSource.CAMERA_IMAGE;
    if (resultCode != Activity.RESULT_OK) {
      callback.onCanceled(source, type);
      return;
    }
    try {
      File file;
      if (fromGallery) {
        File dir = new File(activity.getCacheDir(), "EasyImage");
        dir.mkdirs();
        file = new File(dir, "picked_" + System.currentTimeMillis());
        copy(activity.getContentResolver().openInputStream(data.getData()), new FileOutputStream(file));
      } else {
        file = new File(prefs.getString(KEY_PHOTO, ""));
        if (prefs.getBoolean(KEY_COPY, false)) {
          copyToGallery(activity, file, prefs.getString(KEY_FOLDER, "EasyImage"));
        }
      }
      callback.onImagesPicked(Collections.singletonList(file), source, type);
    } catch (Exception e) {
      callback.onImagePickerError(e, source, type);
    }
  }

  private static void copyToGallery(Context context, File photo, String folder) throws IOException {
    OutputStream out;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
      values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder);
      Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      out = context.getContentResolver().openOutputStream(uri);
    } else {
      File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      File dir = new File(pictures, folder);
      dir.mkdirs();
      out = new FileOutputStream(new File(dir, photo.getName()));
    }
    copy(new FileInputStream(photo), out);
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    try (InputStream i = in; OutputStream o = out) {
      byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = i.read(buffer)) != -1) {
        o.write(buffer, 0, read);
      }
    }
  }
}
