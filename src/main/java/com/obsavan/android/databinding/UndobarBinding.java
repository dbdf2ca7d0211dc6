/*
 * Binds the undo bar layout. bind looks up the button and message children by ID and wraps them
 * with the root, and fails with the missing view's name when a child is absent.
 */
package com.obsavan.android.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;

/**
 * View binding for the undo bar include: a message and its undo button.
 */
public final class UndobarBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button undobarButton;

  @NonNull
  public final TextView undobarMessage;

  private UndobarBinding(@NonNull LinearLayout rootView, @NonNull Button undobarButton,
      @NonNull TextView undobarMessage) {
    this.rootView = rootView;
    this.undobarButton = undobarButton;
    this.undobarMessage = undobarMessage;
  }

  @NonNull
  public static UndobarBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    missingId: {
      // Each lookup stores its ID in id before searching, so after a break id holds the ID that
      // was not found.
      id = R.id.undobar_button;
      Button undobarButton = ViewBindings.findChildViewById(rootView, id);
      if (undobarButton == null) {
        break missingId;
      }

      id = R.id.undobar_message;
      TextView undobarMessage = ViewBindings.findChildViewById(rootView, id);
      if (undobarMessage == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the cast throws otherwise.
      return new UndobarBinding((LinearLayout) rootView, undobarButton, undobarMessage);
    }
    // Turns the numeric ID into its resource name, so the message names the undobar_button or
    // undobar_message entry rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
