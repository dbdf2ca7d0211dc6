/*
 * Runs as a queued background job that uploads the attachments the database still reports as
 * local. doWork stops early when the device is offline, no user is logged in or the monthly data
 * limit is exceeded; otherwise it stores the user id that later requests send. uploadAttachments
 * shows an ongoing notification and uploads each local attachment through uploadAttachment, then
 * cancels that notification by the same id. An attachment is marked synced with a bucket key only
 * when the server answers 200. uploadAttachment turns network, file and other exceptions, plus
 * out-of-memory errors, into a status -1 response, so the loop leaves those attachments for a
 * later run.
 */
package com.obsavan.android.services;

import android.content.Intent;
import android.net.Uri;

import androidx.core.app.JobIntentService;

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

public class UploadAttachmentsService extends JobIntentService {

  /**
   * Built at the start of each upload batch and cancelled with id 333 once the loop ends.
   */
  private NotificationsHelper mNotificationsHelper;

  /**
   * Empty until doWork reads the logged-in user, which must happen before uploadAttachments, since
   * requests send it as the "user" field and the fallback bucket key starts with it.
   */
  private String userId = "";

  @Override
  protected void onHandleWork(Intent intent) {
    doWork(intent);
  }

  private void doWork(Intent intent) {
    try {
      // Each early return skips the whole batch without touching the database, so the attachments
      // are retried on a later job.
      if (!Utilities.isOnline(this)) return;
      if (ObsaVan.getInstance().getLoggedInUser() == null) return;
      if (FeaturesHelper.isMonthlyDataLimitExceeded()) {
        FirebaseCrashlytics.getInstance().log("Monthly limit exceeded");
        return;
      }
      userId = ObsaVan.getInstance().getLoggedInUser().getId();
      uploadAttachments(intent);
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }


  /**
   * Synchronized, so two calls on the same service instance run their batches one after the other.
   */
  private synchronized void uploadAttachments(Intent intent) {

    mNotificationsHelper = new NotificationsHelper(this)
    .createNotification(R.drawable.ic_content_save_white_24dp, getString(R.string.syncing), null)
            .setIndeterminate()
            .setOngoing()
            .setForegroundServiceBehavior(1)
            .show(333);

    // Any status other than 200, including the -1 built by uploadAttachment, leaves the attachment
    // unsynced and unchanged.
    List<Attachment> localAttachments = DbHelper.getInstance().getLocalAttachments();
    for (Attachment attachment : localAttachments) {
      MultipartResponse multipartResponse = uploadAttachment(attachment);
      if (multipartResponse != null) {
        if (multipartResponse.getStatus() == 200) {
          try {
            // A 200 body must be a JSON object whose "data" string becomes the bucket key.
            JSONObject responseObj = new JSONObject(multipartResponse.getBody());
            attachment.setSynced(true);
            attachment.setBucketKey(responseObj.getString("data"));
            DbHelper.getInstance().updateAttachment(attachment, null);
          } catch (JSONException e) {
            // If the body cannot be parsed, a key is built locally, but only while the file still
            // exists: user "u1", name "photo", db id 7 and file "a.jpg" give "u1/photo/7a.jpg",
            // with no separator between id and file name.
            Utilities.handleException(e);
            if (attachment.getUri() != null) {
              File file = new File(attachment.getUri().getPath());
              if (file.exists()) {
                String bucketKey = userId + "/" + attachment.getName() + "/" + attachment.getDbId() + file.getName();
                attachment.setSynced(true);
                attachment.setBucketKey(bucketKey);
                DbHelper.getInstance().updateAttachment(attachment, null);
              }
            }
          }
        }
      }
    }
    mNotificationsHelper.cancelNotification(333);
  }


  /**
   * Sends user, objectId and attachmentId form fields plus an optional file part, and returns the
   * server's response from finish.
   */
  private MultipartResponse uploadAttachment(Attachment attachment) {
    try {
      MultipartUtility multipart = new MultipartUtility("https://www.uploads.example/api/upload/attachment", "UTF-8");
      multipart.addFormField("user", userId);
      multipart.addFormField("objectId", attachment.getNoteId());
      multipart.addFormField("attachmentId", attachment.getDbId());
      if (attachment.getUri() != null) {
        File file = new File(attachment.getUri().getPath());
        if (!file.exists() && attachment.getUriPath() != null && attachment.getUriPath().startsWith("content://")) {
          if (StorageHelper.getMimeTypeInternal(getApplicationContext(), attachment.getMime_type()) != null && StorageHelper.getMimeTypeInternal(this.getApplicationContext(), attachment.getMime_type()).equalsIgnoreCase("image/jpeg")) {
            InputStream inputStream = getContentResolver().openInputStream(Uri.parse(attachment.getUriPath()));
            multipart.addFilePartFromStream("file", System.currentTimeMillis() + ".jpg", inputStream);
          } else if (StorageHelper.getMimeTypeInternal(getApplicationContext(), attachment.getMime_type()) != null && StorageHelper.getMimeTypeInternal(this.getApplicationContext(), attachment.getMime_type()).equalsIgnoreCase("video/mp4")) {
            InputStream inputStream = getContentResolver().openInputStream(Uri.parse(attachment.getUriPath()));
            multipart.addFilePartFromStream("file", System.currentTimeMillis() + ".mp4", inputStream);
          }
        } else {
          multipart.addFilePart("file", file);
        }
      }
      return multipart.finish();
    }
    catch (SocketException | UnknownHostException e) {
      MultipartResponse multipartResponse = new MultipartResponse();
      multipartResponse.setStatus(-1);
      multipartResponse.setBody(e.getMessage());
      return multipartResponse;
    }
    catch (FileNotFoundException e) {
      MultipartResponse multipartResponse = new MultipartResponse();
      multipartResponse.setStatus(-1);
      multipartResponse.setBody(e.getMessage());
      return multipartResponse;
    }
    catch (Exception e) {
      MultipartResponse multipartResponse = new MultipartResponse();
      multipartResponse.setStatus(-1);
      multipartResponse.setBody(e.getMessage());
      Utilities.handleException(e);
      return multipartResponse;
    }
    catch (OutOfMemoryError e) {
      MultipartResponse multipartResponse = new MultipartResponse();
      multipartResponse.setStatus(-1);
      multipartResponse.setBody(e.getMessage());
      Utilities.handleException(e);
      return multipartResponse;
    }
  }
}
