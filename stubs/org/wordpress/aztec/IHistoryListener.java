// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec;

/**
 * Told when the editor's undo/redo history changes.
 */
public interface IHistoryListener {
  void onUndoEnabled();

  void onRedoEnabled();

  void onUndo();

  void onRedo();
}
