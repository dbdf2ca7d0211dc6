/*
 * Adds a square toggle button, carrying the gallery action's id and drawable, to the editor
 * toolbar, and passes toggle calls on to a media click listener that is set later. toggle finds
 * the button again by that id, so the listener gets a null view unless inflateButton ran first.
 * Until a listener is set, toggles do nothing.
 */
package com.obsavan.android.plugins;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import org.wordpress.aztec.plugins.IMediaToolbarButton;
import org.wordpress.aztec.toolbar.AztecToolbar;
import org.wordpress.aztec.toolbar.IToolbarAction;

/**
 * Toolbar plugin that adds the gallery button to the editor toolbar and forwards its clicks to
 * the media click listener.
 */
public class MediaToolbarGalleryButton implements IMediaToolbarButton {
  private IMediaToolbarClickListener clickListener = null;
  /**
   * The gallery action's button id is what both inflateButton and toggle use to name the button.
   */
  private final IToolbarAction action = MediaToolbarAction.GALLERY;

  private final Context context;
  private final AztecToolbar toolbar;

  public MediaToolbarGalleryButton(AztecToolbar toolbar) {
    this.context = toolbar.getContext();
    this.toolbar = toolbar;
  }

  @Override
  public void setMediaToolbarButtonClickListener(@NonNull IMediaToolbarClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public IToolbarAction getAction() {
    return action;
  }

  /**
   * Nothing changes here when the toolbar enables or disables its buttons.
   */
  @Override
  public void toolbarStateAboutToChange(@NonNull AztecToolbar toolbar, boolean enabling) {
  }

  @Override
  public void toggle() {
    View v = toolbar.findViewById(action.getButtonId());
    if (clickListener != null) {
      clickListener.onClick(v);
    }
  }

  @Override
  public boolean matchesKeyShortcut(int keyCode, @NonNull KeyEvent event) {
    // No key shortcut opens the gallery.
    return false;
  }

  @Override
  public void inflateButton(ViewGroup parent) {
    // Built like the toolbar's own buttons: a text-less toggle drawn by the action's selector.
    ToggleButton button = new ToggleButton(context);
    button.setId(action.getButtonId());
    button.setText("");
    button.setTextOn("");
    button.setTextOff("");
    button.setBackground(ContextCompat.getDrawable(context, action.getButtonDrawableRes()));
    // 48 density-independent pixels turned into pixels, e.g. 96 at density 2.0; the cast drops any
    // fraction.
    int size = (int) (48 * context.getResources().getDisplayMetrics().density);
    parent.addView(button, new ViewGroup.LayoutParams(size, size));
  }
}
