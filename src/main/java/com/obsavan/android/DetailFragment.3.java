package com.obsavan.android;
import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.async.AttachmentTask;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.utils.FileHelper;
import com.obsavan.android.utils.Fonts;
import com.obsavan.android.utils.IntentChecker;
import com.obsavan.android.utils.KeyboardUtils;
import com.obsavan.android.utils.MovableFloatingActionButton;
import com.obsavan.android.utils.Utilities;
import com.obsavan.android.utils.date.DateTimePickers;
import com.obsavan.android.utils.date.DateUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Calendar;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.wordpress.aztec.Aztec;
import org.wordpress.aztec.AztecText;
import org.wordpress.aztec.util.CleaningUtils;

public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {

    @BindView(R.id_2.snackbar_placeholder)
    View snackBarPlaceholder;

    @BindView(R.id_2.detail_root)
    ViewGroup root;
    @BindView(R.id_2.fab_edit)
    MovableFloatingActionButton fab_edit;
    @BindView(R.id_2.layout_group)
    ViewGroup layout_group;
    @BindView(R.id_2.iv_prev)
    ImageView iv_prev;
    @BindView(R.id_2.iv_next)
    ImageView iv_next;
    @BindView(R.id_2.iv_expand_footer)
    ImageView iv_expand_footer;

    @BindView(R.id_2.detail_title)
    EditText title;
    @BindView(R.id_2.detail_content)
    AztecText content;

    // Additional views
    @BindView(R.id_2.creation)
    TextView creationTextView;
    @BindView(R.id_2.last_modification)
    TextView lastModificationTextView;

    // Our visual editor
    Aztec aztec;

    private BottomSheetBehavior sheetBehavior;

    private DetailFragmentModel detailFragmentModel;

    private void handleIntents() {
        try {
            // Checking and eventually manage the incoming shared content from other apps
            Intent intent = getMainActivity().getIntent();

            // Checking application's widgets
            if (IntentChecker.checkAction(intent,
                    "action_widget", "action_widget_take_photo",
                    "action_widget_take_audio", "action_widget_take_checklist")) {
                if (IntentChecker.checkAction(intent, "action_widget_take_photo")) {
                    // Only actionType changes: 4 photo, 7 checklist, 2 recording. Note key,
                    // position and category are copied unchanged into the new arguments, which
                    // setUIData reads later.
                    DetailFragmentArgs arguments = DetailFragmentArgs.fromBundle(getArguments());
                    setArguments(
                            new DetailFragmentArgs.Builder(arguments.getNoteKey(), arguments.getPosition(), arguments.getCategory())
                                    .setActionType(4).build().toBundle()
                    );
                }

                if (IntentChecker.checkAction(intent, "action_widget_take_checklist")) {
                    DetailFragmentArgs arguments = DetailFragmentArgs.fromBundle(getArguments());
                    setArguments(
                            new DetailFragmentArgs.Builder(arguments.getNoteKey(), arguments.getPosition(), arguments.getCategory())
                                    .setActionType(7).build().toBundle()
                    );
                }

                if (IntentChecker.checkAction(intent, "action_widget_take_audio")) {
                    DetailFragmentArgs arguments = DetailFragmentArgs.fromBundle(getArguments());
                    setArguments(
                            new DetailFragmentArgs.Builder(arguments.getNoteKey(), arguments.getPosition(), arguments.getCategory())
                                    .setActionType(2).build().toBundle()
                    );
                }
            }

            // Checking external application's shared intents
            if (IntentChecker.checkAction(intent, Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE, "com.google.android.gm.action.AUTO_SEND")
                    && intent.getType() != null) {

                // Shared content keeps the user in the note after saving instead of returning to
                // the list.
                detailFragmentModel.getDetailDataModel().setAfterSavedReturnsToList(false);

                if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null) {
                    // An empty note is created so that the subject, text and attachments have
                    // somewhere to go.
                    detailFragmentModel.getDetailDataModel().setNoteTmp(new Note());
                }

                // Get, if present, the title
                String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (title != null) {
                    detailFragmentModel.getDetailDataModel().getNoteTmp().setTitle(title);
                }

                // Get, if present, the content
                String content = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (content != null) {
                    // Check if intent action is single send and the webclipper is enabled
                    try {
                        // The dialog appears only when the web clipper is on, the whole text is
                        // one URL starting with "http", and the action is a single ACTION_SEND.
                        // Any other text is stored as plain content.
                        if (Utilities.useWebClipper() && Patterns.WEB_URL.matcher(content).matches()
                                && content.startsWith("http") && IntentChecker.checkAction(intent, Intent.ACTION_SEND)) {
                            new MaterialDialog.Builder(getMainActivity()).title(R.string.web_url_detected).positiveText(R.string.save_url_only).negativeText(R.string.parse_and_save_url_content).neutralText(R.string.dialog_close).onNeutral(
                                        (materialDialog, dialogAction) -> materialDialog.dismiss()).onPositive(
                                        (materialDialog, dialogAction) -> {
                                            materialDialog.dismiss();
                                            // Check if user is still into the fragment before
                                            // carrying on with any operation
                                            if (getMainActivity() == null || !Utilities.isFragmentActive (
                                                    this) || aztec == null ||
                                                    aztec.getVisualEditor() == null) {
                                                return;
                                            }
                                            // "Save URL only" loads the URL text itself into the
                                            // visual editor.
                                            aztec.getVisualEditor().fromHtml(content, true);
                                        }).onNegative((materialDialog, dialogAction) -> {
                                materialDialog.dismiss();
                                if (getMainActivity() == null || !Utilities.isFragmentActive(
                                        this)) {
                                    // Check if user is still into the fragment before
                                    // carrying on with any operation
                                    Utilities.handleException(new Exception(
                                            "Found fragment not added. " +
                                                    content));
                                } else if (Utilities.isOnline(getMainActivity())) {
                                    fetchUrlContent(content);
                                } else {
                                    // When offline, the URL text is still inserted after the
                                    // message, so the choice is not lost.
                                    Utilities.showMessageDialog(getMainActivity(),
                                            R.string.info,
                                            R.string.device_offline);
                                    if (aztec != null) {
                                        aztec.getVisualEditor()
                                             .fromHtml(content, true);
                                    }
                                }
                            }).build().show();
                            // Clearing the action here keeps a re-created fragment from showing
                            // the web clipper dialog again. Later checks in this call then see a
                            // null action. The shared text is not copied into the note on this
                            // path; only the user's choice in the dialog puts it in the editor.
                            intent.setAction(null);
                        } else {
                            detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(content);
                        }
                    } catch (Exception e) {
                        // If the URL check or the dialog throws, the text is still kept as plain
                        // content, so the shared data is not lost.
                        detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(content);
                        Utilities.handleException(e);
                    }
                }

                // Without EXTRA_STREAM there is nothing to attach. The action is cleared and the
                // method returns before the keyboard check, which never matches send actions
                // anyway.
                if (!intent.hasExtra(Intent.EXTRA_STREAM)) {
                    intent.setAction(null);
                    return;
                }

                // ACTION_SEND carries one Uri in EXTRA_STREAM, while ACTION_SEND_MULTIPLE carries
                // an ArrayList of them.
                if (intent.getExtras().get(Intent.EXTRA_STREAM) instanceof Uri) {
                    // Get the uri of the attachment
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    // Attachments shared by Gmail auto-send are skipped
                    if (!"com.google.android.gm.action.AUTO_SEND".equals(intent.getAction())) {
                        // Get the name of the attachment
                        String wholePath = FileHelper.getNameFromUri(getMainActivity(), uri);
                        // A null name from the Uri becomes an empty string here. The multiple-Uri
                        // branch below passes the name as returned.
                        String name = (wholePath==null) ? "" : wholePath;

                        // Add the new attachment to the note
                        final long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                        final Attachment attachment = new Attachment();
                        // The same timestamp is given to AttachmentTask, so the placeholder
                        // attachment and the task share one id.
                        attachment.setId(currentTimeMillis);
                        attachment.setLoading(true);

                        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        R.string.permission_external_storage, snackBarPlaceholder, () -> {
                                            final String noteId = (detailFragmentModel.getDetailDataModel().getNoteTmp()
                                                    != null) ? detailFragmentModel.getDetailDataModel().getNoteTmp().get_id() : null;
                                            // The task is started and the attachment added only
                                            // inside the permission callback. noteId is null when
                                            // there is no temporary note.
                                            final AttachmentTask task = new AttachmentTask(this,
                                                    uri, currentTimeMillis, name, onAttachingFileListener,
                                                    noteId);
                                            task.start();

                                            // Addition of the attachment to the new note
                                            addAttachment(attachment);
                                        });
                    }

                } else {
                    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (uris != null) {
                        for (Uri uri : uris) {
                            // Get the name of the attachment
                            final String name = FileHelper.getNameFromUri(getMainActivity(), uri);

                            // Add the new attachment to the note
                            final long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                            final Attachment attachment = new Attachment();
                            attachment.setId(currentTimeMillis);
                            attachment.setLoading(true);

                            PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    R.string.permission_external_storage, snackBarPlaceholder,
                                    () -> {
                                        try {
                                            final String noteId = (detailFragmentModel.getDetailDataModel().getNoteTmp() != null) ? detailFragmentModel.getDetailDataModel().getNoteTmp().get_id() : null;
                                            final AttachmentTask task = new AttachmentTask(this, uri, currentTimeMillis, name,
                                                    onAttachingFileListener, noteId);
                                            task.start();
                                            addAttachment(attachment);
                                        } catch (Exception e) {
                                            Utilities.handleException(e);
                                            Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error);
                                        }
                                    });
                        }
                    }
                }

            }

            // Show the keyboard when launched from launcher, widget or shortcut
            if (IntentChecker.checkAction(intent, Intent.ACTION_MAIN, "action_widget_show_list",
                    "action_shortcut_widget", "action_widget")) {
                // Launcher, widget and shortcut entries ask for the keyboard to be shown.
                detailFragmentModel.getDetailDataModel().setShowKeyboard(true);
            }

            // Clear intent action
            intent.setAction(null);

        } catch (Exception e) {
            // Any failure in intent handling is reported, and the rest of the steps in this method
            // are skipped.
            Utilities.handleException(e);
        }
    }

    private void fetchUrlContent(String content) {
        showProgressBar(R.string.please_wait);
        Observable.fromCallable(() -> {
            try {
                if (!TextUtils.isEmpty(content)) {
                    // The fetch runs on the io scheduler with a 15000 ms (15 s) timeout and
                    // follows redirects. The head is dropped and navigation, header, footer and
                    // unwanted tags are stripped before cleaning.
                    Document document = Jsoup.connect(content).timeout(15000).
                            userAgent("Mozilla").followRedirects(true).get();
                    if (document != null) {
                        if (document.head() != null) document.head().remove();
                        CleaningUtils.cleanNavAndHeaderFooter(document);
                        CleaningUtils.cleanUnwantedTags(document);
                        String html = document.html();
                        if (!TextUtils.isEmpty(html)) {
                            // The fetched page is prefixed with a link to its source. For example,
                            // content "<url>" gives "<a href='<url>'><url></a>\n" followed by the
                            // page body, reduced to the tags Aztec accepts.
                            html = "<a href='" + content + "'>" + content + "</a>\n" +
                                    Jsoup.clean(html, CleaningUtils.getAztecWhitelistTags());
                            return html;
                        }
                    }
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            // fromCallable must not return null in RxJava 2, so every failure path returns an
            // empty string. The subscriber treats an empty string as nothing to insert.
            return "";
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe((html) -> {
              // Check if user is still into the fragment before
              // carrying on with any operation
              if (!Utilities.isFragmentActive(this)) {
                  return;
              }

              hideProgressBar();

              if (!TextUtils.isEmpty(html) && aztec != null && aztec.getVisualEditor() != null) {
                  aztec.getVisualEditor().fromHtml(html, true);
              }
          });
    }

    private void updateNoteAccessed() {
        try {
            if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLastAccessed(Calendar.getInstance().getTimeInMillis());
                // The note is captured in a local, so the background write uses this instance even
                // if the model's temporary note is replaced meanwhile. lastAccessed is set on the
                // calling thread before the write.
                final Note noteTmp = detailFragmentModel.getDetailDataModel().getNoteTmp();
                Observable.fromCallable(() -> {
                    try {
                        DbHelper.getInstance().updateNoteLastAccessed(noteTmp, false);
                    } catch (Exception e) {
                        Utilities.handleException(e);
                    }
                    // A value is returned only so the stream emits something non-null. Database
                    // errors are reported and swallowed.
                    return true;
                }).subscribeOn(ObsaVan.getInstance().getBackgroundScheduler()).observeOn(AndroidSchedulers.mainThread())
                  .subscribe((result) -> {
                  });
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void initViews() {

        // Without an original note there is nothing to edit, so the user is sent home.
        if (detailFragmentModel.getDetailDataModel().getNoteOriginal() == null) {
            FirebaseCrashlytics.getInstance().log("Found Note null in init note key ");
            showMessage(R.string.note_not_found);
            goHome();
            return;
        }

        // Copies are made only when missing, so running initViews again keeps unsaved edits held
        // in the temporary note.
        if (detailFragmentModel.getDetailDataModel().getNote() == null)
            detailFragmentModel.getDetailDataModel().setNote(new Note(detailFragmentModel.getDetailDataModel().getNoteOriginal()));
        if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null)
            detailFragmentModel.getDetailDataModel().setNoteTmp(new Note(detailFragmentModel.getDetailDataModel().getNote()));

        // If note is locked security password is required
        if (Utilities.isNoteOrNotebookLocked(detailFragmentModel.getDetailDataModel().getNoteTmp(), getMainActivity())
                && !detailFragmentModel.getDetailDataModel().getNoteTmp().isPasswordChecked()) {
            checkNoteLock(detailFragmentModel.getDetailDataModel().getNoteTmp());
        } else {
            // Management of sharing action intent filter
            handleIntents();

            // Set activity fields data
            setUIData();
        }
    }

    private void setUIData() {
        updateNoteAccessed();

        Fonts.overrideTextSize(getMainActivity(), ObsaVan.getSharedPreferences(), this.root);

        setTagMarkerColor(detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory());

        initViewTitle();

        initViewGroup();

        initViewInfo();

        initViewContent();

        initViewLocation();

        initViewAttachments();

        initViewLinksPreview();

        initViewReminder();

        initViewFooter();

        // Colors
        initColors();

        // Options based on the chosen action:
        // 1 reminder, 2 recording, 3 files, 4 photo, 5 sketch, 6 video, 7 checklist, 8 text from image
        try {
            Bundle arguments = getArguments();
            DetailFragmentArgs detailFragmentArgs = DetailFragmentArgs.fromBundle(arguments);
            int actionType = -1;
            if (detailFragmentArgs != null) {
                actionType = detailFragmentArgs.getActionType();
            }
            if (arguments != null) {
                // actionType is removed once read, so a later pass through setUIData does not
                // start the same photo, recording or checklist action a second time.
                arguments.remove("actionType");
            }
            // Each action only fires for a note with no id yet, so opening an existing note with a
            // stale actionType does nothing.
            if (detailFragmentModel.getDetailDataModel().getNote() != null && detailFragmentModel.getDetailDataModel().getNote().get_id() == null
                    && actionType == 3) {
                startFilesIntent();
            } else if (detailFragmentModel.getDetailDataModel().getNote() != null && detailFragmentModel.getDetailDataModel().getNote().get_id() == null
                    && actionType == 2) {
                startRecording();
            } else if (detailFragmentModel.getDetailDataModel().getNote() != null && detailFragmentModel.getDetailDataModel().getNote().get_id() == null
                    && actionType == 7) {
                toggleChecklist();
            } else if (detailFragmentModel.getDetailDataModel().getNote() != null && detailFragmentModel.getDetailDataModel().getNote().get_id() == null
                    && actionType == 6) {
                takeVideo();
            } else if (detailFragmentModel.getDetailDataModel().getNote() != null && detailFragmentModel.getDetailDataModel().getNote().get_id() == null
                    && actionType == 4) {
                takePhoto();
            } else if (detailFragmentModel.getDetailDataModel().getNote() != null && detailFragmentModel.getDetailDataModel().getNote().get_id() == null
                    && actionType == 1) {
                title.setHint(R.string.reminder_title);
                setReminder();
            } else if (detailFragmentModel.getDetailDataModel().getNote() != null && detailFragmentModel.getDetailDataModel().getNote().get_id() == null
                    && actionType == 5) {
                takeSketchRun();
            } else if (detailFragmentModel.getDetailDataModel().getNote() != null && detailFragmentModel.getDetailDataModel().getNote().get_id() == null
                    && actionType == 8) {
                takeTextFromImage();
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }

        // Refresh menu
        getMainActivity().supportInvalidateOptionsMenu();

        // Locks the drawer
        if (getMainActivity() != null && getMainActivity().getDrawerLayout() != null) {
            // The drawer stays closed while a note is open.
            getMainActivity().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void initColors() {
        int defaultBgColor = ContextCompat.getColor(getActivity(), R.color.white);
        int defaultTextColor = ContextCompat.getColor(getActivity(), R.color.black);
        // A stored color of 0 means none was chosen, so white background and black text are used.
        // Content text also falls back to black.
        int bgColor = detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedBgColor() != 0 ?
                detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedBgColor() : defaultBgColor;
        int textColor = detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextColor() != 0 ?
                detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextColor() : defaultTextColor;
        int textColorContent = detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextContentColor() != 0 ?
                detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextContentColor() : defaultTextColor;
        changeColors(bgColor, textColor, textColorContent);
    }

    private void setCreationDate() {
        // The simple calendar setting defaults to true and is passed to DateTimePickers as 1 or 0.
        int simpleCalendar = ObsaVan.getSharedPreferences().getBoolean("settings_simple_calendar", true) ? 1 : 0;
        (new DateTimePickers(getMainActivity(), (year, month, day, hour, minute, second) -> {
            // Check if user is still into the fragment before
            // carrying on with any operation
            if (!Utilities.isFragmentActive(this)) {
                return;
            }
            onDateTimePicked(year, month, day, hour, minute, second);
        }, simpleCalendar, 990)).pick(DateUtils.getPresetReminder(detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm()));
    }

    private void updateCreationView() {
        String creation = DateHelper.getFormattedDate(detailFragmentModel.getDetailDataModel().getNoteTmp().getCreation(),
                ObsaVan.getSharedPreferences().getBoolean("settings_prettified_dates", false));
        creationTextView.setText(new StringBuilder().append(getString(R.string.creation)).append(" ").append((creation.length() > 0 ? creation : "")).toString());
        if (creationTextView.getText().length() == 0) creationTextView.setVisibility(View.GONE);
    }

    private void initViewFooter() {
        // Set note creation label
        updateCreationView();

        creationTextView.setOnClickListener(view -> setCreationDate());

        // Set note last modification label
        String modification = DateHelper.getFormattedDate(detailFragmentModel.getDetailDataModel().getNoteTmp().getLastModification(),
                ObsaVan.getSharedPreferences().getBoolean("settings_prettified_dates", false));
        // An empty modification label is treated as a new note. The info views and edit button are
        // hidden, and the editor opens with the keyboard.
        lastModificationTextView.append((modification.length() > 0 ? (getString(R.string.last_update) + " " + modification) : ""));
        if (lastModificationTextView.getText().length() == 0) {
            lastModificationTextView.setVisibility(View.GONE);

            layout_group.setVisibility(View.GONE);

            // Open the editor if not yet in edit mode
            fab_edit.setVisibility(View.GONE);
            if (!detailFragmentModel.getDetailDataModel().isInEditMode()) {
                editContent(true);
            }
        } else if (!detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist()){
            if (!Utilities.isNoteReadOnlyModeEnabled()) {
                fab_edit.setVisibility(View.GONE);
                if (!detailFragmentModel.getDetailDataModel().isInEditMode()) {
                    editContent(false);
                }
            } else {
                title.setEnabled(false);
                if (content != null) {
                    content.setShowSoftInputOnFocus(false);
                }
            }
        }

        fab_edit.setOnClickListener(view -> {
            editContent(true);
            title.setEnabled(true);
            fab_edit.setVisibility(View.GONE);
        });

        iv_expand_footer.setOnClickListener(view -> {
            if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        iv_next.setOnClickListener(view -> navigateToNextNote());

        iv_prev.setOnClickListener(view -> navigateToPrevNote());

        // Keeps the editor open when already in edit mode
        if (detailFragmentModel.getDetailDataModel().isInEditMode()) {
            editContent(false);
        }
    }

    private void navigateToNextNote() {
        // The target position is stored on the application object before navigating up, not passed
        // as an argument.
        int position = detailFragmentModel.getDetailDataModel().getNotePosition() + 1;
        if (position > -1) {
            ObsaVan.getInstance().setSwipeNotePosition(position);
        }
        navigateUp();
    }

    private void navigateToPrevNote() {
        // From position 0 this gives -1 and no swipe position is stored. Navigation up still
        // happens.
        int position = detailFragmentModel.getDetailDataModel().getNotePosition() - 1;
        if (position > -1) {
            ObsaVan.getInstance().setSwipeNotePosition(position);
        }
        navigateUp();
    }

    private void editContent(boolean withKeyboard) {
        // Soft input is turned on only once the Aztec editor exists.
        if (content != null && aztec != null) {
            content.setShowSoftInputOnFocus(true);
        }
        title.setEnabled(true);
        fab_edit.setVisibility(View.GONE);
        detailFragmentModel.getDetailDataModel().setInEditMode(true);
        if (withKeyboard && content != null) {
            KeyboardUtils.showKeyboard(content);
            try {
                content.requestFocus();
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }
    }

    /**
     * Notification permission is requested first, then background location. Below Android 11 the
     * given permission and request code are requested. If background location is still denied, an
     * explanation is shown instead of the location reminder.
     */
    private void proceedReminderLocationBased(String permission, int requestCode) {
        // POST NOTIFICATIONS
        PermissionsHelper.requestPermission(this, ObsaVan.getCurrentActivityContext(getActivity()), Manifest.permission.POST_NOTIFICATIONS,
                R.string.alarm_notification_settings, snackBarPlaceholder, () -> {
                    // ACCESS BACKGROUND LOCATION
                    if (PermissionsHelper.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        startLocationBasedReminderActivity();
                    } else {
                        // On Android 11+ background location is granted from the settings screen
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            PermissionsHelper.openSettingsScreen(getActivity());
                        } else {
                            PermissionsHelper.requestPermission(this, ObsaVan.getCurrentActivityContext(getActivity()), permission,
                                    requestCode, snackBarPlaceholder, () -> {
                                        if (PermissionsHelper.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                            startLocationBasedReminderActivity();
                                        } else {
                                            showBackgroundLocationBasedReminderInfo();
                                        }
                                    });
                        }
                    }
                });
    }

    // Save after getting notification and location access
    private void saveNoteAfterGettingReminderAccess(String permission, int requestCode, boolean returningToList) {
        // POST NOTIFICATIONS
        PermissionsHelper.requestPermission(this, ObsaVan.getCurrentActivityContext(getActivity()), Manifest.permission.POST_NOTIFICATIONS,
                R.string.alarm_notification_settings, snackBarPlaceholder, () -> {
                    // ACCESS BACKGROUND LOCATION
                    if (PermissionsHelper.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        performSave(returningToList);
                    } else {
                        // On Android 11+ background location is granted from the settings screen
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            PermissionsHelper.openSettingsScreen(getActivity());
                        } else {
                            PermissionsHelper.requestPermission(this, ObsaVan.getCurrentActivityContext(getActivity()), permission,
                                    requestCode, snackBarPlaceholder, () -> {
                                        if (PermissionsHelper.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                            performSave(returningToList);
                                        } else {
                                            showBackgroundLocationBasedReminderInfo();
                                        }
                                    });
                        }
                    }
                });
    }

}
