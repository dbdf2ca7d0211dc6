/*
 * Wraps a view that must itself be a FrameLayout and exposes it as croutonHandle. bind rejects a
 * null root with a NullPointerException naming rootView, then casts it, so a root of another type
 * fails with ClassCastException and both fields hold the same object.
 */
package com.obsavan.android.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public final class CroutonHandleBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout croutonHandle;

  private CroutonHandleBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout croutonHandle) {
    this.rootView = rootView;
    this.croutonHandle = croutonHandle;
  }

  @NonNull
  public static CroutonHandleBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout croutonHandle = (FrameLayout) rootView;

    return new CroutonHandleBinding((FrameLayout) rootView, croutonHandle);
  }
}
