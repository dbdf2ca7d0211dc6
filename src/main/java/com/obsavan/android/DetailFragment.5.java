package com.obsavan.android;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.print.PrintHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.async.bus.NewIntentReceivedEvent;
import com.obsavan.android.link.preview.library.TextCrawler;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.LinkPreview;
import com.obsavan.android.models.adapters.AttachmentAdapter;
import com.obsavan.android.models.adapters.LinksPreviewAdapter;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.ui.TagView;
import com.obsavan.android.utils.IntentChecker;
import com.obsavan.android.utils.MovableFloatingActionButton;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.TagsHelper;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.keyboardsurfer.android.widget.crouton.Style;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import it.feio.android.checklistview.models.ChecklistManager;
import java.util.Set;
import java.util.StringTokenizer;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.wordpress.aztec.Aztec;
import org.wordpress.aztec.AztecText;
import org.wordpress.aztec.toolbar.AztecToolbar;

public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {

    @BindView(R.id.iv_info)
    ImageView iv_info;

    @BindView(R.id.layout_category)
    LinearLayout layout_category;

    @BindView(R.id.iv_cat_image)
    ImageView iv_cat_image;

    @BindView(R.id.iv_tag)
    ImageView iv_tag;

    @BindView(R.id.tv_category)
    TextView tv_category;

    @BindView(R.id.tag_marker)
    View tagMarkerView;

    @BindView(R.id.tv_group)
    TextView tv_group;

    @BindView(R.id.layout_group)
    ViewGroup layout_group;

    @BindView(R.id.detail_content)
    AztecText content;

    Aztec aztec;

    private PopupWindow attachmentDialog;

    @BindView(R.id.snackbar_placeholder)
    View snackBarPlaceholder;

    @BindView(R.id.detail_attachments_below)
    ViewStub attachmentsBelow;

    @BindView(R.id.detail_links_below)
    ViewStub linksBelow;

    @BindView(R.id.detail_links_above)
    ViewStub linksAbove;

    @BindView(R.id.detail_tags_below)
    ViewStub tagsBelow;

    @BindView(R.id.detail_tags_above)
    ViewStub tagsAbove;

    @BindView(R.id.content_wrapper)
    NestedScrollView scrollView;

    @BindView(R.id.layout_bottom_footer)
    View viewExpandFooter;

    @BindView(R.id.iv_expand_footer)
    ImageView iv_expand_footer;

    @BindView(R.id.layout_attachment_parent)
    RelativeLayout layout_attachment_parent;

    @BindView(R.id.layout_links_parent)
    RelativeLayout layout_links_parent;

    @BindView(R.id.gridview)
    RecyclerView mGridView;

    @BindView(R.id.listviewLinks)
    RecyclerView listviewLinks;

    @BindView(R.id.progress_wheel)
    CircularProgressIndicator progress_wheel;

    @BindView(R.id.fab_edit)
    MovableFloatingActionButton fab_edit;

    private SearchView searchView;

    @BindView(R.id.iv_next)
    ImageView iv_next;

    @BindView(R.id.iv_prev)
    ImageView iv_prev;

    private ProgressBar progressBar;

    private LinearLayout progressBarAttachmentsLayout;

    private MaterialDialog dialogCategory;

    @BindView(R.id.tools)
    ViewGroup toolsView;

    @BindView(R.id.detail_content_checklist)
    View toggleChecklistView;
    View ogChecklistView;

    @BindView(R.id.detail_tile_card)
    View titleCardView;
    private LinearLayout progressBarLayout;

    private AttachmentAdapter mAttachmentAdapter;
    private LinksPreviewAdapter mLinksPreviewAdapter;

    @BindView(R.id.tv_count)
    TextView tv_count;

    @BindView(R.id.tv_character_count)
    TextView tv_character_count;

    @BindView(R.id.layout_tags_right)
    View viewManageTags;

    @BindView(R.id.detail_root)
    ViewGroup root;

    private TextView progressMessageView;

    private DetailFragmentModel detailFragmentModel;

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    private Style exitCroutonStyle = AlertMessageStyle.CONFIRM;

    private Handler customHandler = new Handler();

    private TagView tagView = null;

    @BindView(R.id.note_tags)
    TagView notesTagView;

    private DetailFragmentEditorListener fragmentEditorListener;

    @BindView(R.id.reminder_layout)
    LinearLayout reminder_layout;
    /**
     * Link previews last shown, passed to the crawler with each new crawl.
     */
    private Set<LinkPreview> currentLinkPreviews;
    /**
     * Length of the plain text last counted. It gates both the count labels and the links preview
     * refresh.
     */
    private int oldHtmlCount = 0;

    private Runnable invalidateOptionsRunnable;
    private Handler invalidateOptionsHandler;

    @BindView(R.id.layout_editor)
    AztecToolbar layout_editor;

    @BindView(R.id.title_wrapper)
    View titleWrapperView;

    @BindView(R.id.datetime)
    TextView datetime;

    @BindView(R.id.detail_title)
    EditText title;

    private ChecklistManager mChecklistManager;

    @BindView(R.id.creation)
    TextView creationTextView;

    @BindView(R.id.last_modification)
    TextView lastModificationTextView;

    @BindView(R.id.reminder_icon)
    ImageView reminderIcon;

    @BindView(R.id.location)
    TextView locationTextView;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every text change scrolls the content.
            scrollContent();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private AttachmentOnClickListener attachmentOnClickListener = new AttachmentOnClickListener();

    // Items dialog management
    private void performAttachmentAction(final Attachment attachment, int position) {

        // The position indexes the attachments_actions_values array, so each value there must
        // match one of the case labels below exactly; any other value falls to default and does
        // nothing.
        String[] resourceArray;
        // Nothing runs once the fragment is detached, because the action names come from the
        // activity's resources.
        if (isAdded() && getActivity() != null) {
            resourceArray = getActivity().getResources().getStringArray(R.array.attachments_actions_values);
            final String actionTag = resourceArray[position];
            String extension;
            switch (actionTag) {

                case "edit":
                    takeSketch(attachment);
                    break;

                case "share":
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        // The type comes from the file itself, and the stream is shared through a
                        // file provider URI rather than the raw attachment URI.
                        share.setType(StorageHelper.getMimeType(ObsaVan.getAppContext(), attachment.getUri()));
                        share.putExtra(Intent.EXTRA_STREAM, Utilities.getFileProviderUri(attachment.getUri(), getContext()));
                        // Falls back to a warning when no app on the device can handle the share.
                        if (IntentChecker.isAvailable(ObsaVan.getAppContext(), share, null)) {
                            startActivity(share);
                        } else {
                            showMessage(R.string.feature_not_available_on_this_device, AlertMessageStyle.WARN);
                        }
                    } catch (Exception e) {
                        Utilities.handleException(e);
                        Toast.makeText(ObsaVan.getCurrentActivityContext(getActivity()), R.string.no_media_found, Toast.LENGTH_LONG).show();
                    }
                    break;

                case "print":

                    // Images are printed, other files are opened in a viewer
                    if (attachment.getMime_type() == null || attachment.getMime_type().equalsIgnoreCase("image/jpeg") || attachment.getMime_type().equalsIgnoreCase("image/png")) {

                        if (getMainActivity() != null) {

                            PrintHelper printHelper;
                            if (getMainActivity().getOriginalContext() != null) {
                                // The print helper is built from the main activity's original
                                // context. If that context is null, the failure is only logged.
                                printHelper = new PrintHelper(getMainActivity().getOriginalContext());

                                // Fits the whole bitmap on the page.
                                printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                                try {
                                    printHelper.printBitmap("print", Utilities.getThumbnail(attachment.getUri(), getContext()));
                                } catch (Exception e) {
                                    Utilities.handleException(e);
                                }
                            } else {
                                Utilities.handleException(new Exception("Null main activity original context inside detail frag print"));
                            }

                        } else {
                            Utilities.handleException(new Exception("Null main activity inside detail frag print"));
                        }

                    } else {
                        extension = MimeTypeMap.getFileExtensionFromUrl(attachment.getName());
                        // The MIME type is derived from the file name's extension, with the stored
                        // type used when the extension is not recognised.
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (type == null) {
                            type = attachment.getMime_type();
                        }
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        Uri fileProviderUri = Utilities.getFileProviderUri(attachment.getUri(), getContext());
                        // Lets the receiving viewer read the file provider URI.
                        intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent1.setDataAndType(fileProviderUri, type);
                        startActivity(intent1);
                    }
                    break;

                case "delete":
                    removeAttachment(attachment);
                    updateAttachmentAdapter();
                    break;

                case "delete all":
                    // Deleting every attachment first asks for confirmation; only the positive
                    // button removes them.
                    new MaterialDialog.Builder(getMainActivity()).iconRes(R.mipmap.ic_launcher).title(R.string.delete_all_attachments)
                            .positiveText(R.string.confirm).negativeText(R.string.dialog_close)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .onPositive((dialog, which) -> removeAllAttachments()).build().show();
                    break;

                case "refresh":
                    // Drops the downloaded copy, then rebuilds the list so the grid shows the new
                    // state.
                    attachment.deleteDownload();
                    updateAttachmentAdapter();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the list before notifying so the grid reflects the note's current attachments. With
     * no adapter yet, the grid is inflated and set up instead.
     */
    private void updateAttachmentAdapter() {
        try {
            if (mAttachmentAdapter != null) {
                mAttachmentAdapter.buildAttachmentList();
                mAttachmentAdapter.notifyDataSetChanged();
            } else initViewAttachments();
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void initViewAttachments() {

        // A null grid means the stub has not been inflated yet. A ViewStub can be inflated only
        // once; a second inflate throws IllegalStateException.
        if (mGridView == null) {
            attachmentsBelow.inflate();
        }

        // Runs before the adapter is built, so the adapter starts from the list with the queued
        // attachments already in it.
        addAnyPendingAttachments();

        // Looked up again from root, because the bound views did not exist until the stub was
        // inflated.
        mGridView = root.findViewById(R.id.gridview);
        layout_attachment_parent = root.findViewById(R.id.layout_attachment_parent);

        mAttachmentAdapter = new AttachmentAdapter(getMainActivity(),
                detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList(),
                onItemActionListener);

        // Two columns, scrolling vertically.
        mGridView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mGridView.setAdapter(mAttachmentAdapter);
    }

    // Adds the attachments queued while the note was not ready yet
    private void addAnyPendingAttachments() {
        try {
            // Queued attachments are added only once a working copy of the note exists; until then
            // they stay queued.
            if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null
                    && !detailFragmentModel.getDetailDataModel().getAttachmentsToAdd().isEmpty()) {
                for (Attachment attachment : detailFragmentModel.getDetailDataModel().getAttachmentsToAdd()) {
                    addAttachment(attachment);
                }
                // Cleared after adding so each queued attachment is added only once. If
                // addAttachment throws, the queue is left as it is.
                detailFragmentModel.getDetailDataModel().getAttachmentsToAdd().clear();
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void initViewLinksPreview() {
        // With links preview disabled the stub is never inflated; only the counts are refreshed.
        if (Utilities.isLinksPreviewDisabled()) {
            refreshCountAndLinksPreview();
            return;
        }
        // A null list means neither links stub has been inflated. The preference picks whether it
        // goes above or below the content.
        if (listviewLinks == null) {

            if (Utilities.isShowLinksPreviewOnTop())
                linksAbove.inflate();
            else linksBelow.inflate();
        }

        listviewLinks = root.findViewById(R.id.listviewLinks);
        progress_wheel = root.findViewById(R.id.progress_wheel);

        layout_links_parent = root.findViewById(R.id.layout_links_parent);
        // The progress wheel may be missing, so it is checked before use.
        if (progress_wheel != null)
            progress_wheel.setVisibility(View.GONE);
    }

    // Refreshes the character and word count and, if enabled, the links preview
    private void refreshCountAndLinksPreview() {
        if (Utilities.isFragmentActive(this) && aztec != null) {
            updateAndRefreshLinksAndCount();
        }
    }

    private void updateAndRefreshLinksAndCount() {

        if (!Utilities.isFragmentActive(this) || aztec == null)
            return;

        // The text is read on the background scheduler. Any failure is logged and still yields a
        // Pair, so the subscriber always gets one: the text defaults to "" and is never null,
        // while the HTML stays null when links preview is disabled or reading fails.
        Observable.fromCallable(() -> {
                    String strHtml = null;
                    String strTxt = "";
                    try {
                        strTxt = aztec.getVisualEditor().getText().toString();
                        if (!Utilities.isLinksPreviewDisabled()) {
                            strHtml = aztec.getVisualEditor().toPlainHtmlNow();
                        }
                    } catch (Exception e) {
                        Utilities.handleException(e);
                    }
                    return new Pair<>(strHtml, strTxt);
                }
        ).subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result ->
                {
                    // Checked again on the main thread, because the fragment may have been
                    // detached while the background read ran.
                    if (Utilities.isFragmentActive(DetailFragment.this)) {
                        // The second element is the plain text, not the HTML.
                        String html = result.second;
                        int newCount = html.length();
                        // The counts and the links preview are refreshed only when the text length
                        // changes, so an edit that keeps the same length updates neither. Since
                        // oldHtmlCount starts at 0, an empty note never sets the labels.
                        if (newCount != oldHtmlCount) {
                            try {
                                oldHtmlCount = newCount;
                                if (tv_character_count != null) {
                                    // Trims first, then drops newlines, tabs and "&nbsp;". For
                                    // example, " a b\n" becomes "a b", giving 3 characters and,
                                    // split on whitespace, 2 words.
                                    html = html.trim().replaceAll("[\\n\\t]", "");
                                    html = html.replaceAll("&nbsp;", "");
                                    tv_character_count.setText(Utilities.getString(R.string.character_count) + ":" + html.length());
                                    StringTokenizer st = new StringTokenizer(html);
                                    tv_count.setText(Utilities.getString(R.string.word_count) + ":" + st.countTokens());
                                }
                            } catch (Exception e) {
                                Utilities.handleException(e);
                            }
                            // A null HTML string, from a disabled preview or a failed read, is
                            // ignored by updateLinksPreview.
                            updateLinksPreview(result.first);
                        }
                    }
                });
    }

    private void updateLinksPreview(String htmlContent) {
        // Returns while the links stub is not inflated yet (listviewLinks is null) or when there
        // is no HTML to crawl.
        if (Utilities.isLinksPreviewDisabled() || listviewLinks == null || htmlContent == null)
            return;

        if (Utilities.isLinksPreviewDisabled()) {
            return;
        }

        showProgressWheelLinkPreviews();

        // TextCrawler is a shared instance, so each call replaces the previous callback. The
        // callback checks the fragment is still active before passing results on.
        TextCrawler textCrawler = TextCrawler.getInstance();
        textCrawler.setCallBack(linkPreviews -> {
            if (Utilities.isFragmentActive(DetailFragment.this)) {
                DetailFragment.this.onPos(linkPreviews);
            }
        });

        // The current previews are passed along with the HTML.
        textCrawler.startCrawl(htmlContent, currentLinkPreviews);
    }

    private void showProgressWheelLinkPreviews() {

        if (progress_wheel != null) {
            progress_wheel.setAlpha(1);
            progress_wheel.setVisibility(View.VISIBLE);
        }
        if (listviewLinks != null) {
            listviewLinks.setAlpha(0);
            listviewLinks.setVisibility(View.GONE);
        }
    }

    private void animateListViewLinks() {

        if (progress_wheel != null) {
            ViewCompat.animate(progress_wheel)
                    .setDuration(getResources().getInteger(R.integer.list_view_fade_anim))
                    .alpha(0);
            progress_wheel.setVisibility(View.GONE);
        }
        if (listviewLinks != null) {
            ViewCompat.animate(listviewLinks)
                    .setDuration(getResources().getInteger(R.integer.list_view_fade_anim))
                    .alpha(1);
            listviewLinks.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {

        try {
            // Cleaned up before the field is cleared below, since it cannot be reached afterwards.
            if (aztec != null)
                aztec.cleanUp();

            if (tagView != null) {
                // Each tag view is destroyed before its delete listener is cleared.
                tagView.destroy();
                tagView.setOnTagDeleteListener(null);
            }

            if (notesTagView != null) {
                notesTagView.destroy();
                notesTagView.setOnTagDeleteListener(null);
            }

            if (root != null) {
                // The listener is detached from root before both fields are cleared; once root is
                // null it can no longer be removed.
                root.removeOnAttachStateChangeListener(onAttachStateChangeListener);
            }
            onAttachStateChangeListener = null;
            onGlobalLayoutListener = null;

            if (fab_edit != null)
                fab_edit.setOnClickListener(null);
            if (layout_category != null) {
                layout_category.setOnClickListener(null);
                layout_category.setOnLongClickListener(null);
            }
            if (reminder_layout != null) {
                reminder_layout.setOnClickListener(null);
                reminder_layout.setOnLongClickListener(null);
            }
            if (locationTextView != null) {
                locationTextView.setOnClickListener(null);
                locationTextView.setOnLongClickListener(null);
            }
            if (iv_expand_footer != null) {
                iv_expand_footer.setOnClickListener(null);
            }
            if (iv_next != null) {
                iv_next.setOnClickListener(null);
            }
            if (iv_prev != null) {
                iv_prev.setOnClickListener(null);
            }
            if (viewManageTags != null) {
                viewManageTags.setOnClickListener(null);
            }
            if (iv_tag != null) {
                iv_tag.setOnClickListener(null);
            }
            if (layout_group != null) {
                layout_group.setOnClickListener(null);
            }

            // Cancels any crawl in progress and drops the callback before clearing the shared
            // instance, so a late result cannot reach this fragment.
            TextCrawler.getInstance().cancel();
            TextCrawler.getInstance().setCallBack(null);
            TextCrawler.clearInstance();

            iv_next = null;
            viewManageTags = null;
            searchTask = null;
            searchView = null;
            iv_prev = null;
            iv_expand_footer = null;
            tv_count = tv_character_count = null;
            fab_edit = null;
            root = null;
            notesTagView = null;
            tagView = null;
            iv_cat_image = null;
            viewExpandFooter = null;
            title = null;
            iv_info = null;
            layout_category = null;
            iv_tag = null;
            tv_category = tv_group = null;
            layout_group = null;
            content = null;
            aztec = null;
            attachmentsBelow = null;
            linksBelow = null;
            linksAbove = null;
            tagsBelow = tagsAbove = null;
            layout_attachment_parent = layout_links_parent = null;
            mGridView = null;
            listviewLinks = null;
            locationTextView = null;
            toolsView = null;
            reminder_layout = null;
            reminderIcon = null;
            datetime = null;
            titleCardView = null;
            scrollView = null;
            creationTextView = lastModificationTextView = null;
            titleWrapperView = tagMarkerView = null;
            snackBarPlaceholder = null;
            layout_editor = null;
            toggleChecklistView = ogChecklistView = null;
            attachmentDialog = null;
            mRecorder = null;
            mPlayer = null;
            progressBar = null;
            progressBarAttachmentsLayout = null;
            progressBarLayout = null;
            progressMessageView = null;
            dialogCategory = null;

            // The item listener is cleared while the adapter is still referenced.
            if (mAttachmentAdapter != null)
                mAttachmentAdapter.setOnItemClickListener(null);

            aztec = null;
            content = null;
            mAttachmentAdapter = null;
            mLinksPreviewAdapter = null;
            onItemActionListener = null;
            if (fragmentEditorListener != null) fragmentEditorListener.destroy();
            fragmentEditorListener = null;
            customHandler = null;
            exitCroutonStyle = null;
            textWatcher = null;
            invalidateOptionsHandler = null;
            invalidateOptionsRunnable = null;

            if (mChecklistManager != null) {
                // Failures while detaching checklist listeners are ignored, so the rest of the
                // cleanup still runs.
                try {
                    mChecklistManager.addTextChangedListener(null);
                    mChecklistManager.setCheckListChangedListener(null);
                } catch (Exception e) {
                }
            }
            mChecklistManager = null;
            attachmentOnClickListener = null;
        } catch (Exception e) {
            Utilities.handleException(e);
        } finally {
            // In finally so the super call always runs, even if cleanup throws; Android fails the
            // fragment if it is skipped.
            super.onDestroy();
        }
    }

    /**
     * MAIN_ORDERED delivers on the main thread, and is queued even when posted from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(NewIntentReceivedEvent event) {

        // The intent is re-read only after the UI state reports the note as loaded.
        if (Utilities.isFragmentActive(this) &&
                detailFragmentModel.getUiState() != null && detailFragmentModel.getUiState().getValue() != null &&
                detailFragmentModel.getUiState().getValue().isLoaded()) {

            checkIntentAndInitialize(getActivity().getIntent());
        }
    }

    private void initViewInfo() {

        if (notesTagView == null) {

            // Same inflate-once rule as the other stubs. A null tag view means neither tags stub
            // has been inflated yet.
            if (Utilities.isShowTagsAtBottom())
                tagsBelow.inflate();
            else tagsAbove.inflate();
        }
        notesTagView = root.findViewById(R.id.note_tags);
        // Tags are shown only when the note has some and it is not another user's group note;
        // otherwise the view is hidden.
        if (detailFragmentModel.getDetailDataModel().getNoteTmp().getTags() != null &&
                !detailFragmentModel.getDetailDataModel().getNoteTmp().getTags().isEmpty() && !Utilities.isOtherUserGroupNote(detailFragmentModel.getDetailDataModel().getNoteTmp())) {
            // Init Tags creation
            notesTagView.addTags(TagsHelper.getTags(detailFragmentModel.getDetailDataModel().getNoteTmp().getTags(), getActivity()));

            // Deleting a tag removes it both from the working copy of the note and from the view.
            notesTagView.setOnTagDeleteListener((view, tag, position) -> {
                if (tag != null) {
                    TagsHelper.deleteTag(detailFragmentModel.getDetailDataModel().getNoteTmp(), tag);
                    view.remove(position);
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.deleted_key, "Tag"), Toast.LENGTH_LONG).show();
                }
            });

            notesTagView.setVisibility(View.VISIBLE);
        } else {
            notesTagView.setVisibility(View.GONE);
        }
    }

}
