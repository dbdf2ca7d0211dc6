package com.obsavan.android;
import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.navigation.fragment.NavHostFragment;

import butterknife.BindView;
import com.obsavan.android.async.notes.RevisionsLoaderTask;
import com.obsavan.android.events.ShowAdEvent;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.models.listeners.OnNoteSaved;
import com.obsavan.android.utils.GeocodeHelper;
import com.obsavan.android.utils.IntentChecker;
import com.obsavan.android.utils.KeyboardUtils;
import com.obsavan.android.utils.MovableFloatingActionButton;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.keyboardsurfer.android.widget.crouton.Style;
import io.github.lucasfsc.html2pdf.Html2Pdf;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.wordpress.aztec.Aztec;

public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {

    Aztec aztec;
    private DetailFragmentModel detailFragmentModel;

    private Style exitCroutonStyle = AlertMessageStyle.CONFIRM;
    private String exitMessage;

    @BindView(R.id.detail_root)
    ViewGroup root;
    @BindView(R.id.fab_edit)
    MovableFloatingActionButton fab_edit;
    @BindView(R.id.bottom_sheet_layout)
    LinearLayout mBottomSheetLayout;
    @BindView(R.id.location)
    TextView locationTextView;
    @BindView(R.id.snackbar_placeholder)
    View snackBarPlaceholder;

    private ActivityResultLauncher<Uri> launcher;

    private BottomSheetBehavior sheetBehavior;

    /**
     * Saving finishes asynchronously and may complete after the fragment has left the screen, so
     * the callback is dropped unless the fragment is still active.
     */
    public OnNoteSaved onNoteSavedListener = (note, navigateBack) -> {
        if (Utilities.isFragmentActive(DetailFragment.this)) {
            onNoteSaved(note, navigateBack);
        }
    };

    @Override
    public void onLocationUnavailable(String errorMessage) {
        showMessage(errorMessage, AlertMessageStyle.ALERT);
    }

    @Override
    public void onAddressResolved(String address) {

        // An empty address falls back to the note's own latitude and longitude, and shows an alert
        // only when those are not valid either.
        if (TextUtils.isEmpty(address)) {
            if (!isNoteLocationValid()) {
                showMessage(R.string.location_not_found, AlertMessageStyle.ALERT);
                return;
            } else {
                // Fall back to the note's coordinates
                address = detailFragmentModel.getDetailDataModel().getNoteTmp().getLatitude() + ", " + detailFragmentModel.getDetailDataModel().getNoteTmp().getLongitude();
            }
        }

        // Text that is only coordinates is shown but never stored as the address. For example, the
        // fallback "45.0, 9.0" appears in the view while the note's address field stays unchanged.
        if (!GeocodeHelper.areCoordinates(address)) {
            detailFragmentModel.getDetailDataModel().getNoteTmp().setAddress(address);
        }
        locationTextView.setVisibility(View.VISIBLE);
        locationTextView.setText(address);
        fade(locationTextView, true);
    }

    @Override
    public void onCoordinatesResolved(Location location, String address) {
        // A null location leaves the note's coordinates and address untouched and only shows an
        // alert.
        if (location != null) {
            detailFragmentModel.getDetailDataModel().getNoteTmp().setLatitude(location.getLatitude());
            detailFragmentModel.getDetailDataModel().getNoteTmp().setLongitude(location.getLongitude());
            detailFragmentModel.getDetailDataModel().getNoteTmp().setAddress(address);
            locationTextView.setVisibility(View.VISIBLE);
            locationTextView.setText(address);
            fade(locationTextView, true);
        } else {
            showMessage(R.string.location_not_found, AlertMessageStyle.ALERT);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Notes from another user's group get no detail menu. The superclass menu and the search
        // view are still set up for them.
        if (!Utilities.isOtherUserGroupNote(detailFragmentModel.getDetailDataModel().getNoteTmp())) {
            inflater.inflate(R.menu.menu_detail, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
        initSearchView(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        setActionItemsVisibility(menu, false);
    }

    /**
     * Failures while hiding the keyboard or navigating are reported but never stop the rest of
     * this method. The ad event is always posted and the method always returns true.
     */
    public boolean goHome() {
        stopPlaying();
        try {
            KeyboardUtils.hideKeyboard(root);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        try {
            // When the activity is finishing, the exit message is shown as a toast instead of a
            // crouton, since the activity is about to close.
            if (!detailFragmentModel.getDetailDataModel().isAfterSavedReturnsToList()) {
                if (!TextUtils.isEmpty(exitMessage)) {
                    getMainActivity().showToast(exitMessage, Toast.LENGTH_SHORT);
                }
                getMainActivity().finish();
            } else {
                if (!TextUtils.isEmpty(exitMessage) && exitCroutonStyle != null) {
                    showMessage(exitMessage, exitCroutonStyle);
                }
                // The title is re-enabled before navigating up so the destination shows it.
                getMainActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
                NavHostFragment.findNavController(this).navigateUp();

            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        EventBus.getDefault().post(new ShowAdEvent());
        return true;
    }

    private void showColorChooserDialog() {
        Intent intent = new Intent(getActivity(), NoteColorChooserActivity.class);
        intent.putExtra("selected_bg_color", detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedBgColor());
        intent.putExtra("selected_text_color", detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextColor());
        intent.putExtra("selected_text_content_color", detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextContentColor());
        // The chosen colours come back with request code 33365.
        startActivityForResult(intent, 33365);
    }

    private void toggleSystemBars(boolean show) {
        try {
            Window window = getActivity().getWindow();
            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());

            // When no insets controller is available, the system bars are left as they are.
            if (windowInsetsController == null) return;

            if (!show) {
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
            }

        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    public void showFullScreen() {
        toggleSystemBars(false);

        // The bottom sheet is collapsed before it is hidden so it does not reappear expanded when
        // full screen ends.
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        detailFragmentModel.getDetailDataModel().setInFullScreenMode(true);
        showAndHideTitleAndToolbar(false);

        mBottomSheetLayout.setVisibility(View.GONE);
        if (fab_edit.getVisibility() == View.VISIBLE) {
            fab_edit.setVisibility(View.GONE);
        }
    }

    public boolean hideFullScreen() {
        toggleSystemBars(true);

        // The edit button comes back whenever the note is not in edit mode, even if full screen
        // was not active.
        if (!detailFragmentModel.getDetailDataModel().isInEditMode()) {
            if (fab_edit.getVisibility() == View.GONE) {
                fab_edit.setVisibility(View.VISIBLE);
            }
        }
        // Returns true only when full screen mode was actually left, and false when it was not
        // active.
        if (detailFragmentModel.getDetailDataModel().isInFullScreenMode()) {
            detailFragmentModel.getDetailDataModel().setInFullScreenMode(false);
            showAndHideTitleAndToolbar(true);
            mBottomSheetLayout.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private void choosePath(int type) {

        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
            if (Utilities.isFragmentActive(this)) {
                // With no target path yet, the requested type is stored so the format can be
                // chosen once the picker returns; the picker is launched with no initial location.
                // Once a path is known, 0 exports PDF, 1 exports HTML, and any other value does
                // nothing.
                if (StringUtils.isEmpty(detailFragmentModel.getDetailDataModel().getWriteFilePath())) {
                    detailFragmentModel.getDetailDataModel().setExportType(type);
                    launcher.launch(null);
                } else {
                    if (type == 0) {
                        generatePDF(true, detailFragmentModel.getDetailDataModel().getWriteFilePath(), false);
                    } else if (type == 1) {
                        generateHtml(true, detailFragmentModel.getDetailDataModel().getWriteFilePath());
                    }
                }
            }
        });
    }

    /**
     * Exports the note as PDF into writeFilePath, or prints it.
     */

    private void generatePDF(final boolean withImages, final String writeFilePath, final boolean shouldPrint) {

        // Offline export is allowed only when the attachment list exists and is empty; a null list
        // is treated like one with attachments, and the export stops with a dialog.
        if (!Utilities.isOnline(ObsaVan.getInstance()) && (detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList() == null || !detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList().isEmpty())) {
            Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error, R.string.device_offline);
            return;
        }

        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {

            getMainActivity().showProgressBar(R.string.generating_pdf);

            Observable.fromCallable(() -> {
                // When no file can be created, nothing is converted and the callable still returns
                // true.
                File file = StorageHelper.createNewAttachmentFile(ObsaVan.getInstance(), ".pdf");
                if (file != null) {
                    StringBuilder htmlContent = Utilities.getNoteContentHtmlBuilder();
                    Utilities.buildNoteContentForExport(detailFragmentModel.getDetailDataModel().getNoteTmp(), htmlContent, withImages);
                    final String finalExportContent = Utilities.getHtmlContentForExport(false, htmlContent.toString());

                    Html2Pdf html2Pdf = new Html2Pdf.Companion.Builder()
                            .context(getActivity())
                            .file(file)
                            .html(finalExportContent)
                            .build();

                    // The same path is handed to both branches; shouldPrint alone chooses between
                    // printing and writing a PDF.
                    if (shouldPrint) {
                        html2Pdf.printHtml(getMainActivity(), 2, writeFilePath);
                    } else {
                        html2Pdf.convertToPdf(getMainActivity(), 3, writeFilePath);
                    }
                }
                return true;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            });
        });
    }

    private void generateHtml(final boolean withImages, final String writeFilePath) {

        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
            // A null path skips the export entirely after permission is granted.
            if (writeFilePath != null) {
                getMainActivity().showProgressBar(R.string.please_wait);
                // A null return from this callable completes the Maybe without a value, so a
                // failed write reaches doOnComplete and shows the error there rather than in
                // doOnSuccess.
                Maybe.fromCallable(() -> {
                    try {
                        StringBuilder htmlContent = Utilities.getNoteContentHtmlBuilder();
                        Utilities.buildNoteContentForExport(detailFragmentModel.getDetailDataModel().getNoteTmp(), htmlContent, withImages);
                        final String finalExportContent = Utilities.getHtmlContentForExport(true, htmlContent.toString());
                        return StorageHelper.addContentToFile(writeFilePath, "text/html", StorageHelper.createNewAttachmentName(".html"), finalExportContent.getBytes());

                    } catch (Exception e) {
                        Utilities.handleException(e);

                        return null;
                    }

                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSuccess(doc -> {
                    hideProgressBar();
                    // The progress bar is hidden before the active check so it is not left on
                    // screen when the fragment has gone.
                    if (!Utilities.isFragmentActive(this)) {
                        return;
                    }

                    if (doc != null) {
                        try {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/html");
                            share.putExtra(Intent.EXTRA_STREAM, doc.getUri());
                            if (IntentChecker.isAvailable(ObsaVan.getAppContext(), share, null)) {
                                startActivity(share);
                            } else {
                                showMessage(R.string.no_application_can_perform_this_action, AlertMessageStyle.WARN);
                            }
                        } catch (Exception e) {
                            Utilities.handleException(e);
                            // The file has already been written at this point, so a failure while
                            // building or starting the share intent still reports success.
                            Toast.makeText(ObsaVan.getCurrentActivityContext(getActivity()), R.string.success, Toast.LENGTH_LONG).show();
                        } finally {

                            getMainActivity().hideProgressBar();
                        }
                    } else {
                        Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getMainActivity()), R.string.export_fail, R.string.txt_capture_again);
                    }
                }).doOnComplete(() -> {
                    hideProgressBar();
                    showMessage(R.string.error, AlertMessageStyle.ALERT);

                }).doOnError(e -> {
                    hideProgressBar();
                    Utilities.handleException(e);
                    showMessage(R.string.error, AlertMessageStyle.ALERT);
                }).subscribe();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_unlock:
                Utilities.lockNote(detailFragmentModel.getDetailDataModel().getNoteTmp(), getMainActivity(), false);
                break;
            case R.id.menu_lock:
                Utilities.lockNote(detailFragmentModel.getDetailDataModel().getNoteTmp(), getMainActivity(), false);
                break;
            case R.id.menu_copy_link:
                // Removing the id before adding it back keeps a single entry per note in the
                // copied links.
                if (ObsaVan.getInstance().getCopiedLinks().contains(detailFragmentModel.getDetailDataModel().getNoteTmp().get_id())) {
                    ObsaVan.getInstance().getCopiedLinks().remove(detailFragmentModel.getDetailDataModel().getNoteTmp().get_id());
                }
                ObsaVan.getInstance().getCopiedLinks().add(detailFragmentModel.getDetailDataModel().getNoteTmp().get_id());
                Utilities.showMessage(getMainActivity(), R.string.success);
                break;
            case R.id.menu_insert_link:
                insertCopiedLinks();
                break;
            case R.id.menu_export:
                confirmExportType();
                break;
            case R.id.menu_share:
                shareNote();
                break;
            case R.id.menu_share_obsavan:
                confirmShareNoteToGroup();
                break;
            case R.id.menu_discard_changes:
                discard();
                break;
            case R.id.menu_save:
                saveAndExit(onNoteSavedListener, true, false);
                break;
            case R.id.menu_delete:
                deleteNote();
                break;
            case R.id.menu_archive:
                archiveNote(true);
                break;
            case R.id.menu_unarchive:
                archiveNote(false);
                break;
            case R.id.menu_trash:
                trashNote(true);
                break;
            case R.id.menu_add_shortcut:
                addShortcut();
                break;
            case R.id.menu_add_widget:
                addWidget();
                break;
            case R.id.menu_untrash:
                trashNote(false);
                break;
            case R.id.menu_tags:
                addTags();
                break;
            case R.id.menu_checklist_on:
            // Both checklist items call the same toggle, so the current mode decides which way it
            // goes.
            case R.id.menu_checklist_off:
                toggleChecklist();
                break;
            case R.id.menu_category:
                categorizeNote();
                break;
            case R.id.menu_insert_timestamp:
                showDateDialogForEditor();
                break;
            case R.id.menu_location_based_reminder:
                showLocationBasedReminderOptions();
                break;
            case R.id.menu_history:
                fetchRevisions();
                break;
            case R.id.menu_print:
                printNote();
                break;
            case R.id.menu_pin_to_top:
                // The pin state is flipped on the working copy of the note, and the menu checkmark
                // mirrors the new value.
                detailFragmentModel.getDetailDataModel().getNoteTmp().setPinToTop(!detailFragmentModel.getDetailDataModel().getNoteTmp().isPinToTop());
                item.setChecked(detailFragmentModel.getDetailDataModel().getNoteTmp().isPinToTop());
                break;
            case R.id.menu_attachment:
                showPopup(getMainActivity().findViewById(R.id.menu_attachment));
                break;
            case R.id.menu_color:
                showColorChooserDialog();
                break;
            case R.id.menu_fullscreen:
                showFullScreen();
                break;
            case R.id.undo:
                // Only act while the visual editor is shown
                if (aztec != null && aztec.getVisualEditor().getVisibility() == View.VISIBLE) {
                    aztec.getVisualEditor().undo();
                }
                break;
            case R.id.redo:
                // Only act while the visual editor is shown
                if (aztec != null && aztec.getVisualEditor().getVisibility() == View.VISIBLE) {
                    aztec.getVisualEditor().redo();
                }
                break;
        }

        // The superclass is always called, including for items already handled above.
        return super.onOptionsItemSelected(item);
    }

    private void printNote() {
        PermissionsHelper.requestPermission(DetailFragment.this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
            getMainActivity().showProgressBar(R.string.generating_pdf);
            Observable.fromCallable(() -> {
                StringBuilder htmlContent = Utilities.getNoteContentHtmlBuilder();
                boolean noteHasAttachments = false;
                String finalContent = "";
                try {
                    Note noteTmp = detailFragmentModel.getDetailDataModel().getNoteTmp();
                    if (noteTmp != null) {
                        // The password flag is set before the content is built so that the export
                        // includes the note's body.
                        noteTmp.setPasswordChecked(true);
                        Utilities.buildNoteContentForExport(noteTmp, htmlContent, true);
                        noteHasAttachments = noteTmp.getAttachmentsList() != null && !noteTmp.getAttachmentsList().isEmpty();
                    }

                    // Any failure while building leaves the content empty or partial, and the
                    // print still goes ahead with whatever was built.
                    finalContent = Utilities.getHtmlContentForExport(false, htmlContent.toString());

                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                // The first value records whether the note has attachments; only then does being
                // offline block printing.
                return new Pair<>(noteHasAttachments, finalContent);
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                if (!Utilities.isFragmentActive(DetailFragment.this)) {
                    return;
                }
                getMainActivity().hideProgressBar();
                if (!Utilities.isFragmentActive(DetailFragment.this)) {

                    return;
                }
                String content = result.second;
                if (!Utilities.isOnline(ObsaVan.getInstance()) && result.first) {
                    Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()), R.string.info, R.string.device_offline);
                } else {
                    // Printing needs no output file or path, so both are passed as null.
                    new Html2Pdf.Companion.Builder()
                            .context(getMainActivity().getOriginalContext())
                            .file(null)
                            .html(content)
                            .build()
                            .printHtml(getMainActivity(), 2, null);
                }
            });
        });
    }

    private void fetchRevisions() {
        // A note without an id cannot have revisions loaded, so the method returns without any
        // message.
        if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null || TextUtils.isEmpty(detailFragmentModel.getDetailDataModel().getNoteTmp().get_id())) {
            return;
        }
        if (detailFragmentModel.getDetailDataModel().getNoteTmp().getRevisions() == null || detailFragmentModel.getDetailDataModel().getNoteTmp().getRevisions().isEmpty()) {
            Utilities.showMessage(getMainActivity(), R.string.no_revisions_found);
            return;
        }
        showProgressBar(R.string.please_wait);

        // The thread pool executor lets the loader run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        new RevisionsLoaderTask(detailFragmentModel.getDetailDataModel().getNoteTmp().get_id()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
