// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec.toolbar;

import java.util.Set;

import org.wordpress.aztec.ITextFormat;

/**
 * An action of a toolbar button: its view id, icon, kind and the formats it applies.
 */
public interface IToolbarAction {
  int getButtonId();

  int getButtonDrawableRes();

  ToolbarActionType getActionType();

  Set<ITextFormat> getTextFormats();

  boolean isInlineAction();

  boolean isStylingAction();
}
