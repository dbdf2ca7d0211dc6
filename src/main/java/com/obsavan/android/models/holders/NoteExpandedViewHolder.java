/*
 * Copies the expanded layout's views into the shared NoteBaseViewHolder fields, so the note
 * adapter can fill this row like the other layouts. The constructor leaves attachmentIcon and
 * notesTagView unassigned.
 */
package com.obsavan.android.models.holders;

import com.obsavan.android.databinding.NoteLayoutExpandedBinding;

/**
 * Holder of the expanded note row, with its image thumbnail.
 */
public class NoteExpandedViewHolder extends NoteBaseViewHolder {

  public NoteExpandedViewHolder(NoteLayoutExpandedBinding binding) {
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
    // This layout shows the thumbnail in place of the attachment icon, so code using this holder
    // must expect attachmentIcon to be null.
    attachmentThumbnail = binding.attachmentThumbnail;
    archiveButton = binding.archiveButton;
    lockButton = binding.lockButton;
    shareButton = binding.shareButton;
    trashButton = binding.trashButton;
    tagsBelow = binding.tagsBelow;
  }
}
