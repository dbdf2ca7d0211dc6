// A small replacement written for this project for the checklistview library, which no registry serves.
package it.feio.android.checklistview.models;

import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.feio.android.checklistview.interfaces.CheckListChangedListener;

/**
 * Turns a note's text into a CheckListView and back. In the text each item is a line,
 * "[x] text" when checked and "[ ] text" when not; lines without a mark are unchecked items.
 */
public class ChecklistManager {
  public static final String CHECKED_SYM = "[x] ";
  public static final String UNCHECKED_SYM = "[ ] ";

  private final Context context;
  boolean showCheckMarks = true;
  boolean keepChecked = true;
  boolean darkTheme;
  String newEntryHint = "";
  String linesSeparator = "\n";
  View undoBarContainer;
  int moveCheckedOnBottom;
  TextWatcher textWatcher;
  private CheckListChangedListener checkListChangedListener;
  // The view convert() returned last, and the text view it replaced (reused when converting back)
  private View current;
  private EditText editText;

  public ChecklistManager(Context context) {
    this.context = context;
  }

  /** Whether the text written back marks items with "[x] " / "[ ] ". */
  public ChecklistManager showCheckMarks(boolean showCheckMarks) {
    this.showCheckMarks = showCheckMarks;
    return this;
  }

  /** Whether checked items are kept in the text written back. */
  public ChecklistManager keepChecked(boolean keepChecked) {
    this.keepChecked = keepChecked;
    return this;
  }

  public ChecklistManager setDarkTheme(boolean darkTheme) {
    this.darkTheme = darkTheme;
    return this;
  }

  /** The hint of the empty row at the end of the list. */
  public ChecklistManager newEntryHint(String newEntryHint) {
    this.newEntryHint = newEntryHint;
    return this;
  }

  /** The view the "undo" bar shows in after an item is removed. */
  public ChecklistManager undoBarContainerView(View undoBarContainer) {
    this.undoBarContainer = undoBarContainer;
    return this;
  }

  /** 1 moves checked items to the bottom of the list. */
  public ChecklistManager moveCheckedOnBottom(int moveCheckedOnBottom) {
    this.moveCheckedOnBottom = moveCheckedOnBottom;
    return this;
  }

  /** Sets the watcher of every item's text; null removes it. */
  public void addTextChangedListener(TextWatcher watcher) {
    if (current instanceof CheckListView) {
      ((CheckListView) current).setTextWatcher(textWatcher, watcher);
    }
    textWatcher = watcher;
  }

  public void setCheckListChangedListener(CheckListChangedListener listener) {
    checkListChangedListener = listener;
  }

  void notifyChanged() {
    if (checkListChangedListener != null) {
      checkListChangedListener.onCheckListChanged();
    }
  }

  /**
   * Converts a text view to a new checklist (from its own text, or from text when it has none)
   * or a checklist back to a text view. Returns null for any other view.
   */
  public View convert(View view, String text) {
    if (view instanceof CheckListView) {
      if (editText == null) {
        editText = new EditText(context);
      }
      editText.setText(((CheckListView) view).getText(keepChecked, showCheckMarks));
      current = editText;
    } else if (view instanceof EditText) {
      editText = (EditText) view;
      CheckListView list = new CheckListView(context, this);
      list.setItems(editText.getText().length() > 0 ? editText.getText().toString() : text);
      current = list;
    } else {
      return null;
    }
    return current;
  }

  /** Fills the current checklist with the items of text, which the text view also takes. */
  public void populateChecklistView(String text, EditText editText) {
    this.editText = editText;
    editText.setText(text);
    if (current instanceof CheckListView) {
      ((CheckListView) current).setItems(text);
    }
  }

  /** Puts newView where oldView is, with its layout parameters and id. */
  public void replaceViews(View oldView, View newView) {
    ViewGroup parent = (ViewGroup) oldView.getParent();
    if (parent == null || oldView == newView) {
      return;
    }
    int index = parent.indexOfChild(oldView);
    ViewGroup.LayoutParams params = oldView.getLayoutParams();
    parent.removeView(oldView);
    newView.setId(oldView.getId());
    if (newView.getParent() != null) {
      ((ViewGroup) newView.getParent()).removeView(newView);
    }
    parent.addView(newView, index, params);
  }

  /** The current content as text (see showCheckMarks and keepChecked). */
  public String getText() {
    if (current instanceof CheckListView) {
      return ((CheckListView) current).getText(keepChecked, showCheckMarks);
    }
    return current instanceof EditText ? ((EditText) current).getText().toString() : "";
  }

  /** Number of items of the checklist. */
  public int getCount() {
    return current instanceof CheckListView ? ((CheckListView) current).getCount(false) : 0;
  }

  /** Number of checked items of the checklist. */
  public int getCheckedCount() {
    return current instanceof CheckListView ? ((CheckListView) current).getCount(true) : 0;
  }
}
