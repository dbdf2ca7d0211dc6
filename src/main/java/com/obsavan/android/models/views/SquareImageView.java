/*
 * Makes an image view square: the parent decides the width, and the height copies it.
 */
package com.obsavan.android.models.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose height always equals its measured width.
 */
public class SquareImageView extends AppCompatImageView {

  public SquareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // This must run after super.onMeasure, which sets the width read here; a 200px-wide view ends
    // up 200px tall.
    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
  }
}
