/*
 * Feeds a RecyclerView with one combined list of notebooks (Category) and notes, and builds and
 * binds a row for each. Item type 1 gets a note holder whose look is picked by the note layout,
 * and any other type gets a notebook holder. Binding fills text, icons, dates, swipe buttons,
 * tags, thumbnail and colors from the item and from display preferences read once in the
 * constructor. Row and swipe-button clicks go to the ListFragment with the holder's current
 * adapter position. Selection lives in a position-keyed SparseBooleanArray that binding reads to
 * pick the row background, and replace, add and remove change the list and send the matching
 * RecyclerView notifications.
 */
package com.obsavan.android.models.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.ListFragment;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.async.TextWorkerTask;
import com.obsavan.android.databinding.FragmentDetailTagsViewBinding;
import com.obsavan.android.databinding.NoteLayoutBinding;
import com.obsavan.android.databinding.NoteLayoutExpandedBinding;
import com.obsavan.android.databinding.NoteLayoutGridBinding;
import com.obsavan.android.databinding.NotebookLayoutBinding;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.TagViewItem;
import com.obsavan.android.models.holders.NoteBaseViewHolder;
import com.obsavan.android.models.holders.NoteExpandedViewHolder;
import com.obsavan.android.models.holders.NoteGridViewHolder;
import com.obsavan.android.models.holders.NoteMinimizedViewHolder;
import com.obsavan.android.models.holders.NotebookViewHolder;
import com.obsavan.android.ui.TagView;
import com.obsavan.android.ui.ViewBinderHelper;
import com.obsavan.android.utils.BitmapHelper;
import com.obsavan.android.utils.ConstantsBase;
import com.obsavan.android.utils.Navigation;
import com.obsavan.android.utils.NotesAndNotebooksItem;
import com.obsavan.android.utils.TagsHelper;
import com.obsavan.android.utils.TextHelper;
import com.obsavan.android.utils.Utilities;
import com.obsavan.glidelib.GlideApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final MainActivity mActivity;
    /**
     * Note row layout; it decides which holder class buildHolder inflates and, through
     * expandedView, which optional parts a row shows.
     */
    private final ConstantsBase.NoteLayoutType layout;

    /**
     * Backing list for every position-based method; when folders mode is on, notebooks come first
     * and notes follow, so a note's position is offset by the number of notebooks.
     */
    private final List<NotesAndNotebooksItem> notesAndNotebooksItems = new ArrayList<>();
    /**
     * Keys are adapter positions, not item identities; replace, add and remove leave these keys as
     * they are, so callers keep them in step with the list.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    private final ListFragment fragment;

    /**
     * Display preferences below are read once here, so a settings change only shows after a new
     * adapter is built.
     */
    private final boolean hideContent;
    private final boolean hideDateTime;
    private final boolean showTags;
    private final boolean imageShow;
    /**
     * True for both EXPANDED and GRID note layouts; only these layouts get thumbnails, and only
     * the other layouts get the compact attachment icon.
     */
    private final boolean expandedView;
    /**
     * Taken from the notebook layout, not the note layout, and used only to choose maxLines.
     */
    private final boolean gridView;
    private final int maxLines;
    private final int navigation;
    /**
     * Ties each row's swipe layout to its item id at bind time; it is set up with
     * setOpenOnlyOne(true).
     */
    private final ViewBinderHelper binderHelper;

    /**
     * Length limit passed to the text parsers; it doubles once rows may show five or more lines.
     */
    private final int contentLength;
    private final int currentTextColor;
    private final int currentBackgroundColor;

    public NoteAdapter(MainActivity activity, ConstantsBase.NoteLayoutType layout,
                       ConstantsBase.NoteBookLayoutType notebookLayout,
                       List<Note> notes, ListFragment listFragment,
                       List<Category> categories) {
        mActivity = activity;
        if (Utilities.isFoldersModeEnabled() && categories != null) {
            // Categories are added before notes so notebooks appear at the top of the list.
            notesAndNotebooksItems.addAll(categories);
        }
        notesAndNotebooksItems.addAll(notes);
        this.layout = layout;
        fragment = listFragment;

        // Retrieves preferences for this fragment
        hideContent = Utilities.isHideNoteContentEnabled();
        hideDateTime = Utilities.isHideNoteDateTimeEnabled();
        showTags = Utilities.isShowTagsInListEnabled();
        imageShow = Utilities.isShowImageInListEnabled();
        expandedView = layout == ConstantsBase.NoteLayoutType.EXPANDED || layout == ConstantsBase.NoteLayoutType.GRID;
        gridView = notebookLayout == ConstantsBase.NoteBookLayoutType.GRID;
        maxLines = Utilities.getMaxLines(gridView);
        navigation = Navigation.getNavigation();
        binderHelper = new ViewBinderHelper();
        binderHelper.setOpenOnlyOne(true);
        currentTextColor = ContextCompat.getColor(mActivity, R.color.black);
        currentBackgroundColor = ContextCompat.getColor(mActivity, R.color.white);
        // Example: if getMaxLines returns 6, contentLength is 2 × DEFAULT_MAX_LENGTH; if it
        // returns 4, contentLength is DEFAULT_MAX_LENGTH.
        if (maxLines >= 5) {
            int DEFAULT_MAX_LENGTH = TextHelper.DEFAULT_MAX_LENGTH;
            contentLength = DEFAULT_MAX_LENGTH * 2;
        } else {
            contentLength = TextHelper.DEFAULT_MAX_LENGTH;
        }
    }

    /**
     * Manage the background color when an item is selected/unselected, in/out multiselection mode
     *
     * @param position of the item
     * @param note     the note
     */
    private void manageSelectionColor(int position, Note note, NoteBaseViewHolder holder) {
        // A missing key reads as false, so rows never selected take the restore path; that path
        // also undoes the selected color a recycled holder may still carry.
        if (selectedItems.get(position)) {
            // Item selected
            holder.cardLayout.setBackgroundColor(ContextCompat.getColor(ObsaVan.getAppContext(), R.color.list_bg_selected));
        } else {
            // Item recycled, normal, not selected
            restoreDrawable(note, holder.cardLayout, holder);
        }
    }

    /**
     * Thumbnail
     */
    private void initThumbnail(Note note, NoteBaseViewHolder holder, List<Attachment> imagesAttachmentsList) {
        // A thumbnail needs an expanded or grid layout, a thumbnail view in the holder, and either
        // an unlocked note or the settings_password_access preference set to true; anything else
        // falls through to the clearing code at the end.
        if (expandedView && holder.attachmentThumbnail != null && (!Utilities.isNoteOrNotebookLocked(note, mActivity)
                || ObsaVan.getSharedPreferences().getBoolean("settings_password_access", false))) {
            // If Note has attachments, loads the thumbnail from attachments
            if (!imagesAttachmentsList.isEmpty()) {
                holder.attachmentThumbnail.setVisibility(View.VISIBLE);
                // Only the first entry of the list is used; handleNoteBind decides what the list
                // holds.
                Attachment attachment = imagesAttachmentsList.get(0);
                Uri thumbnailUri = BitmapHelper.getThumbnailUri(mActivity, attachment);
                GlideApp.with(mActivity)
                        .load(thumbnailUri)
                        .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                        .override(200, 200)
                        .centerCrop()
                        .error(R.drawable.placeholder)
                        .into(holder.attachmentThumbnail);
                return;
            } else {
                // With no attachment image, a link preview URL is used, but only if it is
                // non-empty and matches the WEB_URL pattern; any other value falls through to
                // hiding.
                if (!TextUtils.isEmpty(note.getLinkPreviewImageUrl()) && Patterns.WEB_URL
                        .matcher(note.getLinkPreviewImageUrl()).matches()) {
                    // Set thumbnail url if one is present
                    holder.attachmentThumbnail.setVisibility(View.VISIBLE);
                    GlideApp.with(mActivity)
                            .load(note.getLinkPreviewImageUrl())
                            .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                            .override(200, 200)
                            .centerCrop()
                            .error(R.drawable.placeholder)
                            .into(holder.attachmentThumbnail);
                    return;
                }
            }
        }

        // If no images are present in attachments, hide the thumbnail view
        try {
            // Clearing the Glide request before hiding cancels any pending load into this view, so
            // a recycled row does not later show the previous note's image.
            if (holder.attachmentThumbnail != null) {
                GlideApp.with(mActivity).clear(holder.attachmentThumbnail);
                holder.attachmentThumbnail.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Retrieves all notes and notebooks
     *
     * @return the items list
     */
    public List<NotesAndNotebooksItem> getItems() {
        return notesAndNotebooksItems;
    }

    /**
     * Date and time
     */
    private void initDates(Note note, NoteBaseViewHolder holder) {
        // With date/time hidden, all three views are hidden; because handleNoteBind calls this
        // after initIcons, this also overrides the alarm and reminder visibility that initIcons
        // just set.
        if (hideDateTime) {
            if (holder.date != null) {
                holder.date.setVisibility(View.GONE);
            }
            if (holder.tv_reminderDate != null) {
                holder.tv_reminderDate.setVisibility(View.GONE);
            }
            if (holder.alarmIcon != null) {
                holder.alarmIcon.setVisibility(View.GONE);
            }
        } else {

            // The date text depends on the navigation value captured in the constructor.
            String dateString = TextHelper.getDateText(mActivity, note, navigation);
            holder.date.setText(dateString);
            if (holder.date != null) {
                holder.date.setVisibility(View.VISIBLE);
            }
            if (holder.tv_reminderDate != null) {
                // Reminder views show only for a positive alarm; 0 or a negative value hides them.
                holder.tv_reminderDate.setVisibility(note.getAlarm() > 0 ? View.VISIBLE : View.GONE);
            }
            if (holder.alarmIcon != null) {
                holder.alarmIcon.setVisibility(note.getAlarm() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Gets the reminder date string based on alarm status
     *
     * @param note the note to check
     * @return the corresponding logic date of the reminder
     */
    private String getReminderString(Note note) {
        // Returns an empty string for a null note, for an alarm of 0 or less, and when the date
        // helpers throw NumberFormatException.
        if (note != null && note.getAlarm() > 0) {
            try {
                long reminder = note.getAlarm();
                String recurrenceRule = note.getRecurrenceRule();
                // A non-empty recurrence rule selects the recurrent text; otherwise the single
                // reminder time is formatted.
                if (!TextUtils.isEmpty(recurrenceRule)) {
                    return DateHelper.getNoteRecurrentReminderText(reminder, recurrenceRule);
                }
                return DateHelper.getNoteReminderText(reminder);
            } catch (NumberFormatException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Swipe icons
     *
     */
    private void initSwipeIcons(Note note, NoteBaseViewHolder holder) {

        if (note != null) {

            // Swipe Archive icon
            if (note.isArchived()) {
                holder.archiveButton.setImageResource(R.drawable.ic_remove_archive_white);
            } else {
                holder.archiveButton.setImageResource(R.drawable.ic_archive_white_24dp);
            }

            // Swipe Lock icon
            if (note.isLocked()) {
                holder.lockButton.setImageResource(R.drawable.ic_lock_open);
            } else {
                holder.lockButton.setImageResource(R.drawable.ic_lock_open_variant);
            }

            // Swipe Trash icon
            if (note.isTrashed()) {
                holder.trashButton.setImageResource(R.drawable.ic_remove_trash_white);
                holder.archiveButton.setVisibility(View.GONE);
            } else {
                holder.trashButton.setImageResource(R.drawable.ic_trash_white);
                holder.archiveButton.setVisibility(View.VISIBLE);
            }

            // Checked last so it wins: for another user's group note, all three buttons end hidden
            // whatever the branches above set; otherwise trash and lock are shown and archive
            // keeps the visibility chosen by the trash check.
            if(Utilities.isOtherUserGroupNote(note)){
                holder.archiveButton.setVisibility(View.GONE);
                holder.trashButton.setVisibility(View.GONE);
                holder.lockButton.setVisibility(View.GONE);
            } else {
                holder.trashButton.setVisibility(View.VISIBLE);
                holder.lockButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Notebook rows only switch the lock button's icon; their other swipe buttons are left as
     * inflated.
     */
    private void initSwipeIcons(Category notebook, NotebookViewHolder holder) {

        if (notebook != null) {

            // Swipe Lock icon
            if (notebook.isLocked()) {
                holder.binding.lockButton.setImageResource(R.drawable.ic_lock_open);
            } else {
                holder.binding.lockButton.setImageResource(R.drawable.ic_lock_open_variant);
            }
        }
    }

    /**
     * Icons
     */
    private void initIcons(Note note, NoteBaseViewHolder holder) {
        // Evaluates the color of the category (if for just icons, lists or strip)
        int color = currentTextColor;
        // The category color string is parsed as a decimal int color, e.g. "-65536" gives
        // 0xFFFF0000; if parsing or getColorSelection throws, the default text color is kept.
        if (note.getCategory() != null) {
            int categoryColor = currentTextColor;
            try {
                categoryColor = Integer.parseInt(note.getCategory().getColor());
                color = Utilities.getColorSelection(categoryColor, currentTextColor, mActivity);
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }

        // Archived
        holder.archiveIcon.setVisibility(note.isArchived() ? View.VISIBLE : View.GONE);

        // If archived a color will be needed
        if (note.isArchived()) {
            // Applies color to the archived icon
            if (holder.archiveIcon != null) {
                // mutate() gives this view its own drawable state, so the color filter does not
                // spread to other rows sharing the same drawable.
                holder.archiveIcon.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Location
        holder.locationIcon.setVisibility(note.getLongitude() != 0 ? View.VISIBLE : View.GONE);

        // Alarm
        holder.alarmIcon.setVisibility(note.getAlarm() > 0 ? View.VISIBLE : View.GONE);
        if (note.getAlarm() > 0) {
            // Applies color to the alarm icon
            if (holder.alarmIcon != null) {
                holder.alarmIcon.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        if (holder.tv_reminderDate != null) {
            holder.tv_reminderDate.setVisibility(note.getAlarm() > 0 ? View.VISIBLE : View.GONE);
            // Text is set even when the view is hidden, so a recycled view never keeps another
            // note's reminder text.
            String reminderString = getReminderString(note);
            holder.tv_reminderDate.setText(reminderString);
        }

        // Lock Icon
        holder.lockedIcon.setVisibility(Utilities.isNoteOrNotebookLocked(note, mActivity) ? View.VISIBLE : View.GONE);

        // Pin icon
        if (holder.pinIcon != null) {
            if (note.isPinToTop()) {
                holder.pinIcon.setVisibility(View.VISIBLE);
            } else {
                holder.pinIcon.setVisibility(View.GONE);
            }
        }

        // If locked a color will be needed
        if (Utilities.isNoteOrNotebookLocked(note, mActivity)) {
            // Applies color to the lock icon
            if (holder.lockedIcon != null) {
                holder.lockedIcon.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Attachment Icon if in compressed layout
        if (!expandedView && holder.attachmentIcon != null) {
            // Only attachments counted by getAttachmentsWithoutEditor show the icon, and only in
            // the compact layout, since the expanded layouts use the thumbnail.
            List<Attachment> attachmentsWithoutEditor = Utilities.getAttachmentsWithoutEditor(note.getAttachmentsList());
            holder.attachmentIcon.setVisibility(!attachmentsWithoutEditor.isEmpty() ? View.VISIBLE : View.GONE);
            // Applies color to the attachment icon
            if (!attachmentsWithoutEditor.isEmpty()) {
                holder.attachmentIcon.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Title, content and checklist items
     */
    private void initText(Note note, NoteBaseViewHolder holder) {
        try {

            // Applied before either text path so checklist and plain notes share the same line
            // limit.
            holder.content.setMaxLines(maxLines);

            if (note.isChecklist()) {
                // If note is a list of items processes them in a separate thread
                TextWorkerTask workerTask = new TextWorkerTask(mActivity, holder.title, holder.content,
                        expandedView, contentLength);
                // The task gets the title and content views directly and the note as its argument;
                // if the thread pool rejects the task, the catch below logs it and the views keep
                // their previous text.
                workerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, note);
            } else {

                // Otherwise directly assigns title and content to the respective fields
                Spanned[] titleAndContent = TextHelper.parseTitleAndContent(mActivity, note, hideContent, contentLength);
                holder.title.setText(titleAndContent[0]);
                if (!hideContent) {
                    holder.content.setText(titleAndContent[1]);
                }

                // Text handling
                holder.title.setText(titleAndContent[0]);
                if (titleAndContent[1].length() > 0 && !hideContent) {
                    holder.content.setText(titleAndContent[1]);
                    holder.content.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the content area's space, so rows with and
                    // without content keep the same height.
                    holder.content.setVisibility(View.INVISIBLE);
                }
            }
        } catch (RejectedExecutionException e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Selected items handling
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    /**
     * Marks a position as selected; the row's background changes on its next bind.
     */
    public void addSelectedItem(Integer locationSelected) {
        this.selectedItems.put(locationSelected, true);
    }

    public void removeSelectedItem(Integer locationUnselected) {
        // Deleting the key, instead of storing false, keeps the array holding selected positions
        // only.
        this.selectedItems.delete(locationUnselected);
    }

    public void clearSelectedItems() {
        this.selectedItems.clear();
    }

    /**
     * Set the correct background color from the resources
     */
    public void restoreDrawable(NotesAndNotebooksItem note, View v) {
        // Without a holder, colorNote finds the category marker by id and text colors are left
        // unchanged.
        restoreDrawable(note, v, null);
    }

    public void restoreDrawable(NotesAndNotebooksItem note, View v, NoteBaseViewHolder h) {
        // Only notes are recolored; notebook items pass through untouched.
        if (note instanceof Note) {
            int paddingBottom = v.getPaddingBottom();
            int paddingLeft = v.getPaddingLeft();
            int paddingRight = v.getPaddingRight();
            // Reads the current padding and writes it back with left and right as start and end,
            // before coloring.
            v.setPaddingRelative(paddingLeft, v.getPaddingTop(), paddingRight, paddingBottom);

            // Colors the note background in base of it's category and of app settings
            colorNote((Note) note, v, h);
        }
    }

    /**
     * Colors the note text fields in base of its category
     *
     */
    private void setFieldColors(Note note, NoteBaseViewHolder holder) {
        // Change the font color based on category settings
        int color = currentTextColor;
        // Evaluates the color of the category (if for just icons, lists or strip)
        if (note.getCategory() != null) {
            // If the color cannot be parsed or getColorSelection throws, the text stays in the
            // default color.
            try {
                color = Utilities.getColorSelection(Integer.parseInt(note.getCategory().getColor()),
                        currentTextColor, mActivity);
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            Utilities.getInterfaceColorOption().equalsIgnoreCase("list");
        }

        // Applies the color to the text fields of the note
        holder.title.setTextColor(color);
        // Title is required; the other text fields are optional in some holder layouts, hence the
        // null checks.
        if (holder.content != null) {
            holder.content.setTextColor(color);
        }
        if (holder.date != null) {
            holder.date.setTextColor(color);
        }
        if (holder.tv_reminderDate != null) {
            holder.tv_reminderDate.setTextColor(color);
        }
    }

    private void colorNote(Note note, View v, NoteBaseViewHolder holder) {
        // Chooses the color behavior between: strip, list, disabled
        String mColorsPref = ObsaVan.getSharedPreferences().getString("settings_colors_note", "strip");

        // Sets the default background
        v.setBackgroundColor(Color.parseColor("#00000000"));

        if (!mColorsPref.equals("disabled")) {
            // If note has category with its color

            if (note.getCategory() != null && !TextUtils.isEmpty(note.getCategory().getColor())) {
                // In list mode the whole row takes the category color and the marker is made
                // transparent, so the two do not double up.
                if (mColorsPref.equals("list")) {
                    // Colors the entire background
                    v.setBackgroundColor(Integer.parseInt(note.getCategory().getColor()));
                    // Adds transparent small strip to keep the stripe effect
                    if (holder != null) {
                        holder.categoryMarker.setBackgroundColor(Color.parseColor("#00000000"));
                    } else {
                        View categoryMarker = v.findViewById(R.id.category_marker);
                        categoryMarker.setBackgroundColor(Color.parseColor("#00000000"));
                    }
                } else {

                    // Colors just a side stripe
                    if (holder != null) {
                        holder.categoryMarker.setBackgroundColor(Integer.parseInt(note.getCategory().getColor()));
                    } else {
                        View categoryMarker = v.findViewById(R.id.category_marker);
                        categoryMarker.setBackgroundColor(Integer.parseInt(note.getCategory().getColor()));
                    }
                }

            } else {

                // Otherwise clears the color of the strip
                View categoryMarker = v.findViewById(R.id.category_marker);
                // With no category or an empty color, the marker is cleared to 0, fully
                // transparent, looked up by id on the given view.
                categoryMarker.setBackgroundColor(0);
            }
        } else {
            // If "disabled" paints the color strip with the background color
            if (holder != null) {
                // When colors are disabled, the marker takes the plain background color so it
                // blends into the row.
                holder.categoryMarker.setBackgroundColor(currentBackgroundColor);
            } else {
                View categoryMarker = v.findViewById(R.id.category_marker);
                categoryMarker.setBackgroundColor(currentBackgroundColor);
            }
        }

        if (holder != null) {
            // Text colors follow the category only when a holder is available.
            setFieldColors(note, holder);
        }
    }

    /**
     * Replaces an item of the adapter
     */
    public void replace(NotesAndNotebooksItem note) {
        // indexOf matches by equals; an item not in the list gives -1, and the call then does
        // nothing.
        replace(note, notesAndNotebooksItems.indexOf(note));
    }

    /**
     * Replaces an item at the given position, or appends it if the position is past the end
     */
    public void replace(NotesAndNotebooksItem note, int position) {
        // Negative positions are ignored.
        if (position > -1) {
            if (notesAndNotebooksItems.size() > position) {
                notesAndNotebooksItems.remove(position);
                notesAndNotebooksItems.add(position, note);
                this.notifyItemChanged(position);
            } else {
                // Past the end the item is appended instead; e.g. with 5 items and position 7 it
                // goes to index 5 and index 5 is reported as inserted.
                position = notesAndNotebooksItems.size();
                notesAndNotebooksItems.add(note);
                this.notifyItemInserted(position);
            }
        }
    }

    /**
     * Add a note to the adapter
     */
    public void add(int position, Object o) {
        // Accepts only positions 0 to size-1; e.g. with 4 items position 4 is ignored, so
        // appending goes through replace. A non-null object that is not a NotesAndNotebooksItem
        // throws ClassCastException.
        if (position > -1 && o != null && notesAndNotebooksItems.size() > position) {
            notesAndNotebooksItems.add(position, (NotesAndNotebooksItem) o);
            this.notifyItemInserted(position);
        }
    }

    /**
     * Removes a notes list from the adapter
     */
    public void remove(List<Note> notes) {
        // Each note is looked up and removed on its own, so every removal sends its own
        // notification with the index it had at that moment.
        for (Note note : notes) {
            remove(note);
        }
    }

    /**
     * Removes a note from the adapter
     */
    public void remove(NotesAndNotebooksItem o) {
        // The index is taken before the item is removed, since notifyItemRemoved needs the
        // position the item had; List.remove(Object) drops the first equal element, the same one
        // indexOf found.
        int position = getPosition(o);
        if (position > -1) {
            notesAndNotebooksItems.remove(o);
            this.notifyItemRemoved(position);
        }
    }

    public int getPosition(NotesAndNotebooksItem note) {
        return notesAndNotebooksItems.indexOf(note);
    }

    private NoteBaseViewHolder buildHolder(ViewGroup parent) {
        NoteBaseViewHolder holder;
        // EXPANDED and GRID each have their own binding; every other layout value uses the
        // minimized row.
        if (layout == ConstantsBase.NoteLayoutType.EXPANDED) {
            holder = new NoteExpandedViewHolder(NoteLayoutExpandedBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        } else if (layout == ConstantsBase.NoteLayoutType.GRID) {
            holder = new NoteGridViewHolder(NoteLayoutGridBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        } else {
            holder = new NoteMinimizedViewHolder(NoteLayoutBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        // When tags are shown, the stub is inflated once here and the listener stores the inflated
        // TagView in the holder, so binds usually find it ready.
        if (showTags && holder.tagsBelow != null) {
            holder.tagsBelow.setOnInflateListener((viewStub, inflated) -> {
                FragmentDetailTagsViewBinding binding = FragmentDetailTagsViewBinding.bind(inflated);
                holder.notesTagView = binding.noteTags;
            });
            holder.tagsBelow.inflate();
        }

        // Click listeners
        holder.cardLayout.setOnLongClickListener(v -> fragment.handleListLongClick(v, holder.getAdapterPosition()));
        holder.cardLayout.setOnClickListener(v -> fragment.handleListItemClick(v, holder.getAdapterPosition()));
        holder.archiveButton.setOnClickListener(v -> fragment.handleArchiveListItemClick(holder.getAdapterPosition()));
        holder.lockButton.setOnClickListener(view1 -> fragment.handleLockListItemClick(view1, holder.getAdapterPosition()));
        holder.shareButton.setOnClickListener(view1 -> fragment.handleShareListItemClick(view1, holder.getAdapterPosition()));
        holder.trashButton.setOnClickListener(view1 -> fragment.handleTrashListItemClick(view1, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type drives holder creation; notes use type 1 and notebooks type 3,
        // matching onBindViewHolder.
        return notesAndNotebooksItems.get(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Any type other than 1 gets a notebook holder.
        if (type == 1) {
            return buildHolder(parent);
        } else {
            return buildNotebookHolder(parent);
        }
    }

    public int getCount() {
        return notesAndNotebooksItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only types 1 and 3 are bound; a holder of any other type is left as created.
        switch (holder.getItemViewType()) {
            case 1:
                handleNoteBind((NoteBaseViewHolder) holder, position);
                break;
            case 3:
                handleNotebookBind((NotebookViewHolder) holder, position);
        }
    }

    private void handleNotebookBind(NotebookViewHolder holder, int position) {
        Category category = (Category) getItem(position);
        // The swipe state is keyed by the notebook id, so an open swipe stays with the same
        // notebook when rows are recycled.
        binderHelper.bind(holder.binding.getRoot(), category.getId());
        initText(category, holder);
        initSwipeIcons(category, holder);
        // Padding is forced to zero on every bind so a recycled row never keeps padding from an
        // earlier bind.
        holder.binding.root.setPadding(0, 0, 0, 0);
    }

    private NotebookViewHolder buildNotebookHolder(ViewGroup parent) {
        NotebookViewHolder holder = new NotebookViewHolder(NotebookLayoutBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        holder.binding.root.setOnClickListener(view -> fragment.handleListItemClick(view, holder.getAdapterPosition()));
        holder.binding.editButton.setOnClickListener(view -> fragment.handleEditListItemClick(view, holder.getAdapterPosition()));
        holder.binding.deleteButton.setOnClickListener(view -> fragment.handleDeleteListItemClick(holder.getAdapterPosition()));
        holder.binding.lockButton.setOnClickListener(view -> fragment.handleLockListItemClick(view, holder.getAdapterPosition()));
        return holder;
    }

    private void initText(Category category, NotebookViewHolder holder) {

        try {

            // Set notebook name
            holder.binding.title.setText(category.getName());

            // Attachment of category cover
            Attachment categoryImage = category.getCategoryImage();

            // Default folder icon
            Drawable categoryDefaultIcon = ContextCompat.getDrawable(mActivity, R.drawable.ic_folder_black_filled);

            // Settings for color change of text and all other elements if a category is assigned
            int categoryColor = TextUtils.isEmpty(category.getColor()) ? 0 : Integer.parseInt(category.getColor());
            int color = Utilities.getColorSelection(categoryColor, currentTextColor, mActivity);
            // In list mode the row background takes the raw category color and the adjusted color
            // replaces categoryColor for the image; otherwise the background is the default and
            // the raw color is passed on.
            if (Utilities.getInterfaceColorOption().equalsIgnoreCase("list")) {
                holder.binding.root.setBackgroundColor(categoryColor);
                categoryColor = color;
            } else {
                holder.binding.root.setBackgroundColor(currentBackgroundColor);
            }
            holder.binding.title.setTextColor(color);

            // Set notebook image if present
            Utilities.fillCategoryImage(categoryImage, holder.binding.attachmentThumbnail,
                    ObsaVan.getAppContext(), categoryColor, categoryDefaultIcon);

            //  If notebook is a label no count is managed
            if (!category.isLabel()) {
                if (ObsaVan.getSharedPreferences().getBoolean("settings_show_category_count", true)) {
                    holder.binding.count.setText(String.valueOf(category.getCount()));
                    holder.binding.countFolder.setText(String.valueOf(category.getCountFolder()));
                }
            }

            // Lock Icon if required
            holder.binding.ivLock.setVisibility(Utilities.isNotebookLocked(category) ? View.VISIBLE : View.GONE);
            // The lock drawable is mutated before tinting, so other rows keep their own tint.
            if (Utilities.isNotebookLocked(category)) {
                // Applies color to the lock icon
                holder.binding.ivLock.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        } catch (RejectedExecutionException | NumberFormatException e) {
            Utilities.handleException(e);
        }
    }

    private void initTags(Note note, NoteBaseViewHolder holder) {
        try {
            if (showTags) {
                // If the tag view was not captured when the holder was built, the stub is inflated
                // here, but only for a note that has tags and is not another user's group note;
                // the view is then looked up by id.
                if (holder.notesTagView == null && note.getTags() != null && !note.getTags().isEmpty() && !Utilities.isOtherUserGroupNote(note)) {
                    if (holder.tagsBelow != null) {
                        holder.tagsBelow.inflate();
                    }
                    holder.notesTagView = (TagView) holder.root.findViewById(R.id.note_tags);
                }
                if (holder.notesTagView != null) {
                    // Tag items are built on every bind even when the shown tags are kept, because
                    // the id check comes afterwards.
                    List<TagViewItem> tagViewItems = TagsHelper.getTags(note.getTags(), ObsaVan.getInstance(), false);
                    // The TagView's tag holds the id of the note whose tags it already shows. Tags
                    // are replaced only when that id differs, so rebinding the same note does not add
                    // its tags twice, and a recycled holder drops the other note's tags.
                    if (holder.notesTagView.getTag() == null || !(note.get_id().equalsIgnoreCase((String) holder.notesTagView.getTag()))) {
                        holder.notesTagView.setTag(note.get_id());
                        holder.notesTagView.removeAll();
                        holder.notesTagView.addTags(tagViewItems);
                    }
                    holder.notesTagView.setVisibility(View.VISIBLE);
                    holder.tagsBelow.setVisibility(View.VISIBLE);
                }
            } else {
                // When tags are turned off, both the stub and the view are hidden; a holder
                // without a TagView needs no change.
                if (holder.notesTagView != null) {
                    holder.tagsBelow.setVisibility(View.GONE);
                    holder.notesTagView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void handleNoteBind(NoteBaseViewHolder holder, int position) {
        Note note = (Note) getItem(position);

        // The swipe state is keyed by the note id, so an open swipe follows the note, not the
        // recycled row.
        binderHelper.bind(holder.swipeRevealLayout, note.get_id());
        // Text part: title and content
        initText(note, holder);

        // Icons
        initIcons(note, holder);

        // Date & time
        initDates(note, holder);

        // Swipe icons for archive and other actions
        initSwipeIcons(note, holder);

        // Dates run after icons, so with date/time hidden the reminder and alarm views end hidden
        // even though initIcons may have shown them.
        initTags(note, holder);

        // Images thumbnails
        List<Attachment> imagesAttachmentsList = Utilities.getFirstAttachmentWithoutEditor(note.getAttachmentsList());
        // Falls back to the full attachment list when no attachment passes the filter, so an
        // attachment excluded by the filter can still become the thumbnail.
        if (imagesAttachmentsList.isEmpty()) {
            imagesAttachmentsList = note.getAttachmentsList();
        }

        // Thumbnail attached
        if (imageShow) {
            initThumbnail(note, holder, imagesAttachmentsList);
        } else {
            // With thumbnails turned off, any pending Glide load is cancelled before the view is
            // hidden, so an older request cannot fill it later.
            if (holder.attachmentThumbnail != null) {
                try {
                    GlideApp.with(mActivity).clear(holder.attachmentThumbnail);
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
                holder.attachmentThumbnail.setVisibility(View.GONE);
            }
        }

        // Manages colors and states of the selected notes
        manageSelectionColor(position, note, holder);
    }

    @Override
    public int getItemCount() {
        // Same value as getCount; RecyclerView uses this one.
        return notesAndNotebooksItems.size();
    }

    public NotesAndNotebooksItem getItem(int position) {
        // Returns null for any position outside 0 to size-1, including RecyclerView.NO_POSITION
        // (-1) passed in from a click handler.
        if (notesAndNotebooksItems.size() > position && position > -1) {
            return notesAndNotebooksItems.get(position);
        } else {
            return null;
        }
    }
}
