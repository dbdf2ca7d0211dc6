package com.obsavan.android.models;

import com.obsavan.android.commons.models.BaseTag;

/**
 * A tag of notes. In the navigation drawer a Tag marked as label is the header of the tag
 * section, whose expanded flag says whether the tags are listed under it.
 */
public class Tag extends BaseTag {

  private boolean label;
  private boolean expanded;

  public boolean isLabel() {
    return label;
  }

  public void setLabel(boolean label) {
    this.label = label;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }
}
