// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec.toolbar;

import org.wordpress.aztec.ITextFormat;

/**
 * Told about clicks on the toolbar. onToolbarMediaButtonClicked returns true when it handled a
 * media (plugin) button itself, so the button's own action is skipped.
 */
public interface IAztecToolbarClickListener {
  void onToolbarCollapseButtonClicked();

  void onToolbarExpandButtonClicked();

  boolean onToolbarMediaButtonClicked();

  void onToolbarFormatButtonClicked(ITextFormat format, boolean isKeyboardShortcut);

  void onToolbarHeadingButtonClicked();

  void onToolbarListButtonClicked();

  void onToolbarHtmlButtonClicked();
}
