package com.obsavan.android;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.helpers.AttachmentsHelper;
import com.obsavan.android.listeners.OnItemActionListener;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.LinkPreview;
import com.obsavan.android.models.adapters.AttachmentAdapter;
import com.obsavan.android.models.adapters.LinksPreviewAdapter;
import com.obsavan.android.models.listeners.OnAttachingFileListener;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.models.listeners.OnNoteSaved;
import com.obsavan.android.ui.TagView;
import com.obsavan.android.utils.MovableFloatingActionButton;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import de.keyboardsurfer.android.widget.crouton.Style;

import io.flutter.plugin.common.MethodChannel;
import it.feio.android.checklistview.models.ChecklistManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.wordpress.aztec.Aztec;
import org.wordpress.aztec.AztecText;
import org.wordpress.aztec.toolbar.AztecToolbar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import butterknife.ButterKnife;
import com.obsavan.android.async.bus.CategoriesUpdatedEvent;
import com.obsavan.android.async.bus.RevisionsLoadedEvent;
import com.obsavan.android.commons.models.BaseCategory;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.dto.AIChatMessage;
import com.obsavan.android.dto.ErrorResponse;
import com.obsavan.android.helpers.FeaturesHelper;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.http.CMNApi;
import com.obsavan.android.http.RetrofitClient;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.GeocodeHelper;
import com.obsavan.android.utils.KeyboardUtils;
import com.obsavan.android.utils.PasswordHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.reflect.TypeToken;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.lang.reflect.Type;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.wordpress.aztec.util.LinkClickedEvent;
import retrofit2.HttpException;
import android.Manifest;
import android.os.Build;
import android.util.Patterns;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.obsavan.android.async.AttachmentTask;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.utils.FileHelper;
import com.obsavan.android.utils.Fonts;
import com.obsavan.android.utils.IntentChecker;
import com.obsavan.android.utils.date.DateTimePickers;
import com.obsavan.android.utils.date.DateUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import io.reactivex.Observable;
import java.util.Calendar;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.wordpress.aztec.util.CleaningUtils;
import android.location.Location;
import com.afollestad.materialdialogs.Theme;
import com.obsavan.android.models.listeners.OnReminderPickedListener;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.TextHelper;
import com.obsavan.android.utils.date.ReminderPickers;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import io.reactivex.Maybe;
import java.io.File;
import android.util.Pair;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import androidx.core.view.ViewCompat;
import androidx.print.PrintHelper;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.obsavan.android.async.bus.NewIntentReceivedEvent;
import com.obsavan.android.link.preview.library.TextCrawler;
import com.obsavan.android.utils.TagsHelper;
import java.util.StringTokenizer;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.view.ActionMode;
import android.view.Menu;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.obsavan.android.async.bus.AttachmentDownloadedEvent;
import com.obsavan.android.async.bus.LinkPreviewsLoadedEvent;
import com.obsavan.android.extensions.callbacks.OperationCompletedCallback;
import com.obsavan.android.listeners.OnGeoUtilResultListenerImpl;
import com.obsavan.android.models.Category;
import com.obsavan.android.plugins.AudioToolbarButton;
import com.obsavan.android.plugins.MediaToolbarGalleryButton;
import com.obsavan.android.utils.AlphaManager;
import it.feio.android.checklistview.models.CheckListView;
import java.util.Iterator;
import org.wordpress.aztec.AztecAttributes;
import org.wordpress.aztec.glideloader.GlideImageLoader;
import android.os.AsyncTask;
import android.view.MenuInflater;
import android.view.Window;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import com.obsavan.android.async.notes.RevisionsLoaderTask;
import com.obsavan.android.events.ShowAdEvent;
import io.github.lucasfsc.html2pdf.Html2Pdf;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.obsavan.android.listeners.OnDialogAdapterItemActionListener;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.adapters.ListCategoryAdapter;
import com.obsavan.android.models.adapters.NavDrawerGroupAdapter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.nineoldandroids.view.ViewPropertyAnimator;
import io.reactivex.functions.Consumer;
import java.util.Collections;
import pl.aprilapps.easyphotopicker.EasyImage;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.SparseArray;
import androidx.core.content.FileProvider;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import id.zelory.compressor.Compressor;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import pl.aprilapps.easyphotopicker.DefaultCallback;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import com.obsavan.android.async.notes.SaveNoteTask;
import com.obsavan.android.utils.GeofenceUtils;
import com.obsavan.android.utils.ShortcutHelper;
import java.util.concurrent.RejectedExecutionException;
import android.content.DialogInterface;
import android.text.Html;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import com.afollestad.materialdialogs.DialogAction;
import com.obsavan.android.async.notes.NoteProcessorDelete;
import com.obsavan.android.utils.AnimationsHelper;
import java.io.IOException;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.EditorInfo;
import androidx.core.view.GravityCompat;
import java.util.concurrent.Callable;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import com.obsavan.android.models.Tag;
import com.obsavan.android.models.TagViewItem;
import com.obsavan.android.models.adapters.TagsAutoCompleteAdapter;
import it.feio.android.simplegallery.util.BitmapUtils;

public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {

	/**
	 * Root of the inflated layout. Views inside stubs inflated later are looked up from it, the
	 * progress overlay built by showProgressBar is added to it, and the keyboard-watching global
	 * layout listener is tied to its attach state.
	 */
	@BindView(R.id.detail_root) ViewGroup root;
    /**
     * Passed as the anchor view to the PermissionsHelper.requestPermission calls throughout this
     * class.
     */
    @BindView(R.id.snackbar_placeholder) View snackBarPlaceholder;
	@BindView(R.id.layout_attachment_parent) RelativeLayout layout_attachment_parent;
	@BindView(R.id.layout_links_parent) RelativeLayout layout_links_parent;
	/**
	 * Title field. getNoteTitle reads it whenever the note is saved or shared, and it is disabled
	 * in read-only mode until the edit button or editContent enables it again.
	 */
	@BindView(R.id.detail_title) EditText title;
  // Editor
	@BindView(R.id.detail_content) AztecText content;

    // Our visual editor
	Aztec aztec;

	/**
	 * Formatting toolbar handed to Aztec.with in initViewContent; the checklist paths hide it,
	 * because a checklist has no rich-text editor.
	 */
	@BindView(R.id.layout_editor) AztecToolbar layout_editor;


	/**
	 * Only one of these two stubs is inflated, chosen in initViewInfo by
	 * Utilities.isShowTagsAtBottom, and only while notesTagView is still null.
	 */
	@BindView(R.id.detail_tags_above) ViewStub tagsAbove;
	@BindView(R.id.detail_tags_below) ViewStub tagsBelow;
	/**
	 * Tag chips shown under or above the content. initViewInfo looks it up again from root after a
	 * stub is inflated, because the bound reference can be null until then.
	 */
	@BindView(R.id.note_tags) TagView notesTagView;

	/**
	 * initViewLinksPreview inflates one of these two stubs, chosen by
	 * Utilities.isShowLinksPreviewOnTop, and only while listviewLinks is null.
	 */
	@BindView(R.id.detail_links_above) ViewStub linksAbove;
	@BindView(R.id.detail_links_below) ViewStub linksBelow;

	/**
	 * Inflated by initViewAttachments the first time, when mGridView is still null.
	 */
	@BindView(R.id.detail_attachments_below) ViewStub attachmentsBelow;

	/**
	 * Holds the rich-text editor; initViewContent inflates it when content is null and then looks
	 * content up again from root.
	 */
	@BindView(R.id.detail_editor) ViewStub editorContent;

	/**
	 * Holds the checklist view; initializeCheckListView inflates it once, when toggleChecklistView
	 * is null.
	 */
	@BindView(R.id.detail_editor_checklist) ViewStub editorContentChecklist;

    /**
     * Grid cell whose picture stopPlaying puts back to recordingBitmap; it is cleared together
     * with mPlayer.
     */
    private View isPlayingView = null;

	/**
	 * The view that currently shows the checklist. switchToChecklistView replaces it with whatever
	 * ChecklistManager.convert returns, so at different times it can be a plain EditText or a
	 * CheckListView, and changeColors and initCheckListView branch on which one it is.
	 */
	@BindView(R.id.detail_content_checklist) View toggleChecklistView;
	/**
	 * Strip coloured by setTagMarkerColor from the note's category, or made transparent when there
	 * is no category.
	 */
	@BindView(R.id.tag_marker) View tagMarkerView;
	@BindView(R.id.title_wrapper) View titleWrapperView;
	/**
	 * Title card. Full-screen mode hides it, and changeColors paints its background with the note
	 * colour.
	 */
	@BindView(R.id.detail_tile_card) View titleCardView;
  // Reminder
	@BindView(R.id.reminder_layout) LinearLayout reminder_layout;
	/**
	 * Shows the alarm icon while a time reminder is set; showRemoveReminder switches it back to
	 * the plain reminder icon.
	 */
	@BindView(R.id.reminder_icon) ImageView reminderIcon;
	@BindView(R.id.datetime) TextView datetime;
    // Additional views
	@BindView(R.id.creation) TextView creationTextView;
	/**
	 * initViewFooter appends the last-modification text here; an empty label afterwards is how it
	 * recognises a note that has never been saved.
	 */
	@BindView(R.id.last_modification) TextView lastModificationTextView;
  // Location
	@BindView(R.id.location) TextView locationTextView;

	/**
	 * Editor tools area. The content focus listener shows it only while the editor has focus
	 * outside full screen. shrinkLayouts clears its bottom padding while the keyboard is up, and
	 * restoreLayouts sets it back to footerPeekHeight.
	 */
	@BindView(R.id.tools) ViewGroup toolsView;
	@BindView(R.id.layout_group) ViewGroup layout_group;
	@BindView(R.id.layout_category) LinearLayout layout_category;
	/**
	 * Spinner for the link previews; initViewLinksPreview looks it up again from root after a
	 * links stub is inflated.
	 */
	@BindView(R.id.progress_wheel) CircularProgressIndicator progress_wheel;
	/**
	 * Shown while the editor loads its HTML, and hidden again in onContentLoaded.
	 */
	@BindView(R.id.progress_wheel_content) CircularProgressIndicator progress_wheel_content;
	/**
	 * Adapter over noteTmp's attachment list. updateAttachmentAdapter rebuilds it in place, or
	 * builds the whole section when the adapter does not exist yet.
	 */
	private AttachmentAdapter 			mAttachmentAdapter;
	/**
	 * Recreated by onPos each time a new set of previews arrives.
	 */
	private LinksPreviewAdapter mLinksPreviewAdapter;
	@BindView(R.id.gridview) RecyclerView mGridView;
	@BindView(R.id.listviewLinks) RecyclerView listviewLinks;

	/**
	 * The view that was in place before the last checklist switch. initCheckListView hands it to
	 * populateChecklistView as the template EditText when checklist rows are rebuilt.
	 */
	View ogChecklistView;

	@BindView(R.id.tv_group) TextView tv_group;
	@BindView(R.id.tv_category) TextView tv_category;

	@BindView(R.id.iv_cat_image) ImageView iv_cat_image;
	@BindView(R.id.iv_tag) ImageView iv_tag;
	private ImageView btn_add_tag;

	/**
	 * Footer bottom sheet. It is hidden while the keyboard is open or in full screen, and shown
	 * again by restoreLayouts and hideFullScreen.
	 */
	@BindView(R.id.bottom_sheet_layout)	LinearLayout mBottomSheetLayout;

    /**
     * Created in init. Its callback turns the expand arrow to 270 degrees when the sheet is
     * expanded and to 90 degrees in any other state.
     */
    private BottomSheetBehavior sheetBehavior;

	/**
	 * Edit button shown for read-only notes. Pressing it calls editContent with the keyboard,
	 * enables the title and hides the button.
	 */
	@BindView(R.id.fab_edit) MovableFloatingActionButton fab_edit;

	@BindView(R.id.tv_count) TextView tv_count;

	/**
	 * The progress overlay is built lazily by showProgressBar and added to root; hideProgressBar
	 * only hides it again, so the same views are reused.
	 */
	private ProgressBar progressBar;
	private LinearLayout progressBarLayout;
	private LinearLayout progressBarAttachmentsLayout;
    private TextView progressMessageView;

	@BindView(R.id.search_query) TextView searchQueryView;
	@BindView(R.id.search_cancel) ImageButton searchCancel;
	@BindView(R.id.tv_character_count) TextView tv_character_count;

	// footer
	@BindView(R.id.layout_bottom_footer) View viewExpandFooter;
	@BindView(R.id.layout_tags_right) View viewManageTags;
	@BindView(R.id.iv_prev) ImageView iv_prev;
	@BindView(R.id.iv_next) ImageView iv_next;
	@BindView(R.id.iv_info) ImageView iv_info;
	@BindView(R.id.iv_expand_footer) ImageView iv_expand_footer;


	/**
	 * These footer entries are wired in initViewTitle to export, print and share, the same actions
	 * the options menu offers.
	 */
	@BindView(R.id.export_layout) View exportLayout;
	@BindView(R.id.print_layout) View printLayout;
	@BindView(R.id.search_layout) View searchLayout;
	@BindView(R.id.share_layout) View shareLayout;

	@BindView(R.id.content_wrapper) NestedScrollView scrollView;

	/**
	 * Lets the user pick any number of files of any type; the chosen URIs go to
	 * onActivityResultManageReceivedFiles.
	 */
	ActivityResultLauncher<String> filesIntentLauncher;
	/**
	 * Opens a document tree for export. The chosen folder keeps persistable read and write access
	 * and becomes the model's write path.
	 */
	private ActivityResultLauncher<Uri> launcher;
	/**
	 * Picks a single image, which insertImageAndUpload places into the editor.
	 */
	private ActivityResultLauncher<PickVisualMediaRequest> launcherImage;

	/**
	 * True from onPause until onResume. While it is set the showMessage helpers drop their
	 * messages, and onNoteSaved skips deleting merged notes and showing the reminder message.
	 */
	private boolean activityPausing;

	/**
	 * When true, a finished save leaves the screen through goHome, and onPause skips its automatic
	 * save. Leaving actions such as archive, trash, discard and password failure set it first.
	 */
	public boolean goBack = false;

	/**
	 * Recording timer state: milliseconds since the recording started, a base that stays 0 in this
	 * class, and their sum, which the timer shows as mm:ss.
	 */
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	/**
	 * Read from a dimension in onCreate; restoreLayouts uses it as toolsView's bottom padding once
	 * the footer is shown again.
	 */
	int footerPeekHeight = 0;
	/**
	 * Orientation last seen, compared in onConfigurationChanged so that only a real rotation is
	 * flagged in the model.
	 */
	private int lastOrientation;

	/**
	 * Created on the first recording. stopRecording and onPause release it and set it to null, so
	 * the next recording configures a new one.
	 */
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	/**
	 * True while audio is being recorded. Both timer runnables repost themselves only while it
	 * holds, and dismissing the attachment popup during a recording stops it.
	 */
	private boolean isRecording = false;
	private PopupWindow attachmentDialog;
	/**
	 * Kept so that categorizeNote(Category) can dismiss the picker once a category has been chosen
	 * from it.
	 */
	private MaterialDialog dialogCategory;
    // Current checklist manager
	private ChecklistManager mChecklistManager;
	/**
	 * Absolute path of the current recording file; stopRecording attaches it when the user chooses
	 * Save.
	 */
	private String recordName;
	/**
	 * Length of the last recording in milliseconds, measured from audioRecordingTimeStart when the
	 * recorder stops.
	 */
	private long audioRecordingTime;
	private long audioRecordingTimeStart;

	/**
	 * View-model holder for everything that must outlive the view: the note, its working copy,
	 * flags and queued attachments. It is created in onCreate, so it exists before any view
	 * callback uses it.
	 */
	private DetailFragmentModel detailFragmentModel;
	/**
	 * Ids of notes that deleteMergedNotes removes after a successful save that happens while the
	 * fragment is not pausing.
	 */
	private ArrayList<String> mergedNotesIds;
	/**
	 * Previews last delivered to onPos; updateLinksPreview passes them back to
	 * TextCrawler.startCrawl along with the new HTML.
	 */
	private Set<LinkPreview> currentLinkPreviews;
	/**
	 * Id of the revision restored from the revisions dialog. It is passed to SaveNoteTask and
	 * Utilities.saveNoteChanges on the next save, and discard clears it.
	 */
	private String restoreRevisionId;
	/**
	 * Attachment being redrawn on the sketch screen. insertSketch removes it from the note once
	 * the new drawing has been added, so the edited image replaces the old one.
	 */
	private Attachment sketchEdited;

	/**
	 * Message and style shown when leaving or after a save. Archive, trash, saveAndExit and the
	 * empty-note path set them before saving, and goHome and onNoteSaved read them.
	 */
	private String exitMessage;
	private SearchView searchView;
	private TextView searchStats;
	/**
	 * Supplies the editor, toolbar, history and checklist listeners; it is created in
	 * onViewCreated before initialize, so initViewContent can take listeners from it.
	 */
	private DetailFragmentEditorListener fragmentEditorListener;
	DetailFragmentListener detailFragmentListener;
	/**
	 * onUndoEnabled and onRedoEnabled cancel any pending run of this runnable and post it again,
	 * so a burst of history changes ends in a single menu refresh on the next loop pass.
	 */
	private Handler invalidateOptionsHandler;
	private Runnable invalidateOptionsRunnable;
	private MenuItem searchMenuItem;
	private Bitmap recordingBitmap;

	private Style exitCroutonStyle = AlertMessageStyle.CONFIRM;
	/**
	 * Checklist item count last seen by scrollContent; it starts at 1.
	 */
	private int contentLineCounter = 1;
	/**
	 * Posts the recording timer ticks, one every 1000 ms while isRecording holds.
	 */
	private Handler customHandler = new Handler();


	/**
	 * Tag group inside the tags dialog built by addTags; refreshTagsView rebuilds it after each
	 * change.
	 */
	private TagView tagView = null;

	/**
	 * Length of the editor text at the last count. While the length stays the same,
	 * updateAndRefreshLinksAndCount skips both the recount and the link crawl.
	 */
	private int oldHtmlCount = 0;

	/**
	 * Colour for new tags. It is 0 until one is picked, and it stays set for the following tags
	 * added in the dialog.
	 */
	private int newTagColor = 0;


	/**
	 * Grid callbacks: a tap opens or downloads, a long press lists actions, and an update records
	 * a download's position in the grid.
	 */
	private OnItemActionListener<Attachment> onItemActionListener = new OnItemActionListener<Attachment>() {
		@Override
		public void onItemClick(Attachment item, View view) {
			DetailFragment.this.onItemClick(item, view);
		}

		@Override
		public void onItemLongClick(final Attachment itemLongClick, final int position) {
			// While a player is active, a long press shows no actions dialog.
			if (mPlayer != null) return;
			List<String> actions = null;
			// Notes from another user's group get their own, shorter list of actions.
			if(Utilities.isOtherUserGroupNote(detailFragmentModel.getDetailDataModel().getNoteTmp()))
				actions = Arrays.asList(getResources().getStringArray(R.array.attachments_actions_other_user_group));
			else actions = Arrays.asList(getResources().getStringArray(R.array.attachments_actions));

			// The last action only applies to PNG and JPEG images
			if(!"image/png".equals(mAttachmentAdapter.getItem(position).getMime_type())
					&& !"image/jpeg".equals(mAttachmentAdapter.getItem(position).getMime_type())) {
				// subList keeps every entry except the last one, so a list of five actions becomes
				// four for anything other than a PNG or JPEG.
				actions = actions.subList(0, actions.size() - 1);
			}
			// Creates dialogs for choosing what to do with selected attachments
			new MaterialDialog.Builder(getMainActivity())
					.iconRes(R.mipmap.ic_launcher)
					.title(itemLongClick.getName() + " (" + AttachmentsHelper.getSize(itemLongClick) + ")")
					.items(actions.toArray(new String[]{}))
					.itemsCallback((dialog, view, index, text) -> performAttachmentAction(itemLongClick, index))
					.build()
					.show();
		}

		@Override
		public void onItemUpdate(Attachment attachment, int position) {
			// Stores the downloaded file's path against the grid position, so that the
			// AttachmentDownloadedEvent handler can redraw that cell once the file arrives.
			if(Utilities.isFragmentActive(DetailFragment.this)) {
				if(attachment != null && attachment.getAttachmentDownloadedFile() != null)
					addAttachmentDownloading(attachment.getAttachmentDownloadedFile().getAbsolutePath(), position);
			}
		}
	};

	/**
	 * Attached to the checklist manager, so each text change in a checklist runs scrollContent.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Not used
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			scrollContent();
		}

		@Override
		public void afterTextChanged(Editable editable) {
		    // Not used
		}
	};

	private AttachmentOnClickListener attachmentOnClickListener = new AttachmentOnClickListener();

	/**
	 * Whether the search label under the toolbar is showing; toggleSearchLabel(false) collapses it
	 * only when this is set.
	 */
	private boolean searchLabelActive = false;
	/**
	 * Debounces both note searches and category filtering: each new input cancels what is pending
	 * and posts again after 1000 ms.
	 */
	private Handler searchHandler = new Handler();
	/**
	 * Offsets of the highlight spans found by startSearch; goToSearchResultIndex scrolls to the
	 * entry at currentIndex.
	 */
	private List<Integer> searchResultIndexes = new ArrayList<>();
	private int currentIndex = 0;
	private String searchQuery;

	private String pattern;
	/**
	 * The task reads pattern only when it runs, so executeSearch just updates pattern and reposts
	 * the same task.
	 */
	private Runnable searchTask = () -> {
		startSearch(pattern);
	};

	/**
	 * Adds the global layout listener when root enters a window and removes it when root leaves,
	 * so keyboard detection runs only while the layout is attached.
	 */
	private View.OnAttachStateChangeListener onAttachStateChangeListener = new View.OnAttachStateChangeListener() {
		@Override
		public void onViewAttachedToWindow(View v) {
			if (v.getViewTreeObserver() != null && Utilities.isFragmentActive(DetailFragment.this))
				v.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			if (v.getViewTreeObserver() != null)
				v.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
		}
	};

	/**
	 * Forwards AttachmentTask callbacks to the fragment's own methods of the same names.
	 */
	private OnAttachingFileListener onAttachingFileListener = new OnAttachingFileListener() {

		@Override
		public void onAttachingFileErrorOccurred(Attachment mAttachment) {
			DetailFragment.this.onAttachingFileErrorOccurred(mAttachment);
		}


		@Override
		public void onAttachingFileFinished(Attachment mAttachment) {
			DetailFragment.this.onAttachingFileFinished(mAttachment);
		}


		@Override
		public void onAttachingFileProgressUpdate(Attachment attachment) {
			DetailFragment.this.onAttachingFileProgressUpdate(attachment);
		}
	};

	/**
	 * Default save callback; a result for a fragment that is no longer active is dropped.
	 */
	public OnNoteSaved onNoteSavedListener = (note, closeActivity) -> {
		if(Utilities.isFragmentActive(DetailFragment.this)) {
			onNoteSaved(note, closeActivity);
		}
	};

	/**
	 * Layout visibility assessment based on keyboard visibility
	 */
	private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = () -> {
		try {
			if (Utilities.isFragmentActive(DetailFragment.this) && root != null) {
				if(root.getRootView() != null) {
					// Worked example: with a root view 2000 px tall and a visible frame ending at
					// 1200, heightDiff is 800, above the 300 px threshold, so the layouts shrink;
					// a frame ending at 1900 gives 100, and they are restored.
					Rect r = new Rect();
					// r will be populated with the coordinates of your view that area still visible.
					root.getWindowVisibleDisplayFrame(r);
					int height = root.getRootView().getHeight();
					int heightDiff = height - r.bottom;
					if (heightDiff > height * 0.15) { // if more than 15% of the screen, its probably a keypad...
						// force is false here, so search highlights are removed only if the editor
						// has focus.
						shrinkLayouts();
						handleSearchHighlightRemoval(false);
					} else {
						restoreLayouts();
					}
				}
			}
		} catch (Exception e) {
			Utilities.handleException(e);
		}
	};

	/**
	 * The shown flag is stored only when OK is pressed, so leaving the intro any other way shows
	 * it again the next time onViewCreated checks the flag.
	 */
	private void showAIAssistIntro() {
		MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).customView(R.layout.dialog_ai_assist_intro, true)
				.autoDismiss(false)
				.build();

		dialog.show();

		View parentView = dialog.getCustomView();

		Button ok = parentView.findViewById(R.id.ok);

		ok.setOnClickListener(view -> {
			dialog.dismiss();
			Utilities.updateAIAssistIntroShown(true);
		});
	}

	/**
	 * Asks for a prompt. It is prefilled when input has non-blank text; otherwise the action field
	 * is hidden. OK does nothing on a blank prompt, and otherwise closes the dialog and passes the
	 * prompt and the action to askAI.
	 */
	public void showAIAssistDialog(String input) {
		MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).customView(R.layout.dialog_ai_chat_input, true)
				.autoDismiss(false)
				.cancelable(false)
				.build();

		dialog.show();

		View parentView = dialog.getCustomView();

		EditText et_input = parentView.findViewById(R.id.et_input);

		TextInputLayout inputLayout = parentView.findViewById(R.id.input_layout_edit);

		EditText et_inputAction = parentView.findViewById(R.id.et_inputAction);

		Button close = parentView.findViewById(R.id.close);
		Button ok = parentView.findViewById(R.id.ok);

		// With text supplied, the hint and placeholder are cleared so they do not overlap the
		// prefilled prompt.
		if(StringUtils.isNotEmpty(StringUtils.trim(input))) {
			et_input.setText(input);
			et_input.setHint("");
			inputLayout.setPlaceholderText("");
			inputLayout.setHint("");
		}
		else {
			et_inputAction.setVisibility(View.GONE);
		}

        close.setOnClickListener(view -> dialog.dismiss());
        ok.setOnClickListener(view -> {
			String inputTxt = et_input.getText().toString().trim();
			if(StringUtils.isNotEmpty(StringUtils.trim(inputTxt))) {
				dialog.dismiss();
				askAI(inputTxt, et_inputAction.getText().toString().trim());
			}
		});
	}

	/**
	 * Needs a Firebase user. If there is none but the app has a logged-in user, it signs in first
	 * and continues with the balance check from there; with neither, it only shows the login
	 * message.
	 */
	private void askAI(String input, String inputAction) {
		if(FirebaseAuth.getInstance().getCurrentUser() == null) {
			if(ObsaVan.getInstance().getLoggedInUser() != null)
				signInFirebase(input, inputAction);
			else {
				Utilities.showMessageDialog(getMainActivity(), R.string.info, R.string.txt_login);
				return;
			}
		}
		else {
			checkCoinsBalance(input, inputAction);
		}
	}

	/**
	 * isCheckingCoinsCalled stops a second balance request while one is pending. It is reset in
	 * the success handler, when the fragment is still active, and in the error handler.
	 */
	private void checkCoinsBalance(final String input, String inputAction) {
		if(detailFragmentModel != null &&  detailFragmentModel.getDetailDataModel().isCheckingCoinsCalled()) return;
		if(detailFragmentModel != null) detailFragmentModel.getDetailDataModel().setCheckingCoinsCalled(true);
		// The engine is created before the channel is used; the balance comes back as a string in
		// the success callback.
		ObsaVan.getInstance().createFlutterEngine();
		ObsaVan.getInstance().getChannel().invokeMethod("GET_COINS_BALANCE", "", new MethodChannel.Result() {
			@Override
			public void success(@Nullable Object o) {
				if(Utilities.isFragmentActive(DetailFragment.this)) {
					String result = (String) o;
					// Only a numeric reply starts the request; any other reply leaves the response
					// dialog unshown.
					if (NumberUtils.isCreatable(result)) {
						sendAIRequest(input, Integer.parseInt(result), inputAction);
					}
					if(detailFragmentModel != null)
						detailFragmentModel.getDetailDataModel().setCheckingCoinsCalled(false);
				}
			}
			@Override
			public void error(@NonNull String s, @Nullable String s1, @Nullable Object o) {
				if(detailFragmentModel != null)
					detailFragmentModel.getDetailDataModel().setCheckingCoinsCalled(false);
			}

			@Override
			public void notImplemented() {

			}
		});
	}

	/**
	 * Opens the response dialog showing the balance. At 0 or below it becomes a purchase prompt
	 * and sends nothing. Otherwise it forces a fresh Firebase ID token and hands it on to
	 * callAIChatAPI, closing the dialog if the token cannot be obtained.
	 */
	private void sendAIRequest(String input, int tokens, String inputAction) {
		MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).customView(R.layout.dialog_ai_chat_response, true)
				.autoDismiss(false)
				.cancelable(false)
				.build();

		dialog.show();

		View parentView = dialog.getCustomView();

		TextView tv_tokens = parentView.findViewById(R.id.tv_tokens);
		tv_tokens.setText(String.valueOf(tokens));

		// A zero or negative balance: Replace is hidden and Insert turns into a purchase button
		// that opens the purchase page in AI conversations.
		if(tokens <= 0) {
			TextView response = parentView.findViewById(R.id.tv_response);
			CircularProgressIndicator progressWheel = parentView.findViewById(R.id.progress_wheel);
			Button close = parentView.findViewById(R.id.close);
			Button replace = parentView.findViewById(R.id.replace);
			Button insert = parentView.findViewById(R.id.insert);

			response.setText(R.string.coins_zero_purchase);
			progressWheel.setVisibility(View.GONE);
			replace.setVisibility(View.GONE);
			insert.setText(R.string.purchase);
            close.setOnClickListener(view -> dialog.dismiss());
            insert.setEnabled(true);
			close.setEnabled(true);
			insert.setOnClickListener(view -> {
				dialog.dismiss();
				getMainActivity().openAIConversations("/purchase");
			});

			return;
		}

		// getIdToken(true) forces a token refresh instead of using a cached token.
		FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						if(Utilities.isFragmentActive(DetailFragment.this) && task.getResult() != null) {
							callAIChatAPI(input, dialog, task.getResult().getToken(), tokens, inputAction);
						} else {
							Utilities.dismissDialog(dialog);
						}
					} else {
                        if (task.getException() != null) {
                            Utilities.handleException(task.getException());
                        }
                        Utilities.dismissDialog(dialog);
					}
				});
	}

	/**
	 * The ID token arrives in the parameter named systemMessage and is sent as the second argument
	 * of getAIResponse. The response is a stream split into chat events on the computation
	 * scheduler, and each event is handled on the main thread.
	 */
	private void callAIChatAPI(String userInput, MaterialDialog dialog, String systemMessage, int coinsBalance, String inputTextAction) {
		CMNApi cmnApi = RetrofitClient.getInstance().getCMNApi();
		AIChatMessage aiChatMessage = new AIChatMessage();
		aiChatMessage.setRole("user");
		// The optional action text is appended after a "\n\r" break, so the prompt "fix this" with
		// the action "shorter" is sent as one message.
		if(StringUtils.isNotEmpty(StringUtils.trim(inputTextAction))) {
			aiChatMessage.setContent(userInput + "\n\r" + inputTextAction);
		}
		else {
			aiChatMessage.setContent(userInput);
		}
		List<AIChatMessage> aiChatMessageArrayList = new ArrayList<>();
		aiChatMessageArrayList.add(aiChatMessage);

		View dialogContent = dialog.getCustomView();
		TextView tvResponse = dialogContent.findViewById(R.id.tv_response);
		ScrollView scrollView = dialogContent.findViewById(R.id.scrollView);
		CircularProgressIndicator progressWheel = dialogContent.findViewById(R.id.progress_wheel);
		Button close = dialogContent.findViewById(R.id.close);
		Button replace = dialogContent.findViewById(R.id.replace);
		Button insert = dialogContent.findViewById(R.id.insert);
		TextView tvTokens = dialogContent.findViewById(R.id.tv_tokens);
		close.setOnClickListener(view -> dialog.dismiss());
		// Collects each streamed piece so that the completion handler can join them into the final
		// answer.
		List<AIChatMessage> chunks = new ArrayList<>();
		cmnApi.getAIResponse("https://ai.service.example/api/multi/send/stream", systemMessage, aiChatMessageArrayList)
				.flatMap(responseBody -> Utilities.chatStreamEvents(responseBody.source()))
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(aiChatMessageResponse -> {
					if(Utilities.isTestUser() && "Message " + aiChatMessageResponse != null) {
						(aiChatMessageResponse).getContent();
					}
					if(aiChatMessageResponse != null && Utilities.isFragmentActive(this)) {
						if(Utilities.isTestUser()) {
							String logMessage = "Message " + (aiChatMessageResponse).getContent();
						}
						// The spinner hides when the first piece arrives; later pieces find it
						// already gone.
						if(progressWheel.getVisibility() == View.VISIBLE) {
							progressWheel.setVisibility(View.GONE);
						}
						chunks.add((aiChatMessageResponse));
						// Appends each piece to what is already shown and scrolls the view to the
						// bottom after layout.
						tvResponse.setText(String.format("%s%s", tvResponse.getText(), (aiChatMessageResponse).getContent()));
						scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
					}
				}, error -> {
					// Any error closes the dialog. An HTTP 400 whose body parses to msg
					// "context_length_exceeded" also gets its own explanation.
					Utilities.handleException(error);
					if (Utilities.isFragmentActive(this)) {
						dialog.dismiss();
						logEvent("API_CHAT_FAILURE", new Bundle());
						if (error instanceof HttpException) {
							HttpException he = (HttpException) error;
							if (he.code() == 400 && he.response() != null && he.response().errorBody() != null) {
								Type type = new TypeToken<ErrorResponse>() {
								}.getType();
								ErrorResponse errorResponse = RetrofitClient.gson.fromJson(he.response().errorBody().charStream(), type);
								if (errorResponse != null && StringUtils.equals(errorResponse.getMsg(), "context_length_exceeded")) {
									Utilities.showMessageDialog(getMainActivity(), R.string.error, R.string.context_length_exceeded_ai_assist);
								}
							}
						}
					}
				}, () -> {
					if (Utilities.isFragmentActive(this)) {
						// Worked example: pieces "Hi" and "\nthere" join into "Hi\nthere", which
						// becomes "Hi<br />there", so line breaks survive when the answer is
						// inserted as HTML.
						String finalText = chunks.stream().map(AIChatMessage::getContent).reduce("", (x, y) -> x + y).replaceAll("(\r\n|\n)", "<br />");
						if(Utilities.isTestUser()) {
							String logMessage = "Final Message " + finalText;
						}
						// The charge is two coins per streamed piece: 5 pieces deduct 10, and a
						// shown balance of 40 becomes 30.
						int consumedTokens = chunks.size() * 2;
						ObsaVan.getInstance().createFlutterEngine();
						// The deduction is sent through the channel as a negative number.
						ObsaVan.getInstance().getChannel().invokeMethod("DEDUCT_COINS", -(consumedTokens));
						close.setEnabled(true);
						insert.setEnabled(true);
						replace.setEnabled(true);
						tvTokens.setText(String.valueOf(coinsBalance - consumedTokens));
						logEvent("API_CHAT_SUCCESS", new Bundle());
						// Insert adds a line break before the answer and passes false as
						// insertText's second argument; Replace passes the answer alone with true.
						// Both buttons become enabled only when the stream completes.
						insert.setOnClickListener(view -> {
							dialog.dismiss();
							insertText("<br/>" + finalText, false);
						});
						replace.setOnClickListener(view -> {
							dialog.dismiss();
							insertText(finalText, true);
						});
					}
				});

	}

	/**
	 * Exchanges the logged-in user's email for a custom token, signs in to Firebase with it, and
	 * then runs the balance check. An error from the token call hides the progress overlay.
	 */
	private void signInFirebase(String text, String inputTextAction) {
		CMNApi cmnApi = RetrofitClient.getInstance().getCMNApi();
		cmnApi.getToken(ObsaVan.getInstance().getLoggedInUser().getEmail()).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(tokenResponse -> {
					if(tokenResponse != null) {
						FirebaseAuth.getInstance().signInWithCustomToken(tokenResponse.getData()).addOnCompleteListener(task -> {
							if (task.isSuccessful()) {
								if (Utilities.isFragmentActive(this)) {
									if (task.getResult() != null && task.getResult().getUser() != null) {
										checkCoinsBalance(text, inputTextAction);
									}
								}
							} else {
								if (task.getException() != null) {
									Utilities.handleException(task.getException());
								}
							}
						});
					}
				}, error -> {
					Utilities.handleException(error);
					if (Utilities.isFragmentActive(this)) {
						hideProgressBar();
					}
				});
	}



	/**
	 * Maps a download target path to a grid position (the parameter named totalModifier); the
	 * AttachmentDownloadedEvent handler uses it to redraw that cell.
	 */
	public void addAttachmentDownloading(String attachmentId, int totalModifier) {
		detailFragmentModel.getDetailDataModel().getDownloadingAttachmentsMap().put(attachmentId, totalModifier);
	}

	/**
	 * Activity result launchers are registered here, before the fragment starts, as the Activity
	 * Result API requires.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Scoped to this fragment, so the model survives view rebuilds and configuration changes.
		detailFragmentModel = new ViewModelProvider(this).get(DetailFragmentModel.class);
		launcher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(),
				uri -> {
					if (uri != null) {
						// Taking persistable permission keeps read and write access to the chosen
						// folder after the app restarts.
						getActivity().getContentResolver().takePersistableUriPermission(uri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						String path = uri.toString();
						if (!TextUtils.isEmpty(path)) {
							detailFragmentModel.getDetailDataModel().setWriteFilePath(path);
							// Continues the export that asked for the folder, using the export
							// type stored before the picker opened.
							choosePath(detailFragmentModel.getDetailDataModel().getExportType());
						}
					}
				});
		launcherImage = this.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
				uri -> {
					if (uri != null) {
						insertImageAndUpload(uri);
						Bundle params = new Bundle();
						params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "IMAGE_IN_CONTENT");
						logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
					}

				});
		// Gets multiple contents; a null list, for example after cancelling, adds nothing.
		filesIntentLauncher = this.registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
			if (uris != null) {
				onActivityResultManageReceivedFiles(uris);
			}
		});
		// Peek height and orientation are read once here; restoreLayouts and
		// onConfigurationChanged use them later.
		footerPeekHeight = getResources().getDimensionPixelSize(R.dimen.peek_height_detail_footer);
		lastOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregister in onStop.
		EventBus.getDefault().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onEvent(CategoriesUpdatedEvent ev) {
		// Reloads the note's category by id. If it no longer exists, the label resets and the
		// working note loses its category.
		if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
			if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null && detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory() != null) {
				BaseCategory category = DbHelper.getInstance().getCategory(detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory().getId());
				if (category != null) {
					tv_category.setText(category.getName());
				} else {
					tv_category.setText(R.string.category);
					detailFragmentModel.getDetailDataModel().getNoteTmp().setCategory(null);
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onEvent(LinkClickedEvent ev) {
		// Editor link taps arrive as this event and go through onLinkTapped.
		if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
			if (ev != null && ev.getUrl() != null) {
				onLinkTapped(ev.getUrl());
			}
		}
	}

	/**
	 * Loads a revision into the checklist or the editor view only. noteTmp picks it up when the
	 * next save reads the view back, and restoreRevisionId travels with that save. Without the
	 * REVISIONS feature only a dialog is shown.
	 */
	private void restoreRevision(Note note) {
		if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null && note != null) {
			if (!FeaturesHelper.isFeatureAvailable(FeaturesHelper.Features.REVISIONS)) {
				FeaturesHelper.showFeatureNotAvailableDialog(getActivity());
				return;
			}
			restoreRevisionId = note.get_id();
			boolean tmpChecklist = detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist();
			if (tmpChecklist) {
				initCheckListView(note.getContent(), true);
			} else {
				if (aztec != null) {
					aztec.getVisualEditor().fromHtml(note.getContent(), true);
				}
			}
		}
	}

	/**
	 * Lists the revisions by creation date in a single-choice dialog. The choice callback returns
	 * false, so picking an item does not act; Restore applies the selected index if it is in
	 * range.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onEvent(RevisionsLoadedEvent ev) {
		if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
			hideProgressBar();
			List<Note> revisions = ev.revisions;
			if (revisions != null && !revisions.isEmpty()) {
				List<String> revisionsTitles = new ArrayList<>(revisions.size());
				for (Note rev : revisions) {
					revisionsTitles.add(DateHelper.getFormattedDate(rev.getCreation(), false));
				}
				MaterialDialog.Builder builder = new MaterialDialog.Builder(getMainActivity());
				builder.title(R.string.revisions)
						.items(revisionsTitles)
						.positiveText(R.string.restore)
						.negativeText(R.string.dialog_close)
						.itemsCallbackSingleChoice(-1, (dialog, view, i, charSequence) -> false)
						.onPositive((dialog, which) -> {
							int position = dialog.getSelectedIndex();
							if (position > -1 && revisions.size() > position) {
								restoreRevision(revisions.get(position));
							}
						}).onNegative((dialog, which) -> dialog.dismiss());
				MaterialDialog mDialog = builder.build();
				mDialog.show();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
		// Errors while stopping the geocoder are ignored.
		try {
			GeocodeHelper.stop();
		} catch (Exception e) {
			//Do Nothing
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		activityPausing = false;
		// Only for a saved note that is not in edit mode is the keyboard hidden, 200 ms later.
		if (!detailFragmentModel.getDetailDataModel().isInEditMode() && detailFragmentModel.getDetailDataModel().getNote() != null && detailFragmentModel.getDetailDataModel().getNote().get_id() != null) {
			try {
				final Handler h = new Handler();
				h.postDelayed(() -> KeyboardUtils.hideKeyboard(content), 200);
			} catch (Exception ex) {
				Utilities.handleException(ex);
			}
		}
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ButterKnife binds only views present in this layout; views inside stubs stay null until
		// the init methods inflate them and look them up from root.
		View v = inflater.inflate(R.layout.fragment_detail, container, false);
		ButterKnife.bind(this, v);
		if (root != null) {
			root.addOnAttachStateChangeListener(onAttachStateChangeListener);
		}
		if (getMainActivity() != null) {
			getMainActivity().hideAd();
		}
		Utilities.log("In Detail Create View");
		return v;
	}

	private MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	@Override
	public void onViewCreated(final View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// A view made again from the back stack counts and previews its text anew
		oldHtmlCount = 0;
		// The view is built only when the UI state reports loaded. Because observers get the
		// current value, initViews runs after loadRequiredData and again on each recreated view.
		detailFragmentModel.getUiState().observe(getViewLifecycleOwner(), stateListDataModel -> {
			if (stateListDataModel.isLoaded()) {
				initViews();
			}
		});

		NavController navController = NavHostFragment.findNavController(this);
		if (navController.getCurrentBackStackEntry() != null) {
			// The sketch screen returns its image through the saved state handle. The key is
			// removed after use, so the image is not inserted twice when the value is observed
			// again.
			navController.getCurrentBackStackEntry().getSavedStateHandle()
					.getLiveData("sketchUri")
					.observe(getViewLifecycleOwner(), uri -> {
						insertSketch((Uri) uri);
						if (navController.getCurrentBackStackEntry() != null) {
							navController.getCurrentBackStackEntry().getSavedStateHandle().remove("sketchUri");
						}
					});
		}
		// Created before initialize, because initViewContent and toggleChecklist2 take their
		// listeners from it.
		fragmentEditorListener = new DetailFragmentEditorListener(this);
		initialize();
		if(!Utilities.isAIAssistIntroShown()) {
			showAIAssistIntro();
		}
		if (Utilities.isFragmentActive(this)) {
			getMainActivity().hideAd();
		}
	}


	/**
	 * init builds the bottom sheet and starts the data load; the options menu comes from
	 * onCreateOptionsMenu once setHasOptionsMenu is on.
	 */
	private void initialize() {
		init();
		setHasOptionsMenu(true);
		setRetainInstance(false);
	}


	/**
	 * Without a working note there is nothing to attach the sketch to, so the screen closes.
	 */
	private void insertSketch(Uri uri) {
		if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null) {
			goHome(); //redirect to home
			return;
		}
		if (uri != null) {
			Attachment attachment = new Attachment(uri, "image/png");
			addAttachment(attachment);
			// An edited sketch is added as a new PNG and then the old attachment is removed, so
			// the new drawing takes the old one's place.
			if (sketchEdited != null) {
				detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList().remove(sketchEdited);
				sketchEdited = null;
			}
			updateAttachmentAdapter();
		}
	}

	private void startFilesIntent() {
		FragmentActivity activity = getActivity();
		if (!isAdded() || activity == null) {
			return;
		}
		filesIntentLauncher.launch("*/*");
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Current title and content are copied into noteTmp, which lives in the view model, so
		// typing survives recreation.
		if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
			detailFragmentModel.getDetailDataModel().getNoteTmp().setTitle(getNoteTitle());
			detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(getNoteContent());
		}
		Utilities.log("On Save instance detail fragment");
		super.onSaveInstanceState(outState);

	}


	@Override
	public void onPause() {
		super.onPause();
		Utilities.log("Pausing Detail Fragment");
		activityPausing = true;
		// Saves automatically unless a leaving action already set goBack; the false argument means
		// no toast and saveWithoutExitting false, so SaveNoteTask does the work.
		if (!goBack) {
			saveThisNote(onNoteSavedListener, false);
		}

		// A recording left running is released here without asking whether to keep it.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (toggleChecklistView != null) {
			KeyboardUtils.hideKeyboard(toggleChecklistView);

			if (content != null) {
				content.clearFocus();
			}
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The orientation last seen is compared with the incoming one, so only a real orientation
		// change sets the flag.
		if (lastOrientation != newConfig.orientation) {
			detailFragmentModel.getDetailDataModel().setOrientationChanged(true);
		}
		lastOrientation = newConfig.orientation;
	}

	private void init() {
		// Always passes true.
		init(true);
	}

	private void init(boolean navigation) {
		// Each call wires the expand arrow to the sheet state.
		sheetBehavior = BottomSheetBehavior.from(mBottomSheetLayout);
		sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {

				if (iv_expand_footer != null) {
					if (newState == BottomSheetBehavior.STATE_EXPANDED) {
						iv_expand_footer.setRotation(270);
					} else {
						iv_expand_footer.setRotation(90);
					}
				}
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
			}
		});

		// Loading is requested only once; when it finishes, the UI state observer in onViewCreated
		// builds the views.
		if(detailFragmentModel != null && !detailFragmentModel.getDetailDataModel().isLoaded()) {
			detailFragmentModel.loadRequiredData(getArguments(), getActivity().getIntent());
		}
	}



	public void askForPassword() {
		if (detailFragmentModel.getDetailDataModel().getNote() != null) {
			// -1 means no extra message. The notebook message appears when the lock comes from the
			// notebook rather than from the note itself.
			int resIdMsg = -1;
			if (Utilities.isNoteOrNotebookLocked(detailFragmentModel.getDetailDataModel().getNote(), getMainActivity()) && !detailFragmentModel.getDetailDataModel().getNote().isLocked()) {
				resIdMsg = R.string.notebook_locked_info;
			}
			PasswordHelper.requestPassword(getMainActivity(), R.string.enter_password_unlock, resIdMsg, this::passwordConfirmed);
		} else {
			// With no note, the password step is skipped and counted as confirmed.
			passwordConfirmed(true);
		}
	}


	private void checkNoteLock(Note note) {
		// When the settings_password_access preference is on, the lock is bypassed and the note is
		// marked as checked.
		boolean passwordAccess = ObsaVan.getSharedPreferences().getBoolean("settings_password_access", false);
		if (!passwordAccess) {
			askForPassword();
		} else {
			note.setPasswordChecked(true);
			setUIData();
		}
	}


	public void passwordConfirmed(boolean confirmed) {
		if (confirmed) {
			detailFragmentModel.getDetailDataModel().getNoteTmp().setPasswordChecked(true);
			setUIData();
		} else {
			detailFragmentModel.getDetailDataModel().getNoteTmp().setPasswordChecked(false);
			goBack = true; //Otherwise it tries to save it again
			goHome();
		}
	}

    /**
     * Reads the activity's intent. Widget actions rewrite the arguments' actionType (4 photo, 7
     * checklist, 2 audio, matching setUIData's table), shared text and streams fill a working note
     * and queue its attachments, and launcher or widget starts ask for the keyboard. The action is
     * cleared at the end, so the same intent is handled only once.
     */
    private void handleIntents() {
        try {
            // Checking and eventually manage the incoming shared content from other apps
            Intent intent = getMainActivity().getIntent();

            // Checking application's widgets
            if (IntentChecker.checkAction(intent,
                    "action_widget", "action_widget_take_photo",
                    "action_widget_take_audio", "action_widget_take_checklist")) {
                if (IntentChecker.checkAction(intent, "action_widget_take_photo")) {
                    // Arguments are rebuilt with the new actionType, keeping note key, position
                    // and category; setUIData reads it right after this method returns.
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

                // The content came from another app, so after saving, goHome finishes the activity
                // instead of returning to the list.
                detailFragmentModel.getDetailDataModel().setAfterSavedReturnsToList(false);

                if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null) {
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
                        // Only a single send whose entire text is a web URL starting with "http"
                        // offers the clip dialog; any other text becomes the note content
                        // directly.
                        if (Utilities.useWebClipper() && Patterns.WEB_URL.matcher(content).matches()
                                && content.startsWith("http") && IntentChecker.checkAction(intent, Intent.ACTION_SEND)) {
                            // Positive loads the URL itself into the editor. Negative fetches and
                            // cleans the page when online, and offline falls back to the URL text.
                            // Close leaves the content as it is.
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
                                    Utilities.showMessageDialog(getMainActivity(),
                                            R.string.info,
                                            R.string.device_offline);
                                    if (aztec != null) {
                                        aztec.getVisualEditor()
                                             .fromHtml(content, true);
                                    }
                                }
                            }).build().show();
                            // Cleared right away, so a later pass over the same intent skips this
                            // branch.
                            intent.setAction(null);
                        } else {
                            detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(content);
                        }
                    } catch (Exception e) {
                        detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(content);
                        Utilities.handleException(e);
                    }
                }

                // Without a stream extra there is nothing to attach; the action is cleared here
                // because the return skips the clearing at the end.
                if (!intent.hasExtra(Intent.EXTRA_STREAM)) {
                    intent.setAction(null);
                    return;
                }

                // A single stream is one Uri; multiple streams arrive as a list, which is handled
                // in the else branch.
                if (intent.getExtras().get(Intent.EXTRA_STREAM) instanceof Uri) {
                    // Get the uri of the attachment
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    // Attachments shared by Gmail auto-send are skipped
                    if (!"com.google.android.gm.action.AUTO_SEND".equals(intent.getAction())) {
                        // Get the name of the attachment
                        String wholePath = FileHelper.getNameFromUri(getMainActivity(), uri);
                        // A name that cannot be resolved becomes the empty string.
                        String name = (wholePath==null) ? "" : wholePath;

                        // Add the new attachment to the note
                        final long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                        final Attachment attachment = new Attachment();
                        attachment.setId(currentTimeMillis);
                        attachment.setLoading(true);

                        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        R.string.permission_external_storage, snackBarPlaceholder, () -> {
                                            final String noteId = (detailFragmentModel.getDetailDataModel().getNoteTmp()
                                                    != null) ? detailFragmentModel.getDetailDataModel().getNoteTmp().get_id() : null;
                                            final AttachmentTask task = new AttachmentTask(this,
                                                    uri, currentTimeMillis, name, onAttachingFileListener,
                                                    noteId);
                                            task.start();

                                            // Addition of the attachment to the new note
                                            addAttachment(attachment);
                                        });
                    }

                } else {
                    // Each URI gets its own placeholder and AttachmentTask, started once storage
                    // permission is granted; a failure reports a general error.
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
                // setUIData and the editor read this flag to open the keyboard when the note is
                // started from the launcher, a widget or a shortcut.
                detailFragmentModel.getDetailDataModel().setShowKeyboard(true);
            }

            // Clear intent action
            intent.setAction(null);

        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Downloads the page on the io scheduler with a 15000 ms timeout, following redirects. It
     * strips the head, navigation, header, footer and unwanted tags, cleans the rest to the
     * editor's allowed tags, and puts a link to the URL first. Any failure yields an empty string,
     * which leaves the editor unchanged.
     */
    private void fetchUrlContent(String content) {
        showProgressBar(R.string.please_wait);
        final Activity activity = getActivity();
        Observable.fromCallable(() -> {
            try {
                if (!TextUtils.isEmpty(content)) {
                    Document document = Jsoup.connect(content).timeout(15000).
                            userAgent("Mozilla").followRedirects(true).get();
                    if (document != null) {
                        if (document.head() != null) document.head().remove();
                        CleaningUtils.cleanNavAndHeaderFooter(document);
                        CleaningUtils.cleanUnwantedTags(document);
                        String html = document.html();
                        if (!TextUtils.isEmpty(html)) {
                            // For a URL u the result is "<a href='u'>u</a>\n" followed by the
                            // cleaned page HTML.
                            html = "<a href='" + content + "'>" + content + "</a>\n" +
                                    Jsoup.clean(html, CleaningUtils.getAztecWhitelistTags());
                            return html;
                        }
                    }
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return "";
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe((html) -> {
              // Check if user is still into the fragment before
              // carrying on with any operation
              if (!Utilities.isFragmentActive(this)) {
                  // If the fragment is gone by then, only the window's touch block set by
                  // showProgressBar is lifted.
                  clearTouchBlock(activity);
                  return;
              }

              hideProgressBar();

              if (!TextUtils.isEmpty(html) && aztec != null && aztec.getVisualEditor() != null) {
                  aztec.getVisualEditor().fromHtml(html, true);
              }
          });
    }

    /**
     * Stamps the current time as lastAccessed on the working note and writes it to the database on
     * the background scheduler; failures are only reported.
     */
    private void updateNoteAccessed() {
        try {
            if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLastAccessed(Calendar.getInstance().getTimeInMillis());
                final Note noteTmp = detailFragmentModel.getDetailDataModel().getNoteTmp();
                Observable.fromCallable(() -> {
                    try {
                        DbHelper.getInstance().updateNoteLastAccessed(noteTmp, false);
                    } catch (Exception e) {
                        Utilities.handleException(e);
                    }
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

        // noteOriginal must have been loaded by the model; without it the user is told the note
        // was not found and the screen closes.
        if (detailFragmentModel.getDetailDataModel().getNoteOriginal() == null) {
            FirebaseCrashlytics.getInstance().log("Found Note null in init note key ");
            showMessage(R.string.note_not_found);
            goHome();
            return;
        }

        // note and noteTmp are created as copies only when absent, so a working copy kept in the
        // view model across a view rebuild keeps its edits.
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

    /**
     * Order matters: initViewContent creates content, aztec or the checklist view before
     * initViewFooter calls editContent and before initColors passes them to changeColors, and
     * initViewAttachments drains queued attachments before the links section and reminder are
     * built.
     */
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
            // The action is taken once: actionType is read and then removed from the arguments
            // bundle. It applies only to a new note, one whose _id is still null.
            Bundle arguments = getArguments();
            DetailFragmentArgs detailFragmentArgs = DetailFragmentArgs.fromBundle(arguments);
            int actionType = -1;
            if (detailFragmentArgs != null) {
                actionType = detailFragmentArgs.getActionType();
            }
            if (arguments != null) {
                arguments.remove("actionType");
            }
            // Each branch repeats the new-note test; for example actionType 3 on a note that
            // already has an id opens nothing.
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
                // A reminder action also changes the title hint before the reminder picker opens.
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
            // The navigation drawer stays closed while a note is open.
            getMainActivity().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void initColors() {
        int defaultBgColor = ContextCompat.getColor(getActivity(), R.color.white);
        int defaultTextColor = ContextCompat.getColor(getActivity(), R.color.black);
        // A stored colour of 0 means no colour was chosen, so white is used for the background and
        // black for both texts.
        int bgColor = detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedBgColor() != 0 ?
                detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedBgColor() : defaultBgColor;
        int textColor = detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextColor() != 0 ?
                detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextColor() : defaultTextColor;
        int textColorContent = detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextContentColor() != 0 ?
                detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextContentColor() : defaultTextColor;
        changeColors(bgColor, textColor, textColorContent);
    }

    private void setCreationDate() {
        // The picker mode follows settings_simple_calendar, 1 when on and 0 when off. Request code
        // 990 makes onDateTimePicked change the creation date; the picker starts at the note's
        // creation time, or now.
        int simpleCalendar = ObsaVan.getSharedPreferences().getBoolean("settings_simple_calendar", true) ? 1 : 0;
        Long creation = detailFragmentModel.getDetailDataModel().getNoteTmp().getCreation();
        (new DateTimePickers(getMainActivity(), (year, month, day, hour, minute, second) -> {
            // Check if user is still into the fragment before
            // carrying on with any operation
            if (!Utilities.isFragmentActive(this)) {
                return;
            }
            onDateTimePicked(year, month, day, hour, minute, second);
        }, simpleCalendar, 990)).pick(creation != null ? creation : Calendar.getInstance().getTimeInMillis());
    }

    private void updateCreationView() {
        String creation = DateHelper.getFormattedDate(detailFragmentModel.getDetailDataModel().getNoteTmp().getCreation(),
                ObsaVan.getSharedPreferences().getBoolean("settings_prettified_dates", false));
        // The label is built as the creation string, a space and the formatted date.
        creationTextView.setText(new StringBuilder().append(getString(R.string.creation)).append(" ").append((creation.length() > 0 ? creation : "")).toString());
        if (creationTextView.getText().length() == 0) creationTextView.setVisibility(View.GONE);
    }

    /**
     * An empty last-modification label marks a note that has never been saved: the group row and
     * edit button are hidden and the editor opens with the keyboard. A saved non-checklist note
     * opens without the keyboard, unless read-only mode is on; then the title is disabled and the
     * soft keyboard suppressed until the edit button is pressed.
     */
    private void initViewFooter() {
        // Set note creation label
        updateCreationView();

        creationTextView.setOnClickListener(view -> setCreationDate());

        // Set note last modification label
        String modification = DateHelper.getFormattedDate(detailFragmentModel.getDetailDataModel().getNoteTmp().getLastModification(),
                ObsaVan.getSharedPreferences().getBoolean("settings_prettified_dates", false));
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
            // Toggles the footer: any state other than expanded expands it, and expanded collapses
            // it.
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

    /**
     * Stores the next position for the list to open and then saves and leaves through navigateUp.
     */
    private void navigateToNextNote() {
        int position = detailFragmentModel.getDetailDataModel().getNotePosition() + 1;
        if (position > -1) {
            ObsaVan.getInstance().setSwipeNotePosition(position);
        }
        navigateUp();
    }

    private void navigateToPrevNote() {
        // At position 0 this gives -1, so no swipe position is stored and the screen only saves
        // and closes.
        int position = detailFragmentModel.getDetailDataModel().getNotePosition() - 1;
        if (position > -1) {
            ObsaVan.getInstance().setSwipeNotePosition(position);
        }
        navigateUp();
    }

    private void editContent(boolean withKeyboard) {
        // The soft keyboard is allowed again only when the editor exists; the title is enabled and
        // the model marked as editing either way.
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
     * Asks for notification permission first. With background location already granted, the
     * location reminder screen opens. From Android 11 on the settings screen is opened instead;
     * earlier versions request the given permission and open the screen only if background
     * location follows.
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

  /**
   * The existing point is passed only when both coordinates are nonzero, and the radius only when
   * it is nonzero; the result arrives in onActivityResult with request code 33367.
   */
  private void startLocationBasedReminderActivity() {
    Intent intent = new Intent(getActivity(), NewLocationBasedReminderActivity.class);
    if (detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLatitude() != 0 && detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLongitude() != 0) {
      intent.putExtra(NewLocationBasedReminderActivity.EXTRA_LAT_LNG, new LatLng(detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLatitude(), detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderLongitude()));
    }
    if (detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderRadius() != 0) {
      intent.putExtra(NewLocationBasedReminderActivity.LOCATION_RADIUS, detailFragmentModel.getDetailDataModel().getNoteTmp().getLocationReminderRadius());
    }
    startActivityForResult(intent, 33367);
  }

  /**
   * From Android 10 on, missing background location first shows the explanation dialog, whose
   * grant button restarts the chain with the coarse permission.
   */
  private void setReminderLocationBased() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionsHelper.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
      showBackgroundLocationBasedReminderInfo();
    } else {
      proceedReminderLocationBased(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_coarse_location);
    }
  }

  /**
   * Used before saving a note with an unfired location reminder; without background location it
   * offers to grant access or to remove the reminder.
   */
  private void confirmReminderLocationBasedAccess(boolean showMessage) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionsHelper.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
      confirmBackgroundLocationBasedReminderInfo(showMessage);
    } else {
      saveNoteAfterGettingReminderAccess(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_coarse_location, showMessage);
    }
  }

  private void setReminderTimeBased() {
    // Notification permission comes first, because the picker only makes sense if the reminder can
    // notify.
    PermissionsHelper.requestPermission(this, ObsaVan.getCurrentActivityContext(getActivity()), Manifest.permission.POST_NOTIFICATIONS, R.string.alarm_notification_settings, snackBarPlaceholder, () -> openReminderPicker());
  }

  private void openReminderPicker() {
    // Without permission to schedule alarms, the activity's dialog is shown instead of the picker.
    if (!ReminderHelper.canScheduleAlarm(getContext())) {
      getMainActivity().alarmPermissionMissingDialog(false);
      return;
    }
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
    }, applyJellyBeanFix ? 1 : 0, true);

    // The picker starts at DateUtils.getPresetReminder of the current alarm and with the current
    // recurrence rule; results come back through onReminderPicked and onRecurrenceReminderPicked.
    reminderPickers.pick(DateUtils.getPresetReminder(detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm()), detailFragmentModel.getDetailDataModel().getNoteTmp().getRecurrenceRule());
  }

  private void showLocationBasedReminderInfo() {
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

  /**
   * Remove reminder zeroes the location reminder's coordinates and fired time and then saves;
   * Grant access restarts the permission chain and saves afterwards. showMessage is handed on as
   * saveWithoutExitting.
   */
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

  /**
   * With no location reminder set, it goes straight to setting one. Otherwise a dialog shows the
   * time reminder, the location reminder and the point's coordinates, and resolves the address in
   * the background; each part has its own remove button.
   */
  private void showLocationBasedReminderOptions() {

    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
      return;
    }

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
      // Coordinates are shown in decimal degrees, latitude then longitude, joined by a comma.
      tvLatLng.setText(String.join(",", Location.convert(locationReminderLatitude, Location.FORMAT_DEGREES), Location.convert(locationReminderLongitude, Location.FORMAT_DEGREES)));
      Observable.fromCallable(() -> GeocodeHelper.getAddressFromCoordinates(ObsaVan.getAppContext(), locationReminderLatitude, locationReminderLongitude))
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(address -> {
                // The address arrives on the main thread and is shown only while the dialog is
                // still open.
                if (dialog != null && dialog.isShowing()) {
                  progressWheel.setVisibility(View.GONE);
                  tvAddress.setText(address);
                }
              });
      tvInfo.setOnClickListener(view1 -> showLocationBasedReminderInfo());
      ivRemoveReminder.setOnClickListener(view1 -> {
        showRemoveReminder();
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
        // The location text is wrapped in parentheses; with no stored address it shows whatever
        // the view already held.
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

  /**
   * Clears only the time alarm, setting it to 0, and resets the icon and label; the change is
   * stored on the next save.
   */
  private void showRemoveReminder() {
    new MaterialDialog.Builder(getMainActivity())
            .content(R.string.remove_reminder)
            .positiveText(R.string.ok)
            .negativeText(R.string.cancel)
            .onPositive((dialog, which) -> {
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
                // A null point takes the clearing branch of setLocationForReminder, which zeroes
                // the radius as well.
                setLocationForReminder(null, 0d);
              }
            })
            .build()
            .show();
  }

  private void initViewReminder() {
    reminder_layout.setOnClickListener(v -> setReminder());
    reminder_layout.setOnLongClickListener(v -> {
      showRemoveReminder();
      return true;
    });

    // initReminder returns an empty string when there is no alarm, and the default reminder text
    // is shown instead.
    String dateTime = initReminder(detailFragmentModel.getDetailDataModel().getNoteTmp());
    if (!StringUtils.isEmpty(dateTime)) {
      reminderIcon.setImageResource(R.drawable.ic_alarm_white);
      datetime.setText(dateTime);
    } else {
      datetime.setText(R.string.reminder_text);
    }
  }

  /**
   * The stored address is shown only when both coordinates are nonzero. A new note with
   * settings_auto_location asks for the current location. A long press clears the coordinates,
   * written as empty strings, and fades the label out.
   */
  private void initViewLocation() {
    if (isNoteLocationValid() && !TextUtils.isEmpty(detailFragmentModel.getDetailDataModel().getNoteTmp().getAddress())) {
      locationTextView.setText(detailFragmentModel.getDetailDataModel().getNoteTmp().getAddress());
      locationTextView.setVisibility(View.VISIBLE);
    }

    if (ObsaVan.getSharedPreferences().getBoolean("settings_auto_location", false)) {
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
    // Worked example: latitude 1.5 and longitude 2.0 give "geo:1.5,2.0?q=1.5,2.0"; if no app
    // handles it, a maps web URL with the same coordinates is opened instead.
    String uriString = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude;
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
    if (!IntentChecker.isAvailable(getMainActivity(), intent, null)) {
      String url = "http://maps.google.com/maps?q=" + latitude + "," + longitude;
      intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
    }
    startActivity(intent);
  }

  private void getLocation(final OnGeoUtilResultListener onGeoUtilResultListener) {

    // Asks for coarse location first and fine location second, and only then starts the location
    // lookup.
    PermissionsHelper.requestPermission(this, ObsaVan.getCurrentActivityContext(getActivity()), Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permission_coarse_location, snackBarPlaceholder, () -> PermissionsHelper.requestPermission(DetailFragment.this, ObsaVan.getCurrentActivityContext(getActivity()), Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_coarse_location, snackBarPlaceholder, () -> GeocodeHelper.getLocation(onGeoUtilResultListener)));
  }

  /**
   * Images and mp4 files open in the gallery together with every other such attachment, with the
   * tapped one preselected. AMR audio opens the player. Anything else goes to a viewer through a
   * FileProvider URI with read access granted.
   */
  private void showAttachment(Attachment attachment, View view) {
    try {
      Uri uri = attachment.getUri();
      if (uri == null) {
        return;
      }
      // Getting the list of available image for gallery
      if ("image/jpeg".equals(attachment.getMime_type()) || "image/png".equals(attachment.getMime_type()) || "video/mp4".equals(attachment.getMime_type())) {
        // Current edits are copied into noteTmp first, so the gallery title comes from the text as
        // typed.
        detailFragmentModel.getDetailDataModel().getNoteTmp().setTitle(getNoteTitle());
        detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(getNoteContent());
        String title = TextHelper.parseTitleAndContent(getMainActivity(), detailFragmentModel.getDetailDataModel().getNoteTmp(), false)[0].toString();

        ArrayList<Attachment> imagesList = new ArrayList<Attachment>();
        int clickedImage = 0;
        for (Attachment mAttachment : detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList()) {
          if ("image/jpeg".equals(mAttachment.getMime_type()) || "image/png".equals(mAttachment.getMime_type()) || "video/mp4".equals(mAttachment.getMime_type())) {
            imagesList.add(mAttachment);
            // Worked example: with attachments [pdf, img1, img2] and img2 tapped, imagesList is
            // [img1, img2] and clickedImage is 1.
            if (mAttachment.equals(attachment))
              clickedImage = imagesList.size() - 1;
          }
        }
        Intent gallery = new Intent(getMainActivity(), GalleryActivity.class);
        gallery.putExtra("gallery_title", title);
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
        if (IntentChecker.isAvailable(getMainActivity().getApplicationContext(), openFile, null)) {
          startActivity(openFile);
        } else {
          showMessage(R.string.feature_not_available_on_this_device, AlertMessageStyle.WARN);
        }
      }
    } catch (Exception e) {
      Utilities.handleException(e);
      Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.txt_capture_again);
    }
  }

  /**
   * Ignores null and still-loading items. A file that is absent locally but has a bucket key is
   * downloaded: to Downloads if the download control was tapped, otherwise to its cache path,
   * queued so the AttachmentDownloadedEvent handler opens it. The download control on a present
   * file copies it out, a running download shows a message, and anything else opens.
   */
  private void onItemClick(Attachment attachment, View view) {
    if (attachment == null || attachment.isLoading()) {
      return;
    }
    if (attachment.isFileDoesNotExists() && attachment.getBucketKey() != null) {
      if (!Utilities.isOnline(getContext())) {
        showMessage(R.string.device_offline, AlertMessageStyle.WARN);
      } else if (view != null && view.getId() == R.id.layout_download_attachment) {
        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> Utilities.downloadAttachmentToDownloads(Uri.parse(Utilities.getAttachmentDownloadUrl(attachment.getBucketKey())), ObsaVan.getCurrentActivityContext(getActivity()), attachment.getName()));
      } else {
        File attachmentDownloadedFile = attachment.getAttachmentDownloadedFile();
        // The queued entry maps the target path to the attachment, so the event handler can open
        // it when the file arrives.
        ObsaVan.getInstance().downloadAttachment(attachment.getBucketKey(), attachmentDownloadedFile.getAbsolutePath());
        detailFragmentModel.getDetailDataModel().getEnquedFilesMap().put(attachmentDownloadedFile.getAbsolutePath(), attachment);
        showMessage(R.string.downloading_file, AlertMessageStyle.INFO);
      }
    } else if (view != null && view.getId() == R.id.layout_download_attachment && attachment.getUri() != null) {
      // Remote http URIs are downloaded directly; local files are copied into public storage.
      if (attachment.getUri().toString().startsWith("http")) {
        Utilities.downloadAttachmentToDownloads(attachment.getUri(), ObsaVan.getCurrentActivityContext(getActivity()), attachment.getName());
      } else {
        // Copy the local file to public storage, falling back to downloading the synced copy
        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
          if (attachment != null && attachment.getUri() != null) {
            if (Utilities.isFragmentActive(this)) {
              String fileExtension = FileHelper.getFileExtension(attachment.getName());
              if (TextUtils.isEmpty(fileExtension)) {
                // ".png" is used when the name has no extension.
                fileExtension = ".png";
              }
              String finalFileExtension = fileExtension;
              Maybe.fromCallable(() -> StorageHelper.createExternalStoragePublicFile(ObsaVan.getAppContext(), attachment.getUri(), finalFileExtension)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                if (Utilities.isFragmentActive(this)) {
                  if (result != null) {
                    Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), getResources().getString(R.string.success) + " " + result.getAbsolutePath());
                  } else {
                    // If the copy fails and the attachment is synced with a bucket key, the stored
                    // remote copy is downloaded instead.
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

    // Items dialog management
    private void performAttachmentAction(final Attachment attachment, int position) {

        String[] resourceArray;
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
                        share.setType(StorageHelper.getMimeType(ObsaVan.getAppContext(), attachment.getUri()));
                        share.putExtra(Intent.EXTRA_STREAM, Utilities.getFileProviderUri(attachment.getUri(), getContext()));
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
                                printHelper = new PrintHelper(getMainActivity().getOriginalContext());

                                printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                                try {
                                    // Prints a thumbnail of the image scaled to fit the page.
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
                        // The MIME type is guessed from the file name's extension, falling back to
                        // the attachment's own type.
                        extension = MimeTypeMap.getFileExtensionFromUrl(attachment.getName());
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (type == null) {
                            type = attachment.getMime_type();
                        }
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        Uri fileProviderUri = Utilities.getFileProviderUri(attachment.getUri(), getContext());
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
                    new MaterialDialog.Builder(getMainActivity()).iconRes(R.mipmap.ic_launcher).title(R.string.delete_all_attachments)
                            .positiveText(R.string.confirm).negativeText(R.string.dialog_close)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .onPositive((dialog, which) -> removeAllAttachments()).build().show();
                    break;

                case "refresh":
                    // The downloaded copy is deleted and the grid redrawn.
                    attachment.deleteDownload();
                    updateAttachmentAdapter();
                    break;

                default:
                    break;
            }
        }
    }

    private void updateAttachmentAdapter() {
        try {
            if (mAttachmentAdapter != null) {
                // buildAttachmentList re-reads the list before notifyDataSetChanged; without an
                // adapter the whole section is built.
                mAttachmentAdapter.buildAttachmentList();
                mAttachmentAdapter.notifyDataSetChanged();
            } else initViewAttachments();
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Inflates the stub once, adds attachments queued before the note existed, then binds a
     * two-column vertical staggered grid over noteTmp's list.
     */
    private void initViewAttachments() {

        if (mGridView == null) {
            attachmentsBelow.inflate();
        }

        addAnyPendingAttachments();

        // Looked up again after the stub is inflated, because the bound reference may be null.
        mGridView = root.findViewById(R.id.gridview);
        layout_attachment_parent = root.findViewById(R.id.layout_attachment_parent);

        mAttachmentAdapter = new AttachmentAdapter(getMainActivity(),
                detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList(),
                onItemActionListener);

        mGridView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mGridView.setAdapter(mAttachmentAdapter);
    }

    // Adds the attachments queued while the note was not ready yet
    private void addAnyPendingAttachments() {
        try {
            if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null
                    && !detailFragmentModel.getDetailDataModel().getAttachmentsToAdd().isEmpty()) {
                for (Attachment attachment : detailFragmentModel.getDetailDataModel().getAttachmentsToAdd()) {
                    addAttachment(attachment);
                }
                // The queue is cleared after the loop so each attachment is added once; with
                // noteTmp present, addAttachment adds directly instead of queueing again.
                detailFragmentModel.getDetailDataModel().getAttachmentsToAdd().clear();
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void initViewLinksPreview() {
        // With previews off, only the counts are refreshed and no stub is inflated.
        if (Utilities.isLinksPreviewDisabled()) {
            refreshCountAndLinksPreview();
            return;
        }
        if (listviewLinks == null) {

            if (Utilities.isShowLinksPreviewOnTop())
                linksAbove.inflate();
            else linksBelow.inflate();
        }

        listviewLinks = root.findViewById(R.id.listviewLinks);
        // The spinner and parent view exist only after a links stub is inflated, so they are
        // looked up again from root.
        progress_wheel = root.findViewById(R.id.progress_wheel);

        layout_links_parent = root.findViewById(R.id.layout_links_parent);
        if (progress_wheel != null)
            progress_wheel.setVisibility(View.GONE);
    }

    // Refreshes the character and word count and, if enabled, the links preview
    private void refreshCountAndLinksPreview() {
        if (Utilities.isFragmentActive(this) && aztec != null) {
            updateAndRefreshLinksAndCount();
        }
    }

    /**
     * Reads the editor's plain text, and its HTML when previews are on, on the background
     * scheduler. Back on the main thread it recounts characters and words and crawls links, but
     * only if the text length changed since the last count.
     */
    private void updateAndRefreshLinksAndCount() {

        if (!Utilities.isFragmentActive(this) || aztec == null)
            return;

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
                    if (Utilities.isFragmentActive(DetailFragment.this)) {
                        String html = result.second;
                        // Despite the local's name, this is the plain text (result.second); the
                        // HTML is result.first.
                        int newCount = html.length();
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
                            // Gets null when previews are off; updateLinksPreview then returns at
                            // once.
                            updateLinksPreview(result.first);
                        }
                    }
                });
    }

    private void updateLinksPreview(String htmlContent) {
        // Returns without crawling when previews are off, the list is absent or there is no HTML.
        if (Utilities.isLinksPreviewDisabled() || listviewLinks == null || htmlContent == null)
            return;

        if (Utilities.isLinksPreviewDisabled()) {
            return;
        }

        // Shows the spinner and hides the list until onPos delivers previews.
        showProgressWheelLinkPreviews();

        TextCrawler textCrawler = TextCrawler.getInstance();
        // Results go to onPos only while the fragment is active.
        textCrawler.setCallBack(linkPreviews -> {
            if (Utilities.isFragmentActive(DetailFragment.this)) {
                DetailFragment.this.onPos(linkPreviews);
            }
        });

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
            // Fades the spinner out and the list in over the configured duration; visibility
            // changes at once.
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

    /**
     * Releases the editor, tag views, listeners and the crawler, then sets views and callbacks to
     * null. super.onDestroy runs in the finally block even if a step throws.
     */
    @Override
    public void onDestroy() {

        try {
            if (aztec != null)
                aztec.cleanUp();

            if (tagView != null) {
                tagView.destroy();
                tagView.setOnTagDeleteListener(null);
            }

            if (notesTagView != null) {
                notesTagView.destroy();
                notesTagView.setOnTagDeleteListener(null);
            }

            if (root != null) {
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

            // Stops any crawl, drops its callback and clears the crawler instance.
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

            // Listener removal errors are ignored, since the manager is discarded anyway.
            if (mChecklistManager != null) {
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
            super.onDestroy();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(NewIntentReceivedEvent event) {

        // A new intent is handled only once data is loaded, through checkIntentAndInitialize.
        if (Utilities.isFragmentActive(this) &&
                detailFragmentModel.getUiState() != null && detailFragmentModel.getUiState().getValue() != null &&
                detailFragmentModel.getUiState().getValue().isLoaded()) {

            checkIntentAndInitialize(getActivity().getIntent());
        }
    }

    /**
     * Inflates a tags stub once and looks the view up again from root. Tags show only when the
     * note has some and is not another user's group note.
     */
    private void initViewInfo() {

        if (notesTagView == null) {

            if (Utilities.isShowTagsAtBottom())
                tagsBelow.inflate();
            else tagsAbove.inflate();
        }
        notesTagView = root.findViewById(R.id.note_tags);
        if (detailFragmentModel.getDetailDataModel().getNoteTmp().getTags() != null &&
                !detailFragmentModel.getDetailDataModel().getNoteTmp().getTags().isEmpty() && !Utilities.isOtherUserGroupNote(detailFragmentModel.getDetailDataModel().getNoteTmp())) {
            // Init Tags creation
            notesTagView.addTags(TagsHelper.getTags(detailFragmentModel.getDetailDataModel().getNoteTmp().getTags(), getActivity()));

            // Deleting a chip removes the tag from noteTmp and from the view.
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

    private void initViewTitle() {




        // Fills the title from noteTmp, which may hold edits kept across a view rebuild.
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



        // Only new notes get focus and the keyboard.
        requestFocus(title);

    }

    /**
     * Choice 0 edits the category. Choice 1 switches the list to that category, sets goBack, and
     * saves and leaves.
     */
    private void onCategoryLongClick() {
        if (this.detailFragmentModel.getDetailDataModel().getNoteTmp() != null && this.detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory() != null) {
            String[] stringArray = getActivity().getResources().getStringArray(R.array.notebook_options);
            Utilities.showChoicePickDialog(getActivity(), new OperationCompletedCallback() {
                @Override
                public void operationCompleted(Object... args) {
                    if (DetailFragment.this.isAdded()) {
                        if (args != null && args.length > 0) {
                            int choice = ((Integer) args[0]).intValue();
                            if (choice == 0) {
                                DetailFragment.this.getMainActivity().editCategory(DetailFragment.this.detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory());
                            } else if (choice == 1) {
                                DetailFragment.this.getMainActivity().switchToCategory(DetailFragment.this.detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory());
                                DetailFragment.this.goBack = true;
                                DetailFragment.this.saveAndExit(DetailFragment.this.onNoteSavedListener);
                            }
                        }
                    }
                }

                @Override
                public void itemLongClicked(Object... args) {
                }
            }, new ChoicePickListener(), stringArray, -1, R.string.notebook_options);
        }
    }

    /**
     * Another user's group note shows the group name and icon in the category label, and the group
     * row is hidden.
     */
    private void initViewGroup() {
        if (this.detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup() != null) {
            this.tv_group.setText(this.detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup().getName());
            this.layout_group.setVisibility(View.VISIBLE);
        } else {
            this.layout_group.setVisibility(View.GONE);
        }
        if (Utilities.isOtherUserGroupNote(this.detailFragmentModel.getDetailDataModel().getNoteTmp())) {
            this.tv_category.setText(this.detailFragmentModel.getDetailDataModel().getNoteTmp().getGroup().getName());
            this.tv_group.setVisibility(View.GONE);
            this.iv_cat_image.setImageResource(R.drawable.ic_groups_white);
            this.layout_group.setVisibility(View.GONE);
        }
    }

    /**
     * With editor history on, deleting media keeps its attachment.
     */
    public void onMediaDeleted(AztecAttributes aztecAttributes) {
        if (!Utilities.isHistoryEnabled()) {
            removeEditorAttachment(aztecAttributes);
        }
    }

    /**
     * App-internal links go to the activity's handler when it is still running. Other URLs open in
     * a viewer, and having no viewer is ignored.
     */
    public void onLinkTapped(String url) {

        try {
            if (url != null && url.startsWith("http://www.app.example/")) {
                if (getMainActivity() != null && !getMainActivity().isFinishing()) {
                    getMainActivity().handleInternalLink(url);
                    return;
                }
                return;
            }
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException unused) {
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    public void onLinkTapped(View view, String url) {
        onLinkTapped(url);
    }

    
    /**
     * true means text is selected and the highlight colour may be applied; otherwise the user is
     * asked to select text.
     */
    public boolean onChangeTextHighlightColorSelected(String selectedText, int position) {
        if (!TextUtils.isEmpty(selectedText)) {
            return true;
        }
        Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.select_text_for_color);
        return false;
    }

    /**
     * Request code 991 makes onDateTimePicked insert the picked date into the editor.
     */
    public void showDateDialogForEditor() {
        new DateTimePickers(getMainActivity(), (year, month, day, hour, minute, second) -> {
            if (Utilities.isFragmentActive(DetailFragment.this)) {
                onDateTimePicked(year, month, day, hour, minute, second);
            }
        }, ObsaVan.getSharedPreferences().getBoolean("settings_simple_calendar", true) ? 1 : 0, 991).pick();
    }

    
    /**
     * Request code 113 is the one setSelectedTextColor handles. Remove is offered only when the
     * selection already has a nonzero colour.
     */
    public void onChangeTextColorSelected(String selectedText, int currentColor) {
        boolean hasColor = currentColor != 0;
        if (TextUtils.isEmpty(selectedText)) {
            Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.select_text_for_color);
        } else {
            new ColorChooserDialog.Builder(getMainActivity(), getMainActivity(), R.string.colors, 113).dynamicButtonColor(false).preselect(currentColor).showRemove(hasColor).show();
        }
    }

    /**
     * Finds the attachment by the tapped element's id and opens it through onItemClick with no
     * view, so the download-to-Downloads branch never applies here.
     */
    public void onAudioTapped(AztecAttributes aztecAttributes) {
        Attachment editorAttachment = getEditorAttachment(aztecAttributes);
        if (editorAttachment != null) {
            onItemClick(editorAttachment, null);
        }
    }

    public void onImageTapped(AztecAttributes aztecAttributes, int naturalWidth, int naturalHeight) {
        Attachment editorAttachment = getEditorAttachment(aztecAttributes);
        if (editorAttachment != null) {
            onItemClick(editorAttachment, null);
        }
    }

    
    /**
     * Once the editor has parsed its HTML: the spinner is hidden, local URLs of synced editor
     * media are swapped for their uploaded ones, and the counts and previews are refreshed.
     */
    public void onContentLoaded() {
        if (Utilities.isFragmentActive(this)) {
            if (this.progress_wheel_content != null) {
                this.progress_wheel_content.setVisibility(View.GONE);
            }
            showBottomFooter();
            if (this.detailFragmentModel != null && this.detailFragmentModel.getDetailDataModel() != null && this.detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
                updateAttachmentsToEditorMedia(this.detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList());
            }
            refreshCountAndLinksPreview();
        }
    }

    public void onRedoEnabled() {
        if (this.invalidateOptionsHandler != null) {
            // Cancelling before posting merges repeated calls into one menu refresh.
            this.invalidateOptionsHandler.removeCallbacks(this.invalidateOptionsRunnable);
            this.invalidateOptionsHandler.postDelayed(this.invalidateOptionsRunnable, 0L);
        }
    }

    public void onUndoEnabled() {
        if (this.invalidateOptionsHandler != null) {
            this.invalidateOptionsHandler.removeCallbacks(this.invalidateOptionsRunnable);
            this.invalidateOptionsHandler.postDelayed(this.invalidateOptionsRunnable, 0L);
        }
    }

    /**
     * An EditText first gets the text. Then any view that is not yet a CheckListView is converted:
     * the flag is set false first because switchToChecklistView flips it, so it ends as true. A
     * CheckListView is rebuilt only when repopulate is true and a template EditText exists.
     */
    private void initCheckListView(String content, boolean repopulate) {
        if (this.toggleChecklistView instanceof EditText) {
            ((EditText) this.toggleChecklistView).setText(content);
        } else {
            if (this.toggleChecklistView instanceof CheckListView) {
                if (this.content != null) {
                    this.content.setVisibility(View.GONE);
                }
                this.layout_editor.setVisibility(View.GONE);
                // Rows are rebuilt only when repopulate is true and ogChecklistView is an EditText. The old
                // rows are removed first so the repopulated list starts empty.
                if (repopulate && this.ogChecklistView != null && (this.ogChecklistView instanceof EditText)) {
                    ((CheckListView) this.toggleChecklistView).removeAllViews();
                    this.mChecklistManager.populateChecklistView(content, (EditText) this.ogChecklistView);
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
        // Hides the old view; switchToChecklistView animates the converted view to alpha 1.
        AlphaManager.setAlpha(this.toggleChecklistView, 0.0f);
        toggleChecklist2();
    }

    /**
     * Inflates the checklist stub once and makes the view visible.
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
     * Checklist notes, and new notes opened with actionType 7, get the checklist view, which
     * setUIData's toggleChecklist builds for the new-note case. Other notes get the Aztec editor
     * with its toolbar plugins and listeners, and their content is loaded with any search terms
     * highlighted.
     */
    private void initViewContent() {

        DetailFragmentArgs args = DetailFragmentArgs.fromBundle(getArguments());

        boolean isNoteChecklist = this.detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist();
        if (isNoteChecklist || this.detailFragmentModel.getDetailDataModel().getNote() != null && args.getActionType() == 7 && this.detailFragmentModel.getDetailDataModel().getNote().get_id() == null) {

            initializeCheckListView();

            if (toggleChecklistView != null) {
                Fonts.overrideTextSize(getMainActivity(), ObsaVan.getSharedPreferences(), toggleChecklistView);
            }


            this.fab_edit.setVisibility(View.GONE);

            // Fills the checklist here unless the new-note checklist action will build it later.
            if (this.detailFragmentModel.getDetailDataModel().getNote() == null || args.getActionType() != 7 || this.detailFragmentModel.getDetailDataModel().getNote().get_id() != null) {
                initCheckListView(this.detailFragmentModel.getDetailDataModel().getNoteTmp().getContent(), false);
            }

        } else {
            if (this.content == null) {
                   editorContent.inflate();
            }

            this.content = this.root.findViewById(R.id.detail_content);
            if (this.content != null) {
                Fonts.overrideTextSize(getMainActivity(), ObsaVan.getSharedPreferences(), this.content);
            }

            this.content.setCalypsoMode(false);

            // The tools bar shows while the editor has focus, except in full screen.
            this.content.setOnFocusChangeListener((view, z) -> {
                try {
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

            // Wires the editor to the toolbar and to the listener bridge for history, content
            // loading, media taps, colour, links, date insertion, AI assist and media deletion;
            // history follows the user's setting.
            this.aztec = Aztec.with(this.content, this.layout_editor, fragmentEditorListener.getToolbarClickListener()).setImageGetter(new GlideImageLoader(ObsaVan.getCurrentActivityContext(getActivity()))).setHistoryEnabled(Utilities.isHistoryEnabled()).setHistoryListener(fragmentEditorListener.getHistoryListener()).setOnContentLoadedListener(fragmentEditorListener.getOnContentLoadedListener()).setOnImageTappedListener(fragmentEditorListener.getOnImageTappedListener()).setOnAudioTappedListener(fragmentEditorListener.getOnAudioTappedListener()).setOnTextColorSelectListener(fragmentEditorListener.getOnChangeTextColorSelectedListener()).setOnLinkTappedListener(fragmentEditorListener.getOnLinkTappedListener()).setOnInsertDateListener(fragmentEditorListener.getOnInsertDateListener()).setOnAIAssistListener(fragmentEditorListener.getOnAIAssistListener()).setLinkTapEnabled(true).setOnMediaDeletedListener(fragmentEditorListener.getOnMediaDeletedListener());
            if (this.aztec.getVisualEditor() != null) {
                this.aztec.getVisualEditor().enableSamsungPredictiveBehaviorOverride();
            }
            MediaToolbarGalleryButton mediaToolbarGalleryButton = new MediaToolbarGalleryButton(this.layout_editor);
            mediaToolbarGalleryButton.setMediaToolbarButtonClickListener(fragmentEditorListener.getOnPhotosMediaOptionSelected());

            AudioToolbarButton audioToolbarButton = new AudioToolbarButton(this.layout_editor);
            audioToolbarButton.setMediaToolbarButtonClickListener(fragmentEditorListener.getOnAudioMediaOptionSelected());
            // Created here, so the undo and redo menu refreshes exist only when an editor does.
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
            if (this.detailFragmentModel.getDetailDataModel().getNoteTmp().getContent() != null && !this.detailFragmentModel.getDetailDataModel().getNoteTmp().getContent().trim().equals("")) {
                String content = this.detailFragmentModel.getDetailDataModel().getNoteTmp().getContent();
                String searchString = ObsaVan.getInstance().getSearchString();
                if (!TextUtils.isEmpty(searchString)) {
                    detailFragmentModel.getDetailDataModel().setHighlightNotPresent(false);
                    // Worked example: with search string "cat,dog", every case-insensitive "cat"
                    // becomes a coloured span containing "cat", so "Cat" is shown as "cat". The
                    // model is then flagged as holding highlights.
                    for (String str : searchString.split(",")) {
                        content = StringUtils.replaceIgnoreCase(content, str, String.format(Utilities.isDarkThemeEnabled() ? "<span style=\"color:#eff213;\" >%s</span>" : "<span style=\"color:#dfe065;\" >%s</span>", str));
                    }
                }
                this.aztec.getVisualEditor().fromHtml(content, true);
                // The selection callback, which removes highlights in onCreateActionMode, is set
                // only when there is content.
                this.content.setCustomSelectionActionModeCallback(this.fragmentEditorListener.getActionModeCallback());
            } else {
                this.aztec.getVisualEditor().fromHtml("", true);
            }
        }
        if (Utilities.isOtherUserGroupNote(this.detailFragmentModel.getDetailDataModel().getNoteTmp())) {
            this.layout_group.setVisibility(View.GONE);
        }
    }


    /**
     * Starting a text selection removes search highlights by reloading noteTmp's unhighlighted
     * content.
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
            // Only new notes get focus, and the keyboard opens 500 ms later.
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
            // The category colour is parsed as a decimal integer, such as "-16777216", so a hex
            // string would throw NumberFormatException. The loop runs once over the one-element
            // list.
            if (category != null && !TextUtils.isEmpty(category.getColor())) {
                for (it = arrayList.iterator();it.hasNext();it.next().setBackgroundColor(Integer.parseInt(category.getColor()))) {

                }
            } else {
                for (it = arrayList.iterator();it.hasNext();it.next().setBackgroundColor(Color.parseColor("#00000000"))) {

                }
            }
        }
    }

    private void displayLocationDialog() {
        // Resolved locations go to OnGeoUtilResultListenerImpl, which works on noteTmp.
        getLocation(new OnGeoUtilResultListenerImpl(getMainActivity(),this, this.detailFragmentModel.getDetailDataModel().getNoteTmp()));
    }



    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(LinkPreviewsLoadedEvent linkPreviewsLoadedEvent) {
        if (Utilities.isFragmentActive(this)) {
            onPos(linkPreviewsLoadedEvent.result);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(AttachmentDownloadedEvent attachmentDownloadedEvent) {
        // Three separate checks: open a queued file, redraw the cell of a tracked download if its
        // position is still in range, and report a failed download.
        if (Utilities.isFragmentActive(this)) {
            boolean downloaded = attachmentDownloadedEvent.status;
            String file = attachmentDownloadedEvent.file;
            if (downloaded && file != null && this.detailFragmentModel.getDetailDataModel().getEnquedFilesMap().containsKey(file)) {
                Attachment attachment = this.detailFragmentModel.getDetailDataModel().getEnquedFilesMap().get(file);
                if (attachment != null) {
                    showAttachment(attachment, null);
                }
            }
            if (downloaded && file != null && this.detailFragmentModel.getDetailDataModel().getDownloadingAttachmentsMap().get(file) != null) {
                int position = this.detailFragmentModel.getDetailDataModel().getDownloadingAttachmentsMap().get(file);
                // Redraws only if the recorded position still lies inside the list, which may have
                // shrunk meanwhile.
                if (!(this.mAttachmentAdapter == null || this.mAttachmentAdapter.getAttachmentsList() == null || this.mAttachmentAdapter.getAttachmentsList().size() <= position)) {
                    this.mAttachmentAdapter.notifyItemChanged(position);
                }
            }
            if (!downloaded) {
                Utilities.showMessage(getActivity(), R.string.attachment_loading_failed);
            }
        }
    }

    @Override
    public void onLocationRetrieved(Location location) {
        // Stores the coordinates. An address already on the note is shown as it is; otherwise the
        // address is resolved and arrives in onAddressResolved.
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

    @Override
    public void onLocationUnavailable(String errorMessage) {
        showMessage(errorMessage, AlertMessageStyle.ALERT);
    }

    @Override
    public void onAddressResolved(String address) {

        // An empty address with no valid location is reported as not found.
        if (TextUtils.isEmpty(address)) {
            if (!isNoteLocationValid()) {
                showMessage(R.string.location_not_found, AlertMessageStyle.ALERT);
                return;
            } else {
                // Fall back to the note's coordinates
                address = detailFragmentModel.getDetailDataModel().getNoteTmp().getLatitude() + ", " + detailFragmentModel.getDetailDataModel().getNoteTmp().getLongitude();
            }
        }

        // Text that looks like coordinates is shown but not stored as the note's address.
        if (!GeocodeHelper.areCoordinates(address)) {
            detailFragmentModel.getDetailDataModel().getNoteTmp().setAddress(address);
        }
        locationTextView.setVisibility(View.VISIBLE);
        locationTextView.setText(address);
        fade(locationTextView, true);
    }

    @Override
    public void onCoordinatesResolved(Location location, String address) {
        // Stores coordinates and address together and fades the label in; a null location is
        // reported as not found.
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
        // Only the user's own notes get the menu; the search view is set up in either case.
        if (!Utilities.isOtherUserGroupNote(detailFragmentModel.getDetailDataModel().getNoteTmp())) {
            inflater.inflate(R.menu.menu_detail, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
        initSearchView(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Passes false: with nothing hidden, visibility follows the note's state.
        setActionItemsVisibility(menu, false);
    }

    /**
     * Stops playback and hides the keyboard. Content that came from outside finishes the activity
     * with a toast; otherwise the exit message shows and navigation goes up. ShowAdEvent is posted
     * last, and the method always returns true.
     */
    public boolean goHome() {
        stopPlaying();
        try {
            KeyboardUtils.hideKeyboard(root);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        try {
            if (!detailFragmentModel.getDetailDataModel().isAfterSavedReturnsToList()) {
                if (!TextUtils.isEmpty(exitMessage)) {
                    getMainActivity().showToast(exitMessage, Toast.LENGTH_SHORT);
                }
                getMainActivity().finish();
            } else {
                if (!TextUtils.isEmpty(exitMessage) && exitCroutonStyle != null) {
                    showMessage(exitMessage, exitCroutonStyle);
                }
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

            // Without an insets controller nothing changes.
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

        // Collapses the footer before hiding it, so it does not come back expanded.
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

    /**
     * Returns true only if it actually left full screen; the edit button returns whenever the note
     * is not in edit mode.
     */
    public boolean hideFullScreen() {
        toggleSystemBars(true);

        if (!detailFragmentModel.getDetailDataModel().isInEditMode()) {
            if (fab_edit.getVisibility() == View.GONE) {
                fab_edit.setVisibility(View.VISIBLE);
            }
        }
        if (detailFragmentModel.getDetailDataModel().isInFullScreenMode()) {
            detailFragmentModel.getDetailDataModel().setInFullScreenMode(false);
            showAndHideTitleAndToolbar(true);
            mBottomSheetLayout.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Type 0 exports a PDF and 1 an HTML file. Without a stored folder the type is kept and the
     * tree picker opens, and its result calls choosePath again with that type.
     */
    private void choosePath(int type) {

        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
            if (Utilities.isFragmentActive(this)) {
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

        // Offline export is refused when the attachment list is null or has any item.
        if (!Utilities.isOnline(ObsaVan.getInstance()) && (detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList() == null || !detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList().isEmpty())) {
            Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error, R.string.device_offline);
            return;
        }

        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {

            getMainActivity().showProgressBar(R.string.generating_pdf);

            // Builds the export HTML and runs Html2Pdf on the io scheduler.
            Observable.fromCallable(() -> {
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

    /**
     * Writes an .html file into the chosen folder on io and offers to share it. A null from the
     * callable completes the Maybe without a value, which lands in doOnComplete and shows an
     * error.
     */
    private void generateHtml(final boolean withImages, final String writeFilePath) {

        PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
            if (writeFilePath != null) {
                getMainActivity().showProgressBar(R.string.please_wait);
                Maybe.fromCallable(() -> {
                    try {
                        StringBuilder htmlContent = Utilities.getNoteContentHtmlBuilder();
                        Utilities.buildNoteContentForExport(detailFragmentModel.getDetailDataModel().getNoteTmp(), htmlContent, withImages);
                        final String finalExportContent = Utilities.getHtmlContentForExport(true, htmlContent.toString());
                        // The file gets a new attachment-style name with ".html"; the result
                        // carries the URI that is then shared.
                        return StorageHelper.addContentToFile(writeFilePath, "text/html", StorageHelper.createNewAttachmentName(".html"), finalExportContent.getBytes());

                    } catch (Exception e) {
                        Utilities.handleException(e);

                        return null;
                    }

                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSuccess(doc -> {
                    hideProgressBar();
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
                            Toast.makeText(ObsaVan.getCurrentActivityContext(getActivity()), R.string.success, Toast.LENGTH_LONG).show();
                        } finally {

                            // The activity's progress bar is hidden whether sharing worked or not.
                            getMainActivity().hideProgressBar();
                        }
                    } else {
                        Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getMainActivity()), R.string.export_fail, R.string.txt_capture_again);
                    }
                }).doOnComplete(() -> {
                    hideProgressBar();
                    if (getMainActivity() != null) {
                        getMainActivity().hideProgressBar();
                    }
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
                // The id is removed and added again, so a copied note moves to the end;
                // insertCopiedLinks reverses the list, so the latest copy is listed first.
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
                // Saves in place: true becomes saveWithoutExitting, and goBack false keeps the
                // screen open.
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
                // Flips the pin flag and mirrors it on the menu check mark.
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

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the export HTML with images on io, marking the working note as password-checked
     * first. Offline with attachments it refuses; otherwise it prints through Html2Pdf with no
     * output file.
     */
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
                        noteTmp.setPasswordChecked(true);
                        Utilities.buildNoteContentForExport(noteTmp, htmlContent, true);
                        noteHasAttachments = noteTmp.getAttachmentsList() != null && !noteTmp.getAttachmentsList().isEmpty();
                    }

                    finalContent = Utilities.getHtmlContentForExport(false, htmlContent.toString());

                } catch (Exception e) {
                    Utilities.handleException(e);
                }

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
                // Images need the network, so a note with attachments is not printed offline.
                if (!Utilities.isOnline(ObsaVan.getInstance()) && result.first) {
                    Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()), R.string.info, R.string.device_offline);
                } else {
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

    /**
     * Needs a saved note with revisions. The loader's result arrives as RevisionsLoadedEvent,
     * whose handler hides the progress overlay.
     */
    private void fetchRevisions() {
        if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null || TextUtils.isEmpty(detailFragmentModel.getDetailDataModel().getNoteTmp().get_id())) {
            return;
        }
        if (detailFragmentModel.getDetailDataModel().getNoteTmp().getRevisions() == null || detailFragmentModel.getDetailDataModel().getNoteTmp().getRevisions().isEmpty()) {
            Utilities.showMessage(getMainActivity(), R.string.no_revisions_found);
            return;
        }
        showProgressBar(R.string.please_wait);

        new RevisionsLoaderTask(detailFragmentModel.getDetailDataModel().getNoteTmp().get_id()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void insertCopiedLinks() {

        // Copies the shared copied-link list so the reverse below changes only this local list,
        // not the one held by ObsaVan.
        List<String> selectedKeys = new ArrayList<String>(ObsaVan.getInstance().getCopiedLinks());

        if (selectedKeys.isEmpty()) {
            Utilities.showMessageDialog(getMainActivity(), R.string.info, R.string.no_note_links_copied);
            return;
        }

        // Reversed, so the most recently copied link is listed first.
        Collections.reverse(selectedKeys);

        showProgressBar(R.string.please_wait);

        final List<String> validLinks = new ArrayList<String>();

        final List<String> displayLinks = new ArrayList<String>();

        // Looks up each id on the background scheduler and keeps those whose note exists and has a
        // title or content; labels read "title(id)".
        Observable.fromCallable(() -> {
            for (String nKey : selectedKeys) {
                Note noteToMove = DbHelper.getInstance().getNote(nKey);
                if (detailFragmentModel.getDetailDataModel().getNote() != null && noteToMove != null) {
                    String title = TextHelper.getTitleOrContent(noteToMove);
                    if (!TextUtils.isEmpty(title)) {
                        validLinks.add(nKey);
                        displayLinks.add(title + "(" + nKey + ")");
                    }
                }
            }
            return true;
        }).subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> {
                    hideProgressBar();
                    if (Utilities.isFragmentActive(DetailFragment.this)) {
                        Utilities.showChoicePickDialog(getMainActivity(), new OperationCompletedCallback() {
                                    @Override
                                    public void operationCompleted(Object... params) {

                                        if (params == null || params.length == 0)
                                            return;

                                        if (DetailFragment.this.isAdded()) {
                                            try {
                                                int selectedNoteHandles = (int) params[0];
                                                // Only an index inside validLinks inserts a link,
                                                // and it needs the editor.
                                                if (validLinks.size() > selectedNoteHandles) {
                                                    if (DetailFragment.this.aztec != null && DetailFragment.this.aztec.getVisualEditor() != null) {
                                                        Note selectedNote = DbHelper.getInstance().getNote(validLinks.get(selectedNoteHandles));

                                                        String link = "";

                                                        if (detailFragmentModel.getDetailDataModel().getNote() != null) {

                                                            // The link is built from the chosen note's id, and
                                                            // the note's title or content becomes the link text.
                                                            link = "http://www.app.example/note/shared/" + (selectedNote.get_id());


                                                            DetailFragment.this.aztec
                                                                    .getVisualEditor().link(link, TextHelper.getTitleOrContent(selectedNote)
                                                                    , false);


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
                                }, args -> {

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
                    if (which > -1) {
                        choosePath(which);
                    }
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
        // Leaving by navigation saves with goBack set, so the save ends in goHome.
        saveAndExit(onNoteSavedListener);
    }


    private void toggleChecklist() {

        if (title != null)
            title.setHint(R.string.checklist_title);

        // The editor is hidden whichever branch runs.
        if (content != null) {
            content.setVisibility(View.GONE);
        }
        // Checklist is off, so it is turned on and nothing more
        if (!detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist()) {
            toggleChecklist2();
            return;
        }

        // The checklist is on but its manager has not been created yet, then
        // initialization is done
        if (mChecklistManager == null) {
            initCheckListView(detailFragmentModel.getDetailDataModel().getNoteTmp().getContent(), false);
            return;
        }

        // If there are no checked items there's no use to create a dialog
        if (mChecklistManager != null && mChecklistManager.getCheckedCount() == 0) {
            toggleChecklist2(true, false);
            return;
        }

        // Otherwise a dialog to ask user what he wants to do is shown
        View checklistDialogView = ((LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_remove_checklist_layout,
                        (ViewGroup) getView().findViewById(R.id.layout_root));

        CheckBox keepChecked = (CheckBox) checklistDialogView.findViewById(R.id.checklist_keep_checked);
        CheckBox keepCheckmarks = (CheckBox) checklistDialogView.findViewById(R.id.checklist_keep_checkmarks);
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

                    toggleChecklist2();
                });

        ad.show();
    }


    /**
     * Hides the toolbar and toggles with the saved keep-checked and show-checkmarks preferences.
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
        // Reuses the manager, so settings and listeners apply to the same instance each time.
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

        // Checklist changes go to the editor listener's checklist callback.
        mChecklistManager.setCheckListChangedListener(fragmentEditorListener.getCheckListChangedListener());

        switchToChecklistView();
    }

    /**
     * Replace views
     */
    private void switchToChecklistView() {
        // Rethrows any failure unchecked through rethrow$, so callers see it without a throws
        // clause.
        try {
            initializeCheckListView();

            // The current editor text is passed to the checklist
            String text = content == null || content.getText() == null ? "" : content.getText().toString();

            // Instantiates the new view
            ogChecklistView = toggleChecklistView;
            // The current view is kept as ogChecklistView before the swap; convert returns the
            // replacement, or null, in which case nothing changes.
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
            throw rethrow$(throwable);
        }
    }


    /**
     * Loads sorted categories, child categories included, in the background. The dialog marks the
     * current category, and its search is filtered on io 1000 ms after the last keystroke.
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

                                            // Worked example: typing "ab" quickly cancels the
                                            // pending "a" filter, and only "ab" runs, 1000 ms
                                            // after the last change.
                                            searchHandler.removeCallbacksAndMessages(null);

                                            searchHandler.postDelayed(() -> Observable.fromCallable(() -> {
                                                List<Category> listFiltered = new ArrayList<>();
                                                if (adapter != null) {
                                                    try {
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
                                                    // The new category returns with request code 5,
                                                    // which onActivityResult applies to the note.
                                                    DetailFragment.this.startActivityForResult(intent, 5);
                                                }
                                            }

                                            @Override
                                            public void onNegative(MaterialDialog dialog) {
                                                if (DetailFragment.this.isAdded()) {
                                                    // Unassigned removes the category and makes the
                                                    // marker transparent.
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
     * Applies the picked category to noteTmp, marker and label (the label only for own notes),
     * then closes the picker.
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
            if (dialogCategory != null && dialogCategory.isShowing())
                dialogCategory.dismiss();
        }
    }


    /**
     * Lists the user's own groups from the database in the background; a new group returns with
     * request code 555.
     */
    private void shareNoteToGroup() {

        showProgressBar(R.string.please_wait);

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
                                            DetailFragment.this.startActivityForResult(intent, 555);

                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {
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
        View popupView = ((LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                .layout_attachment_options, null);

        attachmentDialog = new PopupWindow(getMainActivity());

        attachmentDialog.setContentView(popupView);

        attachmentDialog.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        attachmentDialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A focusable popup takes touch focus, so a touch outside dismisses it.
        attachmentDialog.setFocusable(true);

        // Dismissing the popup during a recording stops it, which then asks whether to save it.
        attachmentDialog.setOnDismissListener(() -> {
            if (isRecording) {
                isRecording = false;
                stopRecording();
            }
        });

        // A background drawable is set because PopupWindow needs one to dismiss on outside touches
        // on older platform versions.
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
            attachmentDialog.showAsDropDown(anchorView);
        } catch (Exception e) {
            showMessage(R.string.error, AlertMessageStyle.ALERT);
        }

    }


    private void takePhoto() {

        // Storage permission first, then camera permission in openCameraPicker.
        PermissionsHelper.requestPermission(this, getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
            openCameraPicker();
        });

    }

    /**
     * The camera item opens the scan screen, whose text returns with code 33397. Any other item
     * asks for camera permission and opens the chooser with type 1122333, which onImagesPicked
     * sends to extractTextFromImage.
     */
    private void takeTextFromImage() {

        MaterialDialog.Builder mb = new MaterialDialog.Builder(getActivity()).iconRes(R.mipmap.ic_launcher)
                .title(R.string.text_from_image)
                .items(R.array.text_from_image_options)
                .itemsCallback((dialog, view, which, text) -> {

                    if (!Utilities.isFragmentActive(DetailFragment.this))
                        return;

                    if (getResources().getString(R.string.camera).equalsIgnoreCase(text.toString())) {
                        openScanActivity();
                    } else {
                        PermissionsHelper.requestPermission(DetailFragment.this, getActivity(), android.Manifest.permission.CAMERA, R.string.permission_camera, snackBarPlaceholder, () -> {

                            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                // Whether photos are also copied to the public gallery follows
                                // settings_save_photo_to_gallery.
                                EasyImage.configuration(getActivity())
                                        .setCopyTakenPhotosToPublicGalleryAppFolder(ObsaVan.getSharedPreferences().getBoolean("settings_save_photo_to_gallery", false))
                                        .setImagesFolderName("ObsaVan");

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
                            // Type 11111 marks camera photos in onImagesPicked.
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
                    // The recognized text comes back with request code 33397.
                    startActivityForResult(new Intent(DetailFragment.this.getActivity(), TakeTextFromCamera.class), 33397);
                });
    }

    /**
     * Asked after a photo when multishot is on; Yes restarts takePhoto.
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

 /**
  * Storage, then camera permission. The video goes to a new .mp4 file exposed through the
  * FileProvider authority, and its URI and path are kept in the model for request code 2.
  */
 private void takeVideo() {
        PermissionsHelper.requestPermission(DetailFragment.this,getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string
                .permission_external_storage, snackBarPlaceholder, () -> {
                    if (isAdded()) {
                        PermissionsHelper.requestPermission(DetailFragment.this,getActivity(), Manifest.permission.CAMERA, R.string.permission_camera,
                                snackBarPlaceholder, () -> {
                                    if (isAdded()) {
                                        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                        File videoFile = StorageHelper.createNewAttachmentFile(getMainActivity(), ".mp4");
                                        if (videoFile == null) {
                                            showMessage(R.string.error, AlertMessageStyle.ALERT);
                                            return;
                                        }
                                        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext()
                                                .getPackageName() + ".com.obsavan.android.provider", videoFile);
                                        String videoPath = videoFile.getAbsolutePath();
                                        detailFragmentModel.getDetailDataModel().setAttachmentUri(uri);
                                        detailFragmentModel.getDetailDataModel().setAttachmentPath(videoPath);
                                        videoCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                        // Video capture is limited to 100 MB of size
                                        videoCaptureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 104857600L);
                                        try {
                                            startActivityForResult(videoCaptureIntent, 2);
                                        } catch (ActivityNotFoundException e) {
                                            Utilities.showMessageDialog(ObsaVan.getInstance().getCurrentActivity(), R.string
                                                    .error, R.string.video_activity_not_found);
                                        }
                                    }
                                });
                    }
                });
    }




    
    private void takeSketch(Attachment attachment) {
        // Without a file there is nowhere to save the drawing, so an error is shown.
        File attachmentFile = StorageHelper.createNewAttachmentFile(getMainActivity(), ".png");
        if (attachmentFile == null) {
            showMessage(R.string.error, AlertMessageStyle.ALERT);
            return;
        }
        Uri uri = Uri.fromFile(attachmentFile);
        detailFragmentModel.getDetailDataModel().setAttachmentUri(uri);
        // null starts a blank sketch; otherwise the attachment is the base image and is replaced
        // on return.
        sketchEdited = attachment;

        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PAINT");
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);

        // What was typed is kept in the working note, as onSaveInstanceState keeps it, since the
        // editor's view goes away while the sketch screen shows
        detailFragmentModel.getDetailDataModel().getNoteTmp().setTitle(getNoteTitle());
        detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(getNoteContent());
        // App-internal navigation
        Bundle nb = new SketchFragmentArgs.Builder().setBase(attachment != null ?  attachment.getUri() : null).setNewUri(uri).build().toBundle();
        NavHostFragment.findNavController(this).navigate(R.id.SketchFragment, nb);
    }
   
    
        /**
         * Waits 500 ms on a timer before opening a blank sketch.
         */
        public void takeSketchRun(){
            Observable
                    .timer(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(t -> {
                        if (getActivity() != null && !getActivity().isFinishing() ) {
                            getActivity().runOnUiThread(() -> takeSketch(null));
                        }
                    });
        }


        /**
         * Runs on-device text recognition and appends the text to the note as one paragraph (to a
         * checklist, as items). Each block is followed by "<br>", so blocks "A" and "B" become
         * "<p>A<br>B<br></p>". A null file, an undecodable image, a recognizer that is not
         * operational or no text found returns without changing anything.
         */
        private void extractTextFromImage(File imageFile){
            // loading our image file into a Bitmap
            if (imageFile == null) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            if (bitmap == null) {
                return;
            }
            // Creating our Text Recognizer
            TextRecognizer txtRecognizer = new TextRecognizer.Builder(getActivity()).build();
            // The recognizer is released before returning, on this path as on the others.
            if (!txtRecognizer.isOperational()) {
                txtRecognizer.release();
                Utilities.showMessage(getActivity(), R.string.text_recognition_unavailable);
                return;
            }
            // creating a Frame from the bitmap and extracting text from the frame
            Frame frame = new Frame.Builder().setBitmap(bitmap).build();
            SparseArray<TextBlock> textBlocks;
            try {
                textBlocks = txtRecognizer.detect(frame);
            } finally {
                // Released in finally, so it is freed even if detection throws.
                txtRecognizer.release();
            }
            StringBuilder tempStr = new StringBuilder();
            for (int i = 0; i < textBlocks.size(); i++) {
                TextBlock textBlock = textBlocks.valueAt(i);
                tempStr.append(textBlock.getValue());
                tempStr.append("<br>");
            }
            String finalStr = tempStr.toString();
            if (finalStr.isEmpty()) {
                return;
            }

            StringBuilder content = new StringBuilder();

            // The editor is reloaded from what it holds (or, without one, the note's stored
            // content) plus the new paragraph.
            String held = getNoteContent();
            if (held != null) {
                content.append(held);
            }
            content.append("<p>"+finalStr+"</p>");

            // Checklists take the text as new items instead of editor HTML.
            if (detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist()) {
                addRecognizedItems(held, finalStr);
                return;
            }
            if(aztec != null && aztec.getVisualEditor() != null){
            } else{
                // init(false) only requests loading; it does not create the editor.
                init(false);
            }

            aztec.getVisualEditor().fromHtml(content.toString(),true);
        }

        /**
         * A checklist has no editor: each recognized block, "&lt;br&gt;" ended, becomes an item
         * after the ones held.
         */
        private void addRecognizedItems(String held, String recognized) {
            // Worked example: held "a" and recognized "x<br>y<br>" give "a\nx\ny\n", which is
            // repopulated as items a, x and y.
            initCheckListView((held != null ? held + "\n" : "") + recognized.replace("<br>", "\n"), true);
        }

        /**
         * A point sets the radius (when given) and the coordinates, clears the address and fired
         * time, and flags the geofence to be set. null zeroes radius, coordinates and fired time
         * and clears the address.
         */
        private void setLocationForReminder(LatLng latLng,  Double radius){
            if(latLng != null ) {
                if(radius != null ) {
                    detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderRadius(radius);
                }
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderLongitude(latLng.longitude);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderLatitude(latLng.latitude);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderAddress(null);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderFiredAt(0L);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setSetGeofence(true);
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ADD_LOCATION_BASED_REMINDER");
                logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
            } else {
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderRadius(0d);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderLongitude(0d);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderLatitude(0d);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderAddress(null);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderFiredAt(0L);
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REMOVE_LOCATION_BASED_REMINDER");
                logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {

            /**
             * Location based reminder
             */
            if(resultCode == Activity.RESULT_OK && requestCode == 33367 && intent != null){
                LatLng latLng = intent.getParcelableExtra(NewLocationBasedReminderActivity.EXTRA_LAT_LNG);
                // A missing radius reads as 0.
                Double radius = intent.getDoubleExtra(NewLocationBasedReminderActivity.LOCATION_RADIUS, 0);
                if (latLng != null) {
                    setLocationForReminder(latLng, radius);
                }
            }
             else
                /**
                 * Note color result
                 */
                if (resultCode == Activity.RESULT_OK && requestCode == 33365 && intent != null) {
                    int colorSelectedBg = intent.getIntExtra("selected_bg_color", 0);
                    int colorSelectedText = intent.getIntExtra("selected_text_color", 0);
                    int colorSelectedTextContent = intent.getIntExtra("selected_text_content_color", 0);

                    detailFragmentModel.getDetailDataModel().getNoteTmp().setSelectedBgColor(colorSelectedBg);
                    detailFragmentModel.getDetailDataModel().getNoteTmp().setSelectedTextColor(colorSelectedText);
                    detailFragmentModel.getDetailDataModel().getNoteTmp().setSelectedTextContentColor(colorSelectedTextContent);
                    changeColors(colorSelectedBg, colorSelectedText, colorSelectedTextContent);
                }

            // Adds scanned text like extractTextFromImage: the editor's current content plus a new
            // paragraph, or new items in a checklist.
            if (resultCode == Activity.RESULT_OK && requestCode == 33397) {

                if (intent != null && intent.getStringExtra("RECOGNIZED_TEXT") != null) {
                    String finalStr = intent.getStringExtra("RECOGNIZED_TEXT");
                    StringBuilder content = new StringBuilder();
                    String held = getNoteContent();
                    if (held != null) {
                        content.append(held);
                    }
                    content.append("<p>"+finalStr+"</p>");
                    if (detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist()) {
                        addRecognizedItems(held, finalStr);
                    } else if(aztec != null && aztec.getVisualEditor() != null ) {
                        aztec.getVisualEditor().fromHtml(content.toString(), true);
                    } else {
                        // Builds the editor if it is absent; if it still does not exist, the text
                        // is not added.
                        initViewContent();
                        if(aztec != null && aztec.getVisualEditor() != null) {
                            aztec.getVisualEditor().fromHtml(content.toString(), true);
                        } else {
                            Utilities.handleException(new Exception("Null Editor"));
                        }
                    }

                }
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "RECOGNIZE_TEXT");
                logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
            }

            if (requestCode == 11346 && resultCode == Activity.RESULT_OK) {
                if (intent != null && intent.getData() != null) {
                    Uri soundSelectedUri = intent.getData();
                    if (soundSelectedUri != null) {
                        Bundle b = new Bundle();
                        b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AUDIO_IN_CONTENT");
                        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
                        insertAudioAndUpload(soundSelectedUri);
                        // Returns early, so EasyImage and the request code switch below do not see
                        // this result.
                        return;
                    }

                }
            }

            // Camera and chooser results come through EasyImage, whose type tells text recognition
            // apart from photos.
            EasyImage.handleActivityResult(requestCode, resultCode, intent, getActivity(), new DefaultCallback() {
                @Override
                public void onImagePickerError (Exception e, EasyImage.ImageSource source,int type){
                }

                @Override
                public void onImagesPicked (List < File > imagesFiles, EasyImage.ImageSource source,int type){
                    if (imagesFiles == null || !Utilities.isFragmentActive(DetailFragment.this)) {
                        // Do nothing
                    } else {
                        for (File imageFile : imagesFiles) {
                            if (imageFile != null) {
                                try {
                                    // Chooser results for text recognition (type 1122333) go to
                                    // extractTextFromImage and are not attached.
                                    if (type == 1122333) {
                                        extractTextFromImage(imageFile);
                                        continue;
                                    }
                                    // Compresses each photo to at most 640 by 480 pixels at
                                    // quality 80 in WEBP before attaching it.
                                    File file = new Compressor(getActivity())
                                            .setMaxWidth(640)
                                            .setMaxHeight(480)
                                            .setQuality(80)
                                            .setCompressFormat(Bitmap.CompressFormat.WEBP)
                                            .compressToFile(imageFile);
                                    if (file != null) {
                                        Uri uri = Uri.fromFile(file);
                                        Attachment attachment = new Attachment(uri, "image/jpeg");
                                        attachment.setName(file.getName());
                                        addAttachment(attachment);
                                    }
                                } catch (Exception e) {
                                    Utilities.handleException(e);
                                }
                            }
                        }
                        updateAttachmentAdapter();
                    }
                    // Multishot asks for another photo after each batch, even an empty one.
                    if (ObsaVan.getSharedPreferences().getBoolean("settings_activate_multishot", false)) {
                        takeAnotherPhoto();
                    }
                }

                @Override
                public void onCanceled (EasyImage.ImageSource source,int type){
                    // Removes the taken photo if it was canceled
                    if (source == EasyImage.ImageSource.CAMERA_IMAGE) {
                        // A cancelled camera shot still left a file, which is deleted.
                        File photoFile = EasyImage.lastlyTakenButCanceledPhoto(getActivity());
                        if (photoFile != null) photoFile.delete();
                    }
                }
            });

            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 2:
                        // The video URI stored by takeVideo is processed and attached.
                        compressAndAddVideo(detailFragmentModel.getDetailDataModel().getAttachmentUri());
                        break;
                    case 6:
                        if (Utilities.isFragmentActive(this) && getMainActivity() != null) {
                            showMessage(R.string.note_updated, AlertMessageStyle.CONFIRM);
                        }
                        break;
                    case 3:
                        detailFragmentModel.getDetailDataModel().getNoteTmp().setPasswordChecked(true);
                        // Password confirmed: the working note is marked checked and its lock
                        // toggled.
                        Utilities.lockUnlock(detailFragmentModel.getDetailDataModel().getNoteTmp(), getMainActivity(), false);
                        break;
                    case 11111:
                        addAttachment(new Attachment(detailFragmentModel.getDetailDataModel().getAttachmentUri(), "image/jpeg"));
                        updateAttachmentAdapter();
                        break;
                    case 4:
                        addAttachment(new Attachment(detailFragmentModel.getDetailDataModel().getAttachmentUri(), "image/png"));
                        updateAttachmentAdapter();
                        break;
                    case 5:
                        if (Utilities.isFragmentActive(this) && getMainActivity() != null) {
                            showMessage(R.string.category_saved, AlertMessageStyle.CONFIRM);
                        }
                        if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null) {
                            init(false);
                        }
                        if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
                            // The new category is read by the id the category screen returns.
                            Category category = DbHelper.getInstance().getCategory(intent.getStringExtra("category"));
                            detailFragmentModel.getDetailDataModel().getNoteTmp().setCategory(category);
                            setTagMarkerColor(category);
                            if (detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory() != null && !Utilities.isOtherUserGroupNote(detailFragmentModel.getDetailDataModel().getNoteTmp())) {
                                tv_category.setText(detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory().getName());
                            }
                        }
                        break;
                    case 555:
                        if (Utilities.isFragmentActive(this) && getMainActivity() != null) {
                            showMessage(R.string.group_saved, AlertMessageStyle.CONFIRM);
                        }
                        // The group screen returns the group as a parcelable.
                        Group group = intent.getParcelableExtra("group");
                        if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null) {
                            init(false);
                        }
                        if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
                            detailFragmentModel.getDetailDataModel().getNoteTmp().setGroup(group);
                            initViewGroup();
                        }
                        break;
                    default:break;
                }
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }

        /**
         * A colour of 0 (transparent) means the default: with the dark theme the background is
         * dark and the texts light, and the reverse otherwise. The hint follows the content colour
         * unless the note has no content colour, in which case a theme hint colour is used.
         */
        private void changeColors(int bgColor, int textColor, int textContentColor){
            try {
                boolean useDark = Utilities.isDarkThemeEnabled();
                if(bgColor == Color.TRANSPARENT) {
                    if(useDark) {
                        bgColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_black);
                    } else {
                        bgColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_white);
                    }
                }
                if(textColor == Color.TRANSPARENT) {
                    if(useDark) {
                        textColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_white);
                    } else {
                        textColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_black);
                    }
                }
                if(textContentColor == Color.TRANSPARENT){
                    if(useDark) {
                        textContentColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_white);
                    } else {
                        textContentColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_black);
                    }
                }

                int hintColor = textContentColor;

                if(detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextContentColor() == Color.TRANSPARENT){
                    if(useDark) {
                        hintColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.hint_color_light);
                    } else {
                        hintColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.hint_color_dark);
                    }
                }

                // The checklist view gets the colours when it exists; otherwise the editor does.
                if(toggleChecklistView != null) {
                    if (toggleChecklistView!=null && toggleChecklistView instanceof EditText) {
                        ((EditText) toggleChecklistView).setHintTextColor(hintColor);
                        ((EditText) toggleChecklistView).setTextColor(textContentColor);
                    } else if (toggleChecklistView!=null && toggleChecklistView instanceof CheckListView) {
                        ((CheckListView) toggleChecklistView).applyTextColor(textContentColor, hintColor);
                    }
                } else {
                    if(aztec != null ) {
                        aztec.getVisualEditor().setHintTextColor(hintColor);
                        aztec.getVisualEditor().setTextColor(textContentColor);
                    }
                }

                title.setHintTextColor(hintColor);
                if (locationTextView != null) locationTextView.setTextColor(textContentColor);
                title.setTextColor(textColor);
                titleCardView.setBackgroundColor(bgColor);
                scrollView.setBackgroundColor(bgColor);
                // The root background is repainted only with the dark theme.
                if(useDark) {
                    root.setBackgroundColor(bgColor);
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }

        /**
         * Compresses the picked image on io, then inserts its bitmap with a random numeric id and
         * uploading=true. The id is stored on the attachment, so
         * updateAztecAttributesForAttachment can find the element later.
         */
        private void insertImageAndUpload(Uri selectedUri) {
            showProgressBar(R.string.please_wait);

            Maybe.fromCallable(
                    () -> Utilities.compressAndAddImage(selectedUri)).subscribeOn(Schedulers.io()
            ).observeOn(
                    AndroidSchedulers.mainThread()
            ).doOnSuccess(attachment ->{
                        hideProgressBar();
                        if (Utilities.isFragmentActive(DetailFragment.this)) {
                            if (attachment != null) {
                                try {
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), attachment.getUri());

                                    String attrMediaId = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
                                    AztecAttributes attributes = new AztecAttributes();
                                    attributes.setValue("src", attachment.getUri().toString());
                                    attributes.setValue("id", attrMediaId);
                                    attributes.setValue("uploading", "true");
                                    aztec.getVisualEditor().insertImage(new BitmapDrawable(getResources(), bitmap), attributes);
                                    attachment.setEditorMediaId(attrMediaId);
                                    attachment.setEditorMedia(true);
                                    addAttachment(attachment);
                                } catch (Exception e) {
                                    Utilities.handleException(e);
                                    showMessage(R.string.error, AlertMessageStyle.ALERT);
                                }
                            } else {
                                Utilities.handleException(new Exception("Null Attachment in Insert Image and upload " + selectedUri));
                                showMessage(R.string.error, AlertMessageStyle.ALERT);
                            }
                        }
                    }
            ).doOnComplete(() ->{
                        hideProgressBar();
                        Utilities.handleException(new Exception("Null Attachment in Insert Image and upload " + selectedUri));
                        showMessage(R.string.error, AlertMessageStyle.ALERT);
                    }
            ).doOnError(throwable ->{
                        hideProgressBar();
                        Utilities.log("InsertImage And Upload "+selectedUri);
                        Utilities.handleException(throwable);
                        showMessage(R.string.error, AlertMessageStyle.ALERT);
                    }
            ).subscribe();
        }

        /**
         * Messages are dropped while the activity is pausing or finishing; any exception is only
         * reported.
         */
        private void showMessage(int resId){
            try {
                MainActivity a = getMainActivity();
                if(a != null && !a.isFinishing() && !activityPausing){
                    a.showMessage(resId);
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }

        private void showMessage(int resId, Style style){
            try {
                MainActivity a = getMainActivity();
                if(a != null && !a.isFinishing() && !activityPausing){
                    a.showMessage(resId, style);
                }
            }  catch (Exception e) {
                Utilities.handleException(e);
            }
        }

        private void showMessage(String message, Style style){
            try {
                MainActivity a = getMainActivity();
                if(a != null && !a.isFinishing() && !activityPausing){
                    a.showMessage(message,style);
                }
            }  catch (Exception e) {
                Utilities.handleException(e);
            }
        }

        /**
         * Runs on the calling thread, so the progress overlay is shown and hidden straight away.
         * The element gets a random UUID as its id plus uploading, audio and controls attributes.
         */
        private void insertAudioAndUpload(Uri selectedUri) {
            showProgressBar(R.string.please_wait);

            Attachment attachment = getAudioAttachment(selectedUri);
            hideProgressBar();
            if (attachment != null) {
                try {

                    if(TextUtils.isEmpty(attachment.getName())){
                        attachment.setName(ObsaVan.getInstance().getResources().getString(R.string.audio));
                    }
                    String id = UUID.randomUUID().toString();
                    AztecAttributes attributes = new AztecAttributes();
                    attributes.setValue("src", attachment.getUri().toString());
                    attributes.setValue("id", id);
                    attributes.setValue("uploading", "true");
                    attributes.setValue("audio", "true");
                    attributes.setValue("controls", "true");
                    // init(false) only requests loading; it does not create the editor.
                    if(aztec == null || aztec.getVisualEditor() == null){
                        init(false);
                    }
                    aztec.getVisualEditor().insertAudio(ContextCompat.getDrawable(getActivity(), R.drawable.ic_audio_placeholder), attributes);
                    attachment.setEditorMediaId(id);
                    attachment.setEditorMedia(true);
                    addAttachment(attachment);
                } catch (Exception e) {
                    Utilities.handleException(e);
                    showMessage(R.string.error, AlertMessageStyle.ALERT);
                }
            } else {
                Utilities.handleException(new Exception("Null Attachment in Insert Image and upload " + selectedUri));
                showMessage(R.string.error, AlertMessageStyle.ALERT);
            }
        }

  /**
   * For each synced editor attachment with a bucket key, the element's src is swapped for the
   * remote URL. If anything changed, the editor reloads its own formatted HTML so the new
   * attributes take effect.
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
            if (!TextUtils.isEmpty(formattedHtml) && Utilities.isFragmentActive(this))
              aztec.getVisualEditor().fromHtml(formattedHtml, true);
          });
        }
      }
    } catch (final Exception e1) {
      Utilities.handleException(e1);
    }
  }

  /**
   * The predicate matches the element with this editor id whose src differs from the uploaded URL
   * and that has no attachmentId yet, so an element is rewritten once; after the update its
   * attachmentId is set and it no longer matches.
   */
  private boolean updateAztecAttributesForAttachment(final AztecAttributes attributes, final Attachment attachment) {
    final String updatedUrl = Utilities.getAttachmentURL(attachment);

    final String editorId = attachment.getEditorMediaId();

    AztecText.AttributePredicate attributePredicate = attributes1 -> attributes1 != null &&
        attributes1.getValue("id") != null && attributes1.getValue("id").equalsIgnoreCase(editorId)
        && !updatedUrl.equalsIgnoreCase(attributes1.getValue("src")) &&
        StringUtils.isEmpty(attributes1.getValue("attachmentId"));

    attributes.setValue("src", updatedUrl);
    attributes.setValue("attachmentId", attachment.getDbId());
    attributes.setValue("id", editorId);
    attributes.setValue("uploading", String.valueOf(false));

    aztec.getVisualEditor().clearOverlays(attributePredicate);
    return aztec.getVisualEditor().updateElementAttributes(attributePredicate, attributes);
  }

  /**
   * Adds a loading placeholder whose id is the current time, then processes the captured video in
   * an AttachmentTask as video/mp4 from the stored path.
   */
  private void compressAndAddVideo(Uri videoUri) {
    try {
      Attachment attachment = new Attachment();
      attachment.setLoading(true);
      long attachmentId = Calendar.getInstance().getTimeInMillis();
      attachment.setId(attachmentId);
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
   * Returns null when the URI is null or the attachment cannot be created from it.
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

  /**
   * Static, so it can lift the touch block on an activity captured earlier, even after the
   * fragment is gone.
   */
  private static void clearTouchBlock(Activity activity) {
    if (activity != null && !activity.isFinishing() && activity.getWindow() != null) {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
  }

  private void clearFlags() {
    try {
      //Removing if still there
      clearTouchBlock(getActivity());
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  /**
   * Show background progress bar
   */
  public void showProgressBar(int title) {
    try {
      // The overlay is built once and centred in root; later calls only show it.
      if (progressBarLayout == null) {
        progressBarLayout = new LinearLayout(getActivity());
        progressBarLayout.setOrientation(LinearLayout.VERTICAL);
        progressBarLayout.setGravity(Gravity.CENTER);
        progressBarLayout.setBackground(new ColorDrawable(ContextCompat.getColor(getActivity(),
            R.color.colorDialogBackground)));
        progressBarLayout.setPaddingRelative(15, 15, 15, 15);
        progressBarLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        progressBar.setMax(100);
        progressMessageView = new TextView(getActivity());
        progressMessageView.setGravity(Gravity.CENTER);
        progressMessageView.setText(title);
        progressMessageView.setTextColor(getActivity().getResources().getColor(R.color.black));
        progressBarLayout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBarLayout.addView(progressMessageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(progressBarLayout, relativeParams);
      }

      progressBarLayout.setVisibility(View.VISIBLE);

      // FLAG_NOT_TOUCHABLE blocks touches on the whole window until hideProgressBar or
      // clearTouchBlock clears it.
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
    // Scrolls to the bottom only for saved notes.
    scrollToBottom();
  }

  /**
   * Scrolls detail text content to bottom
   */
  private void scrollToBottom() {
    try {
      if (scrollView != null && detailFragmentModel.getDetailDataModel().getNoteTmp() != null &&
          !TextUtils.isEmpty(detailFragmentModel.getDetailDataModel().getNoteTmp().get_id())) {
        // Posted so the scroll happens after layout, once the new content has its height.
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
      for (Attachment at : detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList()) {
        if (! detailFragmentModel.getDetailDataModel().getNote().getAttachmentsList().contains(at)) {
          try {
            // New attachments are removed from the database and from storage.
            DbHelper.getInstance().deleteAttachment(at);
          } catch (Exception e) {
            Utilities.handleException(e);
          }
          if (at != null && at.getUri() != null && at.getUri().getPath() != null)
          StorageHelper.delete(getMainActivity(), at.getUri().getPath());
        }
      }
    }

    // Comparing with original note to check for changes
    goBack = true;
    // Discarding drops any restored revision.
    restoreRevisionId = null;
    // Anything differs from noteOriginal: a new note is deleted, and a saved note gets
    // noteOriginal saved back over it.
    if (! detailFragmentModel.getDetailDataModel().getNoteTmp().equals(
        detailFragmentModel.getDetailDataModel().getNoteOriginal())) {

      // A new note is deleted, otherwise the original note is saved back
      if (detailFragmentModel.getDetailDataModel().getNoteOriginal().get_id() == null) {
        getMainActivity().deleteNote(detailFragmentModel.getDetailDataModel().getNoteTmp());
        goHome();
      } else {
        new SaveNoteTask(onNoteSavedListener, false, true,
            detailFragmentModel.getDetailDataModel().getNoteOriginal(), null, getMainActivity()).start();
      }

        // Widgets are refreshed after the delete or the restoring save.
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
      goHome();
    } else {
      detailFragmentModel.getDetailDataModel().getNoteTmp().setArchived(archive);
      goBack = true;
      // A new note has nothing to archive, so it simply leaves; otherwise the flag, exit message
      // and style are set and the note saved and left.
      exitMessage = getString(archive ? R.string.note_archived : R.string.note_unarchived);
      exitCroutonStyle = archive ? AlertMessageStyle.WARN : AlertMessageStyle.INFO;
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
      // Trashing stamps the time and removes the shortcut, reminder and geofence; restoring clears
      // the stamp and adds the note's reminder back.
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
            // Deletes through the activity, then shows the message and leaves.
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
    // A note already in a group can only be removed from it here; otherwise the group picker
    // opens.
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

  public void saveAndExit(OnNoteSaved onNoteSaved) {
    saveAndExit(onNoteSaved, false);
  }

  public void saveAndExit(OnNoteSaved onNoteSaved, boolean toast) {
    saveAndExit(onNoteSaved, toast, true);
  }

  /**
   * toast is passed on as saveWithoutExitting, and toast is always true. So navigateUp saves
   * through SaveNoteTask and leaves, while the menu save calls saveNoteNow and stays.
   */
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
    // Automatic and widget saves: saveWithoutExitting is false, so SaveNoteTask does the work.
    saveThisNote(onNoteSaved, false, toast);
  }

  /**
   * Updates the original content with edit changes
   */
  void saveThisNote(OnNoteSaved onNoteSaved, boolean saveWithoutExitting, boolean toast) {
    // With no working note there is nothing to save; the screen leaves only if goBack is set.
    if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null) {
      if (goBack)
        goHome();
      return;
    }

    showProgressBar(R.string.please_wait);
    final Activity activity = getActivity();

    // Reads title and content into noteTmp and checks for an empty note on io, then continues on
    // the main thread.
    Observable.fromCallable(() -> {
      boolean emptyNote = false;
      try {
        if (Utilities.isFragmentActive(this)) {
          this.detailFragmentModel.getDetailDataModel().getNoteTmp().setTitle(getNoteTitle());
          this.detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(getNoteContent());

          emptyNote = Utilities.isEmptyNote(this.detailFragmentModel.getDetailDataModel().getNoteTmp());
        }
      } catch (Exception e) {
        Utilities.handleException(e);
      }
      return emptyNote;
    }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(isEmpty -> {
          // The overlay is hidden and the save carried on only if the fragment is still active when
          // the result arrives; otherwise only the window's touch block is lifted.
          if (Utilities.isFragmentActive(DetailFragment.this)) {
            hideProgressBar();
            performSaveAction(onNoteSaved, saveWithoutExitting, toast, isEmpty);
          } else {
            clearTouchBlock(activity);
          }
        });
  }

  private void performSaveAction(OnNoteSaved onNoteSaved, boolean saveWithoutExitting, boolean toast, boolean isEmpty) {
    // An empty note being left is not saved, and the user is told so.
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
      // A new checklist is logged before its first save.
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
        // Worked example: a location reminder at nonzero latitude and longitude that has not fired
        // goes through confirmReminderLocationBasedAccess, which asks for background location
        // before saving.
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
   * Saves once location access is settled: in place, or through SaveNoteTask.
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
   * Synchronous: noteTmp is replaced by the note saveNoteChanges returns, and then the callback
   * runs.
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
    detailFragmentModel.getDetailDataModel().getNote().setArchived(detailFragmentModel.getDetailDataModel().getNoteTmp().isArchived());
    detailFragmentModel.getDetailDataModel().getNote().setTrashed(detailFragmentModel.getDetailDataModel().getNoteTmp().isTrashed());
    detailFragmentModel.getDetailDataModel().getNote().setLocked(detailFragmentModel.getDetailDataModel().getNoteTmp().isLocked());

    // Because those four fields are copied first, changing only the category, archive, trash or
    // lock state does not bump the modification time.
    return detailFragmentModel.getDetailDataModel().getNoteTmp().isChanged(detailFragmentModel.getDetailDataModel().getNote());
  }

    /**
     * goHome here is the toast flag passed by the saving path. On success the saved note becomes
     * the model's note and the screen leaves if goBack is set. On failure without toast it leaves
     * if goBack; with toast and goBack an error dialog lets the user stay or go back.
     */
    public void onNoteSaved(Note note, boolean goHome) {
        BaseActivity.notifyAppWidgets(ObsaVan.getAppContext());
        // Exit from activity if saved otherwise highlight unsaved data
        if (note.isSaved()) {

            if (!activityPausing) {

                deleteMergedNotes(mergedNotesIds);

                // Reports a newly set or changed alarm.
                if (detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm() > 0
                        && detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm() != detailFragmentModel.getDetailDataModel()
                        .getNote().getAlarm()) {
                    ReminderHelper.showReminderMessage(detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm());
                }
            }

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
                            if (goBack) {
                                goHome();
                            }
                        }).build().show();
            }
        }

    }

    private void deleteMergedNotes(List<String> mergedNotesIds) {

        ArrayList<Note> notesToDelete = new ArrayList<Note>();
        // A null list deletes nothing; each id becomes a bare note for the deletion processor.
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

    private String getNoteTitle() {
        if (title != null && !TextUtils.isEmpty(title.getText())) {
            return title.getText().toString();
        } else {
            return "";
        }
    }

    private String getNoteContent() {
        String noteContent;
        // Checklists read the manager's text with checked items kept and checkmarks on; those
        // settings stay on the manager afterwards.
        if (detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist()) {
            if (mChecklistManager == null) {
                return detailFragmentModel.getDetailDataModel().getNoteTmp().getContent();
            } else {
                mChecklistManager.keepChecked(true).showCheckMarks(true);
                noteContent = mChecklistManager.getText();
            }
        } else {
            View contentEditText = root != null ? root.findViewById(R.id.detail_content) : null;

            if ((contentEditText != null && contentEditText instanceof AztecText)
                    || (aztec != null && aztec.getVisualEditor() != null)) {
                //content in html format

                if (detailFragmentModel.getDetailDataModel().isHighlightNotPresent() && aztec != null && aztec.getVisualEditor() != null && aztec.getVisualEditor().contentHasLoaded()) {
                    // HTML is read back only when no search highlight is present and the editor
                    // has loaded; otherwise noteTmp's stored content is returned, so highlight
                    // spans are not read back.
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
        // A copy carries the current title and content for sharing, leaving noteTmp as it is.
        shareNote = new Note(detailFragmentModel.getDetailDataModel().getNoteTmp());

        shareNote.setTitle(getNoteTitle());
        shareNote.setContent(getNoteContent());

        // Sharing note
        getMainActivity().shareNote(shareNote);
    }

    private String initReminder(Note note) {
        String reminderDateText = "";
        // A label is built only when both the working note and the note have an alarm, using the
        // note's alarm and rule. A future alarm without permission to schedule opens the
        // permission dialog and adds a notice to the label.
        if (detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm() > 0 && detailFragmentModel.getDetailDataModel().getNote().getAlarm() > 0) {
            try {
                long reminderDate = detailFragmentModel.getDetailDataModel().getNote().getAlarm();
                String recurrenceRule = detailFragmentModel.getDetailDataModel().getNote().getRecurrenceRule();
                boolean permissionNotPresent = false;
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

    private void stopPlaying() {
        try {
            if (mPlayer != null) {
                if (isPlayingView != null) {
                    ImageView iv = (ImageView) isPlayingView.findViewById(R.id.gridview_item_picture);
                    iv.setImageBitmap(recordingBitmap);
                }
                isPlayingView = null;
                recordingBitmap = null;
                // The player is released and the cell's picture restored.
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Recording started from the popup: the audio label turns red and shows Stop with the elapsed
     * time, updated every second.
     */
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
                    if (mRecorder == null) {
                        mRecorder = new MediaRecorder();
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        // MPEG-4 container with AAC at 96000 bit/s and 44100 Hz.
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mRecorder.setAudioEncodingBitRate(96000);
                        mRecorder.setAudioSamplingRate(44100);
                    }
                    recordName = recordFile.getAbsolutePath();
                    mRecorder.setOutputFile(recordName);

                    try {
                        Runnable updateTimerThread = new Runnable() {

                            public void run() {

                                timeInMilliseconds = Calendar.getInstance().getTimeInMillis() - audioRecordingTimeStart;
                                updatedTime = timeSwapBuff + timeInMilliseconds;
                                // Worked example: 75300 ms gives secs 75, mins 1, then secs 15,
                                // shown as "01:15".
                                int secs = (int) (updatedTime / 1000);
                                int mins = secs / 60;
                                secs %= 60;
                                String time = "" + String.format("%02d",mins) + ":" + String.format("%02d",secs);

                                mTextView.setText("Stop " + time);
                                if (isRecording && customHandler != null) {
                                    customHandler.postDelayed(this, 1000);
                                }
                            }

                        };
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

    /**
     * Recording started by the widget action: a non-cancellable dialog shows the elapsed time, and
     * its STOP button stops the recording.
     */
    private void startRecording() {
        PermissionsHelper.requestPermission(this,getActivity(), Manifest.permission.RECORD_AUDIO, R.string.permission_audio_recording,
                snackBarPlaceholder, () -> {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    isRecording = true;
                    final AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity()).create();
                    dialog.setCancelable(false);
                    dialog.setIcon(R.mipmap.ic_launcher);
                    dialog.setMessage("Recording..");
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "STOP", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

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
                                customHandler.postDelayed(this, 1000);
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
                    // The dialog shows even if the recorder failed to start.
                    dialog.show();

                });
    }

    /**
     * Stops and releases the recorder and stores the duration, then asks whether to keep the
     * recording; Save attaches it as audio/amr with that length.
     */
    private void stopRecording() {
        if (mRecorder != null) {
            try {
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
            new MaterialDialog.Builder(getActivity()).content(R.string.save_recording).positiveText(R.string.save)
                    .negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    if (recordName != null) {
                        Attachment attachment = new Attachment(Uri.fromFile(new File(recordName)),
                                "audio/amr");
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
     * Visibility is applied when the animation ends, so a fade-out leaves the view GONE.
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
        if (noteTmp != null && noteTmp.get_id() != null) {
            ShortcutHelper.addShortcut(ObsaVan.getAppContext(), noteTmp);
            showMessage(R.string.shortcut_added, AlertMessageStyle.INFO);
            return;
        }

        // A new note is first saved with saveNoteNow on io, and the shortcut is then added for the
        // note stored in the model.
        showProgressBar(R.string.please_wait);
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
     * Hides the keyboard from the search view and from the root view.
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

    private void clearSearch() {
        try {
            if (content != null) {
                content.setSelection(0);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    public void toggleSearchLabel(boolean show) {
        try {

            if (show) {
                clearSearchFocus();

                if (searchQueryView != null) {
                    // The query is shown in bold after the search label.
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
                    // Collapsing the label also clears the search string, resets the intent action
                    // and collapses the search field.
                    AnimationsHelper.expandOrCollapse(searchLayout, false);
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

    /**
     * hide is true while the search field has focus. sharedNote here means the note has no id yet,
     * which hides note-level actions such as shortcut, widget, history, archive, trash and copy
     * link.
     */
    private void setActionItemsVisibility(Menu menu, boolean hide) {
        if (detailFragmentModel.getDetailDataModel().isLoaded() && detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
            boolean isDrawerOpen = getMainActivity() != null && getMainActivity().getDrawerLayout() != null && getMainActivity().getDrawerLayout().isDrawerOpen(GravityCompat.START);
            boolean sharedNote = !(detailFragmentModel.getDetailDataModel().getNoteTmp() != null && detailFragmentModel.getDetailDataModel().getNoteTmp().get_id() != null);
            menu.findItem(R.id.menu_search).setVisible(!isDrawerOpen);
            if (menu.findItem(R.id.menu_lock) != null) {
                menu.findItem(R.id.menu_lock).setVisible(!detailFragmentModel.getDetailDataModel().getNoteTmp().isLocked() && !hide);
            }
            if (menu.findItem(R.id.menu_unlock) != null) {
                menu.findItem(R.id.menu_unlock).setVisible(detailFragmentModel.getDetailDataModel().getNoteTmp().isLocked() && !hide);
            }
            MenuItem menuItemPinToTop = menu.findItem(R.id.menu_pin_to_top);
            if (menuItemPinToTop != null) {
                menuItemPinToTop.setChecked(detailFragmentModel.getDetailDataModel().getNoteTmp().isPinToTop());
            }
            if (menu.findItem(R.id.menu_checklist_on) != null) {
                menu.findItem(R.id.menu_checklist_on).setVisible(!(detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist()));
            }
            if (menu.findItem(R.id.menu_checklist_off) != null) {
                menu.findItem(R.id.menu_checklist_off).setVisible(detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist());
            }
            if (detailFragmentModel.getDetailDataModel().getNoteTmp().isTrashed()) {
                menu.findItem(R.id.menu_untrash).setVisible(!hide);
                menu.findItem(R.id.menu_delete).setVisible(!hide);
            } else {
                if (menu.findItem(R.id.menu_add_shortcut) != null) {
                    menu.findItem(R.id.menu_add_shortcut).setVisible(!sharedNote && !hide);
                }
                if (menu.findItem(R.id.menu_add_widget) != null) {
                    menu.findItem(R.id.menu_add_widget).setVisible(!sharedNote && !hide);
                }
                if (menu.findItem(R.id.menu_history) != null) {
                    menu.findItem(R.id.menu_history).setVisible(!sharedNote && !hide);
                }
                if (menu.findItem(R.id.menu_archive) != null) {
                    menu.findItem(R.id.menu_archive).setVisible(!sharedNote && !detailFragmentModel.getDetailDataModel().getNoteTmp().isArchived() && !hide);
                }
                if (menu.findItem(R.id.menu_unarchive) != null) {
                    menu.findItem(R.id.menu_unarchive).setVisible(!sharedNote && detailFragmentModel.getDetailDataModel().getNoteTmp().isArchived() && !hide);
                }
                if (menu.findItem(R.id.menu_trash) != null) {
                    menu.findItem(R.id.menu_trash).setVisible(!sharedNote && !hide);
                }
            }
            if (menu.findItem(R.id.menu_copy_link) != null) {
                menu.findItem(R.id.menu_copy_link).setVisible(!sharedNote && !hide);
            }
            if (menu.findItem(R.id.menu_insert_link) != null) {
                menu.findItem(R.id.menu_insert_link).setVisible(!detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist() && !hide);
            }
            if (Utilities.isOtherUserGroupNote(detailFragmentModel.getDetailDataModel().getNoteTmp())) {
                if (menu.findItem(R.id.menu_location_based_reminder) != null) {
                    menu.findItem(R.id.menu_location_based_reminder).setVisible(false);
                }
                if (menu.findItem(R.id.menu_add_shortcut) != null) {
                    menu.findItem(R.id.menu_add_shortcut).setVisible(false);
                }
                if (menu.findItem(R.id.menu_archive) != null && menu.findItem(R.id.menu_unarchive) != null) {
                    menu.findItem(R.id.menu_unarchive).setVisible(false);
                }
                if (menu.findItem(R.id.menu_trash) != null) {
                    menu.findItem(R.id.menu_trash).setVisible(false);
                }
                if (menu.findItem(R.id.menu_discard_changes) != null) {
                    menu.findItem(R.id.menu_discard_changes).setVisible(false);
                }
                if (menu.findItem(R.id.menu_share_obsavan) != null) {
                    menu.findItem(R.id.menu_share_obsavan).setVisible(false);
                }
                if (menu.findItem(R.id.menu_copy_link) != null) {
                    menu.findItem(R.id.menu_copy_link).setVisible(false);
                }
                if (menu.findItem(R.id.menu_category) != null) {
                    menu.findItem(R.id.menu_category).setVisible(false);
                }
            } else {
                if (menu.findItem(R.id.menu_location_based_reminder) != null) {
                    menu.findItem(R.id.menu_location_based_reminder).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_share_obsavan) != null) {
                    menu.findItem(R.id.menu_share_obsavan).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_category) != null) {
                    menu.findItem(R.id.menu_category).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_discard_changes) != null) {
                    menu.findItem(R.id.menu_discard_changes).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_copy_link) != null) {
                    menu.findItem(R.id.menu_copy_link).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_category) != null) {
                    menu.findItem(R.id.menu_category).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_add_shortcut) != null) {
                    menu.findItem(R.id.menu_add_shortcut).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_archive) != null && menu.findItem(R.id.menu_unarchive) != null) {
                    menu.findItem(R.id.menu_unarchive).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_trash) != null) {
                    menu.findItem(R.id.menu_trash).setVisible(!hide);
                }
            }
            if (menu.findItem(R.id.menu_export) != null) {
                menu.findItem(R.id.menu_export).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_share_obsavan) != null && ObsaVan.getInstance().getLoggedInUser() == null) {
                menu.findItem(R.id.menu_share_obsavan).setVisible(false);
            }
            if (menu.findItem(R.id.menu_color) != null) {
                menu.findItem(R.id.menu_color).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_attachment) != null) {
                menu.findItem(R.id.menu_attachment).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_share) != null) {
                menu.findItem(R.id.menu_share).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_save) != null) {
                menu.findItem(R.id.menu_save).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_tags) != null) {
                menu.findItem(R.id.menu_tags).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_pin_to_top) != null) {
                menu.findItem(R.id.menu_pin_to_top).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_pin_to_top) != null) {
                menu.findItem(R.id.menu_pin_to_top).setVisible(!hide);
            }
            if (!Utilities.isHistoryEnabled()) {
                if (menu.findItem(R.id.redo) != null) {
                    menu.findItem(R.id.redo).setVisible(false);
                }
                if (menu.findItem(R.id.undo) != null) {
                    menu.findItem(R.id.undo).setVisible(false);
                }
                if (menu.findItem(R.id.menu_fullscreen) != null) {
                    menu.findItem(R.id.menu_fullscreen).setVisible(!hide);
                }
            } else {
                if (menu.findItem(R.id.redo) != null) {
                    // Undo and redo are enabled from the editor history.
                    menu.findItem(R.id.redo).setEnabled(this.aztec != null && this.aztec.getVisualEditor().history.redoValid());
                }
                if (menu.findItem(R.id.undo) != null) {
                    menu.findItem(R.id.undo).setEnabled(aztec != null && this.aztec.getVisualEditor().history.undoValid());
                }
                if (menu.findItem(R.id.menu_fullscreen) != null) {
                    menu.findItem(R.id.menu_fullscreen).setVisible(!hide);
                    menu.findItem(R.id.menu_fullscreen).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
                if (menu.findItem(R.id.redo) != null) {
                    menu.findItem(R.id.redo).setVisible(!hide);
                }
                if (menu.findItem(R.id.undo) != null) {
                    menu.findItem(R.id.undo).setVisible(!hide);
                }
            }
        }
    }

    /**
     * Scrolls to the line holding the hit. An out-of-range index clamps currentIndex without
     * scrolling: with 3 hits, index 3 sets it to 2, and -1 sets it to 0. The chevrons pass
     * currentIndex before stepping it.
     */
    private void goToSearchResultIndex(int index) {
        try {
            if (index > -1 && searchResultIndexes.size() > index) {
                // Get the index.
                int rightIndex = searchResultIndexes.get(index);
                // Get the line of the index.
                int line = content.getLayout().getLineForOffset(rightIndex);
                // Get the top of the line.
                int top = content.getLayout().getLineTop(line) + content.getTop();
                // Scroll.
                scrollView.scrollTo(0, top);
            } else {
                if (index < 0) {
                    currentIndex = 0;
                } else {
                    currentIndex = searchResultIndexes.size() -1;
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void initSearchView(final Menu menu) {
        if (getMainActivity() == null) {
            return;
        }
        searchMenuItem = menu.findItem(R.id.menu_search);
        final SearchManager searchManager = (SearchManager) getMainActivity().getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            try {
                searchView.setQueryHint(getMainActivity().getResources().getString(R.string.search_hint));
            } catch (Exception ex) {
                Utilities.handleException(ex);
            }
            // Assumes current activity is the searchable activity
            Maybe.fromCallable((Callable<SearchableInfo>) () -> {
                        if (Utilities.isFragmentActive(this)) {
                            return searchManager.getSearchableInfo(getMainActivity().getComponentName());
                        }
                        return null;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(searchableInfo -> {
                        if (Utilities.isFragmentActive(DetailFragment.this)) {
                            if (searchableInfo != null && searchView != null) {
                                searchView.setSearchableInfo(searchableInfo);
                                searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                            }
                        }
                    })
                    .subscribe();
            searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    // While searching, the other actions hide.
                    setActionItemsVisibility(menu, true);
                }
            });
            searchView.setOnSearchClickListener(v -> {
            });
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                boolean searchPerformed = false;

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    searchQuery = null;
                    ObsaVan.getInstance().setSearchString(null);
                    toggleSearchLabel(false);
                    clearSearch();
                    getMainActivity().supportInvalidateOptionsMenu();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (searchView == null) {
                        initSearchView(menu);
                    }
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String searchText) {
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String text) {
                            // The first change event is skipped; later ones run the search.
                            if (searchLayout != null && searchPerformed && isAdded()) {
                                searchQuery = text;
                                executeSearch(text);
                                return true;
                            } else {
                                searchPerformed = true;
                                return false;
                            }
                        }
                    });
                    return true;
                }
            });

            try {
                View toolbar = getMainActivity().getToolbar();
                // Worked example: a 168 px toolbar gives 112 px square buttons.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(toolbar.getHeight() * 2 / 3, toolbar.getHeight() * 2 / 3);

                final Button rightButton = new Button(getContext());
                final int textColor = getResources().getColor(R.color.text_white);
                final Drawable rightDrawable = getResources().getDrawable(R.drawable.ic_chevron_down);
                rightDrawable.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                rightButton.setBackground(rightDrawable);

                final Button leftButton = new Button(getContext());
                final Drawable leftDrawable = getResources().getDrawable(R.drawable.ic_chevron_up);
                leftDrawable.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

                rightButton.setOnClickListener(v -> goToSearchResultIndex(currentIndex++));
                leftButton.setOnClickListener(v -> goToSearchResultIndex(currentIndex--));

                leftButton.setBackground(leftDrawable);
                searchStats = new TextView(getContext());
                ((LinearLayout) searchView.getChildAt(0)).addView(searchStats);
                ((LinearLayout) searchView.getChildAt(0)).addView(leftButton, param);
                ((LinearLayout) searchView.getChildAt(0)).addView(rightButton, param);
                ((LinearLayout) searchView.getChildAt(0)).setGravity(Gravity.CENTER_VERTICAL);
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }
    }

    /**
     * Restores unhighlighted content first, then wraps every case-insensitive match in a coloured
     * span and records the span offsets. Only when there are hits does the editor load the
     * highlighted HTML and scroll to the first one.
     */
    private void startSearch(final String pattern) {
        showProgressBar(R.string.please_wait);
        handleSearchHighlightRemoval(true);
        KeyboardUtils.hideKeyboard(searchView);
        Observable.fromCallable(() -> {
                    String content = getNoteContent();
                    try {
                        String replacementText = String.format(Utilities.isDarkThemeEnabled() ? "<span style=\"color:#eff213;\" >%s</span>" : "<span style=\"color:#dfe065;\" >%s</span>", pattern);
                        // The unhighlighted content is stored first, so
                        // handleSearchHighlightRemoval can reload it later.
                        detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(content);
                        content = StringUtils.replaceIgnoreCase(content, pattern, replacementText);
                        searchResultIndexes.clear();
                        searchResultIndexes.addAll(Utilities.findWordIndexes(content, replacementText));
                    } catch (Exception e) {
                        Utilities.handleException(e);
                    }
                    return content;
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contentBuilder -> {
                    hideProgressBar();
                    if (!searchResultIndexes.isEmpty()) {
                        if (aztec != null) {
                            aztec.getVisualEditor().fromHtml(contentBuilder, true);
                            detailFragmentModel.getDetailDataModel().setHighlightNotPresent(false);
                            currentIndex = 0;
                            goToSearchResultIndex(0);
                        }
                    }
                });
    }

    private void executeSearch(final String pattern) {
        // Runs for empty text or for 3 or more characters; 1 or 2 characters are ignored, so "ca"
        // does nothing and "cat" searches.
        if (TextUtils.isEmpty(pattern) || pattern.length() >= 3) {
            if (searchHandler == null) {
                searchHandler = new Handler();
            }
            if (searchTask == null) {
                // Rebuilt if onDestroy cleared it; it reads pattern when it runs.
                searchTask = () -> startSearch(pattern);
            }
            searchHandler.removeCallbacksAndMessages(null);
            this.pattern = pattern;
            if (TextUtils.isEmpty(pattern)) {
                if (!searchResultIndexes.isEmpty()) {
                    searchResultIndexes.clear();
                    currentIndex = 0;
                    handleSearchHighlightRemoval(true);
                }
            } else {
                // Searches 1000 ms after the last change.
                searchHandler.postDelayed(searchTask, 1000);
            }
        }
    }

    private void handleSearchHighlightRemoval(boolean force) {
        // Reloads the clean content when highlights are present and the editor has focus or force
        // is set.
        try {
            if (!detailFragmentModel.getDetailDataModel().isHighlightNotPresent() &&
                    content != null && (content.hasFocus() || force) &&
                    aztec != null && detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
                aztec.getVisualEditor().fromHtml(detailFragmentModel.getDetailDataModel().getNoteTmp().getContent(), true);
                detailFragmentModel.getDetailDataModel().setHighlightNotPresent(true);
                getMainActivity().supportInvalidateOptionsMenu();
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void showAndHideTitleAndToolbar(boolean show) {
        try {
            if (!show) {
                if (getMainActivity() != null && getMainActivity().getToolbar() != null) {
                    getMainActivity().getToolbar().setVisibility(View.GONE);
                }
                if (titleCardView != null) {
                    titleCardView.setVisibility(View.GONE);
                }
            } else {
                if (getMainActivity() != null && getMainActivity().getToolbar() != null && getMainActivity().getToolbar().getVisibility() != View.VISIBLE) {
                    getMainActivity().getToolbar().setVisibility(View.VISIBLE);
                }
                if (titleCardView != null && titleCardView.getVisibility() != View.VISIBLE) {
                    titleCardView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void shrinkLayouts() {
        // While the keyboard is open the footer, links and tags are hidden. On phones in landscape
        // the title and toolbar are hidden too.
        if (mBottomSheetLayout != null && mBottomSheetLayout.getVisibility() != View.GONE) {
            toolsView.setPaddingRelative(0, 0, 0, 0);
            viewExpandFooter.setVisibility(View.GONE);
            if (sheetBehavior != null && sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            mBottomSheetLayout.setVisibility(View.GONE);

            if (getMainActivity() != null) {
                getMainActivity().hideAd();
            }
            if (layout_links_parent != null) {
                layout_links_parent.setVisibility(View.GONE);
            }
            if (notesTagView != null) {
                notesTagView.setVisibility(View.GONE);
            }
            int orientation = getResources().getConfiguration().orientation;
            if (!Utilities.isTablet() && aztec != null && aztec.getVisualEditor() != null) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    showAndHideTitleAndToolbar(false);
                } else {
                    showAndHideTitleAndToolbar(true);
                }
            }
        }
    }

	/**
	 * Each item dismisses the popup, except starting audio, which keeps it open so that a second
	 * tap stops the recording.
	 */
	private class AttachmentOnClickListener implements View.OnClickListener {


			@Override
			public void onClick(View v) {

				final int id = v.getId();
				switch (id) {
					case R.id.layout_sketch:
						takeSketch(null);
						attachmentDialog.dismiss();

						break;
					case R.id.layout_camera:
						takePhoto();
						attachmentDialog.dismiss();

						break;
					case R.id.layout_video:
						takeVideo();
						attachmentDialog.dismiss();

						break;
					case R.id.layout_audio:
						if (!isRecording) {
							startRecording(v);
						} else {
							isRecording = false;
							stopRecording();
							attachmentDialog.dismiss();
						}
						break;
					case R.id.layout_ocr:
						takeTextFromImage();
						attachmentDialog.dismiss();
						break;
					case R.id.layout_attachment:
						startFilesIntent();
						attachmentDialog.dismiss();
						break;
					case R.id.layout_location:
						displayLocationDialog();
						attachmentDialog.dismiss();
						break;
					default:
						break;
				}
			}
	}

	private void restoreLayouts() {
		if (!Utilities.isFragmentActive(this))
			return;
		// Runs only if the footer was hidden; otherwise layouts are left as they are.
		if (mBottomSheetLayout != null && mBottomSheetLayout.getVisibility() != View.VISIBLE) {
			toolsView.setPaddingRelative(0, 0, 0, footerPeekHeight);
			mBottomSheetLayout.setVisibility(View.VISIBLE);
			if (sheetBehavior!=null && sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
					&& viewExpandFooter.getVisibility() == View.GONE) {
				sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
			viewExpandFooter.setVisibility(View.VISIBLE);
			if (notesTagView!=null) {
				notesTagView.setVisibility(View.VISIBLE);
			}

			if (!Utilities.isLinksPreviewDisabled() && layout_links_parent!=null) {
				layout_links_parent.setVisibility(View.VISIBLE);
			}
			if (aztec != null && aztec.getVisualEditor() != null && !detailFragmentModel.getDetailDataModel().isInFullScreenMode()) {

				// Counts refresh only while the editor has focus.
				if (content != null && content.hasFocus()) {
					refreshCountAndLinksPreview();
				}

				((DetailFragment)this).showAndHideTitleAndToolbar(true);
			}
		}
	}



	public void onAttachingFileErrorOccurred(Attachment mAttachment) {
		showMessage(R.string.error_saving_attachments, AlertMessageStyle.ALERT);
		// If error occurs on saving the attachment gets deleted
		if (detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList().contains(mAttachment)) {
			// The failed attachment is removed if it is still in the list.
			removeAttachment(mAttachment);
			updateAttachmentAdapter();
		}
	}

	/**
	 * With no working note the attachment is queued and loading is requested again;
	 * addAnyPendingAttachments adds it once the views are built.
	 */
	private void addAttachment(Attachment attachment) {
		if (attachment == null || detailFragmentModel == null) {
			return;

		}
		if (detailFragmentModel.getDetailDataModel().getNoteTmp()==null) {
			detailFragmentModel.getDetailDataModel().getAttachmentsToAdd().add(attachment);
			init(false);
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("content_type", "ATTACHMENT");
		if (!attachment.isEditorMedia()) {
			// The extension is logged only for attachments outside the editor.
			bundle.putString("content", FileHelper.getFileExtension(attachment.getName()));
		}
		logEvent("select_content", bundle);
		detailFragmentModel.getDetailDataModel().getNoteTmp().addAttachment(attachment);
	}

	private void removeAttachment(Attachment attachment) {
		detailFragmentModel.getDetailDataModel().getNoteTmp().removeAttachment(attachment);
	}

	private void removeAllAttachments() {
		if (mAttachmentAdapter.getAttachmentsList() != null) {
			// Iterates a copy, because the removals may change the list being iterated.
			for (Attachment attachment : new ArrayList<>(mAttachmentAdapter.getAttachmentsList())) {
				detailFragmentModel.getDetailDataModel().getNoteTmp().removeAttachment(attachment);
			}
			updateAttachmentAdapter();
		}
	}

	/**
	 * A finished attachment stays if it has a database id, URI path or URI, and is removed
	 * otherwise; one still loading is added.
	 */
	public synchronized void onAttachingFileFinished(Attachment mAttachment) {
		if (!mAttachment.isLoading()) {
			if (mAttachment.getDbId() != null || mAttachment.getUriPath() != null || mAttachment.getUri() != null) {
				addAttachment(mAttachment);
			} else {
				removeAttachment(mAttachment);
			}
		} else {
			addAttachment(mAttachment);
		}
		updateAttachmentAdapter();

	}

	public void onAttachingFileProgressUpdate(Attachment mAttachment) {
		try {
			// Shows the loading progress of an attachment that is not stored yet
			if (mAttachmentAdapter != null) {
				if (mAttachment.isLoading() && mAttachment.getDbId() == null && mAttachment.getUriPath() == null
						&& mAttachment.getUri() == null) {
					int pos = mAttachmentAdapter.getAttachmentsList().indexOf(mAttachment);
					// Shows a percentage on the cell, such as "45%", only once progress is above 0
					// and the cell is on screen.
					if (pos > -1 && mAttachment.getProgress() > 0) {
						RecyclerView.ViewHolder holder = mGridView.findViewHolderForAdapterPosition(pos);
						if (holder != null && holder instanceof AttachmentAdapter.AttachmentHolder) {
							AttachmentAdapter.AttachmentHolder attachmentHolder = (AttachmentAdapter.AttachmentHolder) holder;


							attachmentHolder.tv_status.setVisibility(View.VISIBLE);
							attachmentHolder.tv_status.setText(mAttachment.getProgress() + "%");

						}
					}

				}
			}
		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}

	@Override
	public void initialized(Intent intent) {

	}

	/**
	 * Stores the time alarm and updates the icon and label if the fragment is added.
	 */
	public void onReminderPicked(long reminder) {
		detailFragmentModel.getDetailDataModel().getNoteTmp().setAlarm(reminder);
		// If there is an Alarm yet the specialized icon has to be shown
		if (isAdded()) {
			reminderIcon.setImageResource(R.drawable.ic_alarm_white);
			datetime.setText(DateHelper.getNoteReminderText(reminder));
		}
		Bundle bundle = new Bundle();
		bundle.putString("content_type", "ADD_REMINDER");
		logEvent("select_content", bundle);
	}

	public void onRecurrenceReminderPicked(String recurrenceRule) {
		detailFragmentModel.getDetailDataModel().getNoteTmp().setRecurrenceRule(recurrenceRule);
		// An empty rule clears recurrence and leaves the label as it is.
		if (TextUtils.isEmpty(recurrenceRule))
			return;
		datetime.setText(DateHelper.getNoteRecurrentReminderText(detailFragmentModel.getDetailDataModel().getNoteTmp().getAlarm(), recurrenceRule));
	}

	public void scrollContent() {
		if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null || !detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist()) {
			return;
		}

		// Scrolls the content of scrollview only if the list of checklist items changes
		if (mChecklistManager.getCount() > contentLineCounter) {
			scrollView.scrollBy(0, 60);
		}
		contentLineCounter = mChecklistManager.getCount();
	}

	/**
	 * Loads all tags in the background. The dialog lists the note's tags, suggests existing ones,
	 * and adds typed text as a new tag in newTagColor.
	 */
	private void addTags() {
		Observable
				.fromCallable(() -> DbHelper.getInstance().getAllTags())
				.subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
				.observeOn(AndroidSchedulers.mainThread())

				.subscribe(allTags -> {
					hideProgressBar();
					if (allTags == null) return;
					if (Utilities.isFragmentActive(this)) {
						ArrayList<Tag> allTagsList = new ArrayList<>(allTags);
						MaterialDialog dialog = new MaterialDialog.Builder(getMainActivity()).positiveText(R.string.dialog_close)
								.title(R.string.tags)
								.customView(R.layout.layout_tags, true)
								.autoDismiss(false).onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										dialog.dismiss();
									}
								}).build();
						View view = dialog.getCustomView();

						// Autocompletion
						AutoCompleteTextView autoCompView = (AutoCompleteTextView) view
								.findViewById(R.id.auto_complete_tags);
						autoCompView.setHint(R.string.link_enter_url_text);

						btn_add_tag = (ImageView) view.findViewById(R.id.btn_add_tag);
						tagView = (TagView) view.findViewById(R.id.tag_group);
						tagView.addTags(TagsHelper.getTags(detailFragmentModel.getDetailDataModel().getNoteTmp().getTags(), getActivity()));
						tagView.setOnTagDeleteListener(new TagView.OnTagDeleteListener() {
							@Override
							public void onTagDeleted(TagView view, TagViewItem tagViewItem, int position) {
								if (tagViewItem != null) {
									TagsHelper.deleteTag(detailFragmentModel.getDetailDataModel().getNoteTmp(), tagViewItem);
									view.remove(position);
									refreshTagsView();
									if (isAdded()) {
										Toast.makeText(ObsaVan.getCurrentActivityContext(getActivity()),
												getActivity().getResources().getString(R.string.deleted_key, "Tag"), Toast.LENGTH_LONG)
												.show();
									}
								}
							}
						});

						final ImageView iv_color_chooser = (ImageView) view.findViewById(R.id.color_chooser);
						iv_color_chooser.setOnClickListener(v -> {
							ColorChooserDialog.Builder color_dialog = new ColorChooserDialog.Builder(getMainActivity(), new ColorChooserDialog.ColorCallback() {
								@Override
								public void onColorSelection(ColorChooserDialog dialog, int selectedColor, int requestCode) {
									if (!isAdded()) {
										return;
									}
									BitmapUtils.changeImageViewDrawableColor(iv_color_chooser, selectedColor);
									newTagColor = selectedColor;
								}

								@Override
								public void onColorRemove(int requestCode) {
								}
							}, R.string.colors, 113)
							.dynamicButtonColor(false)
							.preselect(newTagColor)
							.showRemove(false);
							color_dialog.show();

						});

						btn_add_tag.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View clickedView) {
								AutoCompleteTextView autoCompView = (AutoCompleteTextView) dialog.getCustomView()
										.findViewById(R.id.auto_complete_tags);
								if (autoCompView != null) {
									int pos = autoCompView.getListSelection();
									// A highlighted suggestion is added to the note's tags as it
									// is, and the typed text stays.
									if (pos != ListView.INVALID_POSITION) {
										Object listItem = autoCompView.getAdapter().getItem(pos);
										if (listItem != null) {
											Tag tag = (Tag) listItem;
											detailFragmentModel.getDetailDataModel().getNoteTmp().getTags().add(tag);
											return;
										}
									}
									// Blank text adds nothing; otherwise the tag is added and the
									// field cleared.
									if (!autoCompView.getText().toString().trim().equalsIgnoreCase("")) {
										TagsHelper.addTag(detailFragmentModel.getDetailDataModel().getNoteTmp(), autoCompView.getText().toString().trim(), newTagColor);
										refreshTagsView();
										autoCompView.setText("");
									}
								}
							}
						});
						TagsAutoCompleteAdapter adapter = new TagsAutoCompleteAdapter(getActivity(), R.layout.simple_text_layout,
								allTagsList);
						autoCompView.setAdapter(adapter);

						dialog.show();
					}
				});
	}

	private void refreshTagsView() {

		// Rebuilds the dialog's chips and the tags shown with the note.
		if (tagView != null) {
			tagView.removeAll();
			tagView.addTags(TagsHelper.getTags(detailFragmentModel.getDetailDataModel().getNoteTmp().getTags(), getActivity()));
			tagView.setVisibility(View.VISIBLE);
		}
		initViewInfo();
	}

	public Note getCurrentNote() {
		return detailFragmentModel.getDetailDataModel().getNote();
	}


	private boolean isNoteLocationValid() {
		// A coordinate of exactly 0 counts as no location, so (0, 12.5) is treated as unset.
		return detailFragmentModel.getDetailDataModel().getNoteTmp().getLatitude() != 0
				&& detailFragmentModel.getDetailDataModel().getNoteTmp().getLongitude() != 0;
	}


	/**
	 * Removes the first attachment whose editor id matches, ignoring case, iterating over a copy
	 * of the list.
	 */
	private void removeEditorAttachment(AztecAttributes attrs) {
		if (attrs == null || attrs.getValue("id") == null)
			return;
		String id = attrs.getValue("id");
		if (detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList() != null) {

			for (Attachment attachment : new ArrayList<>(detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList())) {
				if (attachment!=null&&attachment.isEditorMedia() && attachment.getEditorMediaId() != null
						&& attachment.getEditorMediaId().equalsIgnoreCase(id)) {
					removeAttachment(attachment);
					break;
				}
			}
		}
	}

	/**
	 * Same case-insensitive match as removeEditorAttachment; returns null when there is none.
	 */
	private Attachment getEditorAttachment(AztecAttributes attrs) {
		if (attrs == null || attrs.getValue("id") == null)
			return null;
		String id = attrs.getValue("id");
		if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null && detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList() != null) {
			for (Attachment attachment : new ArrayList<>(detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList())) {
				if (attachment!=null&&attachment.isEditorMedia() && attachment.getEditorMediaId() != null
						&& attachment.getEditorMediaId().equalsIgnoreCase(id)) {
					return attachment;
				}
			}
		}

		return null;
	}


	public void onPhotosMediaOptionSelected() {
		PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
			if (!isAdded()) {
				return;
			}
			try {
				// Opens the system image picker limited to images; the result goes to
				// insertImageAndUpload.
				launcherImage.launch(new PickVisualMediaRequest.Builder()
						.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
						.build());
			} catch (ActivityNotFoundException e) {
				Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error, R.string.activity_not_found);
			}

		});
	}


	public void onAudioOptionSelected() {
		PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
			if (!isAdded()) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("audio/*");
			try {
				// The picked audio returns with request code 11346.
				startActivityForResult(intent, 11346);
			} catch (ActivityNotFoundException e) {
				Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error, R.string.activity_not_found);
			}
		});

	}

	public void setSelectedTextColor(int color, int requestCode) {
		// Only request code 113 applies the colour to the selection.
		switch (requestCode) {

		case 113:
			if (aztec != null && aztec.getVisualEditor() != null) {

				aztec.getVisualEditor().setForegroundTextColor(color);
			}
			break;

		}

	}

	public void insertText(String text, boolean hasLink) {

		// Nothing happens without an editor.
		if (aztec != null && aztec.getVisualEditor() != null) {
			aztec.getVisualEditor().addText(text, hasLink);
		}
	}

	public void removeTextColor() {

		if (aztec != null && aztec.getVisualEditor() != null) {
			aztec.getVisualEditor().removeLink();
		}

	}

	private void onPos(java.util.Set<LinkPreview> previews) {
		try {
			if (getMainActivity()!=null && Utilities.isFragmentActive(this) && !getMainActivity().isFinishing())  {
				// The view update runs on the UI thread; the image URL loop below runs on the
				// calling thread straight away.
				getMainActivity().runOnUiThread(() -> {
					try {
						if (!Utilities.isFragmentActive(this)) {
							return;
						}
						if (previews!=null&&!previews.isEmpty()) {

							  if (layout_links_parent != null) {
								  layout_links_parent.setVisibility(View.VISIBLE);
							  }
						} else {
							if (layout_links_parent!=null) {
								layout_links_parent.setVisibility(View.GONE);
							}
						}
						currentLinkPreviews = previews;
						mLinksPreviewAdapter = new LinksPreviewAdapter(getMainActivity(), previews);
						LinearLayoutManager layoutManager1
								= new LinearLayoutManager(getActivity());
						layoutManager1
								.setOrientation(LinearLayoutManager.VERTICAL);
						listviewLinks.setLayoutManager(layoutManager1);
						listviewLinks.setAdapter(mLinksPreviewAdapter);

						animateListViewLinks();

					} catch (Exception e) {
						Utilities.handleException(e);
					}
				});
				// Keeps the image url of the link previews on the note
				if (previews != null) {
					// Each preview with an image overwrites the stored URL, so the last one in
					// iteration order wins.
					for (LinkPreview preview : previews) {
						if (preview != null && !TextUtils.isEmpty(preview.getImageUrl()) && detailFragmentModel.getDetailDataModel().getNoteTmp()!=null) {
							detailFragmentModel.getDetailDataModel().getNoteTmp().setLinkPreviewImageUrl(preview.getImageUrl());
						}
					}
				}

			}

		} catch (Exception e) {
			Utilities.handleException(e);

		}

	}

	public void onDateTimePicked(int day, int month, int year, int hour, int minute, int requestCode) {
		if (!Utilities.isFragmentActive(this)) {
			return;
		}
		Calendar date = Calendar.getInstance();
		// Calendar.set leaves seconds and milliseconds at the current time's values.
		date.set(year, month, day, hour, minute);
		// 990 changes the creation date, 991 inserts the date into the editor
		if (requestCode==990) {
			detailFragmentModel.getDetailDataModel().getNoteTmp().setCreation(date.getTimeInMillis());
			updateCreationView();
		} else if (requestCode==991) {
			String dateMessage = android.text.format.DateUtils.formatDateTime(ObsaVan.getAppContext(), date.getTimeInMillis(),
					android.text.format.DateUtils.FORMAT_ABBREV_MONTH | android.text.format.DateUtils.FORMAT_SHOW_YEAR)
					+ " "
					+ android.text.format.DateUtils.formatDateTime(ObsaVan.getAppContext(), date.getTimeInMillis(),
					android.text.format.DateUtils.FORMAT_SHOW_TIME);
			// The formatted date is added to the editor underlined.
			aztec.getVisualEditor().addUnderline(dateMessage);
		}

	}

	private void showBottomFooter() {
	}

	/**
	 * Generic rethrow: the unchecked cast to T lets any Throwable leave without a throws clause,
	 * and callers write throw rethrow$(...) so the compiler sees the method end.
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
