package com.obsavan.android.models;

import com.obsavan.android.commons.models.BaseCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * A notebook: its sub-notebooks (children), whether they are shown expanded, whether it is only
 * a header row (label), and whether its password was already entered in this session.
 */
public class Category extends BaseCategory {

  private List<Category> childCategories = new ArrayList<>();
  private boolean expand;
  private boolean label;
  private boolean passwordChecked;

  /**
   * The notebook's name is its title.
   */
  public String getTitle() {
    return getName();
  }

  public List<Category> getChildCategories() {
    return childCategories;
  }

  public void setChildCategories(List<Category> childCategories) {
    this.childCategories = childCategories;
  }

  public boolean isExpand() {
    return expand;
  }

  public void setExpand(boolean expand) {
    this.expand = expand;
  }

  public boolean isLabel() {
    return label;
  }

  public void setLabel(boolean label) {
    this.label = label;
  }

  public boolean isPasswordChecked() {
    return passwordChecked;
  }

  public void setPasswordChecked(boolean passwordChecked) {
    this.passwordChecked = passwordChecked;
  }
}
