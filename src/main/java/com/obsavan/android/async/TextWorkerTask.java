package com.obsavan.android.async;

import android.os.AsyncTask;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.obsavan.android.MainActivity;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.TextHelper;
import com.obsavan.android.utils.Utilities;

import java.lang.ref.WeakReference;

/**
 * Builds the title and content preview of a note (checklists take longer to parse) off the UI
 * thread and writes them into the given text views. Views are held weakly, so a recycled or
 * destroyed row is simply skipped.
 */
public class TextWorkerTask extends AsyncTask<Note, Void, Spanned[]> {

  private final MainActivity mActivity;
  private final WeakReference<TextView> titleViewReference;
  private final WeakReference<TextView> contentViewReference;
  private final boolean expandedView;
  private final int contentLength;

  public TextWorkerTask(MainActivity activity, TextView titleTextView, TextView contentTextView,
      boolean expandedView) {
    this(activity, titleTextView, contentTextView, expandedView, TextHelper.DEFAULT_MAX_LENGTH);
  }

  public TextWorkerTask(MainActivity activity, TextView titleTextView, TextView contentTextView,
      boolean expandedView, int contentLength) {
    this.mActivity = activity;
    this.titleViewReference = new WeakReference<>(titleTextView);
    this.contentViewReference = new WeakReference<>(contentTextView);
    this.expandedView = expandedView;
    this.contentLength = contentLength;
  }

  @Override
  protected Spanned[] doInBackground(Note... notes) {
    try {
      return TextHelper.parseTitleAndContent(mActivity, notes[0], false, contentLength);
    } catch (Exception e) {
      Utilities.handleException(e);
      return null;
    }
  }

  @Override
  protected void onPostExecute(Spanned[] titleAndContent) {
    TextView titleTextView = titleViewReference.get();
    TextView contentTextView = contentViewReference.get();
    if (titleAndContent == null || titleTextView == null || contentTextView == null) {
      return;
    }
    titleTextView.setText(titleAndContent[0]);
    if (titleAndContent[1].length() > 0) {
      contentTextView.setText(titleAndContent[1]);
      contentTextView.setVisibility(View.VISIBLE);
    } else {
      // Compact rows keep the empty content's space so all rows have the same height.
      contentTextView.setVisibility(expandedView ? View.GONE : View.INVISIBLE);
    }
  }
}
