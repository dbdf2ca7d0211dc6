package com.obsavan.android.models.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.obsavan.android.models.listeners.OnViewTouchedListener;

/**
 * A FrameLayout that reports every touch event to its OnViewTouchedListener before the children
 * get it. It never takes the event away from them.
 */
public class InterceptorFrameLayout extends FrameLayout {
  private OnViewTouchedListener onViewTouchedListener;

  public InterceptorFrameLayout(Context context, AttributeSet attrs) {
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
