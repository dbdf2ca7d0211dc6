/*
 * Binds the three views of activity_player to final fields. bind looks them up in the order close,
 * play_title, player_layout and throws naming the first one missing; inflate creates the tree and
 * then binds it. The LinearLayout root is kept private and returned by getRoot.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;

/**
 * View binding for activity_player: a title bar with a close button above the container that
 * the audio player fills with its controls.
 */
public final class ActivityPlayerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView close;

  @NonNull
  public final TextView playTitle;

  @NonNull
  public final LinearLayout playerLayout;

  private ActivityPlayerBinding(@NonNull LinearLayout rootView, @NonNull ImageView close,
      @NonNull TextView playTitle, @NonNull LinearLayout playerLayout) {
    this.rootView = rootView;
    this.close = close;
    this.playTitle = playTitle;
    this.playerLayout = playerLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so a given parent only supplies layout params. The view is added
    // afterwards only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    missingId: {
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.play_title;
      TextView playTitle = ViewBindings.findChildViewById(rootView, id);
      if (playTitle == null) {
        break missingId;
      }

      id = R.id.player_layout;
      LinearLayout playerLayout = ViewBindings.findChildViewById(rootView, id);
      if (playerLayout == null) {
        break missingId;
      }

      // The root is cast, not looked up; a root that is not a LinearLayout would throw
      // ClassCastException.
      return new ActivityPlayerBinding((LinearLayout) rootView, close, playTitle, playerLayout);
    }
    // id holds the ID of the lookup that failed; for example, it is R.id.player_layout when close
    // and play_title were both found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
