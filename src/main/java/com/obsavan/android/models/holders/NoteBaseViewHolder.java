package com.obsavan.android.models.holders;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.ui.SwipeRevealLayout;
import com.obsavan.android.ui.TagView;

/**
 * The views of a note row that the note adapter fills, whatever the layout. A view the layout
 * lacks stays null: the compact row has no thumbnail, the others no attachment icon.
 * notesTagView is set once the tags stub is inflated.
 */
public abstract class NoteBaseViewHolder extends RecyclerView.ViewHolder {
  public SwipeRevealLayout swipeRevealLayout;
  public View root;
  public View cardLayout;
  public View categoryMarker;
  public TextView title;
  public TextView content;
  public TextView date;
  public TextView tv_reminderDate;
  public ImageView archiveIcon;
  public ImageView locationIcon;
  public ImageView alarmIcon;
  public ImageView lockedIcon;
  public ImageView pinIcon;
  public ImageView attachmentIcon;
  public ImageView attachmentThumbnail;
  public ImageView archiveButton;
  public ImageView lockButton;
  public ImageView shareButton;
  public ImageView trashButton;
  public ViewStub tagsBelow;
  public TagView notesTagView;

  protected NoteBaseViewHolder(View itemView) {
    super(itemView);
  }
}
