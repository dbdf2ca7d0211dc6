// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec.plugins;

import android.view.View;

/**
 * A toolbar plugin button for media, which reports its clicks to a media click listener.
 */
public interface IMediaToolbarButton extends IToolbarButton {
  void setMediaToolbarButtonClickListener(IMediaToolbarClickListener clickListener);

  interface IMediaToolbarClickListener {
    void onClick(View view);
  }
}
