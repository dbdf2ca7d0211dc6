// Small replacement written for this project for the EasyImage photo picker library, which no
// registry serves.
package pl.aprilapps.easyphotopicker;

import java.io.File;
import java.util.List;

/** Receives the outcome of {@link EasyImage#handleActivityResult}. */
public abstract class DefaultCallback {

  public abstract void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type);

  public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
  }

  public void onCanceled(EasyImage.ImageSource source, int type) {
  }
}
