/*
 * Runs data backup export and import as queued intents on the service's worker thread, reporting
 * progress through one ongoing notification. Export writes app data and attachments to an internal
 * backup directory, packs that directory into an AES-encrypted zip on external storage, then
 * uploads it to Drive or copies it to a user-chosen folder or to Downloads. Import unpacks a
 * password-protected zip into the same internal directory, restores data and attachments, and
 * resets reminders. Both paths delete the internal directory afterwards and end with a result
 * notification. onCreate must create the notification helper before onHandleIntent, which relies
 * on it.
 */
package com.obsavan.android.async;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.helpers.BackupHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.listeners.OnAttachingFileListener;
import com.obsavan.android.utils.NotificationsHelper;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class DataBackupIntentService extends IntentService implements OnAttachingFileListener {

    /**
     * One id is used by the progress notification and by every later update, finish and cancel
     * call, so they all act on the same notification.
     */
    private static final int NOTIFICATION_DATA_BACKUP = 11113;

    private NotificationsHelper mNotificationsHelper;
    private SharedPreferences prefs;

    public DataBackupIntentService() {
        super("DataBackupIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Read for each intent because createNotification uses it for the ringtone and vibration
        // settings.
        prefs = ObsaVan.getSharedPreferences();
        try {
            if ("action_data_export".equals(intent.getAction())) {
                exportData(intent);
            } else if ("action_data_import".equals(intent.getAction())) {
                importData(intent);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
            // Any exception from either action, such as a ZipException during import, ends the
            // progress notification with an error title.
            mNotificationsHelper.finish(NOTIFICATION_DATA_BACKUP, intent, getResources().getString(R.string.error));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // FOREGROUND_SERVICE_IMMEDIATE shows the notification right away; the indeterminate,
        // ongoing state lasts until finish or cancel is called.
        mNotificationsHelper = new NotificationsHelper(this)
                .createNotification(R.drawable.ic_content_save_white_24dp, getString(R.string.working), null)
                .setIndeterminate()
                .setOngoing()
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .show(NOTIFICATION_DATA_BACKUP);
    }

    private synchronized void exportData(Intent intent) {
        String path = intent.getStringExtra("ACTION_PATH");
        boolean uploadToDrive = intent.getBooleanExtra("ACTION_UPLOAD_TO_DRIVE", false);
        String backupPassword = intent.getStringExtra("action_backup_password");

        // Export data to internal files dir
        File backupDir = StorageHelper.getInternalBackupDir(null);
        String message = null;
        // Each step runs only if the previous one succeeded; a failure skips the rest, but cleanup
        // and the final notification still run.
        boolean exportSuccess = BackupHelper.exportData(backupDir, backupPassword);

        // Export attachments to internal files dir
        if (exportSuccess) {
            exportSuccess = BackupHelper.exportAttachments(backupDir, mNotificationsHelper);
        }

        // Zip exported data to external storage
        String fileName = "";
        if (exportSuccess) {
            try {
                File backup = StorageHelper.getExternalStorageBackupFile(null);

                ZipParameters zipParameters = new ZipParameters();
                // Leaving out the root folder puts the directory's contents at the top of the zip,
                // so import can extract straight into the backup directory with the same layout.
                zipParameters.setIncludeRootFolder(false);
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(EncryptionMethod.AES);

                ZipFile zipFile = new ZipFile(backup, backupPassword.toCharArray());
                zipFile.addFolder(backupDir, zipParameters);

                // For a Drive upload the title is all that is shown; for local saves this path is
                // later replaced by the display file name.
                fileName = backup.getAbsolutePath();

                if (uploadToDrive) {
                    mNotificationsHelper.updateMessage(NOTIFICATION_DATA_BACKUP, getResources().getString(R.string.uploading_to_drive));
                    try {
                        String id = ObsaVan.getInstance().getDriveServiceHelper().createAppBackupFile(backup.getName(), backup);
                        // The Drive helper is cleared once the upload call returns; an exception
                        // skips this line.
                        ObsaVan.getInstance().setDriveServiceHelper(null);
                        // A null or empty id counts as a failed upload but leaves exportSuccess
                        // true, so only the progress message reflects the Drive result.
                        if (StringUtils.isEmpty(id)) {
                            mNotificationsHelper.updateMessage(NOTIFICATION_DATA_BACKUP, getResources().getString(R.string.error_uploading_to_drive));
                        } else {
                            mNotificationsHelper.updateMessage(NOTIFICATION_DATA_BACKUP, getResources().getString(R.string.uploaded_to_drive));
                        }
                    } catch (Exception e) {
                        mNotificationsHelper.updateMessage(NOTIFICATION_DATA_BACKUP, getResources().getString(R.string.error_uploading_to_drive));
                        Utilities.handleException(e);
                    }
                } else {
                    String backupFileName = StorageHelper.getExternalStorageBackupFileName();
                    if (StringUtils.isNotEmpty(path)) {
                        // path is a tree URI string picked by the user; a zip document named with
                        // the backup file name is created inside it.
                        final DocumentFile documentFile = DocumentFile.fromTreeUri(this, Uri.parse(path));
                        DocumentFile file = documentFile.createFile("application/zip", backupFileName);
                        if (file != null) {
                            // Try-with-resources closes the input, output and descriptor in
                            // reverse order even if the copy fails.
                            try (ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(file.getUri(), "w");
                                    FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
                                    FileInputStream in = new FileInputStream(backup)) {
                                IOUtils.copy(in, fileOutputStream);
                            }
                            // Reached only after a full copy; if copying throws, the outer catch
                            // marks the export failed and the zip is kept.
                            backup.delete(); // Delete from external storage
                        } else {
                            // Fall back to the Downloads folder when the file couldn't be created
                            Utilities.downloadAttachmentToDownloads(Uri.fromFile(backup), ObsaVan.getAppContext(), backupFileName);
                        }
                    } else {
                        Utilities.downloadAttachmentToDownloads(Uri.fromFile(backup), ObsaVan.getAppContext(), backupFileName);
                    }
                    // The notification then shows the plain file name, because the final location
                    // is a document URI or Downloads, not this path.
                    fileName = backupFileName;
                }
            } catch (Exception e) {
                exportSuccess = false;
                Utilities.handleException(e);
            }
        }

        // Delete from internal storage
        try {
            // Runs whether or not the export succeeded, and errors are ignored so the final
            // notification is always posted.
            StorageHelper.delete(this, backupDir.getAbsolutePath());
        } catch (Exception ignored) {
        }

        String title = getString(R.string.data_export_completed);
        // Drive uploads get no save-location message; for example a failed local save reads the
        // export_fail title with "save location: " and the name reached so far.
        if (!uploadToDrive) {
            message = getString(R.string.save_location) + ": " + fileName;
        }
        if (!exportSuccess) {
            title = getString(R.string.export_fail);
        }

        mNotificationsHelper.finish(NOTIFICATION_DATA_BACKUP, intent, title, message);
    }

    /**
     * A missing backup_file extra skips all work and posts an error notification instead.
     */
    private synchronized void importData(Intent intent) throws ZipException {
        String password = intent.getStringExtra("action_backup_password");
        String zipFileString = intent.getStringExtra("backup_file");
        if (zipFileString != null) {
            File zipFile = new File(zipFileString);

            // Unzip
            File backupDir = StorageHelper.getInternalBackupDir(null);
            // Extracts into the same internal backup directory that export builds, so BackupHelper
            // reads the layout it wrote.
            ZipFile zip = new ZipFile(zipFile, password.toCharArray());
            zip.extractAll(backupDir.getAbsolutePath());

            // Import data
            BackupHelper.importData(backupDir);

            // Import attachments
            BackupHelper.importAttachments(backupDir, mNotificationsHelper);

            // Reset reminders
            Utilities.resetReminders();

            // Delete from internal storage
            StorageHelper.delete(this, backupDir);

            // The progress notification is cancelled, not finished, and a separate result
            // notification is posted in its place.
            mNotificationsHelper.cancelNotification(NOTIFICATION_DATA_BACKUP);
            createNotification(intent, this, getString(R.string.data_import_completed), "");
        } else {
            mNotificationsHelper.cancelNotification(NOTIFICATION_DATA_BACKUP);
            createNotification(intent, this, getString(R.string.error), "");
        }
    }

    /**
     * Only for import does tapping the notification open MainActivity with the restart action;
     * other actions get an empty intent. FLAG_IMMUTABLE is required for pending intents on recent
     * Android versions, and FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent
     * with request code 0.
     */
    private void createNotification(Intent _intent, Context context, String title, String text) {
        Intent startAppIntent;

        if ("action_data_import".equals(_intent.getAction())) {
            startAppIntent = new Intent(context, MainActivity.class);
            startAppIntent.setAction("action_restart_app");
        } else {
            startAppIntent = new Intent();
        }

        startAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // This local helper shadows the field, so the progress notification is not touched here.
        NotificationsHelper mNotificationsHelper = new NotificationsHelper(context);
        mNotificationsHelper.createNotification(R.drawable.ic_content_save_white_24dp, title, pendingIntent)
                .setMessage(text)
                .setRingtone(prefs.getString("settings_notification_ringtone", null))
                .setLedActive();
        // Vibration is on by default when the setting has never been saved.
        if (prefs.getBoolean("settings_notification_vibration", true)) {
            mNotificationsHelper.setVibration();
        }
        mNotificationsHelper.show();
    }

    /**
     * The attachment listener callbacks are left empty; progress is shown only through the
     * notification helper.
     */
    @Override
    public void onAttachingFileErrorOccurred(Attachment attachment) {
    }

    @Override
    public void onAttachingFileProgressUpdate(Attachment attachment) {
    }

    @Override
    public void onAttachingFileFinished(Attachment attachment) {
    }

}
