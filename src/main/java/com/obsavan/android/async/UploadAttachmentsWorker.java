/*
 * Uploads every locally stored attachment of the logged-in user to the server as a WorkManager
 * job. doWork checks connectivity, login and the monthly data limit, sets userId, then calls
 * uploadAttachments, which shows an ongoing "syncing" notification and sends each attachment
 * through uploadAttachment as a multipart request. A 200 reply marks the attachment synced and
 * stores its bucket key in the database. Any other reply, including the status -1 that
 * uploadAttachment builds from a caught error, leaves the attachment unchanged.
 */
package com.obsavan.android.async;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.FeaturesHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.response.MultipartResponse;
import com.obsavan.android.utils.MultipartUtility;
import com.obsavan.android.utils.NotificationsHelper;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAttachmentsWorker extends Worker {

    /**
     * Id of the logged-in user, sent as the "user" form field and used in the fallback bucket key.
     * doWork must set it before uploadAttachments runs, or uploads go out with the initial empty
     * value.
     */
    private String userId = "";
    private Context context;
    private NotificationsHelper mNotificationsHelper;

    public UploadAttachmentsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Returns success when offline, logged out or over the data limit, so WorkManager treats the
     * run as finished and does not retry. Only an exception escaping the checks or the upload loop
     * yields failure.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            if (!Utilities.isOnline(context)) {
                return Result.success();
            }

            if (ObsaVan.getInstance().getLoggedInUser() == null) {
                return Result.success();
            }

            if (!FeaturesHelper.isMonthlyDataLimitExceeded()) {
                userId = ObsaVan.getInstance().getLoggedInUser().getId();
                uploadAttachments();
            } else {
                FirebaseCrashlytics.getInstance().log("Monthly limit exceeded");
            }
            return Result.success();
        } catch (Exception e) {
            Utilities.handleException(e);
            return Result.failure();
        }
    }

    /**
     * Synchronized, so two calls on the same worker cannot upload the same attachments at once.
     * The notification uses id 333 and is cancelled with that same id once the loop ends.
     */
    private synchronized void uploadAttachments() {
        mNotificationsHelper = new NotificationsHelper(context)
                .createNotification(R.drawable.ic_content_save_white_24dp, context.getResources().getString(R.string.syncing), null)
                .setIndeterminate()
                .setOngoing()
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                .show(333);

        List<Attachment> attachments = DbHelper.getInstance().getLocalAttachments();

        for (Attachment attachment : attachments) {
            FirebaseCrashlytics.getInstance().log("Uploading Attachment " + attachment.getName() + " size " + attachment.getSize());
            //The file is available for upload
            MultipartResponse response = uploadAttachment(attachment);
            // A null response or any status other than 200 skips the attachment, which keeps its
            // unsynced state in the database.
            if (response != null && response.getStatus() == 200) {
                try {
                    JSONObject responseObject = new JSONObject(response.getBody());
                    attachment.setSynced(true);
                    attachment.setBucketKey(responseObject.getString("data"));
                    DbHelper.getInstance().updateAttachment(attachment, null);
                } catch (JSONException jsonException) {
                    Utilities.handleException(jsonException);
                    //Response could not be parsed; build the bucket key from the local file instead.
                    if (attachment.getUri() != null) {
                        File file = new File(attachment.getUri().getPath());
                        if (file.exists()) {
                            // Fallback key is userId, "/", name, "/", db id, then the file name
                            // with no separator. Example: user "u1", name "photo", id "42", file
                            // "a.jpg" gives "u1/photo/42a.jpg".
                            String fileKey = userId
                                    + "/"
                                    + attachment.getName()
                                    + "/"
                                    + attachment.getDbId()
                                    + file.getName();
                            attachment.setSynced(true);
                            attachment.setBucketKey(fileKey);
                            DbHelper.getInstance().updateAttachment(attachment, null);
                        }
                    }
                }
            }
        }
        mNotificationsHelper.cancelNotification(333);
    }

    /**
     * Builds the multipart request from three form fields and at most one file part, and returns
     * the server reply. Every caught error becomes a response with status -1 and the error message
     * as body, so the caller never has to handle an exception. Only the general Exception and
     * OutOfMemoryError cases are also passed to handleException; network and missing-file errors
     * are not reported.
     */
    private MultipartResponse uploadAttachment(Attachment attachment) {
        try {
            MultipartUtility multipart = new MultipartUtility(
                    "https://app.example/api/upload/attachment", "UTF-8");

            multipart.addFormField("user", userId);
            multipart.addFormField("objectId", attachment.getNoteId());
            multipart.addFormField("attachmentId", attachment.getDbId());

            if (attachment.getUri() != null) {
                File file = new File(attachment.getUri().getPath());

                if (!file.exists() && attachment.getUriPath() != null && attachment.getUriPath().startsWith("content://")) {
                    //No local file; the content:// uri is read through the content resolver.
                    if (StorageHelper.getMimeTypeInternal(getApplicationContext(), attachment.getMime_type()) != null &&
                            StorageHelper.getMimeTypeInternal(getApplicationContext(), attachment.getMime_type()).equalsIgnoreCase("image/jpeg")) {
                        //We get the Uri input stream.
                        InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(attachment.getUriPath()));
                        // The part name is the current time in milliseconds plus ".jpg", e.g.
                        // "1700000000000.jpg", so the original file name is not sent. For any mime
                        // type other than image/jpeg or video/mp4, no file part is added and only
                        // the form fields are uploaded.
                        multipart.addFilePartFromStream("file", System.currentTimeMillis() + ".jpg", inputStream);
                    } else if (StorageHelper.getMimeTypeInternal(getApplicationContext(), attachment.getMime_type()) != null &&
                            StorageHelper.getMimeTypeInternal(getApplicationContext(), attachment.getMime_type()).equalsIgnoreCase("video/mp4")) {
                        //We get the Uri input stream.
                        InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(attachment.getUriPath()));
                        multipart.addFilePartFromStream("file", System.currentTimeMillis() + ".mp4", inputStream);
                    }
                } else {
                    multipart.addFilePart("file", file);
                }
            }
            return multipart.finish();
        } catch (SocketException | UnknownHostException socketException) {
            //Network error
            MultipartResponse response = new MultipartResponse();
            response.setStatus(-1);
            response.setBody(socketException.getMessage());
            return response;
        } catch (FileNotFoundException fileNotFoundException) {
            MultipartResponse response = new MultipartResponse();
            response.setStatus(-1);
            response.setBody(fileNotFoundException.getMessage());
            return response;
        } catch (Exception e) {
            MultipartResponse response = new MultipartResponse();
            response.setStatus(-1);
            response.setBody(e.getMessage());
            Utilities.handleException(e);
            return response;
        } catch (OutOfMemoryError outOfMemoryError) {
            MultipartResponse response = new MultipartResponse();
            response.setStatus(-1);
            response.setBody(outOfMemoryError.getMessage());
            Utilities.handleException(outOfMemoryError);
            return response;
        }
    }
}
