package com.obsavan.android.models;

import com.obsavan.android.utils.NavigationViewItem;

/**
 * A fixed entry of the navigation drawer: its code (also its id), its index in the drawer's
 * string arrays, its text and icon (-1 for none). Type 2 for menu entries, 6 for footer entries.
 */
public class NavigationItem extends NavigationViewItem {

  private final String code;
  private final int arrayIndex;
  private final String text;
  private final int icon;
  private int type = 2;
  private boolean selected;

  public NavigationItem(String code, int arrayIndex, String text, int icon) {
    this.code = code;
    this.arrayIndex = arrayIndex;
    this.text = text;
    this.icon = icon;
  }

  public int getArrayIndex() {
    return arrayIndex;
  }

  public String getText() {
    return text;
  }

  public int getIcon() {
    return icon;
  }

  public void setType(int type) {
    this.type = type;
  }

  @Override
  public int getItemType() {
    return type;
  }

  @Override
  public String getId() {
    return code;
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
