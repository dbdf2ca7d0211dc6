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

public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {

	@BindView(R.id.detail_root) ViewGroup root;
    @BindView(R.id.snackbar_placeholder) View snackBarPlaceholder;
	@BindView(R.id.layout_attachment_parent) RelativeLayout layout_attachment_parent;
	@BindView(R.id.layout_links_parent) RelativeLayout layout_links_parent;
	@BindView(R.id.detail_title) EditText title;
	@BindView(R.id.detail_content) AztecText content;

	Aztec aztec;

	@BindView(R.id.layout_editor) AztecToolbar layout_editor;


	@BindView(R.id.detail_tags_above) ViewStub tagsAbove;
	@BindView(R.id.detail_tags_below) ViewStub tagsBelow;
	@BindView(R.id.note_tags) TagView notesTagView;

	@BindView(R.id.detail_links_above) ViewStub linksAbove;
	@BindView(R.id.detail_links_below) ViewStub linksBelow;

	@BindView(R.id.detail_attachments_below) ViewStub attachmentsBelow;

	@BindView(R.id.detail_editor) ViewStub editorContent;

	@BindView(R.id.detail_editor_checklist) ViewStub editorContentChecklist;

    private View isPlayingView = null;

	@BindView(R.id.detail_content_checklist) View toggleChecklistView;
	@BindView(R.id.tag_marker) View tagMarkerView;
	@BindView(R.id.title_wrapper) View titleWrapperView;
	@BindView(R.id.detail_tile_card) View titleCardView;
	@BindView(R.id.reminder_layout) LinearLayout reminder_layout;
	@BindView(R.id.reminder_icon) ImageView reminderIcon;
	@BindView(R.id.datetime) TextView datetime;
	@BindView(R.id.creation) TextView creationTextView;
	@BindView(R.id.last_modification) TextView lastModificationTextView;
	@BindView(R.id.location) TextView locationTextView;

	@BindView(R.id.tools) ViewGroup toolsView;
	@BindView(R.id.layout_group) ViewGroup layout_group;
	@BindView(R.id.layout_category) LinearLayout layout_category;
	@BindView(R.id.progress_wheel) CircularProgressIndicator progress_wheel;
	@BindView(R.id.progress_wheel_content) CircularProgressIndicator progress_wheel_content;
	private AttachmentAdapter 			mAttachmentAdapter;
	private LinksPreviewAdapter mLinksPreviewAdapter;
	@BindView(R.id.gridview) RecyclerView mGridView;
	@BindView(R.id.listviewLinks) RecyclerView listviewLinks;

	View ogChecklistView;

	@BindView(R.id.tv_group) TextView tv_group;
	@BindView(R.id.tv_category) TextView tv_category;

	@BindView(R.id.iv_cat_image) ImageView iv_cat_image;
	@BindView(R.id.iv_tag) ImageView iv_tag;
	private ImageView btn_add_tag;

	@BindView(R.id.bottom_sheet_layout)	LinearLayout mBottomSheetLayout;

    private BottomSheetBehavior sheetBehavior;

	@BindView(R.id.fab_edit) MovableFloatingActionButton fab_edit;

	@BindView(R.id.tv_count) TextView tv_count;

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


	@BindView(R.id.export_layout) View exportLayout;
	@BindView(R.id.print_layout) View printLayout;
	@BindView(R.id.search_layout) View searchLayout;
	@BindView(R.id.share_layout) View shareLayout;

	@BindView(R.id.content_wrapper) NestedScrollView scrollView;

	ActivityResultLauncher<String> filesIntentLauncher;
	private ActivityResultLauncher<Uri> launcher;
	private ActivityResultLauncher<PickVisualMediaRequest> launcherImage;

	private boolean activityPausing;

	public boolean goBack = false;

	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	int footerPeekHeight = 0;

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private boolean isRecording = false;
	private PopupWindow attachmentDialog;
	private MaterialDialog dialogCategory;
	private ChecklistManager mChecklistManager;
	private String recordName;
	private long audioRecordingTime;
	private long audioRecordingTimeStart;

	private DetailFragmentModel detailFragmentModel;
	private ArrayList<String> mergedNotesIds;
	private Set<LinkPreview> currentLinkPreviews;
	private String restoreRevisionId;
	private Attachment sketchEdited;

	private String exitMessage;
	private SearchView searchView;
	private TextView searchStats;
	private DetailFragmentEditorListener fragmentEditorListener;
	private Handler invalidateOptionsHandler;
	private Runnable invalidateOptionsRunnable;
	private MenuItem searchMenuItem;
	private Bitmap recordingBitmap;

	private Style exitCroutonStyle = AlertMessageStyle.CONFIRM;
	private int contentLineCounter = 1;
	private Handler customHandler = new Handler();


	private TagView tagView = null;

	private int oldHtmlCount = 0;

	private int newTagColor = 0;


	/**
	 * Routes clicks, long presses and download updates from the attachment grid back into this
	 * fragment.
	 */
	private OnItemActionListener<Attachment> onItemActionListener = new OnItemActionListener<Attachment>() {
		@Override
		public void onItemClick(Attachment item, View view) {
			DetailFragment.this.onItemClick(item, view);
		}

		@Override
		public void onItemLongClick(final Attachment itemLongClick, final int position) {
			// A long press is ignored while an attachment's audio is playing, so no action menu
			// opens over active playback.
			if (mPlayer != null) return;
			List<String> actions = null;
			// Notes of another user's group use a separate action list.
			if(Utilities.isOtherUserGroupNote(detailFragmentModel.getDetailDataModel().getNoteTmp()))
				actions = Arrays.asList(getResources().getStringArray(R.array.attachments_actions_other_user_group));
			else actions = Arrays.asList(getResources().getStringArray(R.array.attachments_actions));

			// The last action only applies to PNG and JPEG images
			if(!"image/png".equals(mAttachmentAdapter.getItem(position).getMime_type())
					&& !"image/jpeg".equals(mAttachmentAdapter.getItem(position).getMime_type())) {
				// The index chosen in the dialog is passed straight to performAttachmentAction, so
				// both action arrays must keep the image-only entry last, or trimming would remove
				// the wrong action.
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
			// Progress updates are applied only while the fragment is active and the attachment
			// has a downloaded file to show.
			if(Utilities.isFragmentActive(DetailFragment.this)) {
				if(attachment != null && attachment.getAttachmentDownloadedFile() != null)
					addAttachmentDownloading(attachment.getAttachmentDownloadedFile().getAbsolutePath(), position);
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Not used
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every edit to the content re-runs scrollContent so the view follows the text being
			// changed.
			scrollContent();
		}

		@Override
		public void afterTextChanged(Editable editable) {
		    // Not used
		}
	};

	private AttachmentOnClickListener attachmentOnClickListener = new AttachmentOnClickListener();

	private boolean searchLabelActive = false;
	private Handler searchHandler = new Handler();
	private List<Integer> searchResultIndexes = new ArrayList<>();
	private int currentIndex = 0;
	private String searchQuery;

	private String pattern;
	/**
	 * The pattern is read when the task runs, not when it is posted, so it must be set before
	 * posting to searchHandler.
	 */
	private Runnable searchTask = () -> {
		startSearch(pattern);
	};

	/**
	 * Ties the keyboard layout listener to the window lifetime of the view it is set on.
	 */
	private View.OnAttachStateChangeListener onAttachStateChangeListener = new View.OnAttachStateChangeListener() {
		@Override
		public void onViewAttachedToWindow(View v) {
			// The layout listener is added only while the view is attached and the fragment is
			// active, and is removed on detach, so keyboard checks never run against a detached
			// view.
			if (v.getViewTreeObserver() != null && Utilities.isFragmentActive(DetailFragment.this))
				v.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			if (v.getViewTreeObserver() != null)
				v.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
		}
	};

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
	 * A save that finishes after the fragment is gone is dropped instead of touching its views.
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
		// Exceptions are handed to handleException rather than thrown, because this runs on every
		// layout pass of the window.
		try {
			if (Utilities.isFragmentActive(DetailFragment.this) && root != null) {
				if(root.getRootView() != null) {
					Rect r = new Rect();
					// r will be populated with the coordinates of your view that area still visible.
					root.getWindowVisibleDisplayFrame(r);
					int height = root.getRootView().getHeight();
					int heightDiff = height - r.bottom;
					String heightDiffString = "keypadHeight = " + heightDiff;
					// For example, with a root view 2000 px high and a visible frame ending at
					// 1200, the difference is 800, above the 300 px threshold, so the layouts
					// shrink and any search highlight is removed.
					if (heightDiff > height * 0.15) { // if more than 15% of the screen, its probably a keypad...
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

	private void showAIAssistIntro() {
		// With autoDismiss off, the dialog closes only through the ok button, which is also the
		// only place the intro is recorded as shown.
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

		// Prefilled text clears the hints so they do not overlap it; with no usable text the
		// action field is hidden.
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
			// Blank input leaves the dialog open, since autoDismiss is off and only close or a
			// non-empty prompt dismisses it.
			if(StringUtils.isNotEmpty(StringUtils.trim(inputTxt))) {
				dialog.dismiss();
				askAI(inputTxt, et_inputAction.getText().toString().trim());
			}
		});
	}

	private void askAI(String input, String inputAction) {
		// With no Firebase user, a logged-in app user goes through signInFirebase first, and
		// anyone else only sees the login message; the balance is checked directly only for a
		// signed-in Firebase user.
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

	private void checkCoinsBalance(final String input, String inputAction) {
		// The flag is set before the channel call, so a second request made while the balance is
		// still pending returns here without starting another call; the callbacks clear it again.
		if(detailFragmentModel != null &&  detailFragmentModel.getDetailDataModel().isCheckingCoinsCalled()) return;
		if(detailFragmentModel != null) detailFragmentModel.getDetailDataModel().setCheckingCoinsCalled(true);
		// The Flutter engine is created first because the balance request goes through its method
		// channel.
		ObsaVan.getInstance().createFlutterEngine();
		ObsaVan.getInstance().getChannel().invokeMethod("GET_COINS_BALANCE", "", new MethodChannel.Result() {
			@Override
			public void success(@Nullable Object o) {
				if(Utilities.isFragmentActive(DetailFragment.this)) {
					String result = (String) o;
					// A result that is not a number opens no dialog; the request ends quietly
					// after the flag is cleared.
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

	private void sendAIRequest(String input, int tokens, String inputAction) {
		MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).customView(R.layout.dialog_ai_chat_response, true)
				.autoDismiss(false)
				.cancelable(false)
				.build();

		dialog.show();

		View parentView = dialog.getCustomView();

		TextView tv_tokens = parentView.findViewById(R.id.tv_tokens);
		tv_tokens.setText(String.valueOf(tokens));

		// With a balance of zero or less, no token is fetched; the insert button is turned into a
		// purchase link and replace is hidden.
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

		// Passing true forces Firebase to fetch a fresh ID token instead of returning a cached
		// one.
		FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						// The API call goes ahead only if the fragment is still active when the
						// token arrives, since the token request completes asynchronously.
						if(Utilities.isFragmentActive(DetailFragment.this)) {
						   if(task.getResult() != null)
							callAIChatAPI(input, dialog, task.getResult().getToken(), tokens, inputAction);
						}
					} else {
                        if (task.getException() != null) {
                            Utilities.handleException(task.getException());
                        }
					}
				});
	}

}
