/*
 * Gives typed access to the views of the single_text_item layout. inflate builds the view and
 * hands it to bind, which wraps the root in a binding object.
 */
package com.obsavan.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obsavan.android.R;

/**
 * The single_text_item layout is one TextView, so title and the root are the same object.
 */
public final class SingleTextItemBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView title;

  private SingleTextItemBinding(@NonNull TextView rootView, @NonNull TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SingleTextItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent's layout params still apply, then adds the view by
    // hand when asked; parent must be non-null in that case.
    View root = inflater.inflate(R.layout.single_text_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SingleTextItemBinding bind(@NonNull View rootView) {
    // Rejects a null root with a NullPointerException named rootView, even though the parameter is
    // marked non-null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is cast to TextView; any other root type throws ClassCastException.
    TextView title = (TextView) rootView;

    return new SingleTextItemBinding((TextView) rootView, title);
  }
}
