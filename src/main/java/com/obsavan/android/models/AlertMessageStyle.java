/*
 * Defines the Crouton styles the app uses for its pop-up messages. There are four prebuilt Style
 * constants. They share one Configuration for timing and fade animations and differ only in their
 * background color resource, so callers pick a constant by the kind of message they show.
 */
package com.obsavan.android.models;

import android.view.Gravity;
import android.view.ViewGroup;

import com.obsavan.android.R;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

public class AlertMessageStyle {

  /**
   * Every style below uses this, so changing the 950 ms display time or the animators here changes
   * all four messages at once.
   */
  public static final Configuration CONFIGURATION =
      new Configuration.Builder()
          .setDuration(950)
          .setInAnimation(R.animator.fade_in_support)
          .setOutAnimation(R.animator.fade_out_support)
          .build();

  /**
   * MATCH_PARENT height makes the message fill its container's height, with the text centered; the
   * other three styles repeat these settings with a different color.
   */
  public static final Style ALERT =
      new Style.Builder()
          .setBackgroundColor(R.color.alert)
          .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
          .setGravity(Gravity.CENTER)
          .setTextAppearance(R.style.crouton_text)
          .setConfiguration(CONFIGURATION)
          .build();

  public static final Style WARN =
      new Style.Builder()
          .setBackgroundColor(R.color.warning)
          .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
          .setGravity(Gravity.CENTER)
          .setTextAppearance(R.style.crouton_text)
          .setConfiguration(CONFIGURATION)
          .build();

  public static final Style CONFIRM =
      new Style.Builder()
          .setBackgroundColor(R.color.colorPrimary)
          .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
          .setGravity(Gravity.CENTER)
          .setTextAppearance(R.style.crouton_text)
          .setConfiguration(CONFIGURATION)
          .build();

  public static final Style INFO =
      new Style.Builder()
          .setBackgroundColor(R.color.green)
          .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
          .setGravity(Gravity.CENTER)
          .setTextAppearance(R.style.crouton_text)
          .setConfiguration(CONFIGURATION)
          .build();
}
