// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec;

import org.wordpress.aztec.plugins.IToolbarButton;
import org.wordpress.aztec.toolbar.AztecToolbar;
import org.wordpress.aztec.toolbar.IAztecToolbarClickListener;

/**
 * Wires an AztecText to its AztecToolbar and sets up the editor through chained setters.
 */
public class Aztec {
  /**
   * Joins an AztecText and its AztecToolbar both ways. Each setter passes its value to the editor
   * and returns this for chaining, and cleanUp() undoes the link.
   */
  private final AztecText visualEditor;
  private final AztecToolbar toolbar;

  private Aztec(AztecText visualEditor, AztecToolbar toolbar, IAztecToolbarClickListener listener) {
    this.visualEditor = visualEditor;
    this.toolbar = toolbar;
    visualEditor.toolbar = toolbar;
    toolbar.setEditor(visualEditor, listener);
  }

  public static Aztec with(AztecText visualEditor, AztecToolbar toolbar,
      IAztecToolbarClickListener toolbarClickListener) {
    return new Aztec(visualEditor, toolbar, toolbarClickListener);
  }

  public AztecText getVisualEditor() {
    return visualEditor;
  }

  public Aztec setImageGetter(AztecText.ImageGetter imageGetter) {
    visualEditor.setImageGetter(imageGetter);
    return this;
  }

  public Aztec setHistoryEnabled(boolean enabled) {
    visualEditor.setHistoryEnabled(enabled);
    return this;
  }

  public Aztec setHistoryListener(IHistoryListener listener) {
    visualEditor.setHistoryListener(listener);
    return this;
  }

  public Aztec setOnContentLoadedListener(AztecText.OnContentLoadedListener listener) {
    visualEditor.setOnContentLoadedListener(listener);
    return this;
  }

  public Aztec setOnImageTappedListener(AztecText.OnImageTappedListener listener) {
    visualEditor.setOnImageTappedListener(listener);
    return this;
  }

  public Aztec setOnAudioTappedListener(AztecText.OnAudioTappedListener listener) {
    visualEditor.setOnAudioTappedListener(listener);
    return this;
  }

  public Aztec setOnTextColorSelectListener(AztecText.OnChangeTextColorSelectedListener listener) {
    visualEditor.setOnTextColorSelectListener(listener);
    return this;
  }

  public Aztec setOnLinkTappedListener(AztecText.OnLinkTappedListener listener) {
    visualEditor.setOnLinkTappedListener(listener);
    return this;
  }

  public Aztec setOnInsertDateListener(AztecText.OnInsertDateListener listener) {
    visualEditor.setOnInsertDateListener(listener);
    return this;
  }

  public Aztec setOnAIAssistListener(AztecText.OnAIAssistListener listener) {
    visualEditor.setOnAIAssistListener(listener);
    return this;
  }

  public Aztec setLinkTapEnabled(boolean enabled) {
    visualEditor.setLinkTapEnabled(enabled);
    return this;
  }

  public Aztec setOnMediaDeletedListener(AztecText.OnMediaDeletedListener listener) {
    visualEditor.setOnMediaDeletedListener(listener);
    return this;
  }

  /** Adds a plugin button to the toolbar. */
  public Aztec addPlugin(IToolbarButton plugin) {
    // Unlike Aztec, whose addPlugin also registers the plugin with the editor, this stub only adds
    // a button to the toolbar.
    toolbar.addButton(plugin);
    return this;
  }

  /** Detaches the editor from its listeners and the toolbar. */
  public void cleanUp() {
    visualEditor.cleanUp();
    toolbar.setEditor(null, null);
  }
}
