/*
 * Binds a layout whose root is a ScrollView holding a FloatingActionsMenu and ten
 * FloatingActionButtons. Only bind is offered, with no inflate or getRoot, so the caller must
 * already have the inflated view and reaches its root through layoutFab. bind finds all eleven
 * children by ID in a fixed order and casts the root only after they are all found. A missing
 * child ends in a NullPointerException naming the first absent ID.
 */
package com.obsavan.android.databinding;

import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

public final class FabBinding {
  /**
   * Passed in by the constructor; layoutFab is the public reference to this same ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The menu container. The buttons are looked up from rootView, not from this menu, so each is
   * found wherever it sits beneath the root.
   */
  @NonNull
  public final FloatingActionsMenu fab;

  @NonNull
  public final FloatingActionButton fabAddNotebook;

  @NonNull
  public final FloatingActionButton fabAttachment;

  @NonNull
  public final FloatingActionButton fabAudio;

  @NonNull
  public final FloatingActionButton fabCamera;

  @NonNull
  public final FloatingActionButton fabChecklist;

  @NonNull
  public final FloatingActionButton fabHandwriting;

  @NonNull
  public final FloatingActionButton fabNote;

  @NonNull
  public final FloatingActionButton fabReminder;

  @NonNull
  public final FloatingActionButton fabTextfromimage;

  @NonNull
  public final FloatingActionButton fabVideo;

  @NonNull
  public final ScrollView layoutFab;

  private FabBinding(@NonNull ScrollView rootView, @NonNull FloatingActionsMenu fab,
      @NonNull FloatingActionButton fabAddNotebook, @NonNull FloatingActionButton fabAttachment,
      @NonNull FloatingActionButton fabAudio, @NonNull FloatingActionButton fabCamera,
      @NonNull FloatingActionButton fabChecklist, @NonNull FloatingActionButton fabHandwriting,
      @NonNull FloatingActionButton fabNote, @NonNull FloatingActionButton fabReminder,
      @NonNull FloatingActionButton fabTextfromimage, @NonNull FloatingActionButton fabVideo,
      @NonNull ScrollView layoutFab) {
    this.rootView = rootView;
    this.fab = fab;
    this.fabAddNotebook = fabAddNotebook;
    this.fabAttachment = fabAttachment;
    this.fabAudio = fabAudio;
    this.fabCamera = fabCamera;
    this.fabChecklist = fabChecklist;
    this.fabHandwriting = fabHandwriting;
    this.fabNote = fabNote;
    this.fabReminder = fabReminder;
    this.fabTextfromimage = fabTextfromimage;
    this.fabVideo = fabVideo;
    this.layoutFab = layoutFab;
  }

  @NonNull
  public static FabBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    // Each step stores its ID before searching. If fab and fab_add_notebook exist but
    // fab_attachment does not, the break leaves id = R.id.fab_attachment, and the remaining eight
    // buttons are never searched.
    missingId: {
      id = R.id.fab;
      // The lookup is generic and the assignment casts, so a view with this ID of another type
      // throws ClassCastException rather than a missing-ID report.
      FloatingActionsMenu fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.fab_add_notebook;
      FloatingActionButton fabAddNotebook = ViewBindings.findChildViewById(rootView, id);
      if (fabAddNotebook == null) {
        break missingId;
      }

      id = R.id.fab_attachment;
      FloatingActionButton fabAttachment = ViewBindings.findChildViewById(rootView, id);
      if (fabAttachment == null) {
        break missingId;
      }

      id = R.id.fab_audio;
      FloatingActionButton fabAudio = ViewBindings.findChildViewById(rootView, id);
      if (fabAudio == null) {
        break missingId;
      }

      id = R.id.fab_camera;
      FloatingActionButton fabCamera = ViewBindings.findChildViewById(rootView, id);
      if (fabCamera == null) {
        break missingId;
      }

      id = R.id.fab_checklist;
      FloatingActionButton fabChecklist = ViewBindings.findChildViewById(rootView, id);
      if (fabChecklist == null) {
        break missingId;
      }

      id = R.id.fab_handwriting;
      FloatingActionButton fabHandwriting = ViewBindings.findChildViewById(rootView, id);
      if (fabHandwriting == null) {
        break missingId;
      }

      id = R.id.fab_note;
      FloatingActionButton fabNote = ViewBindings.findChildViewById(rootView, id);
      if (fabNote == null) {
        break missingId;
      }

      id = R.id.fab_reminder;
      FloatingActionButton fabReminder = ViewBindings.findChildViewById(rootView, id);
      if (fabReminder == null) {
        break missingId;
      }

      id = R.id.fab_textfromimage;
      FloatingActionButton fabTextfromimage = ViewBindings.findChildViewById(rootView, id);
      if (fabTextfromimage == null) {
        break missingId;
      }

      id = R.id.fab_video;
      FloatingActionButton fabVideo = ViewBindings.findChildViewById(rootView, id);
      if (fabVideo == null) {
        break missingId;
      }

      // Cast after every lookup, so a missing button is reported before a wrong root type can
      // raise ClassCastException.
      ScrollView layoutFab = (ScrollView) rootView;

      // Arguments must follow the constructor's parameter order. Ten of them share the
      // FloatingActionButton type, so a swap would compile but bind the wrong buttons.
      return new FabBinding((ScrollView) rootView, fab, fabAddNotebook, fabAttachment, fabAudio,
          fabCamera, fabChecklist, fabHandwriting, fabNote, fabReminder, fabTextfromimage, fabVideo,
          layoutFab);
    }
    // Only reached after a break; it turns the recorded integer ID into a readable resource name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
