package com.obsavan.android.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.obsavan.android.R;

/**
 * View binding for app_bar_main, the toolbar, crouton handle and fragment container of the main
 * screen. It is only bound through its include, so it offers bind alone.
 */
public final class AppBarMainBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CroutonHandleBinding croutonHandle;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final ToolbarBinding toolbar;

  private AppBarMainBinding(@NonNull LinearLayout rootView,
      @NonNull CroutonHandleBinding croutonHandle, @NonNull FragmentContainerView fragmentContainer,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.croutonHandle = croutonHandle;
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
  }

  @NonNull
  public static AppBarMainBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its ID can be reported.
    int id;
    missingId: {
      id = R.id.crouton_handle;
      View croutonHandle = ViewBindings.findChildViewById(rootView, id);
      if (croutonHandle == null) {
        break missingId;
      }
      CroutonHandleBinding binding_croutonHandle = CroutonHandleBinding.bind(croutonHandle);

      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      return new AppBarMainBinding((LinearLayout) rootView, binding_croutonHandle,
          fragmentContainer, binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
