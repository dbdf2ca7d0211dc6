// Small replacement written for this project for the angads25 toggle library, which no registry
// serves.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import androidx.appcompat.widget.SwitchCompat;
import com.github.angads25.toggle.interfaces.OnToggledListener;

/**
 * An on/off switch. The listener hears only the user's flips, not {@link #setOn(boolean)}.
 */
public class LabeledSwitch extends SwitchCompat {
  private OnToggledListener listener;
  private boolean silent;

  public LabeledSwitch(Context context) {
    super(context);
  }

  public LabeledSwitch(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LabeledSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setOnToggledListener(OnToggledListener listener) {
    this.listener = listener;
  }

  public void setOn(boolean on) {
    silent = true;
    setChecked(on);
    silent = false;
  }

  @Override
  public void setChecked(boolean checked) {
    boolean changed = checked != isChecked();
    super.setChecked(checked);
    if (changed && !silent && listener != null) {
      listener.onSwitched(this, checked);
    }
  }

  /** A restored state is not a user flip either. */
  @Override
  public void onRestoreInstanceState(Parcelable state) {
    silent = true;
    super.onRestoreInstanceState(state);
    silent = false;
  }
}
