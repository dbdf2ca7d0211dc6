/*
 * Copies the compact layout's views into the shared NoteBaseViewHolder fields, so the note adapter
 * fills it like the other layouts. The constructor leaves attachmentThumbnail and notesTagView
 * unassigned.
 */
package com.obsavan.android.models.holders;

import com.obsavan.android.databinding.NoteLayoutBinding;

/**
 * Holder of the compact note row, which shows an attachment icon instead of a thumbnail.
 */
public class NoteMinimizedViewHolder extends NoteBaseViewHolder {

  public NoteMinimizedViewHolder(NoteLayoutBinding binding) {
    super(binding.getRoot());
    swipeRevealLayout = binding.swipeLayout;
    root = binding.root;
    cardLayout = binding.cardLayout;
    categoryMarker = binding.categoryMarker;
    title = binding.noteTitle;
    content = binding.noteContent;
    date = binding.noteDate;
    tv_reminderDate = binding.tvReminderDate;
    archiveIcon = binding.archiveIcon;
    locationIcon = binding.locationIcon;
    alarmIcon = binding.alarmIcon;
    lockedIcon = binding.lockedIcon;
    pinIcon = binding.pinIcon;
    // Only this layout sets the icon; attachmentThumbnail stays null here, so code using this
    // holder must expect it to be null.
    attachmentIcon = binding.attachmentIcon;
    archiveButton = binding.archiveButton;
    lockButton = binding.lockButton;
    shareButton = binding.shareButton;
    trashButton = binding.trashButton;
    tagsBelow = binding.tagsBelow;
  }
}
