// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec.plugins;

import android.view.KeyEvent;
import android.view.ViewGroup;

import org.wordpress.aztec.toolbar.AztecToolbar;
import org.wordpress.aztec.toolbar.IToolbarAction;

/**
 * A toolbar plugin button: inflates its view into the toolbar (with the action's button id)
 * and acts on toggle().
 */
public interface IToolbarButton {
  IToolbarAction getAction();

  void toolbarStateAboutToChange(AztecToolbar toolbar, boolean enabling);

  void toggle();

  boolean matchesKeyShortcut(int keyCode, KeyEvent event);

  void inflateButton(ViewGroup parent);
}
