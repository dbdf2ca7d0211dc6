// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.wordpress.aztec.toolbar.AztecToolbar;
import org.wordpress.aztec.util.LinkClickedEvent;

/**
 * The rich-text editor: an EditText whose content is read from and written to HTML, with inline
 * formats, links, colours, images and audio, an undo/redo history, and callbacks for taps on
 * media and links and for the toolbar's colour, date and AI actions.
 */
public class AztecText extends AppCompatEditText {
  private static final int HIGHLIGHT_COLOR = 0xFFFFF176;
  private static final long HISTORY_DELAY_MS = 500;

  public final History history = new History();

  private final Set<AztecTextFormat> typingFormats = new HashSet<>();
  private final List<AztecMediaSpan> deletedMedia = new ArrayList<>();
  private final Runnable historyCommit = this::recordHistory;
  private boolean historyPending;
  // Set while the whole content is replaced (load, undo, redo): no history, no media callbacks
  private boolean loading;
  // Set while text is inserted by code: typing formats are not applied to it
  private boolean inserting;
  private boolean contentLoaded;
  private boolean linkTapEnabled;
  private boolean calypsoMode;
  private float downX;
  private float downY;

  AztecToolbar toolbar;
  private ImageGetter imageGetter;
  private OnImageTappedListener onImageTappedListener;
  private OnAudioTappedListener onAudioTappedListener;
  private OnLinkTappedListener onLinkTappedListener;
  private OnContentLoadedListener onContentLoadedListener;
  private OnMediaDeletedListener onMediaDeletedListener;
  private OnChangeTextColorSelectedListener onChangeTextColorSelectedListener;
  private OnInsertDateListener onInsertDateListener;
  private OnAIAssistListener onAIAssistListener;

  public interface OnImageTappedListener {
    void onImageTapped(AztecAttributes attributes, int naturalWidth, int naturalHeight);
  }

  public interface OnAudioTappedListener {
    void onAudioTapped(AztecAttributes attributes);
  }

  public interface OnLinkTappedListener {
    void onLinkTapped(View view, String url);
  }

  public interface OnContentLoadedListener {
    void onContentLoaded();
  }

  public interface OnMediaDeletedListener {
    void beforeMediaDeleted(AztecAttributes attributes);

    void onMediaDeleted(AztecAttributes attributes);
  }

  /** Asked by the toolbar's colour buttons, with the selected text. */
  public interface OnChangeTextColorSelectedListener {
    /** Gets the selected text and its current colour (0 for none). */
    void onChangeTextColorSelected(String selectedText, int currentColor);

    /** Gets the selected text and its start; returns whether to toggle the highlight. */
    boolean onChangeTextHighlightColorSelected(String selectedText, int position);
  }

  public interface OnInsertDateListener {
    void onInsertDate();
  }

  /** Asked by the toolbar's AI button, with the selected text. */
  public interface OnAIAssistListener {
    void onAIAssist(String selectedText);
  }

  /** Chooses media elements by their attributes. */
  public interface AttributePredicate {
    boolean matches(AztecAttributes attributes);
  }

  /** Loads the image of an img element's src for the editor. */
  public interface ImageGetter {
    void loadImage(String source, Callbacks callbacks, int maxWidth);

    interface Callbacks {
      void onImageLoaded(Drawable drawable);

      void onImageFailed();
    }
  }

  /** The HTML of the content, handed to a callback (see toFormattedHtmlSync). */
  public interface HtmlTask {
    void whenComplete(HtmlCallback callback);
  }

  public interface HtmlCallback {
    void onComplete(String html, Throwable error);
  }

  public AztecText(Context context) {
    super(context);
    init();
  }

  public AztecText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public AztecText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /** Watches edits: media deletion, typing formats and history steps. */
  private void init() {
    addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (loading || count == 0) {
          return;
        }
        Editable text = getText();
        for (AztecMediaSpan media : text.getSpans(start, start + count, AztecMediaSpan.class)) {
          if (text.getSpanStart(media) >= start && text.getSpanEnd(media) <= start + count) {
            deletedMedia.add(media);
            if (onMediaDeletedListener != null) {
              onMediaDeletedListener.beforeMediaDeleted(media.attributes);
            }
          }
        }
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (loading || inserting || count == 0) {
          return;
        }
        // Typed text gets exactly the typing formats, whatever the spans around it
        Set<AztecTextFormat> present = formatsAt(start);
        for (AztecTextFormat format : AztecTextFormat.values()) {
          if (typingFormats.contains(format) && !present.contains(format)) {
            setFormatSpan(format, start, start + count);
          } else if (!typingFormats.contains(format) && present.contains(format)) {
            clearSpans(start, start + count, CharacterStyle.class, format);
          }
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        for (AztecMediaSpan media : deletedMedia) {
          if (s.getSpanStart(media) < 0 && onMediaDeletedListener != null) {
            onMediaDeletedListener.onMediaDeleted(media.attributes);
          }
        }
        deletedMedia.clear();
        if (!loading) {
          historyPending = true;
          removeCallbacks(historyCommit);
          postDelayed(historyCommit, HISTORY_DELAY_MS);
        }
      }
    });
  }

  // ---- HTML

  /** Replaces the content with the given HTML; isInit starts a new undo history. */
  public void fromHtml(String source, boolean isInit) {
    SpannableStringBuilder content = AztecParser.fromHtml(source, calypsoMode);
    for (AztecMediaSpan media : content.getSpans(0, content.length(), AztecMediaSpan.class)) {
      loadMedia(media);
    }
    replaceContent(content);
    setSelection(length());
    contentLoaded = true;
    if (isInit) {
      removeCallbacks(historyCommit);
      historyPending = false;
      history.reset(contentCopy());
    } else {
      recordHistory();
    }
    if (onContentLoadedListener != null) {
      post(() -> {
        if (onContentLoadedListener != null) {
          onContentLoadedListener.onContentLoaded();
        }
      });
    }
  }

  /** In calypso mode lines are plain new lines in the HTML instead of br tags. */
  public void setCalypsoMode(boolean calypsoMode) {
    this.calypsoMode = calypsoMode;
  }

  public boolean contentHasLoaded() {
    return contentLoaded;
  }

  /** The content as HTML, as stored. */
  public String toFormattedHtmlNow() {
    return AztecParser.toHtml(getText(), calypsoMode);
  }

  /** The content as HTML; the same markup as toFormattedHtmlNow, since lines are already br tags. */
  public String toPlainHtmlNow() {
    return AztecParser.toHtml(getText(), calypsoMode);
  }

  /** Hands the HTML to the callback on the UI thread, so it can be asked for from any thread. */
  public HtmlTask toFormattedHtmlSync() {
    return callback -> post(() -> {
      String html = null;
      Throwable error = null;
      try {
        html = toFormattedHtmlNow();
      } catch (RuntimeException e) {
        error = e;
      }
      callback.onComplete(html, error);
    });
  }

  /**
   * Kept for callers. The workaround it switches on in the original editor is for its own
   * composing spans; this editor's spans are plain Android ones, so there is nothing to override.
   */
  public void enableSamsungPredictiveBehaviorOverride() {
  }

  // ---- History

  public void undo() {
    if (historyPending) {
      recordHistory();
    }
    CharSequence state = history.undo();
    if (state != null) {
      restore(state);
    }
  }

  public void redo() {
    if (historyPending) {
      recordHistory();
    }
    CharSequence state = history.redo();
    if (state != null) {
      restore(state);
    }
  }

  private void recordHistory() {
    removeCallbacks(historyCommit);
    historyPending = false;
    history.record(contentCopy());
  }

  private void restore(CharSequence state) {
    int selection = getSelectionEnd();
    replaceContent(new SpannableStringBuilder(state));
    setSelection(Math.min(Math.max(selection, 0), length()));
  }

  private void replaceContent(CharSequence content) {
    loading = true;
    try {
      setText(content);
    } finally {
      loading = false;
    }
  }

  /** A copy of the text with only its content spans (no selection, composing or layout spans). */
  private SpannableStringBuilder contentCopy() {
    Editable text = getText();
    SpannableStringBuilder copy = new SpannableStringBuilder(text.toString());
    for (Object span : text.getSpans(0, text.length(), Object.class)) {
      if (AztecParser.isContentSpan(text, span)) {
        copy.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
      }
    }
    return copy;
  }

  // ---- Formatting

  private int selStart() {
    int s = Math.min(getSelectionStart(), getSelectionEnd());
    return s < 0 ? length() : s;
  }

  private int selEnd() {
    int e = Math.max(getSelectionStart(), getSelectionEnd());
    return e < 0 ? length() : e;
  }

  private String selectedText() {
    return getText().subSequence(selStart(), selEnd()).toString();
  }

  private static AztecTextFormat formatOf(Object span) {
    if (span instanceof StyleSpan) {
      int style = ((StyleSpan) span).getStyle();
      return style == Typeface.BOLD ? AztecTextFormat.FORMAT_BOLD
          : style == Typeface.ITALIC ? AztecTextFormat.FORMAT_ITALIC : null;
    }
    if (span instanceof UnderlineSpan) {
      return AztecTextFormat.FORMAT_UNDERLINE;
    }
    return span instanceof StrikethroughSpan ? AztecTextFormat.FORMAT_STRIKETHROUGH : null;
  }

  private void setFormatSpan(AztecTextFormat format, int start, int end) {
    Object span;
    switch (format) {
      case FORMAT_BOLD:
        span = new StyleSpan(Typeface.BOLD);
        break;
      case FORMAT_ITALIC:
        span = new StyleSpan(Typeface.ITALIC);
        break;
      case FORMAT_UNDERLINE:
        span = new UnderlineSpan();
        break;
      case FORMAT_STRIKETHROUGH:
        span = new StrikethroughSpan();
        break;
      default:
        return;
    }
    getText().setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  private Set<AztecTextFormat> formatsAt(int index) {
    Set<AztecTextFormat> formats = new HashSet<>();
    Editable text = getText();
    for (CharacterStyle span : text.getSpans(index, index + 1, CharacterStyle.class)) {
      if (formatOf(span) != null && text.getSpanStart(span) <= index && text.getSpanEnd(span) > index
          && AztecParser.isContentSpan(text, span)) {
        formats.add(formatOf(span));
      }
    }
    return formats;
  }

  /**
   * Removes from [start, end) the spans of the given type (and format, when not null); the parts
   * of those spans outside the range stay.
   */
  private void clearSpans(int start, int end, Class<?> type, AztecTextFormat format) {
    Editable text = getText();
    for (Object span : text.getSpans(start, end, type)) {
      int s = text.getSpanStart(span);
      int e = text.getSpanEnd(span);
      if ((format != null && formatOf(span) != format) || !AztecParser.isContentSpan(text, span)
          || s >= end || e <= start) {
        continue;
      }
      text.removeSpan(span);
      if (s < start) {
        text.setSpan(span, s, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      if (e > end) {
        text.setSpan(copyOf(span), end, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
  }

  private static Object copyOf(Object span) {
    if (span instanceof StyleSpan) {
      return new StyleSpan(((StyleSpan) span).getStyle());
    } else if (span instanceof ForegroundColorSpan) {
      return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
    } else if (span instanceof BackgroundColorSpan) {
      return new BackgroundColorSpan(((BackgroundColorSpan) span).getBackgroundColor());
    } else if (span instanceof URLSpan) {
      return new URLSpan(((URLSpan) span).getURL());
    }
    return span instanceof UnderlineSpan ? new UnderlineSpan() : new StrikethroughSpan();
  }

  /**
   * Turns a format on or off on the selection; with no selection, for the text typed next.
   */
  public void toggleFormatting(ITextFormat textFormat) {
    AztecTextFormat format = (AztecTextFormat) textFormat;
    int start = selStart();
    int end = selEnd();
    if (start == end) {
      if (!typingFormats.remove(format)) {
        typingFormats.add(format);
      }
    } else {
      boolean applied = true;
      for (int i = start; i < end && applied; i++) {
        applied = formatsAt(i).contains(format);
      }
      clearSpans(start, end, CharacterStyle.class, format);
      if (!applied) {
        setFormatSpan(format, start, end);
      }
      recordHistory();
      onSelectionChanged(start, end);
    }
    if (toolbar != null) {
      toolbar.showFormats(typingFormats);
    }
  }

  @Override
  protected void onSelectionChanged(int selStart, int selEnd) {
    super.onSelectionChanged(selStart, selEnd);
    // Also called while the view is built, before the fields are set
    if (typingFormats == null || getText() == null) {
      return;
    }
    typingFormats.clear();
    int start = Math.min(selStart, selEnd);
    if (start > 0 || selStart != selEnd) {
      typingFormats.addAll(formatsAt(selStart == selEnd ? start - 1 : start));
    }
    if (toolbar != null) {
      toolbar.showFormats(typingFormats);
    }
  }

  /** Colours the selected text; 0 removes its colour. */
  public void setForegroundTextColor(int color) {
    int start = selStart();
    int end = selEnd();
    if (start == end) {
      return;
    }
    clearSpans(start, end, ForegroundColorSpan.class, null);
    if (color != 0) {
      getText().setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    recordHistory();
  }

  /** The toolbar's text colour button: asks the listener with the selection and its colour. */
  public void onTextColorButton() {
    if (onChangeTextColorSelectedListener == null) {
      return;
    }
    ForegroundColorSpan[] colors = getText().getSpans(selStart(), selEnd(), ForegroundColorSpan.class);
    onChangeTextColorSelectedListener.onChangeTextColorSelected(selectedText(),
        colors.length > 0 ? colors[0].getForegroundColor() : 0);
  }

  /** The toolbar's highlight button: toggles a highlight on the selection if the listener agrees. */
  public void onHighlightButton() {
    int start = selStart();
    int end = selEnd();
    if ((onChangeTextColorSelectedListener != null
        && !onChangeTextColorSelectedListener.onChangeTextHighlightColorSelected(selectedText(), start))
        || start == end) {
      return;
    }
    BackgroundColorSpan[] highlights = getText().getSpans(start, end, BackgroundColorSpan.class);
    clearSpans(start, end, BackgroundColorSpan.class, null);
    if (highlights.length == 0) {
      getText().setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    recordHistory();
  }

  /** The toolbar's date button. */
  public void onInsertDateButton() {
    if (onInsertDateListener != null) {
      onInsertDateListener.onInsertDate();
    }
  }

  /** The toolbar's AI button: hands over the selected text. */
  public void onAIAssistButton() {
    if (onAIAssistListener != null) {
      onAIAssistListener.onAIAssist(selectedText());
    }
  }

  /** The toolbar's task button: the current line cycles through "[ ] ", "[x] " and no mark. */
  public void toggleTaskItem() {
    Editable text = getText();
    int line = text.toString().lastIndexOf('\n', selStart() - 1) + 1;
    String rest = text.subSequence(line, text.length()).toString();
    if (rest.startsWith("[ ] ")) {
      insert(line, line + 4, "[x] ");
    } else if (rest.startsWith("[x] ")) {
      insert(line, line + 4, "");
    } else {
      insert(line, line, "[ ] ");
    }
  }

  // ---- Inserting

  /** Replaces [start, end) by the given text, without applying typing formats to it. */
  private void insert(int start, int end, CharSequence content) {
    inserting = true;
    try {
      getText().replace(start, end, content);
    } finally {
      inserting = false;
    }
  }

  /** Inserts HTML at the cursor, or in place of the selection when replace is true. */
  public void addText(String html, boolean replace) {
    SpannableStringBuilder content = AztecParser.fromHtml(html, calypsoMode);
    for (AztecMediaSpan media : content.getSpans(0, content.length(), AztecMediaSpan.class)) {
      loadMedia(media);
    }
    int start = replace ? selStart() : selEnd();
    insert(start, selEnd(), content);
    setSelection(start + content.length());
  }

  /** Inserts underlined text at the cursor. */
  public void addUnderline(String text) {
    int start = selStart();
    SpannableStringBuilder content = new SpannableStringBuilder(text);
    content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    insert(start, selEnd(), content);
    setSelection(start + content.length());
  }

  /**
   * Links the selection to url; a non-empty anchor replaces the selected text, and with neither
   * the url itself is inserted. The original editor's target-window flag is not stored.
   */
  public void link(String url, String anchor, boolean openInNewWindow) {
    int start = selStart();
    int end = selEnd();
    String label = anchor == null || anchor.isEmpty()
        ? (start == end ? url : selectedText()) : anchor;
    if (!label.equals(selectedText())) {
      insert(start, end, label);
      end = start + label.length();
    }
    clearSpans(start, end, URLSpan.class, null);
    getText().setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    setSelection(end);
    recordHistory();
  }

  /** Removes the links of the selection, or the link at the cursor. */
  public void removeLink() {
    int start = selStart();
    int end = selEnd();
    Editable text = getText();
    if (start == end) {
      for (URLSpan span : text.getSpans(start, end, URLSpan.class)) {
        start = Math.min(start, text.getSpanStart(span));
        end = Math.max(end, text.getSpanEnd(span));
      }
    }
    clearSpans(start, end, URLSpan.class, null);
    recordHistory();
  }

  public void insertImage(Drawable drawable, AztecAttributes attributes) {
    insertMedia(new AztecMediaSpan(attributes, false), drawable);
  }

  public void insertAudio(Drawable drawable, AztecAttributes attributes) {
    insertMedia(new AztecMediaSpan(attributes, true), drawable);
  }

  /** Inserts a media element on its own line at the cursor. */
  private void insertMedia(AztecMediaSpan media, Drawable drawable) {
    media.setDrawable(drawable, maxMediaWidth());
    int start = selStart();
    SpannableStringBuilder content = new SpannableStringBuilder();
    if (start > 0 && getText().charAt(start - 1) != '\n') {
      content.append('\n');
    }
    content.append('\uFFFC');
    content.setSpan(media, content.length() - 1, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    content.append('\n');
    insert(start, selEnd(), content);
    setSelection(start + content.length());
  }

  /** Removes the upload overlay of the matching media elements. */
  public void clearOverlays(AttributePredicate predicate) {
    for (AztecMediaSpan media : matchingMedia(predicate)) {
      media.overlay = false;
      refresh(media);
    }
  }

  /** Sets the given attributes on the matching media elements; returns whether any matched. */
  public boolean updateElementAttributes(AttributePredicate predicate, AztecAttributes attributes) {
    List<AztecMediaSpan> matching = matchingMedia(predicate);
    for (AztecMediaSpan media : matching) {
      for (int i = 0; i < attributes.getLength(); i++) {
        media.attributes.setValue(attributes.getQName(i), attributes.getValue(i));
      }
      media.overlay = "true".equals(media.attributes.getValue("uploading"));
      refresh(media);
    }
    return !matching.isEmpty();
  }

  private List<AztecMediaSpan> matchingMedia(AttributePredicate predicate) {
    List<AztecMediaSpan> matching = new ArrayList<>();
    for (AztecMediaSpan media : getText().getSpans(0, length(), AztecMediaSpan.class)) {
      if (predicate.matches(media.attributes)) {
        matching.add(media);
      }
    }
    return matching;
  }

  // ---- Media

  private int maxMediaWidth() {
    int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    return Math.max(1, width - getTotalPaddingLeft() - getTotalPaddingRight());
  }

  /** Gives a parsed media element its drawable: the audio icon, or the image once loaded. */
  private void loadMedia(final AztecMediaSpan media) {
    final int maxWidth = maxMediaWidth();
    if (media.audio) {
      media.setDrawable(getContext().getDrawable(android.R.drawable.ic_media_play), maxWidth);
      return;
    }
    media.setDrawable(new ColorDrawable(0x22000000), maxWidth);
    String source = media.attributes.getValue("src");
    if (imageGetter == null || source == null) {
      return;
    }
    imageGetter.loadImage(source, new ImageGetter.Callbacks() {
      @Override
      public void onImageLoaded(Drawable drawable) {
        media.setDrawable(drawable, maxWidth);
        refresh(media);
      }

      @Override
      public void onImageFailed() {
      }
    }, maxWidth);
  }

  /** Sets the span again so that the text is laid out and drawn anew around it. */
  private void refresh(AztecMediaSpan media) {
    Editable text = getText();
    int start = text.getSpanStart(media);
    if (start >= 0) {
      text.setSpan(media, start, text.getSpanEnd(media), text.getSpanFlags(media));
    }
  }

  // ---- Taps and keys

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      downX = event.getX();
      downY = event.getY();
    } else if (event.getAction() == MotionEvent.ACTION_UP
        && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()
        && Math.hypot(event.getX() - downX, event.getY() - downY)
        < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
      onTap(event.getX(), event.getY());
    }
    return super.onTouchEvent(event);
  }

  /** Calls the listener of the media element or link under the tap. */
  private void onTap(float x, float y) {
    Layout layout = getLayout();
    if (layout == null) {
      return;
    }
    float lineX = x - getTotalPaddingLeft() + getScrollX();
    int line = layout.getLineForVertical((int) y - getTotalPaddingTop() + getScrollY());
    int offset = layout.getOffsetForHorizontal(line, lineX);
    // The character under the tap is the one before the nearest boundary when left of it
    int index = lineX < layout.getPrimaryHorizontal(offset) && offset > 0 ? offset - 1 : offset;
    Editable text = getText();
    for (AztecMediaSpan media : text.getSpans(index, index + 1, AztecMediaSpan.class)) {
      if (text.getSpanStart(media) != index) {
        continue;
      }
      if (media.audio && onAudioTappedListener != null) {
        onAudioTappedListener.onAudioTapped(media.attributes);
      } else if (!media.audio && onImageTappedListener != null) {
        Drawable d = media.getDrawable();
        onImageTappedListener.onImageTapped(media.attributes, d.getIntrinsicWidth(), d.getIntrinsicHeight());
      }
      return;
    }
    for (URLSpan link : text.getSpans(index, index + 1, URLSpan.class)) {
      if (text.getSpanStart(link) <= index && text.getSpanEnd(link) > index) {
        if (linkTapEnabled && onLinkTappedListener != null) {
          onLinkTappedListener.onLinkTapped(this, link.getURL());
        } else {
          EventBus.getDefault().post(new LinkClickedEvent(link.getURL()));
        }
        return;
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return (toolbar != null && toolbar.onShortcut(keyCode, event)) || super.onKeyDown(keyCode, event);
  }

  // ---- Setup (see Aztec)

  public void setImageGetter(ImageGetter imageGetter) {
    this.imageGetter = imageGetter;
  }

  public void setHistoryEnabled(boolean enabled) {
    history.enabled = enabled;
  }

  public void setHistoryListener(IHistoryListener listener) {
    history.listener = listener;
  }

  public void setOnImageTappedListener(OnImageTappedListener listener) {
    onImageTappedListener = listener;
  }

  public void setOnAudioTappedListener(OnAudioTappedListener listener) {
    onAudioTappedListener = listener;
  }

  public void setOnLinkTappedListener(OnLinkTappedListener listener) {
    onLinkTappedListener = listener;
  }

  public void setLinkTapEnabled(boolean enabled) {
    linkTapEnabled = enabled;
  }

  public void setOnContentLoadedListener(OnContentLoadedListener listener) {
    onContentLoadedListener = listener;
  }

  public void setOnMediaDeletedListener(OnMediaDeletedListener listener) {
    onMediaDeletedListener = listener;
  }

  public void setOnTextColorSelectListener(OnChangeTextColorSelectedListener listener) {
    onChangeTextColorSelectedListener = listener;
  }

  public void setOnInsertDateListener(OnInsertDateListener listener) {
    onInsertDateListener = listener;
  }

  public void setOnAIAssistListener(OnAIAssistListener listener) {
    onAIAssistListener = listener;
  }

  /** Drops the listeners, the image loader and the pending history step. */
  void cleanUp() {
    removeCallbacks(historyCommit);
    history.listener = null;
    imageGetter = null;
    toolbar = null;
    onImageTappedListener = null;
    onAudioTappedListener = null;
    onLinkTappedListener = null;
    onContentLoadedListener = null;
    onMediaDeletedListener = null;
    onChangeTextColorSelectedListener = null;
    onInsertDateListener = null;
    onAIAssistListener = null;
  }
}
