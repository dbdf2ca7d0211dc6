package com.obsavan.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.extensions.callbacks.OperationCompletedCallback;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.listeners.OnDialogAdapterItemActionListener;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.adapters.ListCategoryAdapter;
import com.obsavan.android.models.adapters.NavDrawerGroupAdapter;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.models.listeners.OnNoteSaved;
import com.obsavan.android.utils.KeyboardUtils;
import com.obsavan.android.utils.TextHelper;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.nineoldandroids.view.ViewPropertyAnimator;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import it.feio.android.checklistview.models.ChecklistManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.wordpress.aztec.Aztec;
import org.wordpress.aztec.AztecText;
import org.wordpress.aztec.toolbar.AztecToolbar;
import pl.aprilapps.easyphotopicker.EasyImage;

public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {

    /**
     * Set while a recording is in progress and cleared when the attachment popup is dismissed.
     */
    private boolean isRecording = false;

    private MaterialDialog dialogCategory;

    private DetailFragmentModel detailFragmentModel;

    @BindView(R.id.detail_title)
    EditText title;

    @BindView(R.id.detail_content)
    AztecText content;

    @BindView(R.id.layout_editor)
    AztecToolbar layout_editor;

    @BindView(R.id.content_wrapper)
    NestedScrollView scrollView;

    @BindView(R.id.detail_content_checklist)
    View toggleChecklistView;

    // Current checklist manager
    private ChecklistManager mChecklistManager;

    private DetailFragmentEditorListener fragmentEditorListener;

    Aztec aztec;

    /**
     * Holds the view that was in place before the last checklist conversion.
     */
    View ogChecklistView;

    @BindView(R.id.snackbar_placeholder)
    View snackBarPlaceholder;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the content scrolled to the edit point on every text change. The same watcher
            // is attached to the checklist.
            scrollContent();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private PopupWindow attachmentDialog;
    private AttachmentOnClickListener attachmentOnClickListener = new AttachmentOnClickListener();

    private Handler searchHandler = new Handler();

    @BindView(R.id.tv_category)
    TextView tv_category;
    @BindView(R.id.tv_group)
    TextView tv_group;

    public OnNoteSaved onNoteSavedListener = (note, goBack) -> {
        // Save results that arrive after the fragment is no longer active are dropped.
        if (Utilities.isFragmentActive(DetailFragment.this))
            onNoteSaved(note, goBack);
    };



    private void insertCopiedLinks() {

        // Copies the shared copied-link list so the reverse below changes only this local list,
        // not the one held by ObsaVan.
        List<String> selectedKeys = new ArrayList<String>(ObsaVan.getInstance().getCopiedLinks());

        if (selectedKeys.isEmpty()) {
            Utilities.showMessageDialog(getMainActivity(), R.string.info, R.string.no_note_links_copied);
            return;
        }

        // Reverses the order the keys came from getCopiedLinks, which is also the order shown in
        // the picker.
        Collections.reverse(selectedKeys);

        showProgressBar(R.string.please_wait);

        // validLinks and displayLinks are parallel lists: the index the user picks in the dialog
        // is used as-is to look up the key in validLinks. Both are filled on the background
        // scheduler and read only on the main thread after the callable has returned.
        final List<String> validLinks = new ArrayList<String>();

        final List<String> displayLinks = new ArrayList<String>();

        Observable.fromCallable(() -> {
            for (String nKey : selectedKeys) {
                Note noteToMove = DbHelper.getInstance().getNote(nKey);
                // A copied key is listed only when this fragment has a note, the key still
                // resolves to a note, and that note has a non-empty title or content. Keys that
                // fail are dropped from both lists, so they stay the same length.
                if (detailFragmentModel.getDetailDataModel().getNote() != null && noteToMove != null) {
                    String title = TextHelper.getTitleOrContent(noteToMove);
                    if (!TextUtils.isEmpty(title)) {
                        validLinks.add(nKey);
                        // The dialog label is the title followed by the key in parentheses, for
                        // example "Shopping(a1b2)".
                        displayLinks.add(title + "(" + nKey + ")");
                    }
                }
            }
            return true;
        }).subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> {
                    hideProgressBar();
                    // The lookup runs in the background, so the fragment may be gone by the time
                    // it finishes. The progress bar is hidden either way, but the dialog is shown
                    // only while the fragment is active.
                    if (Utilities.isFragmentActive(DetailFragment.this)) {
                        Utilities.showChoicePickDialog(getMainActivity(), new OperationCompletedCallback() {
                                    @Override
                                    public void operationCompleted(Object... params) {

                                        // params[0] carries the chosen index. A missing or empty
                                        // result is ignored.
                                        if (params == null || params.length == 0)
                                            return;

                                        if (DetailFragment.this.isAdded()) {
                                            try {
                                                int selectedNoteHandles = (int) params[0];
                                                // Guards the index against validLinks before get().
                                                // The picker opens with -1, meaning no preselection.
                                                // Any exception in this block, including the int
                                                // cast, is caught and ignored.
                                                if (validLinks.size() > selectedNoteHandles) {
                                                    if (DetailFragment.this.aztec != null && DetailFragment.this.aztec.getVisualEditor() != null) {
                                                        Note selectedNote = DbHelper.getInstance().getNote(validLinks.get(selectedNoteHandles));

                                                        String link = "";

                                                        if (detailFragmentModel.getDetailDataModel().getNote() != null) {

                                                            // The shared link is built from the selected note's
                                                            // id, not from the key shown in the list.
                                                            link = "http://www.memo-share.example/note/shared/" + (selectedNote.get_id());


                                                            DetailFragment.this.aztec
                                                                    .getVisualEditor().link(link, TextHelper.getTitleOrContent(selectedNote)
                                                                    , false);


                                                            // Brings the keyboard back so typing continues after
                                                            // the inserted link.
                                                            KeyboardUtils.showKeyboard(DetailFragment.this.content);
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    }

                                    @Override
                                    public void itemLongClicked(Object... params) {

                                    }
                                }, (materialDialog, dialogAction) -> {

                                }, displayLinks.toArray(new String[displayLinks.size()]), -1,
                                R.string.insert_copied_notes);
                    }
                });


    }


    private void confirmExportType() {
        String[] options = getMainActivity().getResources().getStringArray(R.array.export_note_options);

        new MaterialDialog.Builder(getActivity())
                .title(R.string.export)
                .items(options)
                .itemsCallbackSingleChoice(-1, (dialog, view, which, text) -> {
                    // -1 means nothing is selected. Only a real option index reaches choosePath.
                    if (which > -1) {
                        choosePath(which);
                    }
                    // Returning true accepts the selection in the single-choice list.
                    return true;
                })
                .positiveText(R.string.ok)
                .negativeText(R.string.dialog_close)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                        dialog.dismiss();
                    }
                })
                .build().show();
    }


    public void navigateUp() {
        // Going up always saves first. The saved result is delivered through onNoteSavedListener.
        saveAndExit(onNoteSavedListener);
    }


    /**
     * The title hint and hiding the rich editor happen on every path, including when the removal
     * dialog below is cancelled.
     */
    private void toggleChecklist() {

        if (title != null)
            title.setHint(R.string.checklist_title);

        if (content != null) {
            content.setVisibility(View.GONE);
        }
        // Checklist is off, so it is turned on and nothing more
        if (!detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist()) {
            // Off to on: the stored preferences are used and no dialog is needed.
            toggleChecklist2();
            return;
        }

        // The checklist is on but its manager has not been created yet, then
        // initialization is done
        if (mChecklistManager == null) {
            // Checklist flag is set but no manager exists yet. The view is only built from the
            // stored content and the mode is not toggled.
            initCheckListView(detailFragmentModel.getDetailDataModel().getNoteTmp().getContent(), false);
            return;
        }

        // If there are no checked items there's no use to create a dialog
        if (mChecklistManager != null && mChecklistManager.getCheckedCount() == 0) {
            // With nothing checked there is nothing to lose, so the checklist is converted back
            // with checked items kept and checkmarks hidden.
            toggleChecklist2(true, false);
            return;
        }

        // Otherwise a dialog to ask user what he wants to do is shown
        View checklistDialogView = ((LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_remove_checklist_layout,
                        (ViewGroup) getView().findViewById(R.id.layout_root));

        CheckBox keepChecked = (CheckBox) checklistDialogView.findViewById(R.id.checklist_keep_checked);
        CheckBox keepCheckmarks = (CheckBox) checklistDialogView.findViewById(R.id.checklist_keep_checkmarks);
        // Both options default to true when they were never saved.
        keepChecked.setChecked(ObsaVan.getSharedPreferences().getBoolean("keep_checked", true));
        keepCheckmarks.setChecked(ObsaVan.getSharedPreferences().getBoolean("show_checkmarks", true));

        MaterialAlertDialogBuilder ad = new MaterialAlertDialogBuilder(getMainActivity())
                .setView(checklistDialogView)
                .setPositiveButton(R.string.ok, (dialog, which) -> {

                    // Saves options for the next time
                    ObsaVan.getSharedPreferences()
                            .edit()
                            .putBoolean("keep_checked", keepChecked.isChecked())
                            .putBoolean("show_checkmarks", keepCheckmarks.isChecked())
                            .apply();

                    // apply() updates the in-memory preferences at once, so toggleChecklist2()
                    // reads the values just chosen.
                    toggleChecklist2();
                });

        ad.show();
    }


    /**
     * Hides the rich-text toolbar and converts using the saved keep_checked and show_checkmarks
     * options.
     */
    private void toggleChecklist2() {
        layout_editor.setVisibility(View.GONE);
        toggleChecklist2(ObsaVan.getSharedPreferences().getBoolean("keep_checked", true),
                ObsaVan.getSharedPreferences().getBoolean("show_checkmarks", true));
    }

    /**
     * Toggle checklist view
     */
    private void toggleChecklist2(boolean keepChecked, boolean showChecks) {
        // The manager is created once and reused, so its settings and listeners persist across
        // toggles.
        this.mChecklistManager = this.mChecklistManager == null ? new ChecklistManager(getMainActivity()) : this.mChecklistManager;

        boolean moveCheckedOnBottom = Utilities.isShowCheckedItemsOnBottom();

        mChecklistManager
                .showCheckMarks(showChecks)
                .setDarkTheme(Utilities.isDarkThemeEnabled())
                .newEntryHint(getString(R.string.checklist_item_hint))
                .keepChecked(keepChecked)
                .undoBarContainerView(scrollView)
                .moveCheckedOnBottom(moveCheckedOnBottom ? 1 : 0);

        // Keeps the content scrolled while typing
        mChecklistManager.addTextChangedListener(textWatcher);

        // Checklist edits are reported through the listener supplied by fragmentEditorListener.
        mChecklistManager.setCheckListChangedListener(fragmentEditorListener.getCheckListChangedListener());

        switchToChecklistView();
    }

    /**
     * Replace views
     */
    private void switchToChecklistView() {
        try {
            initializeCheckListView();

            // The current editor text is passed to the checklist
            String text = content == null || content.getText() == null ? "" : content.getText().toString();

            // Instantiates the new view
            ogChecklistView = toggleChecklistView;
            View newView = mChecklistManager.convert(toggleChecklistView, text);

            // Replace views
            if (newView != null) {
                mChecklistManager.replaceViews(toggleChecklistView, newView);
                toggleChecklistView = newView;

                // Animates the transition
                ViewPropertyAnimator.animate(newView)
                        .alpha(1)
                        .scaleXBy(0)
                        .scaleX(1)
                        .scaleYBy(0)
                        .scaleY(1);

                // Toggles the note's checklist mode
                detailFragmentModel.getDetailDataModel().getNoteTmp().setChecklist(!detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist());
            }
        } catch (Throwable throwable) {
            // Any failure during the swap, checked or not, is passed on through rethrow$.
            throw rethrow$(throwable);
        }
    }


    /**
     * Categories, including child categories, are loaded and sorted on the background scheduler.
     * The picker opens only if the fragment is still active and the note copy exists.
     */
    private void categorizeNote() {
        showProgressBar(R.string.please_wait);
        Observable.fromCallable(() -> {
            List<Category> sortCategories = Utilities.sortCategories(Utilities.getCategoriesIncludingChild());
            return sortCategories;
        }).subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    hideProgressBar();
                    if (Utilities.isFragmentActive(DetailFragment.this)) {
                        if (list != null) {
                            if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
                                // The id is passed as a string to mark the current category in the
                                // list. null marks none.
                                String selectedId = null;
                                if (detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory() != null) {
                                    selectedId = String.valueOf(detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory()
                                            .getId());
                                }
                                ListCategoryAdapter adapter = new ListCategoryAdapter(getMainActivity(), list, selectedId, true);

                                MaterialDialog.Builder mb = new MaterialDialog.Builder(getMainActivity()).iconRes(R.mipmap.ic_launcher)
                                        .title(R.string.categorize_as)
                                        .adapter(adapter, new LinearLayoutManager(getMainActivity()))
                                        .positiveText(R.string.add_category)
                                        .positiveColorRes(R.color.black)
                                        .negativeText(R.string.unassigned)
                                        .negativeColorRes(R.color.colorAccent)
                                        .searchHint(R.string.search)
                                        .searchCallback((dialog, s) -> {

                                            if (searchHandler == null) {
                                                searchHandler = new Handler();
                                            }

                                            // Clearing every pending message debounces the search:
                                            // only the last query typed within 1000 ms is
                                            // filtered. For example, typing "w", "o", "r" quickly
                                            // runs a single filter for "wor", one second after the
                                            // last key.
                                            searchHandler.removeCallbacksAndMessages(null);

                                            searchHandler.postDelayed(() -> Observable.fromCallable(() -> {
                                                List<Category> listFiltered = new ArrayList<>();
                                                if (adapter != null) {
                                                    try {
                                                        // A filter failure is reported and yields an empty
                                                        // list, so the dialog shows no categories.
                                                        listFiltered = adapter.filterCategories(s.toString());
                                                    } catch (Exception e) {
                                                        Utilities.handleException(e);
                                                    }
                                                }
                                                return listFiltered;
                                            }).subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<Category>>() {
                                                @Override
                                                public void accept(List<Category> listFiltered) throws Exception {

                                                    if (adapter != null) {
                                                        // Results that arrive after the fragment is no
                                                        // longer active are not applied to the adapter.
                                                        if (Utilities.isFragmentActive(DetailFragment.this)) {
                                                            adapter.updateCategories(listFiltered);
                                                        }
                                                    }
                                                }
                                            }), 1000);


                                        })
                                        .callback(new MaterialDialog.ButtonCallback() {

                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                if (DetailFragment.this.isAdded()) {
                                                    Intent intent = new Intent(getMainActivity(), CategoryActivity.class);
                                                    intent.putExtra("noHome", true);
                                                    // Request code 5 marks the result coming back from
                                                    // CategoryActivity.
                                                    DetailFragment.this.startActivityForResult(intent, 5);
                                                }
                                            }

                                            @Override
                                            public void onNegative(MaterialDialog dialog) {
                                                if (DetailFragment.this.isAdded()) {
                                                    // "Unassigned" clears the category and resets the
                                                    // marker colour to match.
                                                    detailFragmentModel.getDetailDataModel().getNoteTmp().setCategory(null);
                                                    setTagMarkerColor(null);
                                                }
                                            }
                                        });
                                dialogCategory = mb.build();
                                dialogCategory.show();
                            }
                        }
                    }
                });

    }

    /**
     * Applies a category picked elsewhere. It does nothing when the fragment is not added or the
     * category is null. The label is not updated for notes belonging to another user's group.
     */
    public void categorizeNote(Category selectedCategory) {
        if (DetailFragment.this.isAdded() && selectedCategory != null) {
            detailFragmentModel.getDetailDataModel().getNoteTmp().setCategory(selectedCategory);
            setTagMarkerColor(selectedCategory);
            if (detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory() != null) {
                if (!Utilities.isOtherUserGroupNote(detailFragmentModel.getDetailDataModel().getNoteTmp())) {
                    tv_category.setText(detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory().getName());
                }
            }
            // Closes the category picker if it is still open.
            if (dialogCategory != null && dialogCategory.isShowing())
                dialogCategory.dismiss();
        }
    }


    private void shareNoteToGroup() {

        showProgressBar(R.string.please_wait);

        // On a caught exception, groups stays null. Maybe.fromCallable then completes with no
        // value, so accept runs only with a non-null list.
        Maybe<List<Group>> maybe = Maybe.fromCallable(() -> {
            List<Group> groups = null;
            try {
                groups = DbHelper.getInstance().getOwnGroups();
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return groups;
        });

        maybe.subscribeOn(ObsaVan.getInstance().getBackgroundScheduler()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Group>>() {
                    @Override
                    public void accept(List<Group> groups) throws Exception {
                        hideProgressBar();
                        if (Utilities.isFragmentActive(DetailFragment.this)) {
                            String selectedId = null;
                            if (detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup() != null) {
                                selectedId = String.valueOf(detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup()
                                        .getId());
                            }
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(getMainActivity())
                                    .iconRes(R.mipmap.ic_launcher)
                                    .title(R.string.select_own_group)
                                    .adapter(new NavDrawerGroupAdapter(getMainActivity(), groups, selectedId, new OnDialogAdapterItemActionListener<Group>() {

                                        @Override
                                        public void onItemClick(Group group, View v, MaterialDialog dialog) {
                                            if (dialog != null)
                                                dialog.dismiss();
                                            // Choosing a group sets it on the working copy. The
                                            // label is updated only when the group is non-null.
                                            detailFragmentModel.getDetailDataModel().getNoteTmp().setGroup(group);
                                            if (detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup() != null) {
                                                tv_group.setText(detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup().getName());
                                            }
                                        }
                                    }), null)
                                    .positiveText(R.string.add_group)
                                    .positiveColorRes(R.color.black)
                                    .negativeText(R.string.remove_group)
                                    .negativeColorRes(R.color.colorAccent)
                                    .callback(new MaterialDialog.ButtonCallback() {

                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            Intent intent = new Intent(getMainActivity(), GroupActivity.class);
                                            intent.putExtra("noHome", true);
                                            // Request code 555 marks the result coming back from
                                            // GroupActivity.
                                            DetailFragment.this.startActivityForResult(intent, 555);

                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {
                                            // Clears the group on the working copy only. tv_group
                                            // is not changed here.
                                            detailFragmentModel.getDetailDataModel().getNoteTmp().setGroup(null);

                                        }
                                    });

                            builder.build().show();
                        }
                    }
                });

    }

    /**
     * Attachments dialog
     */
    private void showPopup(View anchorView) {
        // Inflated with no parent because the view is handed straight to the PopupWindow.
        View popupView = ((LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                .layout_attachment_options, null);

        attachmentDialog = new PopupWindow(getMainActivity());

        attachmentDialog.setContentView(popupView);

        attachmentDialog.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        attachmentDialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Focusable lets the popup take the back key and close when touched outside.
        attachmentDialog.setFocusable(true);

        // Closing the popup also ends any recording that is running.
        attachmentDialog.setOnDismissListener(() -> {
            if (isRecording) {
                isRecording = false;
                stopRecording();
            }
        });

        // A background drawable is set so that outside touches dismiss the popup on older platform
        // versions.
        attachmentDialog.setBackgroundDrawable(new BitmapDrawable());

        LinearLayout layout_camera = (LinearLayout) popupView.findViewById(R.id.layout_camera);
        layout_camera.setOnClickListener(attachmentOnClickListener);

        LinearLayout layout_audio = (LinearLayout) popupView.findViewById(R.id.layout_audio);
        layout_audio.setOnClickListener(attachmentOnClickListener);

        LinearLayout layout_video = (LinearLayout) popupView.findViewById(R.id.layout_video);
        layout_video.setOnClickListener(attachmentOnClickListener);

        LinearLayout layout_attachment = (LinearLayout) popupView.findViewById(R.id.layout_attachment);
        layout_attachment.setOnClickListener(attachmentOnClickListener);

        LinearLayout layout_sketch = (LinearLayout) popupView.findViewById(R.id.layout_sketch);
        layout_sketch.setOnClickListener(attachmentOnClickListener);

        LinearLayout layout_location = (LinearLayout) popupView.findViewById(R.id.layout_location);
        layout_location.setOnClickListener(attachmentOnClickListener);

        LinearLayout layout_ocr = (LinearLayout) popupView.findViewById(R.id.layout_ocr);
        layout_ocr.setOnClickListener(attachmentOnClickListener);

        try {
            // If the popup cannot be shown, for example because the anchor's window is gone, an
            // error message is shown instead of failing.
            attachmentDialog.showAsDropDown(anchorView);
        } catch (Exception e) {
            showMessage(R.string.error, AlertMessageStyle.ALERT);
        }

    }


    private void takePhoto() {

        // The storage permission is granted first. openCameraPicker then asks for the camera
        // permission, so both are needed before the camera opens.
        PermissionsHelper.requestPermission(this, getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
            openCameraPicker();
        });

    }

    private void takeTextFromImage() {

        MaterialDialog.Builder mb = new MaterialDialog.Builder(getActivity()).iconRes(R.mipmap.ic_launcher)
                .title(R.string.text_from_image)
                .items(R.array.text_from_image_options)
                .itemsCallback((dialog, view, which, text) -> {

                    if (!Utilities.isFragmentActive(DetailFragment.this))
                        return;

                    // The chosen item is matched by its text against the camera string. Any other
                    // option in text_from_image_options opens the gallery chooser.
                    if (getResources().getString(R.string.camera).equalsIgnoreCase(text.toString())) {
                        openScanActivity();
                    } else {
                        PermissionsHelper.requestPermission(DetailFragment.this, getActivity(), android.Manifest.permission.CAMERA, R.string.permission_camera, snackBarPlaceholder, () -> {

                            // The permission callback can run after the fragment has been detached
                            // or the activity is finishing.
                            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                // Photos are copied to the public gallery folder only when
                                // settings_save_photo_to_gallery is on. The default is off.
                                EasyImage.configuration(getActivity())
                                        .setCopyTakenPhotosToPublicGalleryAppFolder(ObsaVan.getSharedPreferences().getBoolean("settings_save_photo_to_gallery", false))
                                        .setImagesFolderName("ObsaVan");

                                // Request code 1122333 marks a picture chosen for text
                                // recognition.
                                EasyImage.openChooserWithGallery(DetailFragment.this, getResources().getString(R.string.select_from), 1122333);
                            }

                        });
                    }

                });

        MaterialDialog op = mb.build();
        op.show();

    }

    private void openCameraPicker() {

        PermissionsHelper.requestPermission(DetailFragment.this, ObsaVan.getCurrentActivityContext(getActivity()),
                android.Manifest.permission.CAMERA, R.string.permission_camera, snackBarPlaceholder, () -> {
                    if (getActivity() != null && isAdded()) {
                        EasyImage.configuration(getActivity())
                                .setCopyTakenPhotosToPublicGalleryAppFolder(ObsaVan.getSharedPreferences()
                                        .getBoolean("settings_save_photo_to_gallery", false))
                                .setImagesFolderName("ObsaVan");
                        try {
                            // Request code 11111 marks a camera photo. Failure to start the
                            // camera, for example when no camera app is present, is shown as
                            // activity_not_found.
                            EasyImage.openCameraForImage(DetailFragment.this, 11111);
                        } catch (Exception e) {
                            Utilities.showMessageDialog(ObsaVan.getInstance().getCurrentActivity(), R.string.error, R.string.activity_not_found);
                        }
                    }
                });
    }


    private void openScanActivity() {

        PermissionsHelper.requestPermission(DetailFragment.this, ObsaVan.getCurrentActivityContext(getActivity()),
                android.Manifest.permission.CAMERA, R.string.permission_camera, snackBarPlaceholder, () -> {
                    // Request code 33397 marks the result from TakeTextFromCamera.
                    startActivityForResult(new Intent(DetailFragment.this.getActivity(), TakeTextFromCamera.class), 33397);
                });
    }

    /**
     * "Yes" restarts the whole photo flow, including both permission requests.
     */
    private void takeAnotherPhoto() {

        MaterialDialog.Builder mb = new MaterialDialog.Builder(getActivity())
                .content(R.string.txt_take_another_photo)
                .positiveText(R.string.txt_yes)
                .negativeText(R.string.txt_no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        takePhoto();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });
        MaterialDialog op = mb.build();
        op.show();

    }


}
