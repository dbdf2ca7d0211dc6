// Plain stand-in for the camera preview view, so that ActivityCameraBinding and
// R.layout.activity_camera have their view type. The device camera is not rebuilt here: this view
// shows nothing by itself.
package com.melvora.presentation.cameraview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The camera view of activity_camera, reduced to an empty FrameLayout.
 */
public class CameraView extends FrameLayout {

  public CameraView(Context context) {
    super(context);
  }

  public CameraView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
