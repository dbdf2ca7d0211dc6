package com.melvora.presentation.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted inside the view with a crop rectangle over it. The rectangle is moved by
 * dragging inside it and resized by dragging its corners; it always stays on the image.
 * getCroppedImage returns the part of the bitmap under it.
 */
public class CropImageView extends View {

  private static final int NONE = -1;
  private static final int MOVE = 4;

  private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Paint overlayPaint = new Paint();
  private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** Where the bitmap is drawn, in view coordinates. */
  private final RectF imageRect = new RectF();
  /** The crop rectangle, in view coordinates, always inside imageRect. */
  private final RectF cropRect = new RectF();
  private final float handleRadius;
  private final float touchRadius;
  private final float minCropSize;
  private Bitmap bitmap;
  // NONE, MOVE or the index of the dragged corner: 0 top-left, 1 top-right, 2 bottom-right,
  // 3 bottom-left
  private int dragMode = NONE;
  private float lastX;
  private float lastY;

  public CropImageView(Context context) {
    this(context, null);
  }

  public CropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    float density = getResources().getDisplayMetrics().density;
    handleRadius = 6 * density;
    touchRadius = 24 * density;
    minCropSize = 48 * density;
    overlayPaint.setColor(0x99000000);
    borderPaint.setColor(Color.WHITE);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(2 * density);
    handlePaint.setColor(Color.WHITE);
  }

  /** Shows bitmap and resets the crop rectangle. */
  public void setImageBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    layoutImage();
    invalidate();
  }

  /** The part of the bitmap under the crop rectangle, or null when no bitmap is shown. */
  public Bitmap getCroppedImage() {
    if (bitmap == null || imageRect.isEmpty()) {
      return bitmap;
    }
    float scale = bitmap.getWidth() / imageRect.width();
    int x = clamp(Math.round((cropRect.left - imageRect.left) * scale), 0, bitmap.getWidth() - 1);
    int y = clamp(Math.round((cropRect.top - imageRect.top) * scale), 0, bitmap.getHeight() - 1);
    int width = clamp(Math.round(cropRect.width() * scale), 1, bitmap.getWidth() - x);
    int height = clamp(Math.round(cropRect.height() * scale), 1, bitmap.getHeight() - y);
    return Bitmap.createBitmap(bitmap, x, y, width, height);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    layoutImage();
  }

  /** Fits the bitmap in the view (centred, aspect kept) and puts the crop rectangle on 80% of it. */
  private void layoutImage() {
    int width = getWidth() - getPaddingLeft() - getPaddingRight();
    int height = getHeight() - getPaddingTop() - getPaddingBottom();
    if (bitmap == null || width <= 0 || height <= 0) {
      imageRect.setEmpty();
      cropRect.setEmpty();
      return;
    }
    float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
    float drawnWidth = bitmap.getWidth() * scale;
    float drawnHeight = bitmap.getHeight() * scale;
    float left = getPaddingLeft() + (width - drawnWidth) / 2;
    float top = getPaddingTop() + (height - drawnHeight) / 2;
    imageRect.set(left, top, left + drawnWidth, top + drawnHeight);
    cropRect.set(imageRect);
    cropRect.inset(drawnWidth * 0.1f, drawnHeight * 0.1f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (bitmap == null || imageRect.isEmpty()) {
      return;
    }
    canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
    // Dims the image outside the crop rectangle
    canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, overlayPaint);
    canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, overlayPaint);
    canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, overlayPaint);
    canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, overlayPaint);
    canvas.drawRect(cropRect, borderPaint);
    canvas.drawCircle(cropRect.left, cropRect.top, handleRadius, handlePaint);
    canvas.drawCircle(cropRect.right, cropRect.top, handleRadius, handlePaint);
    canvas.drawCircle(cropRect.right, cropRect.bottom, handleRadius, handlePaint);
    canvas.drawCircle(cropRect.left, cropRect.bottom, handleRadius, handlePaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (bitmap == null || imageRect.isEmpty()) {
      return false;
    }
    float x = event.getX();
    float y = event.getY();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        dragMode = cornerAt(x, y);
        if (dragMode == NONE && cropRect.contains(x, y)) {
          dragMode = MOVE;
        }
        if (dragMode == NONE) {
          return false;
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        break;
      case MotionEvent.ACTION_MOVE:
        if (dragMode == MOVE) {
          float dx = Math.max(imageRect.left - cropRect.left, Math.min(x - lastX, imageRect.right - cropRect.right));
          float dy = Math.max(imageRect.top - cropRect.top, Math.min(y - lastY, imageRect.bottom - cropRect.bottom));
          cropRect.offset(dx, dy);
        } else if (dragMode != NONE) {
          resizeCorner(x, y);
        }
        invalidate();
        break;
      case MotionEvent.ACTION_UP:
        performClick();
        dragMode = NONE;
        break;
      case MotionEvent.ACTION_CANCEL:
        dragMode = NONE;
        break;
      default:
        break;
    }
    lastX = x;
    lastY = y;
    return true;
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  /** The corner within touch reach of (x, y), or NONE. */
  private int cornerAt(float x, float y) {
    float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
        {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
    for (int i = 0; i < corners.length; i++) {
      if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= touchRadius) {
        return i;
      }
    }
    return NONE;
  }

  /** Moves the dragged corner to (x, y), keeping the rectangle on the image and not too small. */
  private void resizeCorner(float x, float y) {
    float min = Math.min(minCropSize, Math.min(imageRect.width(), imageRect.height()));
    if (dragMode == 0 || dragMode == 3) {
      cropRect.left = Math.max(imageRect.left, Math.min(x, cropRect.right - min));
    } else {
      cropRect.right = Math.min(imageRect.right, Math.max(x, cropRect.left + min));
    }
    if (dragMode == 0 || dragMode == 1) {
      cropRect.top = Math.max(imageRect.top, Math.min(y, cropRect.bottom - min));
    } else {
      cropRect.bottom = Math.min(imageRect.bottom, Math.max(y, cropRect.top + min));
    }
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(value, max));
  }
}
