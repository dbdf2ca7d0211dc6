package com.obsavan.android;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.obsavan.android.async.bus.AttachmentDownloadedEvent;
import com.obsavan.android.async.bus.LinkPreviewsLoadedEvent;
import com.obsavan.android.extensions.callbacks.OperationCompletedCallback;
import com.obsavan.android.listeners.OnGeoUtilResultListenerImpl;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.adapters.AttachmentAdapter;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.models.listeners.OnNoteSaved;
import com.obsavan.android.plugins.AudioToolbarButton;
import com.obsavan.android.plugins.MediaToolbarGalleryButton;
import com.obsavan.android.utils.AlphaManager;
import com.obsavan.android.utils.Fonts;
import com.obsavan.android.utils.GeocodeHelper;
import com.obsavan.android.utils.KeyboardUtils;
import com.obsavan.android.utils.MovableFloatingActionButton;
import com.obsavan.android.utils.Utilities;
import com.obsavan.android.utils.date.DateTimePickers;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import it.feio.android.checklistview.models.CheckListView;
import it.feio.android.checklistview.models.ChecklistManager;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.wordpress.aztec.Aztec;
import org.wordpress.aztec.AztecAttributes;
import org.wordpress.aztec.AztecText;
import org.wordpress.aztec.glideloader.GlideImageLoader;
import org.wordpress.aztec.toolbar.AztecToolbar;

/**
 * Note detail screen. It hosts either a checklist view or a rich-text editor, along with category,
 * tag, location and attachment controls.
 */
public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {


    @BindView(R.id.detail_content)
    AztecText content;

    @BindView(R.id.detail_root)
    ViewGroup root;

    @BindView(R.id.detail_content_checklist)
    View toggleChecklistView;


    @BindView(R.id.detail_editor)
    ViewStub editorContent;

    @BindView(R.id.detail_editor_checklist)
    ViewStub editorContentChecklist;



    @BindView(R.id.layout_editor)
    AztecToolbar layout_editor;

    @BindView(R.id.detail_title)
    EditText title;


    @BindView(R.id.layout_category)
    LinearLayout layout_category;

    @BindView(R.id.layout_group)
    ViewGroup layout_group;

    @BindView(R.id.iv_tag)
    ImageView iv_tag;

    @BindView(R.id.layout_tags_right)
    View viewManageTags;

    @BindView(R.id.iv_cat_image)
    ImageView iv_cat_image;

    @BindView(R.id.tv_group)
    TextView tv_group;

    @BindView(R.id.tv_category)
    TextView tv_category;

    @BindView(R.id.print_layout)
    View printLayout;


    @BindView(R.id.share_layout)
    View shareLayout;

    @BindView(R.id.export_layout)
    View exportLayout;

    @BindView(R.id.progress_wheel_content)
    CircularProgressIndicator progress_wheel_content;

    @BindView(R.id.tag_marker)
    View tagMarkerView;

    @BindView(R.id.location)
    TextView locationTextView;

    @BindView(R.id.fab_edit)
    MovableFloatingActionButton fab_edit;

    @BindView(R.id.tools)
    ViewGroup toolsView;
    Aztec aztec;
    View ogChecklistView;
    private ChecklistManager mChecklistManager;
    private AttachmentAdapter mAttachmentAdapter;
    private Handler invalidateOptionsHandler;
    private Runnable invalidateOptionsRunnable;
    public boolean goBack = false;
    private DetailFragmentModel detailFragmentModel;
    private DetailFragmentEditorListener fragmentEditorListener;
    /**
     * Saving completes later, so the result is applied only if the fragment is still active.
     */
    public OnNoteSaved onNoteSavedListener = (noteTmp, goBack) -> {
        if (Utilities.isFragmentActive(DetailFragment.this))
            onNoteSaved(noteTmp, goBack);
    };



    /**
     * Fills the title and wires the category, tag, print, share and export actions. Category
     * actions are not wired for another user's group notes.
     */
    private void initViewTitle() {




        title.setText(detailFragmentModel.getDetailDataModel().getNoteTmp().getTitle());




        title.setOnDragListener((v, event) -> {
            // Consumes every drag event so nothing gets dropped into the title
            return true;
        });

        // Category
        if (this.detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory() != null && !Utilities.isOtherUserGroupNote(this.detailFragmentModel.getDetailDataModel().getNoteTmp())) {
            tv_category.setText(this.detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory().getName());
        }

        // Category click handling is only available for the user's own notes
        if (!Utilities.isOtherUserGroupNote(this.detailFragmentModel.getDetailDataModel().getNoteTmp())) {
            layout_category.setOnClickListener(v -> categorizeNote());
            layout_category.setOnLongClickListener(view -> {
                onCategoryLongClick();
                return true;
            });
        }

        //Tags
        iv_tag.setOnClickListener(v -> addTags());
        this.viewManageTags.setOnClickListener(v -> addTags());

        printLayout.setOnClickListener(v -> printNote());
        shareLayout.setOnClickListener(v -> shareNote());
        exportLayout.setOnClickListener(v -> confirmExportType());



        requestFocus(title);

    }

    /**
     * The dialog offers option 0 to edit the category and option 1 to switch to it. Switching sets
     * goBack and saves before exiting. The dialog opens only when the note and its category are
     * non-null, and -1 means no preselected option.
     */
    private void onCategoryLongClick() {
        if (this.detailFragmentModel.getDetailDataModel().getNoteTmp() != null && this.detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory() != null) {
            String[] stringArray = getActivity().getResources().getStringArray(R.array.notebook_options);
            Utilities.showChoicePickDialog(getActivity(), new OperationCompletedCallback() {
                @Override
                public void operationCompleted(Object... objArr) {
                    // The choice may arrive after the fragment is detached, so it is ignored
                    // unless the fragment is still added.
                    if (DetailFragment.this.isAdded()) {
                        if (objArr != null && objArr.length > 0) {
                            int intValue = ((Integer) objArr[0]).intValue();
                            if (intValue == 0) {
                                DetailFragment.this.getMainActivity().editCategory(DetailFragment.this.detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory());
                            } else if (intValue == 1) {
                                DetailFragment.this.getMainActivity().switchToCategory(DetailFragment.this.detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory());
                                DetailFragment detailFragment = DetailFragment.this;
                                detailFragment.goBack = true;
                                detailFragment.saveAndExit(DetailFragment.this.onNoteSavedListener);
                            }
                        }
                    }
                }

                @Override
                public void itemLongClicked(Object... objArr) {
                }
            }, new ChoicePickListener(), stringArray, -1, R.string.notebook_options);
        }
    }

    private void initViewGroup() {
        if (this.detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup() != null) {
            this.tv_group.setText(this.detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup().getName());
            this.layout_group.setVisibility(View.VISIBLE);
        } else {
            this.layout_group.setVisibility(View.GONE);
        }
        // This runs after the group block and overrides it. For another user's group note, the
        // category label shows the group name and the group row is hidden.
        if (Utilities.isOtherUserGroupNote(this.detailFragmentModel.getDetailDataModel().getNoteTmp())) {
            this.tv_category.setText(this.detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup().getName());
            this.tv_group.setVisibility(View.GONE);
            this.iv_cat_image.setImageResource(R.drawable.ic_groups_white);
            this.layout_group.setVisibility(View.GONE);
        }
    }

    /**
     * With history enabled, a deleted media item keeps its attachment. It is removed only when
     * history is off.
     */
    public void onMediaDeleted(AztecAttributes aztecAttributes) {
        if (!Utilities.isHistoryEnabled()) {
            removeEditorAttachment(aztecAttributes);
        }
    }

    public void onLinkTapped(String str) {

        try {
            // Links with the internal prefix go to the main activity instead of an external
            // viewer. If the activity is missing or finishing, the tap is dropped.
            if (str != null && str.startsWith("http://www.internal-links.example/")) {
                if (getMainActivity() != null && !getMainActivity().isFinishing()) {
                    getMainActivity().handleInternalLink(str);
                    return;
                }
                return;
            }
            // When no app can handle the link, ActivityNotFoundException is swallowed silently.
            // Other failures go to handleException.
            getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
        } catch (ActivityNotFoundException unused) {
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    public void onLinkTapped(View view, String str) {
        onLinkTapped(str);
    }

    
    /**
     * A highlight colour is accepted only when some text is selected. Otherwise a prompt is shown
     * and false is returned.
     */
    public boolean onChangeTextHighlightColorSelected(String str, int i) {
        if (!TextUtils.isEmpty(str)) {
            return true;
        }
        Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.select_text_for_color);
        return false;
    }

    public void showDateDialogForEditor() {
        // The simple calendar setting defaults to true, which selects mode 1. The picked date is
        // applied only while the fragment is active.
        new DateTimePickers(getMainActivity(), (year, month, day, hour, minute, second) -> {
            if (Utilities.isFragmentActive(DetailFragment.this)) {
                onDateTimePicked(year, month, day, hour, minute, second);
            }
        }, ObsaVan.getSharedPreferences().getBoolean("settings_simple_calendar", true) ? 1 : 0, 991).pick();
    }

    
    public void onChangeTextColorSelected(String str, int i) {
        // The remove option is offered only when the preselected colour is not 0.
        boolean z = i != 0;
        if (TextUtils.isEmpty(str)) {
            Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.select_text_for_color);
        } else {
            new ColorChooserDialog.Builder(getMainActivity(), getMainActivity(), R.string.colors, 113).dynamicButtonColor(false).preselect(i).showRemove(z).show();
        }
    }

    public void onAudioTapped(AztecAttributes aztecAttributes) {
        Attachment editorAttachment = getEditorAttachment(aztecAttributes);
        if (editorAttachment != null) {
            onItemClick(editorAttachment, null);
        }
    }

    public void onImageTapped(AztecAttributes aztecAttributes, int i, int i2) {
        StringBuilder sb = new StringBuilder();
        sb.append("Image tapped ");
        sb.append(aztecAttributes);
        Attachment editorAttachment = getEditorAttachment(aztecAttributes);
        if (editorAttachment != null) {
            onItemClick(editorAttachment, null);
        }
    }

    
    /**
     * The spinner is hidden, then attachments are synced into the editor only when the model, data
     * model and note all exist. Counts and link previews are refreshed afterwards.
     */
    public void onContentLoaded() {
        if (Utilities.isFragmentActive(this)) {
            if (this.progress_wheel_content != null) {
                this.progress_wheel_content.setVisibility(View.GONE);
            }
            showBottomFooter();
            DetailFragmentModel detailFragmentModel = this.detailFragmentModel;
            if (detailFragmentModel != null && detailFragmentModel.getDetailDataModel() != null && this.detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
                updateAttachmentsToEditorMedia(this.detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList());
            }
            refreshCountAndLinksPreview();
        }
    }

    /**
     * Removing and then reposting the runnable with no delay means repeated undo or redo events
     * cause only one options-menu invalidation per message-loop pass. Before initViewContent
     * creates the handler, this does nothing.
     */
    public void onRedoEnabled() {
        Handler handler = this.invalidateOptionsHandler;
        if (handler != null) {
            handler.removeCallbacks(this.invalidateOptionsRunnable);
            this.invalidateOptionsHandler.postDelayed(this.invalidateOptionsRunnable, 0L);
        }
    }

    /**
     * This works the same way as onRedoEnabled: repeated calls collapse into a single pending
     * invalidation.
     */
    public void onUndoEnabled() {
        Handler handler = this.invalidateOptionsHandler;
        if (handler != null) {
            handler.removeCallbacks(this.invalidateOptionsRunnable);
            this.invalidateOptionsHandler.postDelayed(this.invalidateOptionsRunnable, 0L);
        }
    }

    /**
     * An EditText or any other view falls through to the block after the if/else: it hides the
     * editor, clears the checklist flag, makes the view transparent and then calls
     * toggleChecklist2. Only a CheckListView returns early.
     */
    private void initCheckListView(String str, boolean z) {
        if (this.toggleChecklistView instanceof EditText) {
            ((EditText) this.toggleChecklistView).setText(str);
        } else {
            View view = this.toggleChecklistView;
            if (view instanceof CheckListView) {
                if (this.content != null) {
                    this.content.setVisibility(View.GONE);
                }
                this.layout_editor.setVisibility(View.GONE);
                // Rows are rebuilt only when z is true and ogChecklistView is an EditText. The old
                // rows are removed first so the repopulated list starts empty.
                if (z && this.ogChecklistView != null && (this.ogChecklistView instanceof EditText)) {
                    ((CheckListView) this.toggleChecklistView).removeAllViews();
                    this.mChecklistManager.populateChecklistView(str, (EditText) this.ogChecklistView);
                    return;
                }
                return;
            }
        }
        if (this.content != null) {
            this.content.setVisibility(View.GONE);
        }
        this.layout_editor.setVisibility(View.GONE);
        this.detailFragmentModel.getDetailDataModel().getNoteTmp().setChecklist(Boolean.FALSE);
        AlphaManager.setAlpha(this.toggleChecklistView, 0.0f);
        toggleChecklist2();
    }

    /**
     * The stub is inflated only while toggleChecklistView is null. The inflated view is then
     * looked up from root by id. If that lookup fails, the field stays null and callers skip it.
     */
    private void initializeCheckListView() {
        if (toggleChecklistView == null) {
            editorContentChecklist.inflate();
            toggleChecklistView = root.findViewById(R.id.detail_content_checklist);
            if (toggleChecklistView != null) {
                toggleChecklistView.setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * Builds either the checklist view or the rich-text editor from the note's content.
     */
    private void initViewContent() {

        DetailFragmentArgs args = DetailFragmentArgs.fromBundle(getArguments());

        boolean isNoteChecklist = this.detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist();
        // The checklist path is taken for checklist notes, and also when a Note exists with no id
        // and the action type is 7.
        if (isNoteChecklist || this.detailFragmentModel.getDetailDataModel().getNote() != null && args.getActionType() == 7 && this.detailFragmentModel.getDetailDataModel().getNote().get_id() == null) {

            initializeCheckListView();

            if (toggleChecklistView != null) {
                Fonts.overrideTextSize(getMainActivity(), ObsaVan.getSharedPreferences(), toggleChecklistView);
            }


            this.fab_edit.setVisibility(View.GONE);

            // This is the negation of the second half of the condition above. A note with no id
            // and action type 7 gets the checklist view but is not populated here.
            if (this.detailFragmentModel.getDetailDataModel().getNote() == null || args.getActionType() != 7 || this.detailFragmentModel.getDetailDataModel().getNote().get_id() != null) {
                initCheckListView(this.detailFragmentModel.getDetailDataModel().getNoteTmp().getContent(), false);
            }

        } else {
            // The stub is inflated only once. content is always re-read from root afterwards, so
            // it points at the inflated view.
            if (this.content == null) {
                   editorContent.inflate();
            }

            this.content = this.root.findViewById(R.id.detail_content);
            if (this.content != null) {
                Fonts.overrideTextSize(getMainActivity(), ObsaVan.getSharedPreferences(), this.content);
            }

            this.content.setCalypsoMode(false);

            this.content.setOnFocusChangeListener((view, z) -> {
                try {
                    // The tools bar shows only while the editor has focus and full-screen mode is
                    // off. Losing focus hides it.
                    if (z && DetailFragment.this.toolsView != null && !DetailFragment.this.detailFragmentModel.getDetailDataModel().isInFullScreenMode()) {
                        toolsView.setVisibility(View.VISIBLE);
                    } else if (DetailFragment.this.toolsView != null) {
                        DetailFragment.this.toolsView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
            });
            this.progress_wheel_content = this.root.findViewById(R.id.progress_wheel_content);
            if (this.progress_wheel_content != null) {
                this.progress_wheel_content.setVisibility(View.VISIBLE);
            }
            this.layout_editor.enableTaskList();

            // Every editor listener comes from fragmentEditorListener, which must be assigned
            // before this runs.
            this.aztec = Aztec.with(this.content, this.layout_editor, fragmentEditorListener.getToolbarClickListener()).setImageGetter(new GlideImageLoader(ObsaVan.getCurrentActivityContext(getActivity()))).setHistoryEnabled(Utilities.isHistoryEnabled()).setHistoryListener(fragmentEditorListener.getHistoryListener()).setOnContentLoadedListener(fragmentEditorListener.getOnContentLoadedListener()).setOnImageTappedListener(fragmentEditorListener.getOnImageTappedListener()).setOnAudioTappedListener(fragmentEditorListener.getOnAudioTappedListener()).setOnTextColorSelectListener(fragmentEditorListener.getOnChangeTextColorSelectedListener()).setOnLinkTappedListener(fragmentEditorListener.getOnLinkTappedListener()).setOnInsertDateListener(fragmentEditorListener.getOnInsertDateListener()).setOnAIAssistListener(fragmentEditorListener.getOnAIAssistListener()).setLinkTapEnabled(true).setOnMediaDeletedListener(fragmentEditorListener.getOnMediaDeletedListener());
            if (this.aztec.getVisualEditor() != null) {
                this.aztec.getVisualEditor().enableSamsungPredictiveBehaviorOverride();
            }
            MediaToolbarGalleryButton mediaToolbarGalleryButton = new MediaToolbarGalleryButton(this.layout_editor);
            mediaToolbarGalleryButton.setMediaToolbarButtonClickListener(fragmentEditorListener.getOnPhotosMediaOptionSelected());

            AudioToolbarButton audioToolbarButton = new AudioToolbarButton(this.layout_editor);
            audioToolbarButton.setMediaToolbarButtonClickListener(fragmentEditorListener.getOnAudioMediaOptionSelected());
            // The handler and runnable exist only on the rich-text path. The checklist path leaves
            // both null.
            this.invalidateOptionsHandler = new Handler();
            this.invalidateOptionsRunnable = () -> {
                try {
                    if (getMainActivity() != null) {
                        getMainActivity().supportInvalidateOptionsMenu();
                    }
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
            };
            this.aztec.addPlugin(mediaToolbarGalleryButton);
            this.aztec.addPlugin(audioToolbarButton);
            // Null or whitespace-only content loads an empty document. The selection callback is
            // installed only when there is content.
            if (this.detailFragmentModel.getDetailDataModel().getNoteTmp().getContent() != null && !this.detailFragmentModel.getDetailDataModel().getNoteTmp().getContent().trim().equals("")) {
                String content = this.detailFragmentModel.getDetailDataModel().getNoteTmp().getContent();
                String searchString = ObsaVan.getInstance().getSearchString();
                // Each comma-separated term is wrapped in a coloured span, matched
                // case-insensitively. For example, "cat,dog" wraps both words wherever they
                // appear. An empty term from ",," leaves the text unchanged, because
                // replaceIgnoreCase ignores empty search strings.
                if (!TextUtils.isEmpty(searchString)) {
                    // Setting this to false records that highlight spans are now in the loaded
                    // HTML. onCreateActionMode relies on it to reload the plain content.
                    detailFragmentModel.getDetailDataModel().setHighlightNotPresent(false);
                    for (String str : searchString.split(",")) {
                        content = StringUtils.replaceIgnoreCase(content, str, String.format(Utilities.isDarkThemeEnabled() ? "<span style=\"color:#eff213;\" >%s</span>" : "<span style=\"color:#dfe065;\" >%s</span>", str));
                    }
                }
                this.aztec.getVisualEditor().fromHtml(content, true);
                this.content.setCustomSelectionActionModeCallback(this.fragmentEditorListener.getActionModeCallback());
            } else {
                this.aztec.getVisualEditor().fromHtml("", true);
            }
        }
        // Another user's group note never shows the group row, on either the checklist or the
        // editor path.
        if (Utilities.isOtherUserGroupNote(this.detailFragmentModel.getDetailDataModel().getNoteTmp())) {
            this.layout_group.setVisibility(View.GONE);
        }
    }


    /**
     * The first selection after search highlighting reloads the stored content without the spans,
     * then sets the flag so this happens only once. It always returns true, so the action mode is
     * shown even if the reload fails.
     */
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        try {
            if (!this.detailFragmentModel.getDetailDataModel().isHighlightNotPresent()) {
                if (this.aztec != null) {
                    this.aztec.getVisualEditor().fromHtml(detailFragmentModel.getDetailDataModel().getNoteTmp().getContent(), true);
                }
                this.detailFragmentModel.getDetailDataModel().setHighlightNotPresent(true);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return true;
    }

    private void requestFocus(EditText editText) {
        try {
            // Focus and the keyboard are forced only for notes without an id. The keyboard opens
            // after 500 ms, and errors from it are ignored.
            if (this.detailFragmentModel.getDetailDataModel().getNote() == null || this.detailFragmentModel.getDetailDataModel().getNote().get_id() == null) {
                editText.requestFocus();
                new Handler().postDelayed(() -> {
                    try {
                        KeyboardUtils.showKeyboard(editText);
                    } catch (Exception e) {
                    }
                }, 500L);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void setTagMarkerColor(Category category) {
        if (this.tagMarkerView != null) {
            ArrayList<View> arrayList = new ArrayList<>();
            arrayList.add(this.tagMarkerView);
            Iterator<View> it;
            if (category != null && category.getColor() != null) {
                // This loops over a one-element list. The category colour is parsed as a decimal
                // int string, for example "-16776961", so a non-numeric value throws
                // NumberFormatException.
                for (it = arrayList.iterator();it.hasNext();it.next().setBackgroundColor(Integer.parseInt(category.getColor()))) {

                }
            } else {
                // With no category, or no colour on it, the marker is made fully transparent.
                for (it = arrayList.iterator();it.hasNext();it.next().setBackgroundColor(Color.parseColor("#00000000"))) {

                }
            }
        }
    }

    private void displayLocationDialog() {
        getLocation(new OnGeoUtilResultListenerImpl(getMainActivity(),this, this.detailFragmentModel.getDetailDataModel().getNoteTmp()));
    }



    /**
     * MAIN_ORDERED delivers events queued on the main thread, so views can be touched here. Events
     * that arrive after the fragment becomes inactive are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(LinkPreviewsLoadedEvent linkPreviewsLoadedEvent) {
        if (Utilities.isFragmentActive(this)) {
            onPos(linkPreviewsLoadedEvent.result);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(AttachmentDownloadedEvent attachmentDownloadedEvent) {
        if (Utilities.isFragmentActive(this)) {
            boolean z = attachmentDownloadedEvent.status;
            String str = attachmentDownloadedEvent.file;
            // A successful download of a file queued for viewing opens that attachment right away.
            if (z && str != null && this.detailFragmentModel.getDetailDataModel().getEnquedFilesMap().containsKey(str)) {
                Attachment attachment = (Attachment) this.detailFragmentModel.getDetailDataModel().getEnquedFilesMap().get(str);
                if (attachment != null) {
                    showAttachment(attachment, null);
                }
            }
            // The downloading map stores an adapter position. The row is refreshed only when that
            // position is within the current list size.
            if (z && str != null && this.detailFragmentModel.getDetailDataModel().getDownloadingAttachmentsMap().get(str) != null) {
                int intValue = (Integer) this.detailFragmentModel.getDetailDataModel().getDownloadingAttachmentsMap().get(str);
                AttachmentAdapter attachmentAdapter = this.mAttachmentAdapter;
                if (!(attachmentAdapter == null || attachmentAdapter.getAttachmentsList() == null || this.mAttachmentAdapter.getAttachmentsList().size() <= intValue)) {
                    this.mAttachmentAdapter.notifyItemChanged(intValue);
                }
            }
            // A failed download always shows a message, whether or not the file is tracked in
            // either map.
            if (!z) {
                Utilities.showMessage(getActivity(), R.string.attachment_loading_failed);
            }
        }
    }

    /**
     * A null location shows an alert and stops there. If the note already has an address, it is
     * shown without geocoding. Otherwise the address is requested from the coordinates, with this
     * fragment as the listener.
     */
    @Override
    public void onLocationRetrieved(Location location) {
        if (Utilities.isFragmentActive(this)) {
            if (location == null) {
                showMessage(R.string.location_not_found, AlertMessageStyle.ALERT);
            }
            if (location != null) {
                this.detailFragmentModel.getDetailDataModel().getNoteTmp().setLatitude(location.getLatitude());
                this.detailFragmentModel.getDetailDataModel().getNoteTmp().setLongitude(location.getLongitude());
                if (!TextUtils.isEmpty(this.detailFragmentModel.getDetailDataModel().getNoteTmp().getAddress())) {
                    this.locationTextView.setVisibility(View.VISIBLE);
                    this.locationTextView.setText(this.detailFragmentModel.getDetailDataModel().getNoteTmp().getAddress());
                    return;
                }
                GeocodeHelper.getAddressFromCoordinates(location, this);
            }
        }
    }

    @Override
    public void onLocationUnavailable() {
        showMessage(R.string.location_not_found, AlertMessageStyle.ALERT);
    }
}
