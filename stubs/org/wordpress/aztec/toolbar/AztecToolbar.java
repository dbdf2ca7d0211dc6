// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.wordpress.aztec.AztecText;
import org.wordpress.aztec.AztecTextFormat;
import org.wordpress.aztec.plugins.IToolbarButton;

/**
 * The editor's toolbar: a scrolling row of plain text buttons (bold, italic, underline, strike,
 * text colour, highlight, date, AI, and the task button once enabled) followed by the plugin
 * buttons. Format buttons show whether their format is on at the cursor.
 */
public class AztecToolbar extends HorizontalScrollView {
  private final LinearLayout row;
  private final Map<AztecTextFormat, Button> formatButtons = new EnumMap<>(AztecTextFormat.class);
  private final List<IToolbarButton> plugins = new ArrayList<>();
  private AztecText editor;
  private IAztecToolbarClickListener listener;
  private boolean taskList;

  public AztecToolbar(Context context) {
    this(context, null);
  }

  public AztecToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
    row = new LinearLayout(context);
    addView(row);
    addFormatButton("B", AztecTextFormat.FORMAT_BOLD);
    addFormatButton("I", AztecTextFormat.FORMAT_ITALIC);
    addFormatButton("U", AztecTextFormat.FORMAT_UNDERLINE);
    addFormatButton("S", AztecTextFormat.FORMAT_STRIKETHROUGH);
    addButton("A", v -> editor.onTextColorButton());
    addButton("H", v -> editor.onHighlightButton());
    addButton("Date", v -> editor.onInsertDateButton());
    addButton("AI", v -> editor.onAIAssistButton());
  }

  private Button addButton(String label, View.OnClickListener action) {
    Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
    button.setText(label);
    button.setAllCaps(false);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    // Does nothing until an editor is attached
    button.setOnClickListener(v -> {
      if (editor != null) {
        action.onClick(v);
      }
    });
    row.addView(button);
    return button;
  }

  private void addFormatButton(String label, AztecTextFormat format) {
    formatButtons.put(format, addButton(label, v -> {
      if (listener != null) {
        listener.onToolbarFormatButtonClicked(format, false);
      }
      editor.toggleFormatting(format);
    }));
  }

  /** Attaches the editor the buttons act on (see Aztec.with). */
  public void setEditor(AztecText editor, IAztecToolbarClickListener listener) {
    this.editor = editor;
    this.listener = listener;
  }

  /** Adds the task button, which marks the current line as a task ("[ ] ") and checks it. */
  public void enableTaskList() {
    if (!taskList) {
      taskList = true;
      addButton("[ ]", v -> editor.toggleTaskItem());
    }
  }

  /** Adds a plugin's button; a click on it goes to the listener first, then to the plugin. */
  public void addButton(IToolbarButton plugin) {
    plugins.add(plugin);
    plugin.inflateButton(row);
    View view = row.findViewById(plugin.getAction().getButtonId());
    if (view != null) {
      view.setOnClickListener(v -> {
        if (listener == null || !listener.onToolbarMediaButtonClicked()) {
          plugin.toggle();
        }
      });
    }
  }

  /** Shows the formats that are on at the cursor. */
  public void showFormats(Set<AztecTextFormat> formats) {
    for (Map.Entry<AztecTextFormat, Button> entry : formatButtons.entrySet()) {
      entry.getValue().setAlpha(formats.contains(entry.getKey()) ? 1f : 0.55f);
    }
  }

  /** Runs the plugin whose key shortcut matches; returns whether one did. */
  public boolean onShortcut(int keyCode, KeyEvent event) {
    for (IToolbarButton plugin : plugins) {
      if (plugin.matchesKeyShortcut(keyCode, event)) {
        plugin.toggle();
        return true;
      }
    }
    return false;
  }

  @Override
  public void setEnabled(boolean enabled) {
    for (IToolbarButton plugin : plugins) {
      plugin.toolbarStateAboutToChange(this, enabled);
    }
    super.setEnabled(enabled);
    for (int i = 0; i < row.getChildCount(); i++) {
      row.getChildAt(i).setEnabled(enabled);
    }
  }
}
