package com.obsavan.android;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.fragment.NavHostFragment;

import com.obsavan.android.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sketch screen of the note editor: a canvas drawn on with the finger, over the sketch being
 * edited when the arguments carry one ("base"). save() writes the drawing as a PNG to the
 * arguments' "newUri" and hands that Uri back to the editor through the previous back stack
 * entry's SavedStateHandle key "sketchUri"; MainActivity calls it when leaving the screen.
 */
public class SketchFragment extends Fragment {

  private SketchFragmentArgs args;
  private SketchView sketchView;
  private String titleBefore;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    args = SketchFragmentArgs.fromBundle(requireArguments());
    // The drawing lives in the view only, so the screen keeps its orientation while it is open;
    // MainActivity releases it on the way back.
    requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    sketchView = new SketchView(requireContext());
    if (args.getBase() != null) {
      try (InputStream in = requireContext().getContentResolver().openInputStream(args.getBase())) {
        sketchView.setBase(BitmapFactory.decodeStream(in));
      } catch (IOException | SecurityException e) {
        Utilities.handleException(e);
      }
    }
    return sketchView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    titleBefore = String.valueOf(((MainActivity) requireActivity()).getSupportActionBar().getTitle());
    ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.handwriting));
  }

  /** The editor gets back the toolbar title it had. */
  @Override
  public void onDestroyView() {
    ((MainActivity) requireActivity()).setActionBarTitle(titleBefore);
    super.onDestroyView();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.add(Menu.NONE, R.id.sketch_menu_undo, Menu.NONE, R.string.list_undo)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    menu.add(Menu.NONE, R.id.sketch_menu_clear, Menu.NONE, R.string.sketch_clear);
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Only the sketch's own items show; the activity's list items are hidden here.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    for (int i = 0; i < menu.size(); i++) {
      int id = menu.getItem(i).getItemId();
      menu.getItem(i).setVisible(id == R.id.sketch_menu_undo || id == R.id.sketch_menu_clear);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.sketch_menu_undo) {
      sketchView.undo();
      return true;
    } else if (item.getItemId() == R.id.sketch_menu_clear) {
      sketchView.clear();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Writes the sketch and hands its Uri to the editor. A new sketch with nothing drawn is not
   * written; an edited one always is, so that it replaces the sketch it was made from.
   */
  public void save() {
    Uri uri = args.getNewUri();
    if (sketchView == null || uri == null || (!sketchView.hasStrokes() && args.getBase() == null)) {
      return;
    }
    try (OutputStream out = requireContext().getContentResolver().openOutputStream(uri)) {
      sketchView.render().compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException | SecurityException e) {
      Utilities.handleException(e);
      return;
    }
    NavBackStackEntry previous = NavHostFragment.findNavController(this).getPreviousBackStackEntry();
    if (previous != null) {
      previous.getSavedStateHandle().set("sketchUri", uri);
    }
  }

  /**
   * The canvas: a white sheet, the base image fitted and centred on it, then the finger strokes.
   */
  static class SketchView extends View {
    private final List<Path> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap base;
    private Path stroke;

    SketchView(Context context) {
      super(context);
      paint.setColor(Color.BLACK);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(Utilities.dpToPx(4));
    }

    void setBase(Bitmap base) {
      this.base = base;
      invalidate();
    }

    boolean hasStrokes() {
      return !strokes.isEmpty();
    }

    void undo() {
      if (!strokes.isEmpty()) {
        strokes.remove(strokes.size() - 1);
        invalidate();
      }
    }

    /** Empties the sheet, the base image included. */
    void clear() {
      strokes.clear();
      base = null;
      invalidate();
    }

    Bitmap render() {
      Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      drawSketch(new Canvas(bitmap));
      return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      drawSketch(canvas);
    }

    private void drawSketch(Canvas canvas) {
      canvas.drawColor(Color.WHITE);
      if (base != null) {
        float scale = Math.min((float) getWidth() / base.getWidth(), (float) getHeight() / base.getHeight());
        float width = base.getWidth() * scale;
        float height = base.getHeight() * scale;
        float left = (getWidth() - width) / 2;
        float top = (getHeight() - height) / 2;
        canvas.drawBitmap(base, null, new RectF(left, top, left + width, top + height), null);
      }
      for (Path path : strokes) {
        canvas.drawPath(path, paint);
      }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          stroke = new Path();
          stroke.moveTo(event.getX(), event.getY());
          // A dot for a plain tap.
          stroke.lineTo(event.getX() + 0.1f, event.getY());
          strokes.add(stroke);
          break;
        case MotionEvent.ACTION_MOVE:
          for (int i = 0; i < event.getHistorySize(); i++) {
            stroke.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
          }
          stroke.lineTo(event.getX(), event.getY());
          break;
        default:
          return super.onTouchEvent(event);
      }
      invalidate();
      return true;
    }
  }
}
