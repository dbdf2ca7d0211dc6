package com.obsavan.android;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.afollestad.materialdialogs.MaterialDialog;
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
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.models.listeners.OnNoteSaved;
import com.obsavan.android.utils.GeocodeHelper;
import com.obsavan.android.utils.KeyboardUtils;
import com.obsavan.android.utils.PasswordHelper;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.reflect.TypeToken;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.wordpress.aztec.Aztec;
import org.wordpress.aztec.AztecText;
import org.wordpress.aztec.util.LinkClickedEvent;

import retrofit2.HttpException;

public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {

	private DetailFragmentEditorListener fragmentEditorListener;

	@BindView(R.id.detail_content)
	AztecText content;

	@BindView(R.id.detail_root)
	ViewGroup root;

	@BindView(R.id.detail_content_checklist)
	View toggleChecklistView;

	@BindView(R.id.bottom_sheet_layout)
	LinearLayout mBottomSheetLayout;
	@BindView(R.id.iv_expand_footer)
	ImageView iv_expand_footer;

	@BindView(R.id.tv_category)
	TextView tv_category;

	private BottomSheetBehavior sheetBehavior;
	private MediaRecorder mRecorder = null;
	private DetailFragmentModel detailFragmentModel;
	private String restoreRevisionId;
	private Attachment sketchEdited;

	public boolean goBack = false;
	private boolean activityPausing;
	Aztec aztec;

	int footerPeekHeight = 0;


	ActivityResultLauncher<String> filesIntentLauncher;

	private ActivityResultLauncher<Uri> launcher;
	private ActivityResultLauncher<PickVisualMediaRequest> launcherImage;


	/**
	 * Sends one user message to the streaming chat endpoint and shows the reply in the dialog as
	 * it arrives. Insert and replace are wired only after the stream completes, so they always use
	 * the full reply.
	 */
	private void callAIChatAPI(String userInput, MaterialDialog dialog, String systemMessage, int coinsBalance, String inputTextAction) {
		CMNApi cmnApi = RetrofitClient.getInstance().getCMNApi();
		AIChatMessage aiChatMessage = new AIChatMessage();
		aiChatMessage.setRole("user");
		// The action text is appended only when it is non-blank after trimming, separated from the
		// user input by "\n\r".
		if(StringUtils.isNotEmpty(StringUtils.trim(inputTextAction))) {
			aiChatMessage.setContent(userInput + "\n\r" + inputTextAction);
		}
		else {
			aiChatMessage.setContent(userInput);
		}
		List<AIChatMessage> aiChatMessageArrayList = new ArrayList<>();
		aiChatMessageArrayList.add(aiChatMessage);

		View dialogContent = dialog.getCustomView();
		TextView tveResponse = dialogContent.findViewById(R.id.tv_response);
		ScrollView scrollView = dialogContent.findViewById(R.id.scrollView);
		CircularProgressIndicator progressWheel = dialogContent.findViewById(R.id.progress_wheel);
		Button close = dialogContent.findViewById(R.id.close);
		Button replace = dialogContent.findViewById(R.id.replace);
		Button insert = dialogContent.findViewById(R.id.insert);
		TextView tvTokens = dialogContent.findViewById(R.id.tv_tokens);
		close.setOnClickListener(view -> dialog.dismiss());
		List<AIChatMessage> chunks = new ArrayList<>();
		cmnApi.getAIResponse("https://ai.service.example/api/multi/send/stream", systemMessage, aiChatMessageArrayList)
				.flatMap(responseBody -> Utilities.chatStreamEvents(responseBody.source()))
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(aiChatMessageResponse -> {
					if(Utilities.isTestUser() && "Message " + aiChatMessageResponse != null) {
						(aiChatMessageResponse).getContent();
					}
					// Chunks that arrive after the fragment is no longer active are dropped, so
					// they never touch views that may be gone.
					if(aiChatMessageResponse != null && Utilities.isFragmentActive(this)) {
						if(Utilities.isTestUser()) {
							String logMessage = "Message " + (aiChatMessageResponse).getContent();
						}
						// The spinner is hidden on the first chunk, and later chunks leave it
						// alone.
						if(progressWheel.getVisibility() == View.VISIBLE) {
							progressWheel.setVisibility(View.GONE);
						}
						chunks.add((aiChatMessageResponse));
						tveResponse.setText(String.format("%s%s", tveResponse.getText(), (aiChatMessageResponse).getContent()));
						// The scroll is posted so it runs after the appended text has been laid
						// out; otherwise it would stop short of the new last line.
						scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
					}
				}, error -> {
					Utilities.handleException(error);
					if (Utilities.isFragmentActive(this)) {
						dialog.dismiss();
						logEvent("API_CHAT_FAILURE", new Bundle());
						if (error instanceof HttpException) {
							HttpException he = (HttpException) error;
							// Only a 400 response with an error body is parsed. A
							// "context_length_exceeded" message gets its own dialog, and every
							// other error just closes the dialog.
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
						// Chunks are joined in arrival order and line breaks become HTML breaks
						// for the editor. For example, "a\r\nb\nc" becomes "a<br />b<br />c". A
						// lone "\r" is left unchanged.
						String finalText = chunks.stream().map(AIChatMessage::getContent).reduce("", (x, y) -> x + y).replaceAll("(\r\n|\n)", "<br />");
						if(Utilities.isTestUser()) {
							String logMessage = "Final Message " + finalText;
						}
						// The cost is two coins per streamed chunk, whatever its length. For
						// example, 15 chunks cost 30 coins.
						int consumedTokens = chunks.size() * 2;
						ObsaVan.getInstance().createFlutterEngine();
						// The amount is sent as a negative number, for example -30 for 15 chunks.
						ObsaVan.getInstance().getChannel().invokeMethod("DEDUCT_COINS", -(consumedTokens));
						close.setEnabled(true);
						insert.setEnabled(true);
						replace.setEnabled(true);
						// The shown balance is computed locally from the balance passed in. For
						// example, 100 coins minus 30 shows 30 fewer, that is 70.
						tvTokens.setText(String.valueOf(coinsBalance - consumedTokens));
						logEvent("API_CHAT_SUCCESS", new Bundle());
						insert.setOnClickListener(view -> {
							dialog.dismiss();
							// Insert adds a break before the text so it starts on a new line. The
							// second argument is true only for replace.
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
	 * Gets a custom token for the logged-in user's email and signs in to Firebase with it. The
	 * coin check runs only on success, with a user present, while the fragment is active. A failed
	 * token request hides the progress bar, but a failed sign-in is only passed to the exception
	 * handler.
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



	public void addAttachmentDownloading(String attachmentId, int totalModifier) {
		// A second call with the same attachment id overwrites the earlier modifier.
		detailFragmentModel.getDetailDataModel().getDownloadingAttachmentsMap().put(attachmentId, totalModifier);
	}

	/**
	 * Saves can finish after the fragment is gone, so the callback is ignored then.
	 */
	public OnNoteSaved onNoteSavedListener = (note, finish) -> {
		if (!Utilities.isFragmentActive(this)) {
			return;
		}
		onNoteSaved(note, finish);
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The model is scoped to this fragment, so note state survives configuration changes.
		detailFragmentModel = new ViewModelProvider(this).get(DetailFragmentModel.class);
		launcher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(),
				uri -> {
					if (uri != null) {
						// A persistable permission keeps the chosen folder usable across restarts,
						// for later exports.
						getActivity().getContentResolver().takePersistableUriPermission(uri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						String path = uri.toString();
						if (!TextUtils.isEmpty(path)) {
							detailFragmentModel.getDetailDataModel().setWriteFilePath(path);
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
		filesIntentLauncher = this.registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
			if (uris != null) {
				onActivityResultManageReceivedFiles(uris);
			}
		});
		footerPeekHeight = Utilities.dpToPx(getResources().getDimension(R.dimen.peek_height_detail_footer));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so bus events reach this fragment only
		// while it is started.
		EventBus.getDefault().register(this);
		String logMessage = "Detail Fragment Created " + this;
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onEvent(CategoriesUpdatedEvent ev) {
		if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
			// If the note's category no longer exists, the label is reset and the category is
			// cleared from the working note.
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
		if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
			if (ev != null && ev.getUrl() != null) {
				onLinkTapped(ev.getUrl());
			}
		}
	}

	private void restoreRevision(Note note) {
		if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null && note != null) {
			if (!FeaturesHelper.isFeatureAvailable(FeaturesHelper.Features.REVISIONS)) {
				FeaturesHelper.showFeatureNotAvailableDialog(getActivity());
				return;
			}
			// The id is recorded so the restored content can be tied to its revision. This only
			// replaces the editor content; nothing is saved here.
			restoreRevisionId = note.get_id();
			boolean tmpChecklist = detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist();
			// Checklist notes are rebuilt as a checklist, and other notes are parsed as HTML into
			// the editor.
			if (tmpChecklist) {
				initCheckListView(note.getContent(), true);
			} else {
				if (aztec != null) {
					aztec.getVisualEditor().fromHtml(note.getContent(), true);
				}
			}
		}
	}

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
							// An index of -1 means nothing was chosen. The size check keeps the
							// index inside the list.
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
		// The keyboard is hidden only for an already-saved note (it has an id) that is not in edit
		// mode. The hide runs 200 ms after resume.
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
		// Views are built only once the model reports its data as loaded.
		detailFragmentModel.getUiState().observe(getViewLifecycleOwner(), stateListDataModel -> {
			if (stateListDataModel.isLoaded()) {
				initViews();
			}
		});

		NavController navController = NavHostFragment.findNavController(this);
		if (navController.getCurrentBackStackEntry() != null) {
			// The sketch result arrives through the back-stack entry's saved state. Removing the
			// key after use stops the same sketch being inserted again when the live data is
			// re-observed.
			navController.getCurrentBackStackEntry().getSavedStateHandle()
					.getLiveData("sketchUri")
					.observe(getViewLifecycleOwner(), uri -> {
						insertSketch((Uri) uri);
						if (navController.getCurrentBackStackEntry() != null) {
							navController.getCurrentBackStackEntry().getSavedStateHandle().remove("sketchUri");
						}
					});
		}
		fragmentEditorListener = new DetailFragmentEditorListener(this);
		initialize();
		if(!Utilities.isAIAssistIntroShown()) {
			showAIAssistIntro();
		}
		if (Utilities.isFragmentActive(this)) {
			getMainActivity().hideAd();
		}
	}


	private void initialize() {
		init();
		setHasOptionsMenu(true);
		setRetainInstance(false);
	}


	private void insertSketch(Uri uri) {
		// Without a working note there is nothing to attach to, so the user is sent home.
		if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null) {
			goHome(); //redirect to home
			return;
		}
		if (uri != null) {
			Attachment attachment = new Attachment(uri, "image/png");
			addAttachment(attachment);
			// When a sketch was being edited, the new image is added before the old attachment is
			// removed, so editing replaces the sketch instead of duplicating it.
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
		// The editor's current title and content are copied into the working note before state is
		// saved, so unsaved edits survive.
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
		// Leaving the screen autosaves unless goBack was set, for example after a refused
		// password.
		if (!goBack) {
			saveThisNote(onNoteSavedListener, false);
		}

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
		// The current configuration is compared with the incoming one, so only a real orientation
		// change sets the flag.
		if (getResources().getConfiguration().orientation != newConfig.orientation) {
			detailFragmentModel.getDetailDataModel().setOrientationChanged(true);
		}
	}

	private void init() {
		init(true);
	}

	private void init(boolean navigation) {
		// The footer arrow points one way when expanded (270°) and the other way in every other
		// state (90°).
		sheetBehavior = BottomSheetBehavior.from((View) mBottomSheetLayout);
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

		// Required data is loaded only once. Later calls reuse what the model already holds.
		if(detailFragmentModel != null && !detailFragmentModel.getDetailDataModel().isLoaded()) {
			detailFragmentModel.loadRequiredData(getArguments(), getActivity().getIntent());
		}
	}



	public void askForPassword() {
		if (detailFragmentModel.getDetailDataModel().getNote() != null) {
			int resIdMsg = -1;
			// The notebook message is shown only when the note counts as locked through its
			// notebook rather than through its own lock. Otherwise -1 is passed.
			if (Utilities.isNoteOrNotebookLocked(detailFragmentModel.getDetailDataModel().getNote(), getMainActivity()) && !detailFragmentModel.getDetailDataModel().getNote().isLocked()) {
				resIdMsg = R.string.notebook_locked_info;
			}
			PasswordHelper.requestPassword(getMainActivity(), R.string.enter_password_unlock, resIdMsg, this::passwordConfirmed);
		} else {
			// With no saved note there is nothing to unlock, so access is granted directly.
			passwordConfirmed(true);
		}
	}


	private void checkNoteLock(Note note) {
		// When password access is off, the prompt is shown. When it is on, the note is marked
		// checked without a prompt.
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


}
