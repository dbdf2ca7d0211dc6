/*
 * Holds backup settings and details of the most recent backup in plain fields, read and written
 * through matching getters and setters. No method validates or derives a value.
 */
package com.obsavan.android.models;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class BackupConfig {
  private String backupRepeatInterval;
  private boolean uploadOverWifiOnly;
  // Starts at -1, unlike saveLocation, which starts at 0, so a config that never recorded a backup
  // location can be told apart from one that recorded location 0.
  private int lastBackupLocation = -1;
  private String lastBackupFilePath;
  private String saveLocationUri;
  // Zero until setLastBackupAt is called.
  private long lastBackupAt;
  private boolean lastBackupSuccess;
  private boolean lastBackupUploadedToDrive;
  private String lastGoogleDriveEmail;
  private String googleDriveFileId;
  // Kept as given in a plain String field and returned unchanged by getBackupPassword.
  private String backupPassword;
  // An int code with no range check; setSaveLocation accepts any value.
  private int saveLocation;

  // Leaves every field at its Java default (null strings, false flags, zero numbers), except
  // lastBackupLocation.
  public BackupConfig() {}

  public boolean isUploadOverWifiOnly() {
    return uploadOverWifiOnly;
  }

  public void setUploadOverWifiOnly(boolean uploadOverWifiOnly) {
    this.uploadOverWifiOnly = uploadOverWifiOnly;
  }

  public String getGoogleDriveFileId() {
    return googleDriveFileId;
  }

  public void setGoogleDriveFileId(String googleDriveFileId) {
    this.googleDriveFileId = googleDriveFileId;
  }

  public String getBackupPassword() {
    return backupPassword;
  }

  public void setBackupPassword(String backupPassword) {
    this.backupPassword = backupPassword;
  }

  public String getSaveLocationUri() {
    return saveLocationUri;
  }

  public void setSaveLocationUri(String saveLocationUri) {
    this.saveLocationUri = saveLocationUri;
  }

  public String getLastGoogleDriveEmail() {
    return lastGoogleDriveEmail;
  }

  public void setLastGoogleDriveEmail(String lastGoogleDriveEmail) {
    this.lastGoogleDriveEmail = lastGoogleDriveEmail;
  }

  public boolean isLastBackupUploadedToDrive() {
    return lastBackupUploadedToDrive;
  }

  public void setLastBackupUploadedToDrive(boolean lastBackupUploadedToDrive) {
    this.lastBackupUploadedToDrive = lastBackupUploadedToDrive;
  }

  public boolean isLastBackupSuccess() {
    return lastBackupSuccess;
  }

  public void setLastBackupSuccess(boolean lastBackupSuccess) {
    this.lastBackupSuccess = lastBackupSuccess;
  }

  public long getLastBackupAt() {
    return lastBackupAt;
  }

  public void setLastBackupAt(long lastBackupAt) {
    this.lastBackupAt = lastBackupAt;
  }

  public int getLastBackupLocation() {
    return lastBackupLocation;
  }

  public void setLastBackupLocation(int lastBackupLocation) {
    this.lastBackupLocation = lastBackupLocation;
  }

  public String getLastBackupFilePath() {
    return lastBackupFilePath;
  }

  public void setLastBackupFilePath(String lastBackupFilePath) {
    this.lastBackupFilePath = lastBackupFilePath;
  }

  public String getBackupRepeatInterval() {
    return backupRepeatInterval;
  }

  public void setBackupRepeatInterval(String backupRepeatInterval) {
    this.backupRepeatInterval = backupRepeatInterval;
  }

  public int getSaveLocation() {
    return saveLocation;
  }

  public void setSaveLocation(int saveLocation) {
    this.saveLocation = saveLocation;
  }
}
