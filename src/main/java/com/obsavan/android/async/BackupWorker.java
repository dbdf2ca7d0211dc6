/*
 * WorkManager job for an automatic backup, shown while it runs as an ongoing notification with id
 * 11115. It exports data and attachments into an internal temp directory and zips that directory
 * with AES encryption and the given password into a backup file. The file is then uploaded to
 * Google Drive, copied into a chosen document tree, or left where it is. The outcome is recorded
 * in the shared BackupConfig. The temp directory is deleted afterwards, and the same notification
 * is finished with a success or failure message.
 */
package com.obsavan.android.async;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.helpers.BackupHelper;
import com.obsavan.android.models.BackupConfig;
import com.obsavan.android.utils.NotificationsHelper;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class BackupWorker extends Worker {
    private Context context;

    /**
     * Created at the start of doWork and reused for progress text and the final message, always
     * with id 11115.
     */
    private NotificationsHelper mNotificationsHelper;

    public BackupWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * Success is returned whenever the body runs to its end, even if the export failed; a false
     * result only changes the message. Failure is returned only when an exception escapes, for
     * example while the notification is being created.
     */
    @Override
    public Result doWork() {
        try {
            mNotificationsHelper = new NotificationsHelper(context)
                    .createNotification(R.drawable.ic_content_save_white_24dp,
                    context.getResources().getString(R.string.automatic_backup_in_progress),
                    null)
                    .setIndeterminate()
                    .setOngoing()
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    .show(11115);

            Data data = getInputData();
            boolean uploadToDrive = data.getBoolean("ACTION_UPLOAD_TO_DRIVE", false);
            // The same password protects the exported data and the zip encryption below.
            String backupPass = getInputData().getString("action_backup_password");

            File tempBackupPath = StorageHelper.getInternalBackupDir(null);

            boolean result = BackupHelper.exportData(tempBackupPath, backupPass);

            if (result) {
                // Attachments are exported only if the data export succeeded, and both must
                // succeed before anything is zipped.
                result = BackupHelper.exportAttachments(tempBackupPath, mNotificationsHelper);

            }

            String externalBackupFileName = "";
            if (result) {
                try {
                    BackupConfig currentConfig = ObsaVan.getInstance().getBackupConfig();
                    String alternativePath = currentConfig.getSaveLocationUri();

                    File exportedBackup = null;

                    // Above API 29 the zip goes under a "backups" folder inside the app's
                    // attachment directory. If that directory is null, the backup fails and the
                    // config is not saved.
                    if (Build.VERSION.SDK_INT > 29) {
                        File externalFilesDir = StorageHelper.getAttachmentDir(context);
                        if (externalFilesDir == null) {
                            result = false;
                        } else {
                            exportedBackup = StorageHelper.getExternalStorageBackupFile(StorageHelper.getBackupDir(externalFilesDir, "backups").getAbsolutePath());
                        }
                    } else {
                        exportedBackup = StorageHelper.getExternalStorageBackupFile(null);
                    }

                    if (exportedBackup != null) {
                        ZipParameters zipParameters = new ZipParameters();
                        // The temp directory's contents go to the root of the archive rather than
                        // into a folder named after it.
                        zipParameters.setIncludeRootFolder(false);
                        zipParameters.setEncryptFiles(true);
                        // Set the encryption method to AES Zip Encryption
                        zipParameters.setEncryptionMethod(EncryptionMethod.AES);
                        ZipFile zipFile = null;
                        zipFile = new ZipFile(exportedBackup, backupPass.toCharArray());
                        zipFile.addFolder(tempBackupPath, zipParameters);
                        externalBackupFileName = exportedBackup.getAbsolutePath();
                        // The backup is recorded as a local success first. A Drive upload that
                        // returns a file id later overwrites the location with 1.
                        currentConfig.setLastBackupAt(System.currentTimeMillis());
                        currentConfig.setLastBackupLocation(0);
                        currentConfig.setLastBackupSuccess(true);
                        if (uploadToDrive) {
                            mNotificationsHelper.updateMessage(11115, context.getResources().getString(R.string.uploading_to_drive));
                            try {
                                GoogleSignInAccount mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(context);
                                if (mGoogleSignInAccount != null) {
                                    // If no account is signed in, nothing is uploaded, the
                                    // notification keeps the uploading text and the config still
                                    // records the local backup.
                                    final String fileId = BackupHelper.getDriveServiceHelper(mGoogleSignInAccount, context).createAppBackupFile(exportedBackup.getName(), exportedBackup);

                                    // An empty file id counts as a failed upload, but the local
                                    // backup stays recorded as successful.
                                    if (StringUtils.isEmpty(fileId)) {
                                        mNotificationsHelper.updateMessage(11115, context.getResources().getString(R.string.error_uploading_to_drive));
                                    } else {
                                        mNotificationsHelper.updateMessage(11115, context.getResources().getString(R.string.uploaded_to_drive));
                                        currentConfig.setLastBackupLocation(1);
                                        currentConfig.setGoogleDriveFileId(fileId);
                                        currentConfig.setLastBackupUploadedToDrive(true);
                                        currentConfig.setLastGoogleDriveEmail(mGoogleSignInAccount.getEmail());
                                    }


                                }
                            } catch (Exception e) {
                                mNotificationsHelper.updateMessage(11115, context.getResources().getString(R.string.error_uploading_to_drive));
                                Utilities.handleException(e);
                            }
                        } else {
                            // A saved location is a document tree Uri. A new zip is created there,
                            // the backup is streamed into it and the local copy is deleted. The
                            // recorded path is then the document Uri, and the notification shows
                            // the document's name.
                            if (StringUtils.isNotEmpty(alternativePath)) {
                                Uri alternativeUri = Uri.parse(alternativePath);
                                DocumentFile documentFile = DocumentFile.fromTreeUri(ObsaVan.getAppContext(), alternativeUri);
                                DocumentFile destinationFile = documentFile.createFile("application/zip", StorageHelper.getExternalStorageBackupFileName());
                                externalBackupFileName = destinationFile.getName();
                                try (ParcelFileDescriptor pfd = ObsaVan.getAppContext().getContentResolver().openFileDescriptor(destinationFile.getUri(), "w");
                                     FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                                     InputStream is = new FileInputStream(exportedBackup)) {

                                    IOUtils.copy(is, fileOutputStream);
                                }
                                currentConfig.setLastBackupFilePath(destinationFile.getUri().toString());
                                exportedBackup.delete();
                            } else {
                                currentConfig.setLastBackupAt(System.currentTimeMillis());
                                currentConfig.setLastBackupLocation(0);
                                currentConfig.setLastBackupSuccess(true);
                                currentConfig.setLastBackupFilePath(Uri.fromFile(exportedBackup).toString());
                            }

                        }

                        // The config is saved only when a backup file was produced, so a null
                        // attachment directory leaves the previous values untouched.
                        ObsaVan.getInstance().saveBackupConfig(currentConfig);
                    }

                } catch (Exception e) {
                    // Any failure while zipping, uploading or copying turns the final message into
                    // the export failure text.
                    result = false;
                    Utilities.handleException(e);
                }
            }

            try {
                // The temp directory is removed whether or not the backup succeeded, and delete
                // errors are ignored.
                StorageHelper.delete(context, tempBackupPath.getAbsolutePath());
            } catch (Exception e) {
                //ignore...
            }

            String message = context.getString(R.string.data_export_completed);
            String submessage = null;
            // The save location is added only when no Drive upload was requested. It shows the
            // local path or the document name.
            if (!uploadToDrive) {
                submessage = context.getString(R.string.save_location) + ": " + externalBackupFileName;
            }
            if (!result) {
                message = context.getString(R.string.export_fail);
            }

            // Replaces the ongoing progress notification with the final message.
            mNotificationsHelper.finish(11115, null, message, submessage);

            return Result.success();
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return Result.failure();
    }
}
