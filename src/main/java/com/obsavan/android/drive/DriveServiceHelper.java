package com.obsavan.android.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Backup zips on the user's Google Drive (drive.file scope: only files this app made). Uploads
 * run on the caller's thread; listing and downloading run on a single background thread and
 * return Tasks.
 */
public class DriveServiceHelper {

  private static final String ZIP_MIME_TYPE = "application/zip";

  private final Executor executor = Executors.newSingleThreadExecutor();
  private final Drive driveService;

  public DriveServiceHelper(Drive driveService) {
    this.driveService = driveService;
  }

  /**
   * Uploads the local zip under the given name and returns the new Drive file id. Blocking: call
   * off the main thread.
   */
  public String createAppBackupFile(String name, java.io.File localFile) throws IOException {
    File metadata = new File().setName(name).setMimeType(ZIP_MIME_TYPE);
    File created = driveService.files()
        .create(metadata, new FileContent(ZIP_MIME_TYPE, localFile))
        .setFields("id")
        .execute();
    return created.getId();
  }

  /**
   * The backup zips this app uploaded, newest first.
   */
  public Task<List<File>> queryFiles() {
    return Tasks.call(executor, () -> {
      List<File> files = driveService.files().list()
          .setSpaces("drive")
          .setQ("mimeType = '" + ZIP_MIME_TYPE + "' and trashed = false")
          .setOrderBy("modifiedTime desc")
          .setFields("files(id, name, modifiedTime, size)")
          .execute()
          .getFiles();
      return files == null ? Collections.<File>emptyList() : files;
    });
  }

  /**
   * Downloads the Drive file's content into the local file; true once written.
   */
  public Task<Boolean> readFile(String fileId, java.io.File destination) {
    return Tasks.call(executor, () -> {
      try (OutputStream out = new FileOutputStream(destination)) {
        driveService.files().get(fileId).executeMediaAndDownloadTo(out);
      }
      return destination.length() > 0;
    });
  }
}
