// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec;

import java.util.ArrayList;

/**
 * Undo/redo steps of an AztecText: copies of its content, one taken after each pause in typing
 * and after each formatting change.
 */
public class History {
  private static final int LIMIT = 50;

  boolean enabled = true;
  IHistoryListener listener;
  private final ArrayList<CharSequence> undoSteps = new ArrayList<>();
  private final ArrayList<CharSequence> redoSteps = new ArrayList<>();
  private CharSequence current;

  public boolean undoValid() {
    return enabled && !undoSteps.isEmpty();
  }

  public boolean redoValid() {
    return enabled && !redoSteps.isEmpty();
  }

  /** Starts a new history whose first state is the given content. */
  void reset(CharSequence content) {
    undoSteps.clear();
    redoSteps.clear();
    current = content;
  }

  /** Adds a step: the previous state can now be undone. */
  void record(CharSequence content) {
    if (enabled && current != null) {
      undoSteps.add(current);
      if (undoSteps.size() > LIMIT) {
        undoSteps.remove(0);
      }
      redoSteps.clear();
      if (listener != null) {
        listener.onUndoEnabled();
      }
    }
    current = content;
  }

  /** Returns the state to go back to, or null when there is none. */
  CharSequence undo() {
    if (!undoValid()) {
      return null;
    }
    redoSteps.add(current);
    current = undoSteps.remove(undoSteps.size() - 1);
    if (listener != null) {
      listener.onUndo();
      listener.onRedoEnabled();
    }
    return current;
  }

  /** Returns the state undone last, or null when there is none. */
  CharSequence redo() {
    if (!redoValid()) {
      return null;
    }
    undoSteps.add(current);
    current = redoSteps.remove(redoSteps.size() - 1);
    if (listener != null) {
      listener.onRedo();
      listener.onUndoEnabled();
    }
    return current;
  }
}
