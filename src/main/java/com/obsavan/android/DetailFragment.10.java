package com.obsavan.android;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.async.AttachmentTask;
import com.obsavan.android.async.notes.SaveNoteTask;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.models.listeners.OnNoteSaved;
import com.obsavan.android.utils.GeofenceUtils;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.ShortcutHelper;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;

import de.keyboardsurfer.android.widget.crouton.Style;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.wordpress.aztec.Aztec;
import org.wordpress.aztec.AztecAttributes;
import org.wordpress.aztec.AztecText;

/**
 * Fragment with note details
 *
 */
public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {

  @BindView(R.id.detail_content) AztecText content;
  @BindView(R.id.detail_root) ViewGroup root;
  @BindView(R.id.content_wrapper) NestedScrollView scrollView;
  @BindView(R.id.gridview) RecyclerView mGridView;
  /**
   * This is read by the save flow to decide whether to navigate home afterwards.
   */
  public boolean goBack = false;
  Aztec aztec;

  private LinearLayout progressBarLayout;
  private ProgressBar progressBar;
  private TextView progressMessageView;

  /**
   * This is passed to every save and cleared by discard.
   */
  private String exitMessage, restoreRevisionId;
  private Style exitCroutonStyle = AlertMessageStyle.CONFIRM;
  private DetailFragmentModel detailFragmentModel;

  /**
   * Only synced editor-media attachments with an editor id and a bucket key are rewritten. The
   * HTML is re-rendered only if at least one element actually changed.
   */
  private void updateAttachmentsToEditorMedia(List<Attachment> attachments) {
    try {
      //Now we have to update the content with correct urls of uploaded
      // attachements
      if (attachments != null && aztec != null) {
        boolean needsToSaveHtml = false;
        for (Attachment attachment : attachments) {
          if (attachment != null && attachment.isEditorMedia() &&
              attachment.getEditorMediaId() != null && attachment.isSynced() &&
              !TextUtils.isEmpty(attachment.getBucketKey())) {
            if (updateAztecAttributesForAttachment(new AztecAttributes(),
                attachment)){
              needsToSaveHtml = true;
            }
          }
        }
        if (needsToSaveHtml) {
          //Now we have to reload the editor html with the updated URLs
          aztec.getVisualEditor().toFormattedHtmlSync().whenComplete((formattedHtml, error) -> {
            // The conversion completes asynchronously, so the fragment may be gone by then. An
            // empty result is ignored so the editor content is not wiped.
            if (!TextUtils.isEmpty(formattedHtml) && Utilities.isFragmentActive(this))
              aztec.getVisualEditor().fromHtml(formattedHtml, true);
          });
        }
      }
    } catch (final Exception e1) {
      Utilities.handleException(e1);
    }
  }

  private boolean updateAztecAttributesForAttachment(final AztecAttributes attributes, final Attachment attachment) {
    final String updatedUrl = Utilities.getAttachmentURL(attachment);

    final String editorId = attachment.getEditorMediaId();

    // An element matches when its id equals the editor media id (ignoring case), its src differs
    // from the new URL, and it has no attachmentId yet. Elements that were already rewritten are
    // therefore skipped on later passes.
    AztecText.AttributePredicate attributePredicate = attributes1 -> attributes1 != null &&
        attributes1.getValue("id") != null && attributes1.getValue("id").equalsIgnoreCase(editorId)
        && !updatedUrl.equalsIgnoreCase(attributes1.getValue("src")) &&
        StringUtils.isEmpty(attributes1.getValue("attachmentId"));

    attributes.setValue("src", updatedUrl);
    attributes.setValue("attachmentId", attachment.getDbId());
    attributes.setValue("id", editorId);
    attributes.setValue("uploading", String.valueOf(false));

    // Overlays must be cleared before the attributes are updated. Once updated, an element carries
    // an attachmentId and the new src, so the same predicate would no longer match it.
    aztec.getVisualEditor().clearOverlays(attributePredicate);
    return aztec.getVisualEditor().updateElementAttributes(attributePredicate, attributes);
  }

  private void compressAndAddVideo(Uri videoUri) {
    try {
      Attachment attachment = new Attachment();
      attachment.setLoading(true);
      // The current time in millis serves as the placeholder id that the task reports back with.
      long attachmentId = Calendar.getInstance().getTimeInMillis();
      attachment.setId(attachmentId);
      // The loading placeholder is added before the task starts, so the grid shows it immediately.
      addAttachment(attachment);
      String notes_id = detailFragmentModel.getDetailDataModel().getNoteTmp() != null?
          detailFragmentModel.getDetailDataModel().getNoteTmp().get_id():null;

      AttachmentTask task = new AttachmentTask(this, videoUri, attachmentId,
          onAttachingFileListener, notes_id);

      task.setMimeType("video/mp4");
      task.setAttachmentPath(detailFragmentModel.getDetailDataModel().getAttachmentPath());
      task.start();
      updateAttachmentAdapter();
      mGridView.invalidate();
    } catch (Exception e) {
      Utilities.handleException(e);
      // Report error message to user
      Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()),
          R.string.error, R.string.error_try_again);
    }
  }

  /**
   * Returns null for a null URI or when creating the attachment fails.
   */
  private Attachment getAudioAttachment(Uri audioUri) {
    Attachment attachment = null;

    StorageHelper.getMimeTypeInternal(ObsaVan.getAppContext(), audioUri);
    if (audioUri != null) {
      try {
        attachment = StorageHelper.createAttachmentFromUri(ObsaVan.getAppContext(), audioUri);
      } catch (Exception e) {
        Utilities.handleException(e);
      }
    }
    return attachment;
  }

  public void hideProgressBar() {
    try {
      if (progressBarLayout != null)
        progressBarLayout.setVisibility(View.GONE);

      clearFlags();
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  private void clearFlags() {
    try {
      //Removing if still there
      if (getActivity() != null && !getActivity().isFinishing() &&
          getActivity().getWindow() != null) {
        getActivity().getWindow().clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  /**
   * Show background progress bar
   */
  public void showProgressBar(int title) {
    try {
      // The overlay is built once and attached to root, then only its visibility is toggled.
      if (progressBarLayout == null) {
        progressBarLayout = new LinearLayout(getActivity());
        progressBarLayout.setOrientation(LinearLayout.VERTICAL);
        progressBarLayout.setGravity(Gravity.CENTER);
        progressBarLayout.setBackground(new ColorDrawable(ContextCompat.getColor(getActivity(),
            R.color.colorDialogBackground)));
        // These values are raw pixels, not density-independent units.
        progressBarLayout.setPaddingRelative(15, 15, 15, 15);
        progressBarLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        progressBar.setMax(100);
        progressMessageView = new TextView(getActivity());
        progressMessageView.setGravity(Gravity.CENTER);
        // The title is applied only when the overlay is first built. Later calls reuse the
        // existing layout and its text.
        progressMessageView.setText(title);
        progressMessageView.setTextColor(getActivity().getResources().getColor(R.color.black));
        progressBarLayout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBarLayout.addView(progressMessageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(progressBarLayout, relativeParams);
      }

      progressBarLayout.setVisibility(View.VISIBLE);

      // FLAG_NOT_TOUCHABLE blocks touches on the whole window until hideProgressBar clears it.
      // Every show must be paired with a hide.
      getActivity().getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  /**
   * Adds the files received as activity result to the note as attachments
   */
  private void onActivityResultManageReceivedFiles(List<Uri> receivedUris) {
    boolean attachmentAdded = false;
    if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {

      if (receivedUris != null) {
        for (Uri uri : receivedUris) {
          Attachment mAttachment = new Attachment();
          long id = Calendar.getInstance().getTimeInMillis();
          mAttachment.setLoading(true);
          mAttachment.setId(id);
          // While an equal attachment is already listed, a fresh timestamp is taken. URIs handled
          // within the same millisecond spin here until the clock moves on.
          while (detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList().contains(mAttachment)) {
            id = Calendar.getInstance().getTimeInMillis();
            mAttachment.setId(id);
          }
          mAttachment.setId(id);
          addAttachment(mAttachment);
          attachmentAdded = true;
          try {
            String notes_id = detailFragmentModel.getDetailDataModel().getNoteTmp() != null?
                detailFragmentModel.getDetailDataModel().getNoteTmp().get_id():null;
            AttachmentTask task = new AttachmentTask(this, uri, id,
                onAttachingFileListener, notes_id);
            task.start();
          } catch (RuntimeException e) {
            Utilities.handleException(e);
            // Only a rejected task submission is reported to the user. Other runtime failures are
            // just logged, and the loading placeholder stays in place.
            if (e instanceof RejectedExecutionException || e.getCause() != null &&  e.getCause() instanceof RejectedExecutionException)
              Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()),
                      R.string.error, R.string.error_try_again);
          }
        }
      }
    }
    if (attachmentAdded) {
      updateAttachmentAdapter();
      mGridView.invalidate();
    }
    // This runs even when nothing was added or the temp note is null.
    scrollToBottom();
  }

  /**
   * Scrolls detail text content to bottom
   */
  private void scrollToBottom() {
    try {
      // Only notes that already have an id are scrolled. The post defers scrolling until after
      // layout.
      if (scrollView != null && detailFragmentModel.getDetailDataModel().getNoteTmp() != null &&
          !TextUtils.isEmpty(detailFragmentModel.getDetailDataModel().getNoteTmp().get_id())) {
        scrollView.post(new Runnable() {
          @Override
          public void run() {
            try {
              scrollView.fullScroll(View.FOCUS_DOWN);
            } catch (Exception e) {
              Utilities.handleException(e);
            }
          }
        });
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  /**
   * Undo changes
   */
  private void discard() {
    // If is trying to discard new attachments they will be physically removed
    if (! detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList().equals(
        detailFragmentModel.getDetailDataModel().getNote().getAttachmentsList())) {
      // Attachments present in the temp note but not in the note are removed from the database and
      // from storage.
      for (Attachment at : detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList()) {
        if (! detailFragmentModel.getDetailDataModel().getNote().getAttachmentsList().contains(at)) {
          try {
            DbHelper.getInstance().deleteAttachment(at);
          } catch (Exception e) {
            Utilities.handleException(e);
          }
          // The database delete has already been attempted; the file is deleted only when a path
          // exists.
          if (at != null && at.getUri() != null && at.getUri().getPath() != null)
          StorageHelper.delete(getMainActivity(), at.getUri().getPath());
        }
      }
    }

    // Comparing with original note to check for changes
    goBack = true;
    // The restore revision is cleared so the following save does not apply it.
    restoreRevisionId = null;
    if (! detailFragmentModel.getDetailDataModel().getNoteTmp().equals(
        detailFragmentModel.getDetailDataModel().getNoteOriginal())) {

      // A new note is deleted, otherwise the original note is saved back
      if (detailFragmentModel.getDetailDataModel().getNoteOriginal().get_id() == null) {
        // A note whose original has no id was never stored, so it is deleted instead of restored.
        getMainActivity().deleteNote(detailFragmentModel.getDetailDataModel().getNoteTmp());
        goHome();
      } else {
        // The original content is written back without exiting, with the toast flag set.
        new SaveNoteTask(onNoteSavedListener, false, true,
            detailFragmentModel.getDetailDataModel().getNoteOriginal(), null, getMainActivity()).start();
      }

        // Widgets are refreshed only when something was actually reverted.
        BaseActivity.notifyAppWidgets(getMainActivity());
      } else {
        goHome();
      }

  }

  /**
   * Archive current note
   */
  private void archiveNote(boolean archive) {
    // If it is a new note just go back, otherwise update and save
    if (detailFragmentModel.getDetailDataModel().getNoteTmp().get_id() == null) {
      // A note without an id was never stored, so there is nothing to archive.
      goHome();
    } else {
      detailFragmentModel.getDetailDataModel().getNoteTmp().setArchived(archive);
      goBack = true;
      exitMessage = getString(archive ? R.string.note_archived : R.string.note_unarchived);
      exitCroutonStyle = archive ? AlertMessageStyle.WARN : AlertMessageStyle.INFO;
      // This saves without exiting and with a toast; goBack above drives the navigation
      // afterwards.
      saveThisNote(onNoteSavedListener, true, true);
    }
  }

  /**
   * Trash current note
   */
  private void trashNote(boolean trash) {
    // If it is a new note just go back, otherwise update and save
    if (detailFragmentModel.getDetailDataModel().getNoteTmp().get_id() == null) {
      goHome();
    } else {
      detailFragmentModel.getDetailDataModel().getNoteTmp().setTrashed(trash);
      if (trash)
        detailFragmentModel.getDetailDataModel().getNoteTmp().setTrashedOn(Calendar.getInstance().getTimeInMillis());
      else
        detailFragmentModel.getDetailDataModel().getNoteTmp().setTrashedOn(0);
      goBack = true;
      exitMessage = getString(trash ? R.string.note_trashed : R.string.note_untrashed);
      exitCroutonStyle = trash ? AlertMessageStyle.WARN : AlertMessageStyle.INFO;
      if (trash) {
        // Remove shortcut
        ShortcutHelper.removeshortCut(ObsaVan.getAppContext(),
            detailFragmentModel.getDetailDataModel().getNoteTmp());
        // Remove reminder
        ReminderHelper.removeReminder(ObsaVan.getAppContext(),
            detailFragmentModel.getDetailDataModel().getNoteTmp());
        // Disable geofence
        GeofenceUtils.removeGeofence(ObsaVan.getAppContext(),
            detailFragmentModel.getDetailDataModel().getNoteTmp());
      } else {
        ReminderHelper.addReminder(ObsaVan.getAppContext(),
            detailFragmentModel.getDetailDataModel().getNote());
      }
      saveThisNote(onNoteSavedListener, true, true);
    }
  }

  /**
   * Current note deleting
   */
  private void deleteNote() {
    new MaterialDialog.Builder(getMainActivity())
        .content(R.string.delete_note_confirmation)
        .positiveText(R.string.ok)
        .callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog dialog) {
            // The dialog can outlive the fragment, so the callback checks that it is still active.
            if (Utilities.isFragmentActive(DetailFragment.this)) {
              if (getMainActivity() != null) {
                getMainActivity().deleteNote(detailFragmentModel.getDetailDataModel().getNoteTmp());
                showMessage(R.string.note_deleted, AlertMessageStyle.ALERT);
                goHome();
              }
            }
          }
        }).build().show();
  }

  private void confirmShareNoteToGroup() {
    // Confirming only clears the group on the temp note; nothing is saved here.
    if (detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup()!=null) {
      MaterialDialog dialog = new MaterialDialog.Builder(getMainActivity())
          .content("This note is already shared in " + detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup().getName())
          .positiveText("Remove from Group")
          .callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
              detailFragmentModel.getDetailDataModel().getNoteTmp().setGroup(null);
            }
          })
          .build();
      dialog.show();
    } else {
      shareNoteToGroup();
    }
  }

  /**
   * Results arriving after the fragment is no longer active are dropped.
   */
  public OnNoteSaved onNoteSavedListener = (note, goBack) -> {
    if (Utilities.isFragmentActive(DetailFragment.this)) {
      onNoteSaved(note, goBack);
    }
  };

  public void saveAndExit(OnNoteSaved onNoteSaved) {
    saveAndExit(onNoteSaved, false);
  }

  public void saveAndExit(OnNoteSaved onNoteSaved, boolean toast) {
    saveAndExit(onNoteSaved, toast, true);
  }

  public void saveAndExit(OnNoteSaved onNoteSaved, boolean toast, boolean goBack) {
    if (Utilities.isFragmentActive(DetailFragment.this)) {
      exitMessage = getString(R.string.note_updated);
      exitCroutonStyle = AlertMessageStyle.INFO;
      this.goBack = goBack;
      saveThisNote(onNoteSaved, toast, true);
    } else if (getMainActivity() != null) {
      getMainActivity().onBackPressed();
    }
  }

  /**
   * Updates the original content with edit changes
   */
  void saveThisNote(OnNoteSaved onNoteSaved, boolean toast) {
    // This overload always exits after saving (saveWithoutExitting is false).
    saveThisNote(onNoteSaved, false, toast);
  }

  /**
   * Updates the original content with edit changes
   */
  void saveThisNote(OnNoteSaved onNoteSaved, boolean saveWithoutExitting, boolean toast) {
    // With no temp note there is nothing to save; navigation still follows goBack.
    if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null) {
      if (goBack)
        goHome();
      return;
    }

    // This blocks input while the title and content are collected on the io scheduler.
    showProgressBar(R.string.please_wait);

    Observable.fromCallable(() -> {
      boolean emptyNote = false;
      try {
        if (Utilities.isFragmentActive(this)) {
          this.detailFragmentModel.getDetailDataModel().getNoteTmp().setTitle(getNoteTitle());
          this.detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(getNoteContent());

          // If reading the note fails, emptyNote stays false, so the save still goes ahead.
          emptyNote = Utilities.isEmptyNote(this.detailFragmentModel.getDetailDataModel().getNoteTmp());
        }
      } catch (Exception e) {
        Utilities.handleException(e);
      }
      return emptyNote;
    }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(isEmpty -> {
          // The overlay is hidden only if the fragment is still active when the result arrives.
          if (Utilities.isFragmentActive(DetailFragment.this)) {
            hideProgressBar();
            performSaveAction(onNoteSaved, saveWithoutExitting, toast, isEmpty);
          }
        });
  }

  private void performSaveAction(OnNoteSaved onNoteSaved, boolean saveWithoutExitting, boolean toast, boolean isEmpty) {
    // Empty notes are dropped only when leaving the screen. Without goBack they fall through to
    // the change check.
    if (goBack && isEmpty) {
      // Empty notes are not saved
      exitMessage = getString(R.string.empty_note_not_saved);
      exitCroutonStyle = AlertMessageStyle.INFO;
      goHome();
      return;
    } else if (saveNotNeeded()) {
      // Otherwise nothing happens
      exitMessage = "";
      if (goBack)
        goHome();
      return;
    }

    //Saves list attachments in the old note: it serves to next step
    //to remove eventually deleted attachments
    detailFragmentModel.getDetailDataModel().getNoteTmp().setAttachmentsListOld(detailFragmentModel.getDetailDataModel().getNote()
        .getAttachmentsList());

    try {
      // The analytics event fires only for new checklists, identified by an empty id.
      if (StringUtils.isEmpty(detailFragmentModel.getDetailDataModel().getNoteTmp().get_id()) &&
          detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist()) {
        Bundle params = new Bundle();
        params.putString("content_type", "ADD_CHECKLIST");
        logEvent("select_content", params);
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }

    //Saves the note
    if (saveWithoutExitting) {
      //making sure geofence reminders will set only after is saved
      try {
        // The location reminder is confirmed only when toasting, the reminder has not fired yet
        // (0), and both coordinates are non-zero. For example, latitude 0 with longitude 12.5 is
        // treated as having no location reminder and is saved directly.
        if (toast && detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderFiredAt() == 0 &&
            (detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLatitude() != 0 &&
                detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLongitude() != 0)) {
          confirmReminderLocationBasedAccess(true);
        } else {
          saveNoteNow(onNoteSaved, toast);
        }
      }catch (Exception e) {
        Utilities.handleException(e);
      }
    } else {
        if (toast && detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderFiredAt() == 0 &&
            (detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLatitude() != 0 &&
                detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLongitude() != 0)) {
          confirmReminderLocationBasedAccess(false);
        } else {
          // Otherwise a new thread is launched
          new SaveNoteTask(onNoteSaved, lastModificationUpdatedNeeded(),
              toast, detailFragmentModel.getDetailDataModel().getNoteTmp(), restoreRevisionId, getMainActivity()).start();
        }
    }
  }

  /**
   * This always toasts and reports to the fragment's own listener.
   */
  private void performSave(boolean saveWithoutExitting) {
    if (saveWithoutExitting) {
      saveNoteNow(onNoteSavedListener, true);
    } else {
      // Otherwise a new thread is launched
      new SaveNoteTask(onNoteSavedListener, lastModificationUpdatedNeeded(), true,
          detailFragmentModel.getDetailDataModel().getNoteTmp(), restoreRevisionId, getMainActivity()).start();
    }
  }

  /**
   * This saves synchronously on the calling thread and replaces the temp note with the returned
   * one. The toast flag is passed as the callback's second argument.
   */
  private void saveNoteNow(OnNoteSaved onNoteSaved, boolean toast) {
    if (getMainActivity() != null) {
          getMainActivity().showProgressBar(R.string.please_wait);
        }
    detailFragmentModel.getDetailDataModel().setNoteTmp(Utilities.saveNoteChanges(detailFragmentModel.getDetailDataModel().getNoteTmp(),
        ObsaVan.getAppContext(), lastModificationUpdatedNeeded(), restoreRevisionId, toast));
    if (getMainActivity()!=null) {
      getMainActivity().hideProgressBar();
    }
    if (onNoteSaved !=null)
      onNoteSaved.onNoteSaved(detailFragmentModel.getDetailDataModel().getNoteTmp(), toast);
  }

  /**
   * Checks if nothing is changed to avoid committing if possible
   */
  private boolean saveNotNeeded() {
    // On saving geolocalized not yet existing Notes the location is written as new note initialization
    if (detailFragmentModel.getDetailDataModel().getNoteTmp().get_id() == null &&
        ObsaVan.getSharedPreferences().getBoolean("settings_auto_location", false)) {
      // This has a side effect. For a new note with auto location on, the temp note's coordinates
      // are copied into the note, so the automatic location alone is not counted as a change.
      detailFragmentModel.getDetailDataModel().getNote().setLatitude(detailFragmentModel.getDetailDataModel().getNoteTmp().getLatitude());
      detailFragmentModel.getDetailDataModel().getNote().setLongitude(detailFragmentModel.getDetailDataModel().getNoteTmp().getLongitude());
    }

    // Avoids saving if no data has been changed
    return detailFragmentModel.getDetailDataModel().getNoteTmp().isLocked() && !detailFragmentModel.getDetailDataModel().getNoteTmp().isPasswordChecked() ||
        (!detailFragmentModel.getDetailDataModel().getNoteTmp().isChanged(detailFragmentModel.getDetailDataModel().getNote()));

  }

  /**
   * Checks whether the note has changed, so that its last modification time needs an update
   */
  private boolean lastModificationUpdatedNeeded() {

    // Some temp note fields are copied to the note so they don't count as changes
    detailFragmentModel.getDetailDataModel().getNote().setCategory(detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory());
    // Category, archived, trashed and locked are copied into the note, so they never bump the
    // modification time. In performSaveAction this runs after saveNotNeeded, so a change to only
    // these fields still triggers a save. Calling it earlier would make such a note look
    // unchanged.
    detailFragmentModel.getDetailDataModel().getNote().setArchived(detailFragmentModel.getDetailDataModel().getNoteTmp().isArchived());
    detailFragmentModel.getDetailDataModel().getNote().setTrashed(detailFragmentModel.getDetailDataModel().getNoteTmp().isTrashed());
    detailFragmentModel.getDetailDataModel().getNote().setLocked(detailFragmentModel.getDetailDataModel().getNoteTmp().isLocked());

    return detailFragmentModel.getDetailDataModel().getNoteTmp().isChanged(detailFragmentModel.getDetailDataModel().getNote());
  }
}
