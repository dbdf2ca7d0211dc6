// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec.toolbar;

/**
 * Kinds of toolbar actions: inline and block styles, and others (such as media).
 */
public enum ToolbarActionType {
  INLINE_STYLE, BLOCK_STYLE, OTHER
}
