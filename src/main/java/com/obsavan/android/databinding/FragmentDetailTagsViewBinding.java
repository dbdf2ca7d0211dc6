/*
 * Wraps a layout whose root view is itself the TagView. bind casts the given root once and stores
 * it as both rootView and noteTags. A null root throws NullPointerException naming the parameter.
 */
package com.obsavan.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;

import com.obsavan.android.ui.TagView;

public final class FragmentDetailTagsViewBinding {
  @NonNull
  private final TagView rootView;

  @NonNull
  public final TagView noteTags;

  private FragmentDetailTagsViewBinding(@NonNull TagView rootView, @NonNull TagView noteTags) {
    this.rootView = rootView;
    this.noteTags = noteTags;
  }

  @NonNull
  public static FragmentDetailTagsViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TagView noteTags = (TagView) rootView;

    return new FragmentDetailTagsViewBinding((TagView) rootView, noteTags);
  }
}
