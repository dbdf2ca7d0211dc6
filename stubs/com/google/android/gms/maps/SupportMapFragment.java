// Plain stand-in for the map of Google Play services (it needs Play services, which no machine here
// runs): no tiles are drawn; a plain view shows the circles and the device location, and a tap on it
// moves the camera there.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;

/** The map's fragment: a plain view, whose map is handed to the callbacks once the view exists. */
public class SupportMapFragment extends Fragment {
  private GoogleMap map;
  private final List<OnMapReadyCallback> waiting = new ArrayList<>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Surface surface = new Surface(inflater.getContext());
    map = surface.map = new GoogleMap(surface);
    for (OnMapReadyCallback callback : waiting) {
      post(callback);
    }
    waiting.clear();
    return surface;
  }

  /** The callback gets the map later on the main thread. */
  public void getMapAsync(OnMapReadyCallback callback) {
    if (map == null) {
      waiting.add(callback);
    } else {
      post(callback);
    }
  }

  private void post(OnMapReadyCallback callback) {
    GoogleMap ready = map;
    new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
  }

  /**
   * Draws the map's circles and the device location (Web Mercator, a 256 dp world at zoom 0) on a plain
   * ground; a tap moves the camera's centre to the tapped position.
   */
  static final class Surface extends View {
    GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    Surface(Context context) {
      super(context);
      density = getResources().getDisplayMetrics().density;
      setBackgroundColor(0xFFE8E4D8);
      paint.setStrokeWidth(2 * density);
    }

    private double world() {
      return 256 * density * Math.pow(2, map.getCameraPosition().zoom);
    }

    private double x(LatLng position) {
      return (position.longitude + 180) / 360 * world();
    }

    private double y(LatLng position) {
      double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(position.latitude))));
      return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      LatLng target = map.getCameraPosition().target;
      float left = getWidth() / 2f - (float) x(target);
      float top = getHeight() / 2f - (float) y(target);
      paint.setStyle(Paint.Style.STROKE);
      for (CircleOptions circle : map.circles) {
        double metresPerPixel = Math.cos(Math.toRadians(circle.getCenter().latitude)) * 2 * Math.PI * 6378137 / world();
        paint.setColor(circle.getStrokeColor());
        canvas.drawCircle(left + (float) x(circle.getCenter()), top + (float) y(circle.getCenter()),
            (float) (circle.getRadius() / metresPerPixel), paint);
      }
      Task<Location> here = map.myLocationEnabled
          ? LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation() : null;
      if (here != null && here.isSuccessful() && here.getResult() != null) {
        LatLng position = new LatLng(here.getResult().getLatitude(), here.getResult().getLongitude());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF1A73E8);
        canvas.drawCircle(left + (float) x(position), top + (float) y(position), 6 * density, paint);
      }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_UP) {
        LatLng target = map.getCameraPosition().target;
        double worldX = x(target) + event.getX() - getWidth() / 2d;
        double worldY = y(target) + event.getY() - getHeight() / 2d;
        LatLng tapped = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world())))),
            worldX / world() * 360 - 180);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(tapped, map.getCameraPosition().zoom));
        performClick();
      }
      return true;
    }
  }
}
