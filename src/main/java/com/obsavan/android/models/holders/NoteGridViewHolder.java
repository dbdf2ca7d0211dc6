/*
 * Copies the grid cell's views into the shared NoteBaseViewHolder fields, so the note adapter
 * fills a cell the same way as a row. The constructor leaves attachmentIcon and notesTagView
 * unassigned.
 */
package com.obsavan.android.models.holders;

import com.obsavan.android.databinding.NoteLayoutGridBinding;

/**
 * Holder of the grid note cell, with its square image thumbnail.
 */
public class NoteGridViewHolder extends NoteBaseViewHolder {

  public NoteGridViewHolder(NoteLayoutGridBinding binding) {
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
    // The grid cell shows this thumbnail in place of the attachment icon, so code using this
    // holder must expect attachmentIcon to be null.
    attachmentThumbnail = binding.attachmentThumbnail;
    archiveButton = binding.archiveButton;
    lockButton = binding.lockButton;
    shareButton = binding.shareButton;
    trashButton = binding.trashButton;
    tagsBelow = binding.tagsBelow;
  }
}
