package com.obsavan.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A row that slides its main view (the second child) towards the start to reveal the buttons of
 * its first child, laid out at the end. The hidden child is made invisible while the row is closed.
 */
public class SwipeRevealLayout extends FrameLayout {

  /**
   * Told when a drag or a fling leaves the row fully open or fully closed.
   */
  interface OnStateChangeListener {
    void onStateChanged(SwipeRevealLayout layout, boolean open);
  }

  private final ViewDragHelper dragHelper;
  private boolean open;
  private OnStateChangeListener onStateChangeListener;

  public SwipeRevealLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
  }

  void setOnStateChangeListener(OnStateChangeListener listener) {
    onStateChangeListener = listener;
  }

  /**
   * Opens or closes the row, sliding when animate is true and jumping there otherwise.
   */
  void setOpen(boolean open, boolean animate) {
    if (animate && getMainView() != null) {
      dragHelper.smoothSlideViewTo(getMainView(), open ? -getRevealWidth() : 0,
          getMainView().getTop());
      ViewCompat.postInvalidateOnAnimation(this);
    } else {
      dragHelper.abort();
      this.open = open;
      requestLayout();
    }
  }

  private View getMainView() {
    return getChildCount() > 1 ? getChildAt(1) : null;
  }

  private View getSecondaryView() {
    return getChildCount() > 0 ? getChildAt(0) : null;
  }

  private int getRevealWidth() {
    return getSecondaryView() != null ? getSecondaryView().getWidth() : 0;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The frame lays the main view at rest; an open row is moved back over its buttons.
    if (getMainView() != null) {
      if (open) {
        getMainView().offsetLeftAndRight(-getRevealWidth());
      }
      getSecondaryView().setVisibility(open ? VISIBLE : INVISIBLE);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return getMainView() != null && dragHelper.shouldInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (getMainView() == null) {
      return super.onTouchEvent(event);
    }
    dragHelper.processTouchEvent(event);
    return true;
  }

  @Override
  public void computeScroll() {
    if (dragHelper.continueSettling(true)) {
      ViewCompat.postInvalidateOnAnimation(this);
    }
  }

  private class DragCallback extends ViewDragHelper.Callback {
    @Override
    public boolean tryCaptureView(@NonNull View child, int pointerId) {
      return child == getMainView();
    }

    @Override
    public int getViewHorizontalDragRange(@NonNull View child) {
      return getRevealWidth();
    }

    @Override
    public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
      return Math.max(-getRevealWidth(), Math.min(0, left));
    }

    @Override
    public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx,
        int dy) {
      getSecondaryView().setVisibility(left < 0 ? VISIBLE : INVISIBLE);
      if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
        // Keeps the list from scrolling while the row is dragged sideways.
        getParent().requestDisallowInterceptTouchEvent(true);
      }
    }

    @Override
    public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
      // A fling decides the side; otherwise the row goes to the nearer end.
      boolean toOpen = xvel < 0 || (xvel == 0 && releasedChild.getLeft() < -getRevealWidth() / 2);
      dragHelper.settleCapturedViewAt(toOpen ? -getRevealWidth() : 0, releasedChild.getTop());
      ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
    }

    @Override
    public void onViewDragStateChanged(int state) {
      if (state == ViewDragHelper.STATE_IDLE && getMainView() != null) {
        boolean nowOpen = getMainView().getLeft() < 0;
        if (nowOpen != open) {
          open = nowOpen;
          if (onStateChangeListener != null) {
            onStateChangeListener.onStateChanged(SwipeRevealLayout.this, open);
          }
        }
      }
    }
  }
}
