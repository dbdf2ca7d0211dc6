/*
 * Holds typed references to the views of one note row, so callers skip repeated id lookups.
 * inflate builds the row from note_layout and passes its root to bind. bind finds each required
 * child by id in a fixed order and either builds the binding through the private constructor or
 * throws, naming the first id it could not find. Every field is final and set once, so a binding
 * reflects the tree as it was when bound. swipeLayout and the value of getRoot are the same
 * object, the root given to bind.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.obsavan.android.ui.SwipeRevealLayout;

/**
 * View binding for note_layout, the compact note row. The root is the swipe layout, whose hidden
 * part holds the archive, lock, share and trash buttons.
 */
public final class NoteLayoutBinding {
  /**
   * The view given to bind, cast to SwipeRevealLayout; kept private and exposed only through
   * getRoot.
   */
  @NonNull
  private final SwipeRevealLayout rootView;

  @NonNull
  public final ImageView alarmIcon;

  @NonNull
  public final ImageView archiveButton;

  @NonNull
  public final ImageView archiveIcon;

  @NonNull
  public final ImageView attachmentIcon;

  @NonNull
  public final LinearLayout cardLayout;

  @NonNull
  public final View categoryMarker;

  @NonNull
  public final ImageView locationIcon;

  @NonNull
  public final ImageView lockButton;

  @NonNull
  public final ImageView lockedIcon;

  @NonNull
  public final TextView noteContent;

  @NonNull
  public final TextView noteDate;

  @NonNull
  public final TextView noteTitle;

  @NonNull
  public final ImageView pinIcon;

  /**
   * A descendant FrameLayout found by the id root; it is a different view from rootView and from
   * what getRoot returns.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final ImageView shareButton;

  /**
   * Same object as rootView. bind takes it by a cast rather than by an id lookup.
   */
  @NonNull
  public final SwipeRevealLayout swipeLayout;

  /**
   * A ViewStub takes itself out of the tree when inflated, so this keeps the stub and not the tags
   * view that replaces it.
   */
  @NonNull
  public final ViewStub tagsBelow;

  @NonNull
  public final ImageView trashButton;

  @NonNull
  public final TextView tvReminderDate;

  /**
   * Only bind calls this, once every lookup has succeeded, so no argument is null. Many parameters
   * share a type, so a swapped argument would still compile; the order must match the call in
   * bind.
   */
  private NoteLayoutBinding(@NonNull SwipeRevealLayout rootView, @NonNull ImageView alarmIcon,
      @NonNull ImageView archiveButton, @NonNull ImageView archiveIcon,
      @NonNull ImageView attachmentIcon, @NonNull LinearLayout cardLayout,
      @NonNull View categoryMarker, @NonNull ImageView locationIcon, @NonNull ImageView lockButton,
      @NonNull ImageView lockedIcon, @NonNull TextView noteContent, @NonNull TextView noteDate,
      @NonNull TextView noteTitle, @NonNull ImageView pinIcon, @NonNull FrameLayout root,
      @NonNull ImageView shareButton, @NonNull SwipeRevealLayout swipeLayout,
      @NonNull ViewStub tagsBelow, @NonNull ImageView trashButton,
      @NonNull TextView tvReminderDate) {
    this.rootView = rootView;
    this.alarmIcon = alarmIcon;
    this.archiveButton = archiveButton;
    this.archiveIcon = archiveIcon;
    this.attachmentIcon = attachmentIcon;
    this.cardLayout = cardLayout;
    this.categoryMarker = categoryMarker;
    this.locationIcon = locationIcon;
    this.lockButton = lockButton;
    this.lockedIcon = lockedIcon;
    this.noteContent = noteContent;
    this.noteDate = noteDate;
    this.noteTitle = noteTitle;
    this.pinIcon = pinIcon;
    this.root = root;
    this.shareButton = shareButton;
    this.swipeLayout = swipeLayout;
    this.tagsBelow = tagsBelow;
    this.trashButton = trashButton;
    this.tvReminderDate = tvReminderDate;
  }

  /**
   * Returns the view that was passed to bind; for a row made through inflate, this is the view a
   * caller adds to a list or parent.
   */
  @NonNull
  public SwipeRevealLayout getRoot() {
    return rootView;
  }

  /**
   * parent goes to the inflater with attachment off, so the root receives layout parameters made
   * by that parent but is not yet added. addView then attaches it only when attachToParent is
   * true, and in that case parent must be non-null.
   */
  @NonNull
  public static NoteLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.note_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds a row that already exists, such as a recycled item view. The lookups search only below
   * the root's children, so a rootView that is not a ViewGroup fails at the first lookup,
   * alarm_icon. A view found with the wrong class fails with ClassCastException at its assignment,
   * not with the missing-view exception.
   */
  @NonNull
  public static NoteLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    // After a break, id holds the last id tried. For example, if alarm_icon and archive_button are
    // found but archive_icon is not, the message reports archive_icon.
    missingId: {
      id = R.id.alarm_icon;
      ImageView alarmIcon = ViewBindings.findChildViewById(rootView, id);
      if (alarmIcon == null) {
        break missingId;
      }

      id = R.id.archive_button;
      ImageView archiveButton = ViewBindings.findChildViewById(rootView, id);
      if (archiveButton == null) {
        break missingId;
      }

      id = R.id.archive_icon;
      ImageView archiveIcon = ViewBindings.findChildViewById(rootView, id);
      if (archiveIcon == null) {
        break missingId;
      }

      id = R.id.attachment_icon;
      ImageView attachmentIcon = ViewBindings.findChildViewById(rootView, id);
      if (attachmentIcon == null) {
        break missingId;
      }

      id = R.id.card_layout;
      LinearLayout cardLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardLayout == null) {
        break missingId;
      }

      id = R.id.category_marker;
      View categoryMarker = ViewBindings.findChildViewById(rootView, id);
      if (categoryMarker == null) {
        break missingId;
      }

      id = R.id.location_icon;
      ImageView locationIcon = ViewBindings.findChildViewById(rootView, id);
      if (locationIcon == null) {
        break missingId;
      }

      id = R.id.lock_button;
      ImageView lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.locked_icon;
      ImageView lockedIcon = ViewBindings.findChildViewById(rootView, id);
      if (lockedIcon == null) {
        break missingId;
      }

      id = R.id.note_content;
      TextView noteContent = ViewBindings.findChildViewById(rootView, id);
      if (noteContent == null) {
        break missingId;
      }

      id = R.id.note_date;
      TextView noteDate = ViewBindings.findChildViewById(rootView, id);
      if (noteDate == null) {
        break missingId;
      }

      id = R.id.note_title;
      TextView noteTitle = ViewBindings.findChildViewById(rootView, id);
      if (noteTitle == null) {
        break missingId;
      }

      id = R.id.pin_icon;
      ImageView pinIcon = ViewBindings.findChildViewById(rootView, id);
      if (pinIcon == null) {
        break missingId;
      }

      id = R.id.root;
      FrameLayout root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      id = R.id.share_button;
      ImageView shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      // findChildViewById never returns the root itself, so the root is cast here instead. A root
      // of another ViewGroup class throws ClassCastException before tags_below is checked.
      SwipeRevealLayout swipeLayout = (SwipeRevealLayout) rootView;

      id = R.id.tags_below;
      ViewStub tagsBelow = ViewBindings.findChildViewById(rootView, id);
      if (tagsBelow == null) {
        break missingId;
      }

      id = R.id.trash_button;
      ImageView trashButton = ViewBindings.findChildViewById(rootView, id);
      if (trashButton == null) {
        break missingId;
      }

      id = R.id.tv_reminderDate;
      TextView tvReminderDate = ViewBindings.findChildViewById(rootView, id);
      if (tvReminderDate == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups have succeeded. The root is passed twice, once as
      // rootView and once as swipeLayout.
      return new NoteLayoutBinding((SwipeRevealLayout) rootView, alarmIcon, archiveButton,
          archiveIcon, attachmentIcon, cardLayout, categoryMarker, locationIcon, lockButton,
          lockedIcon, noteContent, noteDate, noteTitle, pinIcon, root, shareButton, swipeLayout,
          tagsBelow, trashButton, tvReminderDate);
    }
    // getResourceName returns the qualified name in package:type/entry form, so the message shows
    // which id was missing. The failure is thrown as NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
