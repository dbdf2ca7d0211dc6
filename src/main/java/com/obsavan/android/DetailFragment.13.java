package com.obsavan.android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.LinkPreview;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.models.TagViewItem;
import com.obsavan.android.models.adapters.AttachmentAdapter;
import com.obsavan.android.models.adapters.LinksPreviewAdapter;
import com.obsavan.android.models.adapters.TagsAutoCompleteAdapter;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.ui.TagView;
import com.obsavan.android.utils.FileHelper;
import com.obsavan.android.utils.TagsHelper;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import it.feio.android.checklistview.models.ChecklistManager;
import it.feio.android.simplegallery.util.BitmapUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;
import org.wordpress.aztec.Aztec;
import org.wordpress.aztec.AztecAttributes;
import org.wordpress.aztec.AztecText;

public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener  {


	@BindView(R.id_2.note_tags)
	TagView notesTagView;
	private Set<LinkPreview> currentLinkPreviews;

	@BindView(R.id_2.bottom_sheet_layout)
	LinearLayout mBottomSheetLayout;
	private BottomSheetBehavior sheetBehavior;

	@BindView(R.id_2.layout_bottom_footer)
	View viewExpandFooter;
	@BindView(R.id_2.tools)
	ViewGroup toolsView;
	@BindView(R.id_2.layout_links_parent)
	RelativeLayout layout_links_parent;
	@BindView(R.id_2.listviewLinks)
	RecyclerView listviewLinks;
	private ActivityResultLauncher<PickVisualMediaRequest> launcherImage;
	private DetailFragmentModel detailFragmentModel;

	@BindView(R.id_2.detail_title)
	EditText title;
	@BindView(R.id_2.detail_content)
	AztecText content;

	Aztec aztec;
	@BindView(R.id_2.datetime)
	TextView datetime;
	@BindView(R.id_2.reminder_icon)
	ImageView reminderIcon;
	private ImageView btn_add_tag;
	@BindView(R.id_2.gridview)
	RecyclerView mGridView;
	@BindView(R.id_2.snackbar_placeholder)
	View snackBarPlaceholder;
	private PopupWindow attachmentDialog;
	private boolean isRecording = false;
	/**
	 * Starts at 1, so the first checklist with more than one item scrolls.
	 */
	private int contentLineCounter = 1;
	@BindView(R.id_2.content_wrapper)
	NestedScrollView scrollView;
	private ChecklistManager mChecklistManager;
	private AttachmentAdapter mAttachmentAdapter;
	private LinksPreviewAdapter mLinksPreviewAdapter;
	int footerPeekHeight = 0;
	/**
	 * 0 is what the colour chooser preselects until a colour is picked.
	 */
	private int newTagColor = 0;

	private class AttachmentOnClickListener implements View.OnClickListener {


			@Override
			public void onClick(View v) {

				final int id = v.getId();
				switch (id) {
					case R.id_2.layout_sketch:
						takeSketch(null);
						attachmentDialog.dismiss();

						break;
					case R.id_2.layout_camera:
						takePhoto();
						attachmentDialog.dismiss();

						break;
					case R.id_2.layout_video:
						takeVideo();
						attachmentDialog.dismiss();

						break;
					case R.id_2.layout_audio:
						// The first tap starts recording and leaves the dialog open. The second
						// tap stops recording and closes it.
						if (!isRecording) {
							startRecording(v);
						} else {
							isRecording = false;
							stopRecording();
							attachmentDialog.dismiss();
						}
						break;
					case R.id_2.layout_ocr:
						takeTextFromImage();
						attachmentDialog.dismiss();
						break;
					case R.id_2.layout_attachment:
						startFilesIntent();
						attachmentDialog.dismiss();
						break;
					case R.id_2.layout_location:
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
		// Runs only while the bottom sheet is hidden. Padding equal to the peek height keeps the
		// tools clear of the footer.
		if (mBottomSheetLayout != null && mBottomSheetLayout.getVisibility() != View.VISIBLE) {
			toolsView.setPaddingRelative(0, 0, 0, footerPeekHeight);
			mBottomSheetLayout.setVisibility(View.VISIBLE);
			// An expanded sheet is collapsed only when the footer was gone, before the footer is
			// shown again.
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
			// Title and toolbar stay hidden in full-screen mode. Counts and link previews are
			// refreshed only while the content has focus.
			if (aztec != null && aztec.getVisualEditor() != null && !detailFragmentModel.getDetailDataModel().isInFullScreenMode()) {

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
			removeAttachment(mAttachment);
			updateAttachmentAdapter();
		}
	}

	private void addAttachment(Attachment attachment) {
		if (attachment == null || detailFragmentModel == null) {
			return;

		}
		// With no working note yet, the attachment is queued and init(false) runs instead. The
		// analytics event is not logged on this path.
		if (detailFragmentModel.getDetailDataModel().getNoteTmp()==null) {
			detailFragmentModel.getDetailDataModel().getAttachmentsToAdd().add(attachment);
			init(false);
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("content_type", "ATTACHMENT");
		// Editor media are logged without a file extension.
		if (!attachment.isEditorMedia()) {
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
			// Copied before looping so that removals on the note cannot disturb the iteration if
			// the adapter shares that list.
			for (Attachment attachment : new ArrayList<>(mAttachmentAdapter.getAttachmentsList())) {
				detailFragmentModel.getDetailDataModel().getNoteTmp().removeAttachment(attachment);
			}
			updateAttachmentAdapter();
		}
	}

	public synchronized void onAttachingFileFinished(Attachment mAttachment) {
		// A finished attachment is kept only if it has a database id, path or URI; otherwise it is
		// dropped. A still-loading attachment is added so it can show progress. Calls on this
		// fragment are serialised.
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
				// Progress is drawn only for attachments with no stored reference yet. Zero
				// progress and off-screen items, which have no holder, are skipped.
				if (mAttachment.isLoading() && mAttachment.getDbId() == null && mAttachment.getUriPath() == null
						&& mAttachment.getUri() == null) {
					int pos = mAttachmentAdapter.getAttachmentsList().indexOf(mAttachment);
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
		// The rule is stored even when empty, but the reminder text is replaced only for a
		// non-empty rule.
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


	private TagView tagView = null;

	private void addTags() {
		// Tags are read on the background scheduler. The dialog is built on the main thread.
		Observable
				.fromCallable(() -> DbHelper.getInstance().getAllTags())
				.subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
				.observeOn(AndroidSchedulers.mainThread())

				.subscribe(allTags -> {
					hideProgressBar();
					if (allTags == null) return;
					// The fragment may be gone by the time the query returns.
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
								.findViewById(R.id_2.auto_complete_tags);
						autoCompView.setHint(R.string.link_enter_url_text);

						btn_add_tag = (ImageView) view.findViewById(R.id_2.btn_add_tag);
						tagView = (TagView) view.findViewById(R.id_2.tag_group);
						tagView.addTags(TagsHelper.getTags(detailFragmentModel.getDetailDataModel().getNoteTmp().getTags(), getActivity()));
						tagView.setOnTagDeleteListener(new TagView.OnTagDeleteListener() {
							@Override
							public void onTagDeleted(TagView view, TagViewItem tagViewItem, int position) {
								if (tagViewItem != null) {
									// The tag is removed from the note, then from the view at that
									// position, and then the view is rebuilt from the note.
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

						final ImageView iv_color_chooser = (ImageView) view.findViewById(R.id_2.color_chooser);
						iv_color_chooser.setOnClickListener(v -> {
							ColorChooserDialog.Builder color_dialog = new ColorChooserDialog.Builder(getMainActivity(), new ColorChooserDialog.ColorCallback() {
								@Override
								public void onColorSelection(ColorChooserDialog dialog, int selectedColor, int requestCode) {
									// The colour callback can arrive after the fragment is
									// detached.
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
										.findViewById(R.id_2.auto_complete_tags);
								if (autoCompView != null) {
									// A highlighted suggestion is added as the existing Tag and
									// returns at once, so the field is left as typed.
									int pos = autoCompView.getListSelection();
									if (pos != ListView.INVALID_POSITION) {
										Object listItem = autoCompView.getAdapter().getItem(pos);
										if (listItem != null) {
											Tag tag = (Tag) listItem;
											detailFragmentModel.getDetailDataModel().getNoteTmp().getTags().add(tag);
											return;
										}
									}
									// Blank or whitespace-only input is ignored. Otherwise a tag
									// is created from the trimmed text with the colour picked so
									// far.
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

	/**
	 * tagView is set only once the tags dialog has been opened. initViewInfo always runs.
	 */
	private void refreshTagsView() {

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
		// A value of exactly 0 on either axis counts as unset, so a point on the equator or the
		// prime meridian reads as invalid.
		return detailFragmentModel.getDetailDataModel().getNoteTmp().getLatitude() != 0
				&& detailFragmentModel.getDetailDataModel().getNoteTmp().getLongitude() != 0;
	}


	private void removeEditorAttachment(AztecAttributes attrs) {
		if (attrs == null || attrs.getValue("id") == null)
			return;
		String id = attrs.getValue("id");
		if (detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList() != null) {

			// Iterates a copy because removeAttachment changes the note's list. Only the first
			// attachment whose editor media id matches, ignoring case, is removed.
			for (Attachment attachment : new ArrayList<>(detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList())) {
				if (attachment!=null&&attachment.isEditorMedia() && attachment.getEditorMediaId() != null
						&& attachment.getEditorMediaId().equalsIgnoreCase(id)) {
					removeAttachment(attachment);
					break;
				}
			}
		}
	}

	private Attachment getEditorAttachment(AztecAttributes attrs) {
		if (attrs == null || attrs.getValue("id") == null)
			return null;
		String id = attrs.getValue("id");
		if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null && detailFragmentModel.getDetailDataModel().getNoteTmp().getAttachmentsList() != null) {
			// Returns the first case-insensitive id match. Returns null when the attributes, id or
			// note are missing, or nothing matches.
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
		// The permission callback can run after detachment. A missing picker shows an error dialog
		// instead of crashing.
		PermissionsHelper.requestPermission(this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, snackBarPlaceholder, () -> {
			if (!isAdded()) {
				return;
			}
			try {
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
				// The picked audio result comes back under request code 11346.
				startActivityForResult(intent, 11346);
			} catch (ActivityNotFoundException e) {
				Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error, R.string.activity_not_found);
			}
		});

	}

	public void setSelectedTextColor(int color, int requestCode) {
		// Only request code 113 applies a colour; any other code is ignored.
		switch (requestCode) {

		case 113:
			if (aztec != null && aztec.getVisualEditor() != null) {

				aztec.getVisualEditor().setForegroundTextColor(color);
			}
			break;

		}

	}

	public void insertText(String text, boolean hasLink) {

		if (aztec != null && aztec.getVisualEditor() != null) {
			aztec.getVisualEditor().addText(text, hasLink);
		}
	}

	public void removeTextColor() {

		if (aztec != null && aztec.getVisualEditor() != null) {
			aztec.getVisualEditor().removeLink();
		}

	}

	/**
	 * Callers may run this off the main thread. View work is posted to the UI thread, but the
	 * image URL loop below runs on the calling thread.
	 */
	private void onPos(java.util.Set<LinkPreview> previews) {
		try {
			if (getMainActivity()!=null && Utilities.isFragmentActive(this) && !getMainActivity().isFinishing())  {
				getMainActivity().runOnUiThread(() -> {
					try {
						// The fragment can detach between posting and running, so activity is
						// checked again here.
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
						// A new adapter is built on every call. An empty or null set hides the
						// links panel but still replaces the adapter.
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
					// Each non-empty image URL overwrites the previous one, so the last one the
					// set's iteration yields wins.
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
		// Calendar months are zero-based, so month must already be 0 to 11. This five-argument set
		// leaves seconds and milliseconds at their current values, so the stored time is not
		// aligned to the minute.
		date.set(year, month, day, hour, minute);
		// 990 changes the creation date, 991 inserts the date into the editor
		if (requestCode==990) {
			detailFragmentModel.getDetailDataModel().getNoteTmp().setCreation(date.getTimeInMillis());
			updateCreationView();
		} else if (requestCode==991) {
			// The date part with abbreviated month and year, then a space, then the time in the
			// device's 12 or 24 hour format.
			String dateMessage = DateUtils.formatDateTime(ObsaVan.getAppContext(), date.getTimeInMillis(),
					DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR)
					+ " "
					+ DateUtils.formatDateTime(ObsaVan.getAppContext(), date.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_TIME);
			aztec.getVisualEditor().addUnderline(dateMessage);
		}

	}

	private void showBottomFooter() {
	}

	/**
	 * The unchecked cast to T lets any Throwable, checked or not, be thrown without a throws
	 * clause. The method never returns normally, and its declared return type only lets a caller
	 * write "throw rethrow$(e)".
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
