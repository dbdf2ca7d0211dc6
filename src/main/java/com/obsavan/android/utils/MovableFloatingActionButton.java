/*
 * The button is its own touch listener. A down event records the pointer and its offset from the
 * button. Each move puts the button at the pointer plus that offset, kept inside the parent. On
 * up, the distance from the down point decides between a click and the end of a drag.
 */
package com.obsavan.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A FloatingActionButton the user can drag anywhere inside its parent. A touch that moves less
 * than a few pixels still counts as a click.
 */
public class MovableFloatingActionButton extends FloatingActionButton
    implements View.OnTouchListener {

  /**
   * In pixels, checked on each axis separately.
   */
  private static final float CLICK_DRAG_TOLERANCE = 10;

  private float downRawX;
  private float downRawY;
  private float dX;
  private float dY;

  public MovableFloatingActionButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnTouchListener(this);
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        // The offset keeps the grabbed point of the button under the finger.
        dX = view.getX() - downRawX;
        dY = view.getY() - downRawY;
        return true;
      case MotionEvent.ACTION_MOVE:
        View parent = (View) view.getParent();
        // The button stays whole inside the parent.
        float x = Math.max(0, Math.min(parent.getWidth() - view.getWidth(), event.getRawX() + dX));
        float y = Math.max(0,
            Math.min(parent.getHeight() - view.getHeight(), event.getRawY() + dY));
        // A zero duration moves the button at once.
        view.animate().x(x).y(y).setDuration(0).start();
        return true;
      case MotionEvent.ACTION_UP:
        if (Math.abs(event.getRawX() - downRawX) < CLICK_DRAG_TOLERANCE
            && Math.abs(event.getRawY() - downRawY) < CLICK_DRAG_TOLERANCE) {
          // Example: a touch that moved 6 px across and 3 px down is a click; one that moved 12 px
          // is a drag and is consumed.
          return performClick();
        }
        return true;
      default:
        // Other actions, such as a cancel, go to the normal touch handling.
        return super.onTouchEvent(event);
    }
  }
}
