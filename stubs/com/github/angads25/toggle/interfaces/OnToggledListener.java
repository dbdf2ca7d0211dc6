// Small replacement written for this project for the angads25 toggle library, which no registry
// serves.
package com.github.angads25.toggle.interfaces;

import com.github.angads25.toggle.widget.LabeledSwitch;

/** Told when the user flips a switch. */
public interface OnToggledListener {
  void onSwitched(LabeledSwitch labeledSwitch, boolean isOn);
}
