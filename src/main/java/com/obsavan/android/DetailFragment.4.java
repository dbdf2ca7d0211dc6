package com.obsavan.android;
import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.models.listeners.OnReminderPickedListener;
import com.obsavan.android.utils.FileHelper;
import com.obsavan.android.utils.GeocodeHelper;
import com.obsavan.android.utils.IntentChecker;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.TextHelper;
import com.obsavan.android.utils.Utilities;
import com.obsavan.android.utils.date.DateUtils;
import com.obsavan.android.utils.date.ReminderPickers;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.wordpress.aztec.AztecText;

/**
 * Note detail screen handling reminders, note location and attachments. It also receives location
 * results as an OnGeoUtilResultListener.
 */
public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {

  // Reminder
  @BindView(R.id.reminder_layout) LinearLayout reminder_layout;
  @BindView(R.id.reminder_icon) ImageView reminderIcon;

  // Location
  @BindView(R.id.location) TextView locationTextView;

  @BindView(R.id.datetime) TextView datetime;

  // Editor
  @BindView(R.id.detail_content) AztecText content;
  @BindView(R.id.snackbar_placeholder) View snackBarPlaceholder;

  private DetailFragmentModel detailFragmentModel;

  private void startLocationBasedReminderActivity() {
    Intent intent = new Intent(getActivity(), NewLocationBasedReminderActivity.class);
    // Both coordinates must be non-zero for the saved point to be passed on, because zero stands
    // for "no location reminder" throughout this class.
    if (detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLatitude() != 0 && detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLongitude() != 0) {
      intent.putExtra(NewLocationBasedReminderActivity.EXTRA_LAT_LNG, new LatLng(detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLatitude(), detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLongitude()));
    }
    if (detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderRadius() != 0) {
      intent.putExtra(NewLocationBasedReminderActivity.LOCATION_RADIUS, detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderRadius());
    }
    // The chosen location comes back through onActivityResult under this request code.
    startActivityForResult(intent, 33367);
  }

  private void setReminderLocationBased() {
    // From Android 10, background location is a separate permission. Without it, an explanation
    // dialog is shown first instead of going straight to the request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionsHelper.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
      showBackgroundLocationBasedReminderInfo();
    } else {
      proceedReminderLocationBased(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_coarse_location);
    }
  }

  /**
   * This follows the same permission split as setReminderLocationBased, but ends in saving the
   * note. showMessage is passed through to the save.
   */
  private void confirmReminderLocationBasedAccess(boolean showMessage) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionsHelper.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
      confirmBackgroundLocationBasedReminderInfo(showMessage);
    } else {
      saveNoteAfterGettingReminderAccess(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_coarse_location, showMessage);
    }
  }

  private void setReminderTimeBased() {
    // The picker opens only from the permission callback, so it runs only once POST_NOTIFICATIONS
    // is granted.
    PermissionsHelper.requestPermission(this, ObsaVan.getCurrentActivityContext(getActivity()), Manifest.permission.POST_NOTIFICATIONS, R.string.alarm_notification_settings, snackBarPlaceholder, () -> openReminderPicker());
  }

  private void openReminderPicker() {
    // If exact alarms can't be scheduled, the permission dialog is shown and the picker is not
    // opened.
    if (!ReminderHelper.canScheduleAlarm(getContext())) {
      getMainActivity().alarmPermissionMissingDialog(false);
      return;
    }
    // The preference defaults to true and is handed to ReminderPickers as 1 or 0.
    boolean applyJellyBeanFix = ObsaVan.getSharedPreferences().getBoolean("settings_simple_calendar", true);

    ReminderPickers reminderPickers = new ReminderPickers(getMainActivity(), new OnReminderPickedListener() {
      @Override
      public void onReminderPicked(long reminder) {
        DetailFragment.this.onReminderPicked(reminder);
      }

      @Override
      public void onRecurrenceReminderPicked(String recurrenceRule) {
        DetailFragment.this.onRecurrenceReminderPicked(recurrenceRule);
      }
    }, applyJellyBeanFix ? 1 : 0);

    // The picker is preset from the current alarm and recurrence rule.
    reminderPickers.pick(DateUtils.getPresetReminder(detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm()), detailFragmentModel.getDetailDataModel().getNoteTmp().getRecurrenceRule());
  }

  private void showLocationBasedReminderInfo() {
    // Dialogs need a live activity. Building one for a detached fragment or a finishing activity
    // would fail, so this returns quietly.
    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    new MaterialDialog.Builder(getActivity())
            .title(R.string.reminder_location_based)
            .customView(R.layout.dialog_location_based_reminder_note, true)
            .negativeText(R.string.dialog_close)
            .autoDismiss(false)
            .onNegative((dialog, which) -> dialog.dismiss())
            .build()
            .show();
  }

  private void showBackgroundLocationBasedReminderInfo() {
    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    new MaterialDialog.Builder(getActivity())
            .customView(R.layout.dialog_location_based_reminder_confirm, true)
            .negativeText(R.string.txt_back)
            .theme(Theme.DARK)
            .positiveText(R.string.grant_access)
            .autoDismiss(false)
            .onNegative((dialog, which) -> dialog.dismiss())
            .onPositive((dialog, which) -> {
              dialog.dismiss();
              proceedReminderLocationBased(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permission_not_granted);
            })
            .build()
            .show();
  }

  private void confirmBackgroundLocationBasedReminderInfo(boolean showMessage) {
    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    new MaterialDialog.Builder(getActivity())
            .customView(R.layout.dialog_location_based_reminder_confirm, true)
            .negativeText(R.string.remove_reminder)
            .theme(Theme.DARK)
            .positiveText(R.string.grant_access)
            .autoDismiss(false)
            .onNegative((dialog, which) -> {
              dialog.dismiss();
              if (Utilities.isFragmentActive(this)) {
                // Declining access removes the location reminder instead of just closing. Zeroed
                // coordinates and fired-at time mark "no location reminder", and the note is saved
                // right away.
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderLatitude(0.0);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderLongitude(0.0);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderFiredAt(0L);
                performSave(showMessage);
              }
            })
            .onPositive((dialog, which) -> {
              dialog.dismiss();
              saveNoteAfterGettingReminderAccess(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permission_not_granted, showMessage);
            })
            .build()
            .show();
  }

  private void showLocationBasedReminderOptions() {

    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    // Both coordinates at zero means there is no location reminder, so setup starts directly.
    // Otherwise the options dialog lists the existing reminders.
    if (detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLatitude() == 0 && detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLongitude() == 0) {
      setReminderLocationBased();
    } else {
      MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
              .customView(R.layout.dialog_reminder_options, true)
              .autoDismiss(false)
              .build();
      View view = dialog.getCustomView();
      TextView existingReminderView = view.findViewById(R.id.tv_existing_reminder);
      TextView existingLocationReminderView = view.findViewById(R.id.tv_existing_location_reminder);
      LinearProgressIndicator progressWheel = view.findViewById(R.id.progress_wheelLocation);
      TextView tvLatLng = view.findViewById(R.id.tvLatLng);
      TextView tvInfo = view.findViewById(R.id.tv_info);
      TextView tvAddress = view.findViewById(R.id.tvAddress);
      RelativeLayout reminderLayout = view.findViewById(R.id.layout_reminder);
      RelativeLayout existingReminderLayout = view.findViewById(R.id.layout_existing_reminder);
      RelativeLayout existingLocationReminderLayout = view.findViewById(R.id.layout_existing_location_reminder);
      ImageView ivRemoveReminder = view.findViewById(R.id.iv_remove_reminder);
      ImageView ivRemoveLocationReminder = view.findViewById(R.id.iv_remove_location_reminder);


      Utilities.applyFilterToImage(ivRemoveReminder, getActivity());
      Utilities.applyFilterToImage(ivRemoveLocationReminder, getActivity());

      double locationReminderLatitude = detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLatitude();
      double locationReminderLongitude = detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLongitude();
      tvLatLng.setText(String.join(",", Location.convert(locationReminderLatitude, Location.FORMAT_DEGREES), Location.convert(locationReminderLongitude, Location.FORMAT_DEGREES)));
      // The address lookup runs on the io scheduler and its result is delivered on the main
      // thread, because the views may only be updated there.
      Observable.fromCallable(() -> GeocodeHelper.getAddressFromCoordinates(ObsaVan.getAppContext(), locationReminderLatitude, locationReminderLongitude))
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(address -> {
                // Geocoding can finish after the user has closed the dialog. The views are only
                // touched while it is still showing.
                if (dialog != null && dialog.isShowing()) {
                  progressWheel.setVisibility(View.GONE);
                  tvAddress.setText(address);
                }
              });
      tvInfo.setOnClickListener(view1 -> showLocationBasedReminderInfo());
      ivRemoveReminder.setOnClickListener(view1 -> {
        showRemoveReminder();
        // Any exception from dismissing is swallowed, so the remove dialog opened just before
        // stays usable.
        try {
          dialog.dismiss();
        } catch (Exception e) {

        }
      });
      ivRemoveLocationReminder.setOnClickListener(view1 -> {
        showRemoveLocationBasedReminder();
        try {
          dialog.dismiss();
        } catch (Exception e) {

        }
      });

      String existingReminder = initReminder(detailFragmentModel.getDetailDataModel().getNoteTmp());
      if (!TextUtils.isEmpty(existingReminder)) {
        existingReminderView.setText(existingReminder);
      } else {
        existingReminderLayout.setVisibility(View.GONE);
      }
      if (detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLatitude() != 0 || detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLongitude() != 0) {
        String address = detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderAddress();
        if (!TextUtils.isEmpty(address)) {
          existingLocationReminderView.setText(address);
        }
        existingLocationReminderView.setOnClickListener(view1 -> showLocationOnMap(detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLatitude(), detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLongitude()));
        // This wraps whatever text the view holds in parentheses: the address if one is set,
        // otherwise the layout's own text.
        existingLocationReminderView.setText("(" + existingLocationReminderView.getText() + ")");
      } else {
        existingLocationReminderLayout.setVisibility(View.GONE);
      }
      RelativeLayout locationReminderLayout = view.findViewById(R.id.layout_reminder_with_location);
      reminderLayout.setOnClickListener(e -> {
        dialog.dismiss();
        setReminderTimeBased();
      });
      locationReminderLayout.setOnClickListener(e -> {
        dialog.dismiss();
        setReminderLocationBased();
      });
      dialog.show();
    }
  }

  private void setReminder() {
    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    setReminderTimeBased();
  }

  private void showRemoveReminder() {
    new MaterialDialog.Builder(getMainActivity())
            .content(R.string.remove_reminder)
            .positiveText(R.string.ok)
            .negativeText(R.string.cancel)
            .onPositive((dialog, which) -> {
              // An alarm of 0 means no time reminder. The icon and text are reset to match.
              detailFragmentModel.getDetailDataModel().getNoteTmp().setAlarm(0L);
              Bundle bundle = new Bundle();
              bundle.putString("content_type", "REMOVE_REMINDER");
              logEvent("select_content", bundle);
              reminderIcon.setImageResource(R.drawable.ic_reminder_white);
              datetime.setText("");
            })
            .build()
            .show();
  }

  private void showRemoveLocationBasedReminder() {
    new MaterialDialog.Builder(getMainActivity())
            .content(R.string.remove_reminder)
            .positiveText(R.string.ok)
            .negativeText(R.string.cancel)
            .callback(new MaterialDialog.ButtonCallback() {
              @Override
              public void onPositive(MaterialDialog dialog) {
                setLocationForReminder(null, 0d);
              }
            })
            .build()
            .show();
  }

  private void initViewReminder() {
    reminder_layout.setOnClickListener(v -> setReminder());
    // Returning true consumes the long press, so the click handler does not also fire.
    reminder_layout.setOnLongClickListener(v -> {
      showRemoveReminder();
      return true;
    });

    String dateTime = initReminder(detailFragmentModel.getDetailDataModel().getNoteTmp());
    // initReminder yields an empty string when the note has no reminder, and the prompt text is
    // shown instead.
    if (!StringUtils.isEmpty(dateTime)) {
      reminderIcon.setImageResource(R.drawable.ic_alarm_white);
      datetime.setText(dateTime);
    } else {
      datetime.setText(R.string.reminder_text);
    }
  }

  private void initViewLocation() {
    if (isNoteLocationValid() && !TextUtils.isEmpty(detailFragmentModel.getDetailDataModel().getNoteTmp().getAddress())) {
      locationTextView.setText(detailFragmentModel.getDetailDataModel().getNoteTmp().getAddress());
      locationTextView.setVisibility(View.VISIBLE);
    }

    if (ObsaVan.getSharedPreferences().getBoolean("settings_auto_location", false)) {
      // Automatic location runs only for notes that have no id yet.
      if (detailFragmentModel.getDetailDataModel().getNoteTmp().get_id() == null) {
        getLocation(this);
      }
    }

    locationTextView.setOnClickListener(v -> showLocationOnMap(detailFragmentModel.getDetailDataModel().getNoteTmp().getLatitude(), detailFragmentModel.getDetailDataModel().getNoteTmp().getLongitude()));

    locationTextView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(final View v) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getMainActivity());
        builder.content(R.string.remove_location);
        builder.positiveText(R.string.ok);
        builder.negativeText(R.string.dialog_close);
        builder.callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog materialDialog) {
            detailFragmentModel.getDetailDataModel().getNoteTmp().setLatitude("");
            detailFragmentModel.getDetailDataModel().getNoteTmp().setLongitude("");
            fade(locationTextView, false);
          }
        });
        builder.build().show();
        return true;
      }
    });

  }

  private void showLocationOnMap(double latitude, double longitude) {
    // The geo URI repeats the point in q= so map apps drop a pin there. For example, 45.5 and
    // -73.25 give "geo:45.5,-73.25?q=45.5,-73.25".
    String uriString = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude;
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
    // If no app handles geo: URIs, the same point is opened as a web maps URL instead.
    if (!IntentChecker.isAvailable(getMainActivity(), intent, null)) {
      String url = "http://maps.google.com/maps?q=" + latitude + "," + longitude;
      intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
    }
    startActivity(intent);
  }

  private void getLocation(final OnGeoUtilResultListener onGeoUtilResultListener) {

    // Coarse location is requested first. Fine location is requested only once coarse is granted,
    // and the location lookup starts only after both.
    PermissionsHelper.requestPermission(this, ObsaVan.getCurrentActivityContext(getActivity()), Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permission_coarse_location, snackBarPlaceholder, () -> PermissionsHelper.requestPermission(DetailFragment.this, ObsaVan.getCurrentActivityContext(getActivity()), Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_coarse_location, snackBarPlaceholder, () -> GeocodeHelper.getLocation(onGeoUtilResultListener)));
  }

  private void showAttachment(Attachment attachment, View view) {
    try {
      Uri uri = attachment.getUri();
      if (uri == null) {
        return;
      }
      // Getting the list of available image for gallery
      if ("image/jpeg".equals(attachment.getMime_type()) || "image/png".equals(attachment.getMime_type()) || "video/mp4".equals(attachment.getMime_type())) {
        // The editor's current title and content are copied into noteTmp first, so the gallery
        // title reflects unsaved edits.
        detailFragmentModel.getDetailDataModel().getNoteTmp().setTitle(getNoteTitle());
        detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(getNoteContent());
        String title = TextHelper.parseTitleAndContent(getMainActivity(), detailFragmentModel.getDetailDataModel().getNoteTmp(), false)[0].toString();

        ArrayList<Attachment> imagesList = new ArrayList<Attachment>();
        int clickedImage = 0;
        for (Attachment mAttachment : detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList()) {
          if ("image/jpeg".equals(mAttachment.getMime_type()) || "image/png".equals(mAttachment.getMime_type()) || "video/mp4".equals(mAttachment.getMime_type())) {
            imagesList.add(mAttachment);
            // clickedImage is the position inside the filtered gallery list, not in the full
            // attachment list. For example, with attachments [pdf, jpg A, png B], tapping B gives
            // imagesList [A, B] and index 1. If the tapped attachment is not found, it stays 0.
            if (mAttachment.equals(attachment))
              clickedImage = imagesList.size() - 1;
          }
        }
        Intent gallery = new Intent(getMainActivity(), GalleryActivity.class);
        gallery.putExtra("gallery_title", title);
        // The gallery list goes through the application object, not the intent. Only the title and
        // the index travel as extras, so this list must be set before the activity starts.
        ObsaVan.getInstance().setGalleryImages(imagesList);

        gallery.putExtra("gallery_clicked_image", clickedImage);
        startActivity(gallery);
      } else if ("audio/amr".equals(attachment.getMime_type())) {
        Intent player = new Intent(getActivity(), AudioPlayerActivity.class);
        player.putExtra("intent_title", attachment.getName());
        player.putExtra("intent_uri", attachment.getUri());
        startActivity(player);
      } else {
        Uri fileUri = Utilities.getFileProviderUri(uri, getContext());

        Intent openFile = new Intent(Intent.ACTION_VIEW);
        openFile.setDataAndType(fileUri, StorageHelper.getMimeType(getMainActivity(), attachment.getUri()));
        openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Starting an intent nobody handles throws ActivityNotFoundException, so a warning is
        // shown instead.
        if (IntentChecker.isAvailable(getMainActivity().getApplicationContext(), openFile, null)) {
          startActivity(openFile);
        } else {
          showMessage(R.string.feature_not_available_on_this_device, AlertMessageStyle.WARN);
        }
      }
    } catch (Exception e) {
      // Any failure while opening an attachment is reported and ends in a retry message rather
      // than a crash.
      Utilities.handleException(e);
      Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.txt_capture_again);
    }
  }

  private void onItemClick(Attachment attachment, View view) {
    // A tap on an attachment that is still loading is ignored.
    if (attachment == null || attachment.isLoading()) {
      return;
    }
    // The file is missing locally but has a remote copy. Nothing can be fetched while offline.
    if (attachment.isFileDoesNotExists() && attachment.getBucketKey() != null) {
      if (!Utilities.isOnline(getContext())) {
        showMessage(R.string.device_offline, AlertMessageStyle.WARN);
      } else if (view != null && view.getId() == R.id.layout_download_attachment) {
        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> Utilities.downloadAttachmentToDownloads(Uri.parse(Utilities.getAttachmentDownloadUrl(attachment.getBucketKey())), ObsaVan.getCurrentActivityContext(getActivity()), attachment.getName()));
      } else {
        File attachmentDownloadedFile = attachment.getAttachmentDownloadedFile();
        ObsaVan.getInstance().downloadAttachment(attachment.getBucketKey(), attachmentDownloadedFile.getAbsolutePath());
        // The pending download is recorded in the enqueued map, keyed by its target path.
        detailFragmentModel.getDetailDataModel().getEnquedFilesMap().put(attachmentDownloadedFile.getAbsolutePath(), attachment);
        showMessage(R.string.downloading_file, AlertMessageStyle.INFO);
      }
    } else if (view != null && view.getId() == R.id.layout_download_attachment && attachment.getUri() != null) {
      // Remote http(s) URIs are downloaded directly and skip the storage permission request.
      if (attachment.getUri().toString().startsWith("http")) {
        Utilities.downloadAttachmentToDownloads(attachment.getUri(), ObsaVan.getCurrentActivityContext(getActivity()), attachment.getName());
      } else {
        // Copy the local file to public storage, falling back to downloading the synced copy
        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
          // The permission result can arrive after the fragment has gone, so the attachment and
          // fragment state are checked again.
          if (attachment != null && attachment.getUri() != null) {
            if (Utilities.isFragmentActive(this)) {
              String fileExtension = FileHelper.getFileExtension(attachment.getName());
              // A name without an extension is saved with ".png".
              if (TextUtils.isEmpty(fileExtension)) {
                fileExtension = ".png";
              }
              String finalFileExtension = fileExtension;
              // The copy runs on the io scheduler. A null result means the copy failed, and only a
              // synced attachment with a bucket key then falls back to a remote download.
              // Otherwise nothing is shown.
              Maybe.fromCallable(() -> StorageHelper.createExternalStoragePublicFile(ObsaVan.getAppContext(), attachment.getUri(), finalFileExtension)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                if (Utilities.isFragmentActive(this)) {
                  if (result != null) {
                    Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), getResources().getString(R.string.success) + " " + result.getAbsolutePath());
                  } else {
                    if (attachment.isSynced()) {
                      if (!TextUtils.isEmpty(attachment.getBucketKey())) {
                        Utilities.downloadAttachmentToDownloads(Uri.parse(Utilities.getAttachmentDownloadUrl(attachment.getBucketKey())), ObsaVan.getCurrentActivityContext(getActivity()), attachment.getName());
                      }
                    }
                  }
                }
              });
            }
          }
        });
      }
    } else if (attachment.getBucketKey() != null && attachment.getAttachmentDownloadedFile() != null && ObsaVan.getInstance().isDownloading(attachment.getAttachmentDownloadedFile().getAbsolutePath())) {
      showMessage(R.string.downloading_file, AlertMessageStyle.INFO);
    } else {
      showAttachment(attachment, view);
    }
  }
}
