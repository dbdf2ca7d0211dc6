package com.obsavan.android.models.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.obsavan.android.models.listeners.OnViewTouchedListener;

/**
 * A LinearLayout that reports every touch event to its OnViewTouchedListener before the children
 * get it. It never takes the event away from them.
 */
public class InterceptorLinearLayout extends LinearLayout {
  private OnViewTouchedListener onViewTouchedListener;

  public InterceptorLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnViewTouchedListener(OnViewTouchedListener listener) {
    onViewTouchedListener = listener;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (onViewTouchedListener != null) {
      onViewTouchedListener.onViewTouchOccurred(ev);
    }
    return super.onInterceptTouchEvent(ev);
  }
}
