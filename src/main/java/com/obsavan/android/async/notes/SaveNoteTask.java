package com.obsavan.android.async.notes;

import android.annotation.SuppressLint;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.listeners.OnNoteSaved;
import com.obsavan.android.models.misc.DynamicNavigationLookupTable;
import com.obsavan.android.utils.Utilities;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;

/**
 * Saves one note off the main thread while the main activity shows a progress bar. start shows the
 * bar, runs doInBackground on the app's background scheduler, and on the main thread calls
 * noteSaved, which hides the bar and notifies the OnNoteSaved listener. The activity is held
 * through a weak reference, so a destroyed activity is simply skipped.
 */
public class SaveNoteTask {
    private OnNoteSaved mOnNoteSaved;
    private boolean updateLastModification;
    private boolean saveOnUserAction;
    private Note note;
    private String restoreRevisionId;
    private WeakReference<MainActivity> mainActivityWeakReference;

    public SaveNoteTask(OnNoteSaved onNoteSaved, boolean updateLastModification, boolean saveOnUserAction, Note note, String
            restoreRevisionId, MainActivity mainActivity) {
        this.mOnNoteSaved = onNoteSaved;
        this.updateLastModification = updateLastModification;
        this.saveOnUserAction = saveOnUserAction;
        this.note = note;
        this.restoreRevisionId = restoreRevisionId;
        this.mainActivityWeakReference = new WeakReference<>(mainActivity);
    }

    @SuppressLint("CheckResult")
    public void start() {
        if (mainActivityWeakReference != null && mainActivityWeakReference.get() != null) {
            mainActivityWeakReference.get().showProgressBar(R.string.please_wait, false);
        }

        // noteSaved is wired to success, empty completion and error, so the progress bar is hidden
        // and the listener is called whatever the outcome. The empty subscribe handlers consume
        // the error so RxJava does not rethrow it.
        Maybe.fromCallable(() -> doInBackground(note))
                .subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(note -> noteSaved())
                .doOnComplete(() -> noteSaved())
                .doOnError(e -> {
                    Utilities.handleException(e);
                    noteSaved();
                })
                .subscribe(savedNote -> { }, e -> { });
    }

    /**
     * The listener receives the note passed to the constructor, not the note returned by the save.
     */
    private void noteSaved() {
        if (mainActivityWeakReference != null && mainActivityWeakReference.get() != null) {
            mainActivityWeakReference.get().hideProgressBar();
        }

        if (mOnNoteSaved != null) {
            mOnNoteSaved.onNoteSaved(note, saveOnUserAction);
        }
    }

    /**
     * Saves the changes, then refreshes the dynamic navigation lookup table. A null save result is
     * replaced by an empty Note so the Maybe still emits a value.
     */
    protected Note doInBackground(Note param) {
        Note savedNote = Utilities.saveNoteChanges(param, ObsaVan.getAppContext(), updateLastModification, restoreRevisionId, saveOnUserAction);
        DynamicNavigationLookupTable.getInstance().updateInBackground();
        return savedNote == null ? new Note() : savedNote;
    }

}
