package com.obsavan.android;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import butterknife.BindView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.async.notes.NoteProcessorDelete;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.utils.AnimationsHelper;
import com.obsavan.android.utils.KeyboardUtils;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.ShortcutHelper;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;
import com.obsavan.android.utils.date.DateUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.keyboardsurfer.android.widget.crouton.Style;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import it.feio.android.checklistview.models.ChecklistManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.wordpress.aztec.Aztec;
import org.wordpress.aztec.AztecText;

/**
 * Screen for editing one note. It handles saving results, sharing, reminders, audio recording and
 * attachments, shortcuts and the in-note search label.
 */
public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {
    public boolean goBack = false;
    Aztec aztec;
    @BindView(R.id.detail_root) ViewGroup root;
    @BindView(R.id.snackbar_placeholder) View snackBarPlaceholder;
    @BindView(R.id.detail_content) AztecText content;
    @BindView(R.id.detail_title) EditText title;
    @BindView(R.id.search_layout) View searchLayout;
    @BindView(R.id.search_cancel) ImageButton searchCancel;
    @BindView(R.id.search_query) TextView searchQueryView;
    private DetailFragmentModel detailFragmentModel;
    private MenuItem searchMenuItem;
    private ChecklistManager mChecklistManager;
    private String searchQuery;
    private ArrayList<String> mergedNotesIds;
    private SearchView searchView;
    private String recordName;
    private Bitmap recordingBitmap;
    private boolean activityPausing;
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private boolean isRecording = false;
    private View isPlayingView = null;
    private String exitMessage;
    private Style exitCroutonStyle = AlertMessageStyle.CONFIRM;
    private long audioRecordingTime;
    private long audioRecordingTimeStart;
    private Handler customHandler = new Handler();
    private boolean searchLabelActive = false;

    public void onNoteSaved(Note note, boolean goHome) {
        BaseActivity.notifyAppWidgets(ObsaVan.getAppContext());
        // Exit from activity if saved otherwise highlight unsaved data
        if (note.isSaved()) {

            if (!activityPausing) {

                // Merged source notes are removed only after the merged note itself was saved, and
                // never while the save comes from the activity pausing.
                deleteMergedNotes(mergedNotesIds);

                if (detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm() > 0
                        && detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm() != detailFragmentModel.getDetailDataModel()
                        .getNote().getAlarm()) {
                    ReminderHelper.showReminderMessage(detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm());
                }
            }

            // Keep a copy of the saved note as the new baseline that later edits and reminder
            // checks compare against.
            detailFragmentModel.getDetailDataModel().setNote(new Note(note));
            if (goBack) {
                goHome();
            } else {
                if (!TextUtils.isEmpty(exitMessage) && exitCroutonStyle != null
                        && Utilities.isFragmentActive(this)) {
                    showMessage(exitMessage, exitCroutonStyle);
                }
            }

        } else {
            // A failed save with goHome false shows no error. It only leaves the screen when
            // goBack is set.
            if (!goHome) {
                if (goBack) {
                    goHome();
                }
                return;
            }

            // Showing error dialog if note hasn't been saved
            if (goBack && isAdded()) {
                new MaterialDialog.Builder(getMainActivity())
                        .title(R.string.info)
                        .content(R.string.error_occurred_while_saving)
                        .positiveText(R.string.dialog_close)
                        .negativeText(R.string.txt_back)
                        .onPositive((MaterialDialog dialog, DialogAction action) -> dialog.dismiss())
                        .onNegative((MaterialDialog dialog, DialogAction action) -> {
                            dialog.dismiss();
                            // goBack is read again when the button is pressed, so a value changed
                            // while the dialog was open is honoured.
                            if (goBack) {
                                goHome();
                            }
                        }).build().show();
            }
        }

    }

    /**
     * A null list does nothing. Each id becomes a placeholder note that carries only that id for
     * the deletion processor.
     */
    private void deleteMergedNotes(List<String> mergedNotesIds) {

        ArrayList<Note> notesToDelete = new ArrayList<Note>();
        if (mergedNotesIds != null) {
            for (String mergedNotesId : mergedNotesIds) {
                Note note = new Note();
                note.set_noteid(mergedNotesId);
                notesToDelete.add(note);
            }
            NoteProcessorDelete notesDeletion = new NoteProcessorDelete(notesToDelete);
            notesDeletion.process();
        }
    }

    /**
     * Never returns null. An unbound or empty title gives "".
     */
    private String getNoteTitle() {
        if (title != null && !TextUtils.isEmpty(title.getText())) {
            return title.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * The content is chosen in this order: checklist text, then HTML from the visual editor, then
     * plain EditText text, then the stored temporary content.
     */
    private String getNoteContent() {
        String noteContent;
        if (detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist()) {
            // Without a checklist manager, the stored content of the temporary note is returned
            // unchanged.
            if (mChecklistManager == null) {
                return detailFragmentModel.getDetailDataModel().getNoteTmp().getContent();
            } else {
                // Both options are set before getText() so the text keeps checked items and shows
                // their marks.
                mChecklistManager.keepChecked(true).showCheckMarks(true);
                noteContent = mChecklistManager.getText();
            }
        } else {
            // The content view is looked up under root. A null root falls through to the editor
            // check or to the stored content.
            View contentEditText = root != null ? root.findViewById(R.id.detail_content) : null;

            if ((contentEditText != null && contentEditText instanceof AztecText)
                    || (aztec != null && aztec.getVisualEditor() != null)) {
                //content in html format

                if (detailFragmentModel.getDetailDataModel().isHighlightNotPresent() && aztec != null && aztec.getVisualEditor() != null && aztec.getVisualEditor().contentHasLoaded()) {
                    noteContent = aztec.getVisualEditor().toFormattedHtmlNow();
                } else {
                noteContent = detailFragmentModel.getDetailDataModel().getNoteTmp().getContent();
                }

            } else if (contentEditText != null && contentEditText instanceof EditText) {
                noteContent = ((EditText) contentEditText).getText().toString();
            } else if (contentEditText != null && contentEditText instanceof EditText) {
                noteContent = ((EditText) contentEditText).getText().toString();
            } else {
                noteContent = detailFragmentModel.getDetailDataModel().getNoteTmp().getContent();
            }
        }
        return noteContent;
    }

    private void shareNote() {
        Note shareNote;
        // Sharing works on a copy so the title and content put in from the views leave the model's
        // temporary note untouched.
        shareNote = new Note(detailFragmentModel.getDetailDataModel().getNoteTmp());

        shareNote.setTitle(getNoteTitle());
        shareNote.setContent(getNoteContent());

        // Sharing note
        getMainActivity().shareNote(shareNote);
    }

    /**
     * Returns "" unless both the temporary and the stored note have an alarm above zero. The text
     * shows the stored note's alarm.
     */
    private String initReminder(Note note) {
        String reminderDateText = "";
        if (detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm() > 0 && detailFragmentModel.getDetailDataModel().getNote().getAlarm() > 0) {
            try {
                long reminderDate = detailFragmentModel.getDetailDataModel().getNote().getAlarm();
                String recurrenceRule = detailFragmentModel.getDetailDataModel().getNote().getRecurrenceRule();
                boolean permissionNotPresent = false;
                // The scheduling permission is checked only for a future reminder. When it is
                // missing, a notice is appended to the text and the permission dialog is shown.
                if (reminderDate > 0 && DateUtils.isFuture(reminderDate)) {
                    boolean fgAlarm = ReminderHelper.canScheduleAlarm(getContext());
                    if (!fgAlarm) {
                        permissionNotPresent = true;
                         getMainActivity().alarmPermissionMissingDialog(false);
                    }
                }

                if (!TextUtils.isEmpty(recurrenceRule)) {
                    reminderDateText = DateHelper.getNoteRecurrentReminderText(reminderDate, recurrenceRule) + (permissionNotPresent ? " " + Utilities.getString(R.string.permission_not_granted) : "");
                } else {
                    reminderDateText = DateHelper.getNoteReminderText(reminderDate) + (permissionNotPresent ? " " + Utilities.getString(R.string.permission_not_granted) : "");

                }
            } catch (NumberFormatException e) {
                reminderDateText = "";
            }
        }
        return reminderDateText;
    }

    /**
     * The grid thumbnail is restored before the player is released. The fields are cleared, so a
     * second call does nothing.
     */
    private void stopPlaying() {
        try {
            if (mPlayer != null) {
                if (isPlayingView != null) {
                    ImageView iv = (ImageView) isPlayingView.findViewById(R.id.gridview_item_picture);
                    iv.setImageBitmap(recordingBitmap);
                }
                isPlayingView = null;
                recordingBitmap = null;
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void startRecording(View view) {
        PermissionsHelper.requestPermission(getActivity(), Manifest.permission.RECORD_AUDIO, R.string.permission_audio_recording,
                snackBarPlaceholder, () -> {
                    isRecording = true;
                    final TextView mTextView = view.findViewById(R.id.tv_audio);
                    mTextView.setText(getString(R.string.stop));
                    mTextView.setTextColor(Color.parseColor("#ff0000"));
                    File recordFile = StorageHelper.createNewAttachmentFile(getMainActivity(), ".amr");
                    if (recordFile == null) {
                        showMessage(R.string.error, AlertMessageStyle.ALERT);
                        return;
                    }
                    // An existing recorder is reused without being configured again. A new one is
                    // configured in the order MediaRecorder requires: source, then format, then
                    // encoder.
                    if (mRecorder == null) {
                        mRecorder = new MediaRecorder();
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mRecorder.setAudioEncodingBitRate(96000);
                        mRecorder.setAudioSamplingRate(44100);
                    }
                    recordName = recordFile.getAbsolutePath();
                    // The output file must be set before prepare(). It is set on every start, so
                    // each recording goes to a freshly created file.
                    mRecorder.setOutputFile(recordName);

                    try {
                        Runnable updateTimerThread = new Runnable() {

                            public void run() {

                                timeInMilliseconds = Calendar.getInstance().getTimeInMillis() - audioRecordingTimeStart;
                                // timeSwapBuff is added to the time since audioRecordingTimeStart
                                // to give the displayed total.
                                updatedTime = timeSwapBuff + timeInMilliseconds;
                                // Elapsed milliseconds become mm:ss. For example, 125000 ms gives
                                // 125 s, so mins 2, secs 5, shown as "02:05".
                                int secs = (int) (updatedTime / 1000);
                                int mins = secs / 60;
                                secs %= 60;
                                String time = "" + String.format("%02d",mins) + ":" + String.format("%02d",secs);

                                mTextView.setText("Stop " + time);
                                // The timer posts itself again only while isRecording holds, so
                                // clearing that flag ends the loop.
                                if (isRecording && customHandler != null) {
                                    customHandler.postDelayed(this, 0);
                                }
                            }

                        };
                        // The start time is taken just before prepare() and start(), and the timer
                        // and the saved length are measured from it.
                        audioRecordingTimeStart = Calendar.getInstance().getTimeInMillis();
                        mRecorder.prepare();
                        mRecorder.start();
                        if (customHandler != null) {
                            customHandler.postDelayed(updateTimerThread, 0);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("content_type", "ADD_RECORDING");
                        logEvent("select_content", bundle);

                    } catch (IOException | IllegalStateException e) {
                        Utilities.handleException(e);
                        showMessage(R.string.error, AlertMessageStyle.ALERT);
                    }
                });
    }

    private void startRecording() {
        PermissionsHelper.requestPermission(this,getActivity(), Manifest.permission.RECORD_AUDIO, R.string.permission_audio_recording,
                snackBarPlaceholder, () -> {
                    // This callback can run after the permission prompt, when the fragment may
                    // already be detached, so it returns before touching views or the activity.
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    isRecording = true;
                    final AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity()).create();
                    // The dialog cannot be cancelled, so the STOP button is the only way to end
                    // the recording from it.
                    dialog.setCancelable(false);
                    dialog.setIcon(R.mipmap.ic_launcher);
                    dialog.setMessage("Recording..");
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "STOP", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Clearing the flag first stops the timer loop before the recorder is
                            // released.
                            isRecording = false;
                            stopRecording();
                        }
                    });

                    Runnable updateTimerThread = new Runnable() {

                        public void run() {

                            timeInMilliseconds = Calendar.getInstance().getTimeInMillis() - audioRecordingTimeStart;
                            updatedTime = timeSwapBuff + timeInMilliseconds;
                            int secs = (int) (updatedTime / 1000);
                            int mins = secs / 60;
                            secs %= 60;
                            String time = "" + String.format("%02d",mins) + ":" + String.format("%02d",secs);

                            dialog.setMessage("Recording " + time);
                            if (isRecording && customHandler != null) {
                                customHandler.postDelayed(this, 0);
                            }
                        }

                    };
                    File recordFile = StorageHelper.createNewAttachmentFile(getMainActivity(), ".amr");
                    if (recordFile == null) {
                        showMessage(R.string.error, AlertMessageStyle.ALERT);
                        return;
                    }
                    if (mRecorder == null) {
                        mRecorder = new MediaRecorder();
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mRecorder.setAudioEncodingBitRate(96000);
                        mRecorder.setAudioSamplingRate(44100);
                    }
                    recordName = recordFile.getAbsolutePath();
                    mRecorder.setOutputFile(recordName);

                    try {
                        audioRecordingTimeStart = Calendar.getInstance().getTimeInMillis();
                        mRecorder.prepare();
                        mRecorder.start();
                        if (customHandler != null) {
                            customHandler.postDelayed(updateTimerThread, 0);
                        }
                    } catch (IOException | IllegalStateException e) {
                        Utilities.handleException(e);
                        showMessage(R.string.error, AlertMessageStyle.ALERT);
                    }
                    dialog.show();

                });
    }

    private void stopRecording() {
        if (mRecorder != null) {
            try {
                // stop() must come before release(). The length is measured once recording has
                // stopped.
                mRecorder.stop();
                audioRecordingTime = Calendar.getInstance().getTimeInMillis() - audioRecordingTimeStart;
                mRecorder.release();
                mRecorder = null;
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }

        // Ask whether the recording should be attached to the note
        if (Utilities.isFragmentActive(this)) {
            // The save prompt appears only while the fragment is active. Without a recordName,
            // choosing Save adds nothing.
            new MaterialDialog.Builder(getActivity()).content(R.string.save_recording).positiveText(R.string.save)
                    .negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    if (recordName != null) {
                        Attachment attachment = new Attachment(Uri.fromFile(new File(recordName)),
                                "audio/amr");
                        // The attachment length is the recording duration in milliseconds.
                        attachment.setLength(audioRecordingTime);
                        DetailFragment.this.addAttachment(attachment);
                        DetailFragment.this.updateAttachmentAdapter();
                    }
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();
                }
            }).build().show();
        }
    }

    /**
     * Visibility changes only when the animation ends, so a fading-out view stays visible until it
     * finishes. Without an activity nothing happens.
     */
    private void fade(final View v, boolean in) {
        final int visibility;
        int animId;
        if (in) {
            animId = R.animator.fade_in_support;
            visibility = View.VISIBLE;
        } else {
            animId = R.animator.fade_out_support;
            visibility = View.GONE;
        }
        if (getMainActivity() == null) return;
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getMainActivity(), animId);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(fadeInAnimation);
    }

    private void addShortcut() {
        Note noteTmp = detailFragmentModel.getDetailDataModel().getNoteTmp();
        // A note that already has an id gets its shortcut at once, with no save.
        if (noteTmp != null && noteTmp.get_id() != null) {
            ShortcutHelper.addShortcut(ObsaVan.getAppContext(), noteTmp);
            showMessage(R.string.shortcut_added, AlertMessageStyle.INFO);
            return;
        }

        showProgressBar(R.string.please_wait);
        // A note without an id is saved first on the io thread so it gets one before the shortcut
        // is made. The callable always returns TRUE, so the subscriber runs even when the save
        // threw.
        Observable.fromCallable(() -> {
            try {
                boolean isNewNote = true;
                saveNoteNow(null, isNewNote);
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return Boolean.TRUE;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    hideProgressBar();

                    // The fragment may have gone while saving, so the model is read only if it is
                    // still active.
                    if (!Utilities.isFragmentActive(this)) return;
                    Note noteTmp1 = detailFragmentModel.getDetailDataModel().getNoteTmp();
                    ShortcutHelper.addShortcut(ObsaVan.getAppContext(), noteTmp1);
                    showMessage(R.string.shortcut_added, AlertMessageStyle.INFO);
                });
    }

    private void addWidget() {
        ShortcutHelper.addWidget(ObsaVan.getAppContext(), detailFragmentModel.getDetailDataModel().getNoteTmp());
    }

    /**
     * The keyboard is hidden from both the search view and the root view. Any failure is passed to
     * the exception handler.
     */
    public void clearSearchFocus() {

        try {
            if (searchView != null) {
                searchView.clearFocus();
            }

            KeyboardUtils.hideKeyboard(searchView);

            if (getView() != null && getView().getRootView() != null) {
                KeyboardUtils.hideKeyboard(getView().getRootView());
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Moving the cursor to the start of the content is the only reset done here.
     */
    private void clearSearch() {
        try {
            if (content != null) {
                content.setSelection(0);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Showing sets the label and wires its cancel button back to hiding it. Hiding acts only when
     * the label was active, so repeated hides do nothing.
     */
    public void toggleSearchLabel(boolean show) {
        try {

            if (show) {
                clearSearchFocus();

                if (searchQueryView != null) {
                    searchQueryView.setText(Html.fromHtml(getString(R.string.search) + ":<b> " + searchQuery + "</b>"));
                }
                if (searchLayout != null) {
                    searchLayout.setVisibility(View.VISIBLE);
                }
                if (searchCancel != null) {
                    searchCancel.setOnClickListener(view -> toggleSearchLabel(false));
                }
                searchLabelActive = true;
            } else {
                clearSearchFocus();

                if (searchLabelActive) {
                    searchLabelActive = false;
                    AnimationsHelper.expandOrCollapse(searchLayout, false);
                    // The query is cleared both locally and app-wide, and the intent action is set
                    // to ACTION_MAIN so it no longer carries the search.
                    searchQuery = null;
                    ObsaVan.getInstance().setSearchString(null);
                    getMainActivity().getIntent().setAction(Intent.ACTION_MAIN);
                    if (searchView != null) {
                        MenuItemCompat.collapseActionView(searchMenuItem);
                    }
                    clearSearch();
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }
}
