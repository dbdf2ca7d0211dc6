// Small replacement written for this project for the material-dialogs library, which no registry serves.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.internal.MDAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * An AlertDialog put together by {@link Builder}: title with icon, content text, an input field, a
 * search field over a list (plain, single or multiple choice, or the caller's adapter), a custom
 * view and up to three buttons. Buttons and list items call the builder's callbacks; with
 * autoDismiss (the default) the dialog closes after them.
 */
public class MaterialDialog extends AlertDialog {

  private final Builder builder;
  private View customView;
  private EditText input;
  private int selectedIndex;
  private final TreeSet<Integer> selectedIndices = new TreeSet<>();

  protected MaterialDialog(Builder builder) {
    super(builder.context, 0);
    if (builder.theme == Theme.DARK) {
      // The app's alert dialog theme, in dark colours.
      getContext().getTheme().applyStyle(com.google.android.material.R.style.ThemeOverlay_MaterialComponents_Dark, true);
    }
    this.builder = builder;
    selectedIndex = builder.selectedIndex;
    if (builder.selectedIndices != null) {
      for (Integer i : builder.selectedIndices) {
        if (i != null && i >= 0 && i < builder.items.size()) selectedIndices.add(i);
      }
    }
    if (builder.title != null) {
      CharSequence title = builder.title;
      if (builder.titleColorRes != 0) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(color(builder.titleColorRes)), 0, s.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title = s;
      }
      setTitle(title);
    }
    if (builder.iconRes != 0) setIcon(builder.iconRes);
    setView(buildBody());
    if (builder.positiveText != null) setButton(BUTTON_POSITIVE, builder.positiveText, (OnClickListener) null);
    if (builder.negativeText != null) setButton(BUTTON_NEGATIVE, builder.negativeText, (OnClickListener) null);
    if (builder.neutralText != null) setButton(BUTTON_NEUTRAL, builder.neutralText, (OnClickListener) null);
    setCancelable(builder.cancelable);
    if (builder.dismissListener != null) setOnDismissListener(builder.dismissListener);
  }

  private View buildBody() {
    Context ctx = getContext();
    LinearLayout body = new LinearLayout(ctx);
    body.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(24);
    body.setPadding(pad, dp(8), pad, 0);
    if (builder.content != null) {
      TextView content = new TextView(ctx);
      content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      content.setText(builder.content);
      body.addView(content);
    }
    if (builder.inputCallback != null) {
      input = new EditText(ctx);
      input.setInputType(builder.inputType != -1 ? builder.inputType : InputType.TYPE_CLASS_TEXT);
      input.setHint(builder.inputHint);
      if (builder.inputPrefill != null) input.setText(builder.inputPrefill);
      input.addTextChangedListener(new Watcher() {
        @Override
        public void afterTextChanged(Editable s) {
          updatePositiveEnabled();
        }
      });
      body.addView(input);
    }
    if (builder.searchCallback != null) {
      EditText search = new EditText(ctx);
      search.setSingleLine(true);
      if (builder.searchHint != 0) search.setHint(builder.searchHint);
      search.addTextChangedListener(new Watcher() {
        @Override
        public void afterTextChanged(Editable s) {
          builder.searchCallback.onSearch(MaterialDialog.this, s);
        }
      });
      body.addView(search);
    }
    RecyclerView.Adapter<?> adapter = builder.adapter;
    if (adapter == null && !builder.items.isEmpty()) adapter = new ItemsAdapter();
    if (adapter != null) {
      if (adapter instanceof MDAdapter) ((MDAdapter) adapter).setDialog(this);
      RecyclerView list = new RecyclerView(ctx);
      list.setLayoutManager(builder.layoutManager != null
          ? builder.layoutManager : new LinearLayoutManager(ctx));
      list.setAdapter(adapter);
      // Weight lets a long list shrink to the room the window has.
      body.addView(list, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }
    if (builder.customView != null || builder.customViewRes != 0) {
      customView = builder.customView != null ? builder.customView
          : LayoutInflater.from(ctx).inflate(builder.customViewRes, body, false);
      View shown = customView;
      if (builder.wrapInScroll) {
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(customView);
        shown = scroll;
      }
      body.addView(shown, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }
    return body;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Replaces AlertDialog's own handling, which would always dismiss.
    wireButton(BUTTON_POSITIVE, DialogAction.POSITIVE, builder.positiveColorRes);
    wireButton(BUTTON_NEGATIVE, DialogAction.NEGATIVE, builder.negativeColorRes);
    wireButton(BUTTON_NEUTRAL, DialogAction.NEUTRAL, 0);
    updatePositiveEnabled();
  }

  private void wireButton(int which, DialogAction action, int colorRes) {
    Button b = getButton(which);
    if (b == null) return;
    b.setOnClickListener(v -> onAction(action));
    if (colorRes != 0) b.setTextColor(color(colorRes));
  }

  private void updatePositiveEnabled() {
    Button b = getButton(BUTTON_POSITIVE);
    if (b != null && input != null && !builder.inputAllowEmpty) {
      b.setEnabled(input.getText().toString().trim().length() > 0);
    }
  }

  private void onAction(DialogAction which) {
    ButtonCallback cb = builder.callback;
    if (which == DialogAction.POSITIVE) {
      if (cb != null) cb.onPositive(this);
      if (builder.onPositive != null) builder.onPositive.onClick(this, which);
      sendSingleChoice(null);
      if (builder.multiChoiceCallback != null) {
        Integer[] indices = getSelectedIndices();
        CharSequence[] texts = new CharSequence[indices.length];
        for (int i = 0; i < indices.length; i++) texts[i] = builder.items.get(indices[i]);
        builder.multiChoiceCallback.onSelection(this, indices, texts);
      }
      if (builder.inputCallback != null) builder.inputCallback.onInput(this, input.getText());
    } else if (which == DialogAction.NEGATIVE) {
      if (cb != null) cb.onNegative(this);
      if (builder.onNegative != null) builder.onNegative.onClick(this, which);
    } else {
      if (cb != null) cb.onNeutral(this);
      if (builder.onNeutral != null) builder.onNeutral.onClick(this, which);
    }
    if (builder.autoDismiss) {
      if (which == DialogAction.NEGATIVE) cancel(); else dismiss();
    }
  }

  private boolean sendSingleChoice(View view) {
    if (builder.singleChoiceCallback == null) return false;
    CharSequence text = selectedIndex >= 0 && selectedIndex < builder.items.size()
        ? builder.items.get(selectedIndex) : null;
    return builder.singleChoiceCallback.onSelection(this, view, selectedIndex, text);
  }

  private void onItemClick(int position, View view, RecyclerView.Adapter<?> adapter) {
    if (builder.listCallback != null) {
      if (builder.autoDismiss) dismiss();
      builder.listCallback.onSelection(this, view, position, builder.items.get(position));
    } else if (builder.singleChoiceCallback != null) {
      int old = selectedIndex;
      selectedIndex = position;
      if (builder.positiveText == null) {
        // Without a button to confirm, the item choice is the answer; true keeps it selected.
        if (builder.autoDismiss) dismiss();
        if (!sendSingleChoice(view)) selectedIndex = old;
      }
      adapter.notifyDataSetChanged();
    } else if (builder.multiChoiceCallback != null) {
      if (!selectedIndices.remove(position)) selectedIndices.add(position);
      adapter.notifyItemChanged(position);
    }
  }

  /** The inflated or given custom view (not its scroll wrapper), or null. */
  public View getCustomView() {
    return customView;
  }

  public EditText getInputEditText() {
    return input;
  }

  /** The checked item of a single-choice list, -1 when none. */
  public int getSelectedIndex() {
    return selectedIndex;
  }

  /** The checked items of a multiple-choice list, in ascending order. */
  public Integer[] getSelectedIndices() {
    return selectedIndices.toArray(new Integer[0]);
  }

  private int color(int res) {
    return ContextCompat.getColor(getContext(), res);
  }

  private int dp(int v) {
    return Math.round(v * getContext().getResources().getDisplayMetrics().density);
  }

  /** Rows for the builder's items: plain, radio or check, as the chosen callback asks. */
  private class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      int layout = builder.singleChoiceCallback != null
          ? android.R.layout.simple_list_item_single_choice
          : builder.multiChoiceCallback != null
              ? android.R.layout.simple_list_item_multiple_choice
              : android.R.layout.simple_list_item_1;
      View row = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
      RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) { };
      row.setOnClickListener(v -> {
        int pos = holder.getBindingAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) onItemClick(pos, v, this);
      });
      return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      TextView row = (TextView) holder.itemView;
      row.setText(builder.items.get(position));
      if (row instanceof CheckedTextView) {
        ((CheckedTextView) row).setChecked(builder.singleChoiceCallback != null
            ? position == selectedIndex : selectedIndices.contains(position));
      }
    }

    @Override
    public int getItemCount() {
      return builder.items.size();
    }
  }

  /** A TextWatcher that only needs afterTextChanged. */
  private abstract static class Watcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  }

  /** Called with the button that was pressed. */
  public interface SingleButtonCallback {
    void onClick(MaterialDialog dialog, DialogAction which);
  }

  /** Older style button callback: override the buttons of interest. */
  public abstract static class ButtonCallback {

    public void onPositive(MaterialDialog dialog) {
    }

    public void onNegative(MaterialDialog dialog) {
    }

    public void onNeutral(MaterialDialog dialog) {
    }
  }

  /** Called when a plain list item is chosen. */
  public interface ListCallback {
    void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
  }

  /** Called with the chosen item of a single-choice list (-1 and null when none). */
  public interface ListCallbackSingleChoice {
    boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
  }

  /** Called on the positive button with the checked items of a multiple-choice list. */
  public interface ListCallbackMultiChoice {
    boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
  }

  /** Called on the positive button with the text typed in the input field. */
  public interface InputCallback {
    void onInput(MaterialDialog dialog, CharSequence input);
  }

  /** Called on every change of the search field's text. */
  public interface SearchCallback {
    void onSearch(MaterialDialog dialog, CharSequence query);
  }

  /** Collects the dialog's parts; build() makes the dialog and show() also shows it. */
  public static class Builder {

    protected final Context context;
    CharSequence title;
    CharSequence content;
    CharSequence positiveText;
    CharSequence negativeText;
    CharSequence neutralText;
    int titleColorRes;
    int positiveColorRes;
    int negativeColorRes;
    int iconRes;
    final List<CharSequence> items = new ArrayList<>();
    ListCallback listCallback;
    ListCallbackSingleChoice singleChoiceCallback;
    ListCallbackMultiChoice multiChoiceCallback;
    int selectedIndex = -1;
    Integer[] selectedIndices;
    CharSequence inputHint;
    CharSequence inputPrefill;
    boolean inputAllowEmpty = true;
    int inputType = -1;
    InputCallback inputCallback;
    View customView;
    int customViewRes;
    boolean wrapInScroll;
    RecyclerView.Adapter<?> adapter;
    RecyclerView.LayoutManager layoutManager;
    int searchHint;
    SearchCallback searchCallback;
    SingleButtonCallback onPositive;
    SingleButtonCallback onNegative;
    SingleButtonCallback onNeutral;
    ButtonCallback callback;
    boolean autoDismiss = true;
    boolean cancelable = true;
    Theme theme = Theme.LIGHT;
    DialogInterface.OnDismissListener dismissListener;

    public Builder(Context context) {
      this.context = context;
    }

    private CharSequence text(int res) {
      return context.getText(res);
    }

    public Builder title(CharSequence title) {
      this.title = title;
      return this;
    }

    public Builder title(int titleRes) {
      return title(text(titleRes));
    }

    public Builder titleColorRes(int colorRes) {
      titleColorRes = colorRes;
      return this;
    }

    public Builder content(CharSequence content) {
      this.content = content;
      return this;
    }

    public Builder content(int contentRes) {
      return content(text(contentRes));
    }

    public Builder iconRes(int iconRes) {
      this.iconRes = iconRes;
      return this;
    }

    public Builder positiveText(CharSequence text) {
      positiveText = text;
      return this;
    }

    public Builder positiveText(int textRes) {
      return positiveText(text(textRes));
    }

    public Builder positiveColorRes(int colorRes) {
      positiveColorRes = colorRes;
      return this;
    }

    public Builder negativeText(CharSequence text) {
      negativeText = text;
      return this;
    }

    public Builder negativeText(int textRes) {
      return negativeText(text(textRes));
    }

    public Builder negativeColorRes(int colorRes) {
      negativeColorRes = colorRes;
      return this;
    }

    public Builder neutralText(CharSequence text) {
      neutralText = text;
      return this;
    }

    public Builder neutralText(int textRes) {
      return neutralText(text(textRes));
    }

    /** Items shown by their toString(). */
    public Builder items(Collection<?> collection) {
      items.clear();
      for (Object o : collection) items.add(String.valueOf(o));
      return this;
    }

    public Builder items(CharSequence... array) {
      items.clear();
      for (CharSequence s : array) items.add(s);
      return this;
    }

    public Builder items(int arrayRes) {
      return items(context.getResources().getTextArray(arrayRes));
    }

    public Builder itemsCallback(ListCallback callback) {
      listCallback = callback;
      return this;
    }

    public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
      this.selectedIndex = selectedIndex;
      singleChoiceCallback = callback;
      return this;
    }

    public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
      this.selectedIndices = selectedIndices;
      multiChoiceCallback = callback;
      return this;
    }

    public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmpty, InputCallback callback) {
      inputHint = hint;
      inputPrefill = prefill;
      inputAllowEmpty = allowEmpty;
      inputCallback = callback;
      return this;
    }

    public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
      return input(hint, prefill, true, callback);
    }

    public Builder input(int hintRes, int prefillRes, boolean allowEmpty, InputCallback callback) {
      // A resource id of 0 for the hint or the prefill goes straight to Context.getText in this
      // stub, and that throws Resources.NotFoundException. The material-dialogs library instead
      // takes 0 to mean no hint or no prefill and passes null in its place.
      return input(text(hintRes), text(prefillRes), allowEmpty, callback);
    }

    public Builder inputType(int type) {
      inputType = type;
      return this;
    }

    public Builder customView(int layoutRes, boolean wrapInScrollView) {
      customViewRes = layoutRes;
      wrapInScroll = wrapInScrollView;
      return this;
    }

    public Builder customView(View view, boolean wrapInScrollView) {
      customView = view;
      wrapInScroll = wrapInScrollView;
      return this;
    }

    /** A list with the caller's adapter; a null layout manager means a vertical list. */
    public Builder adapter(RecyclerView.Adapter<?> adapter, RecyclerView.LayoutManager layoutManager) {
      this.adapter = adapter;
      this.layoutManager = layoutManager;
      return this;
    }

    public Builder searchHint(int hintRes) {
      searchHint = hintRes;
      return this;
    }

    public Builder searchCallback(SearchCallback callback) {
      searchCallback = callback;
      return this;
    }

    public Builder onPositive(SingleButtonCallback callback) {
      onPositive = callback;
      return this;
    }

    public Builder onNegative(SingleButtonCallback callback) {
      onNegative = callback;
      return this;
    }

    public Builder onNeutral(SingleButtonCallback callback) {
      onNeutral = callback;
      return this;
    }

    public Builder callback(ButtonCallback callback) {
      this.callback = callback;
      return this;
    }

    public Builder autoDismiss(boolean autoDismiss) {
      this.autoDismiss = autoDismiss;
      return this;
    }

    public Builder cancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder theme(Theme theme) {
      this.theme = theme;
      return this;
    }

    public Builder dismissListener(DialogInterface.OnDismissListener listener) {
      dismissListener = listener;
      return this;
    }

    public MaterialDialog build() {
      // An input dialog needs a button to submit with.
      if (inputCallback != null && positiveText == null) positiveText = text(android.R.string.ok);
      return new MaterialDialog(this);
    }

    public MaterialDialog show() {
      MaterialDialog dialog = build();
      dialog.show();
      return dialog;
    }
  }
}
