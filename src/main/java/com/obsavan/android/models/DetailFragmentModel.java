/*
 * Loads the note for the detail screen and holds it, together with the screen's editing state, in
 * a ViewModel. loadRequiredData builds a new DetailDataModel on the app's background scheduler
 * from the navigation arguments and the launching Intent, then posts it to uiState. Until that
 * post arrives, observers and getDetailDataModel see the empty model created with the LiveData.
 * The Intent action decides where the note comes from: a merge, a shortcut or notification, a
 * widget, or otherwise the note key or category in the arguments.
 */
package com.obsavan.android.models;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.DetailFragmentArgs;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.utils.IntentChecker;
import com.obsavan.android.utils.TextHelper;
import com.obsavan.android.utils.Utilities;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetailFragmentModel extends ViewModel {
  /**
   * Starts with an empty model, so getValue returns an unloaded model rather than null before
   * loading finishes.
   */
  private final MutableLiveData<DetailDataModel> uiState =
      new MutableLiveData<>(new DetailDataModel());

  /**
   * Mutable state holder; changing its fields through setters does not notify uiState observers,
   * only a new posted value does.
   */
  public static final class DetailDataModel {
    /**
     * buildModel fills these separately. note gets the copy made for a merge or shortcut launch.
     * noteTmp gets the temporary note from the merge, shortcut or widget path. noteOriginal gets
     * the note loaded or created. The first two may be null.
     */
    private Note note;
    private Note noteTmp;
    private Note noteOriginal;
    private boolean orientationChanged;
    private boolean checkingCoinsCalled = false;
    private List<Attachment> attachmentsToAdd = new ArrayList<>();
    private boolean isInEditMode = false;
    private boolean isHighlightNotPresent = true;
    private boolean isInFullScreenMode = false;
    private List<String> mergedNotesIds = null;
    private boolean showKeyboard = false;

    boolean afterSavedReturnsToList = true;
    private int notePosition = -1;
    private int exportType = -1;

    private String attachmentPath;

    /**
     * The getters return these maps directly, so callers change them in place.
     */
    private final HashMap<String, Attachment> enquedFilesMap = new HashMap<>();
    private final HashMap<String, Integer> downloadingAttachmentsMap = new HashMap<>();

    private String writeFilePath;
    private Uri attachmentUri;

    private boolean loaded;

    public boolean isCheckingCoinsCalled() {
      return checkingCoinsCalled;
    }

    public void setCheckingCoinsCalled(boolean _checkingCoinsCalled) {
      checkingCoinsCalled = _checkingCoinsCalled;
    }

    public List<Attachment> getAttachmentsToAdd() {
      return attachmentsToAdd;
    }

    public void setOrientationChanged(boolean orientationReallyChanged) {
      orientationChanged = orientationReallyChanged;
    }

    public boolean isInEditMode() {
      return isInEditMode;
    }

    public void setInEditMode(boolean _isInEditMode) {
      isInEditMode = _isInEditMode;
    }

    public boolean isHighlightNotPresent() {
      return isHighlightNotPresent;
    }

    public void setHighlightNotPresent(boolean _isHighlightNotPresent) {
      isHighlightNotPresent = _isHighlightNotPresent;
    }

    public boolean isInFullScreenMode() {
      return isInFullScreenMode;
    }

    public void setInFullScreenMode(boolean _isInFullScreenMode) {
      isInFullScreenMode = _isInFullScreenMode;
    }

    public boolean isAfterSavedReturnsToList() {
      return afterSavedReturnsToList;
    }

    public void setAfterSavedReturnsToList(boolean _afterSavedReturnsToList) {
      afterSavedReturnsToList = _afterSavedReturnsToList;
    }

    public void setShowKeyboard(boolean _showKeyboard) {
      showKeyboard = _showKeyboard;
    }

    public Uri getAttachmentUri() {
      return attachmentUri;
    }

    public void setAttachmentUri(Uri _attachmentUri) {
      attachmentUri = _attachmentUri;
    }

    public String getAttachmentPath() {
      return attachmentPath;
    }

    public void setAttachmentPath(String _attachmentPath) {
      attachmentPath = _attachmentPath;
    }

    public int getNotePosition() {
      return notePosition;
    }

    public void setNotePosition(int _notePosition) {
      notePosition = _notePosition;
    }

    public int getExportType() {
      return exportType;
    }

    public void setExportType(int _exportType) {
      exportType = _exportType;
    }

    public String getWriteFilePath() {
      return writeFilePath;
    }

    public void setWriteFilePath(String _writeFilePath) {
      writeFilePath = _writeFilePath;
    }

    public boolean isLoaded() {
      return loaded;
    }

    public void setLoaded(boolean _loaded) {
      loaded = _loaded;
    }

    public HashMap<String, Attachment> getEnquedFilesMap() {
      return enquedFilesMap;
    }

    public HashMap<String, Integer> getDownloadingAttachmentsMap() {
      return downloadingAttachmentsMap;
    }

    public Note getNote() {
      return note;
    }

    public void setNote(Note _note) {
      note = _note;
    }

    public Note getNoteTmp() {
      return noteTmp;
    }

    public void setNoteTmp(Note note) {
      noteTmp = note;
    }

    public Note getNoteOriginal() {
      return noteOriginal;
    }

    public void setNoteOriginal(Note _noteOriginal) {
      noteOriginal = _noteOriginal;
    }
  }

  public DetailFragmentModel() {}

  public LiveData<DetailDataModel> getUiState() {
    return uiState;
  }

  /**
   * The callable posts the model itself, so the subscriber ignores the emitted value. postValue is
   * used because the callable runs on a background thread, where setValue is not allowed.
   */
  public void loadRequiredData(@NonNull Bundle args, @NonNull Intent intent) {
    Observable.fromCallable(
            () -> {
              DetailDataModel model = buildModel(args, intent);
              uiState.postValue(model);

              return true;
            })
        .subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(next -> {});
  }

  /**
   * Returns what uiState holds now, which is the empty initial model if loading has not finished.
   */
  public DetailDataModel getDetailDataModel() {
    return uiState.getValue();
  }

  private DetailDataModel buildModel(@NonNull Bundle b, @NonNull Intent intent) {
    DetailDataModel model = new DetailDataModel();
    DetailFragmentArgs safeArgs = DetailFragmentArgs.fromBundle(b);

    DbHelper db = DbHelper.getInstance();
    String noteKey = safeArgs.getNoteKey();
    Note mergeNote = null;
    Note note = null;
    Note _tmpNote = null;
    // For a merge, note starts as a new empty Note and mergeNote is a copy of it, while the note
    // named by the key becomes the temporary note.
    if (IntentChecker.checkAction(intent, "action_merge")) {
      note = new Note();
      mergeNote = new Note(note);
      _tmpNote = db.getNote(noteKey);
      ArrayList<String> mergeNoteIds = intent.getStringArrayListExtra("merged_notes");
      if (mergeNoteIds != null) mergeNoteIds = intent.getStringArrayListExtra("merged_notes");
    }

    // Loads by the note_id extra. A NullPointerException from the copies is swallowed and leaves
    // them null, and if the lookup returned null, note falls through to the key-based load below.
    if (IntentChecker.checkAction(intent, "action_shortcut", "action_notification_click")) {
      model.setAfterSavedReturnsToList(false);
      note = DbHelper.getInstance().getNote(intent.getStringExtra("note_id"));

      try {
        mergeNote = new Note(note);
        _tmpNote = new Note(note);
      } catch (NullPointerException ignored) {
      }
    }

    // Widget launches turn the keyboard on. When the widget id has a query stored under
    // "widgetquery_" plus the id, they start a temporary note in the category found for that
    // query.
    if (IntentChecker.checkAction(
        intent,
        "action_widget",
        "action_widget_take_photo",
        "action_widget_take_audio",
        "action_widget_take_checklist")) {
      model.setAfterSavedReturnsToList(false);
      model.setShowKeyboard(true);
      if (intent.hasExtra("widget_id")) {
        String widgetId = intent.getExtras().get("widget_id").toString();
        if (widgetId != null) {
          String queryFilter =
              TextHelper.checkIntentCategory(
                  ObsaVan.getSharedPreferences().getString("widgetquery_" + widgetId, ""));
          if (queryFilter != null) {
            try {
              Category category = DbHelper.getInstance().getCategory(queryFilter);
              _tmpNote = new Note();
              _tmpNote.setCategory(category);
            } catch (NumberFormatException e) {
              Utilities.handleException(e);
            }
          }
        }
      }
    }
    int position = safeArgs.getPosition();

    // Create/load note

    if (note == null) {
      // Reached when no action supplied a note. A key loads the stored note; otherwise a new note
      // gets the argument's category, and any failure is reported with the note left
      // uncategorized.
      if (noteKey != null) {
        note = db.getNote(noteKey);
      } else {
        note = new Note();

        try {
          String argument = safeArgs.getCategory();
          if (argument != null) {
            Category category = db.getCategory(argument);
            note.setCategory(category);
          }
        } catch (Exception e) {
          Utilities.handleException(e);
        }
      }
    }
    // note itself receives mergeNote, which is null unless a merge or shortcut launch made a copy.
    model.setNoteOriginal(note);

    model.setNote(mergeNote);
    model.setNoteTmp(_tmpNote);
    model.setNotePosition(position);
    // Lets the screen tell the posted model apart from the empty initial one.
    model.setLoaded(true);

    if (_tmpNote != null) {
      FirebaseCrashlytics.getInstance().log("Loaded note " + _tmpNote.getId());
    }

    return model;
  }
}
