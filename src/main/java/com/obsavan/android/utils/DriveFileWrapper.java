package com.obsavan.android.utils;

import com.google.api.services.drive.model.File;

/**
 * A Google Drive file as shown in the backup file list.
 */
public class DriveFileWrapper {

  private final File driveFile;

  public DriveFileWrapper(File driveFile) {
    this.driveFile = driveFile;
  }

  public File getDriveFile() {
    return driveFile;
  }

  public String getName() {
    return driveFile != null ? driveFile.getName() : "";
  }
}
