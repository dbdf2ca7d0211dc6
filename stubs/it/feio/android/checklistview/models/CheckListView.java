// A small replacement written for this project for the checklistview library, which no registry serves.
package it.feio.android.checklistview.models;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * A checklist: a vertical list of rows (check box, text, remove button), and a last empty row
 * with the new-entry hint that becomes an item once typed into. Made and read by
 * ChecklistManager.
 */
public class CheckListView extends LinearLayout {
  private final ChecklistManager manager;
  private Integer textColor;
  private Integer hintColor;

  CheckListView(Context context, ChecklistManager manager) {
    super(context);
    this.manager = manager;
    setOrientation(VERTICAL);
  }

  /** Replaces the rows with the items of the text ("[x] " checked, "[ ] " or none unchecked). */
  void setItems(String text) {
    removeAllViews();
    for (String line : (text == null ? "" : text).split("\\r?\\n")) {
      boolean checked = line.startsWith(ChecklistManager.CHECKED_SYM) || line.startsWith("[X] ");
      if (checked || line.startsWith(ChecklistManager.UNCHECKED_SYM)) {
        line = line.substring(ChecklistManager.CHECKED_SYM.length());
      }
      if (!line.trim().isEmpty()) {
        addRow(getChildCount(), line, checked);
      }
    }
    addRow(getChildCount(), "", false);
  }

  /** The items as text, one a line; checked ones only when keepChecked. */
  String getText(boolean keepChecked, boolean showCheckMarks) {
    List<String> lines = new ArrayList<>();
    for (int i = 0; i < getChildCount(); i++) {
      String text = editText(i).getText().toString();
      boolean checked = checkBox(i).isChecked();
      if (!text.trim().isEmpty() && (keepChecked || !checked)) {
        lines.add((showCheckMarks ? (checked ? ChecklistManager.CHECKED_SYM : ChecklistManager.UNCHECKED_SYM) : "") + text);
      }
    }
    return android.text.TextUtils.join(manager.linesSeparator, lines);
  }

  int getCount(boolean checkedOnly) {
    int count = 0;
    for (int i = 0; i < getChildCount(); i++) {
      if (!editText(i).getText().toString().trim().isEmpty() && (!checkedOnly || checkBox(i).isChecked())) {
        count++;
      }
    }
    return count;
  }

  private CheckBox checkBox(int row) {
    return (CheckBox) ((ViewGroup) getChildAt(row)).getChildAt(0);
  }

  private EditText editText(int row) {
    return (EditText) ((ViewGroup) getChildAt(row)).getChildAt(1);
  }

  /** Colours the items' text and hints. */
  public void applyTextColor(int textColor, int hintColor) {
    this.textColor = textColor;
    this.hintColor = hintColor;
    for (int i = 0; i < getChildCount(); i++) {
      editText(i).setTextColor(textColor);
      editText(i).setHintTextColor(hintColor);
    }
  }

  void setTextWatcher(TextWatcher old, TextWatcher watcher) {
    for (int i = 0; i < getChildCount(); i++) {
      editText(i).removeTextChangedListener(old);
      if (watcher != null) {
        editText(i).addTextChangedListener(watcher);
      }
    }
  }

  private boolean isLast(View row) {
    return indexOfChild(row) == getChildCount() - 1;
  }

  /** Adds a row at index; an empty row shows the new-entry hint and no check box yet. */
  private EditText addRow(int index, String text, boolean checked) {
    final LinearLayout row = new LinearLayout(getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    final CheckBox checkBox = new CheckBox(getContext());
    final EditText editText = new EditText(getContext());
    final TextView remove = new TextView(getContext());
    editText.setText(text);
    editText.setHint(manager.newEntryHint);
    editText.setBackground(null);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    if (textColor != null) {
      editText.setTextColor(textColor);
      editText.setHintTextColor(hintColor);
    }
    remove.setText("\u2715");
    remove.setPadding(24, 8, 24, 8);
    remove.setTextColor(manager.darkTheme ? 0xB3FFFFFF : 0x8A000000);
    checkBox.setChecked(checked);
    row.addView(checkBox);
    row.addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    row.addView(remove);
    addView(row, index);
    showState(row, checkBox, editText, remove);

    checkBox.setOnCheckedChangeListener((button, isChecked) -> {
      showState(row, checkBox, editText, remove);
      if (manager.moveCheckedOnBottom == 1) {
        moveRow(row, isChecked);
      }
      manager.notifyChanged();
    });
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The new-entry row became an item: a new empty row follows it
        if (s.length() > 0 && isLast(row)) {
          addRow(getChildCount(), "", false);
          manager.notifyChanged();
        }
        showState(row, checkBox, editText, remove);
      }
    });
    if (manager.textWatcher != null) {
      editText.addTextChangedListener(manager.textWatcher);
    }
    editText.setOnEditorActionListener((view, actionId, event) -> {
      if (editText.getText().length() == 0) {
        return false;
      }
      // Goes on to the new-entry row when it comes next, else opens a new item below
      int next = indexOfChild(row) + 1;
      (isLast(getChildAt(next)) ? editText(next) : addRow(next, "", false)).requestFocus();
      manager.notifyChanged();
      return true;
    });
    remove.setOnClickListener(v -> removeRow(row));
    return editText;
  }

  private void showState(View row, CheckBox checkBox, EditText editText, TextView remove) {
    boolean entry = editText.getText().length() == 0 && isLast(row);
    checkBox.setVisibility(entry ? INVISIBLE : VISIBLE);
    remove.setVisibility(entry ? INVISIBLE : VISIBLE);
    editText.setPaintFlags(checkBox.isChecked() ? editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
        : editText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    editText.setAlpha(checkBox.isChecked() ? 0.6f : 1f);
  }

  /** Moves a checked row to the bottom (above the new-entry row), an unchecked one above the checked. */
  private void moveRow(View row, boolean checked) {
    removeView(row);
    int index = getChildCount() - 1;
    if (!checked) {
      while (index > 0 && checkBox(index - 1).isChecked()) {
        index--;
      }
    }
    addView(row, Math.max(index, 0));
  }

  /** Removes a row; the undo bar's action (when a container is set) puts it back. */
  private void removeRow(final View row) {
    final int index = indexOfChild(row);
    final EditText editText = (EditText) ((ViewGroup) row).getChildAt(1);
    removeView(row);
    manager.notifyChanged();
    if (manager.undoBarContainer != null) {
      Snackbar.make(manager.undoBarContainer, editText.getText(), Snackbar.LENGTH_LONG)
          .setAction("Undo", v -> {
            addView(row, Math.min(index, getChildCount() - 1));
            manager.notifyChanged();
          }).show();
    }
  }
}
