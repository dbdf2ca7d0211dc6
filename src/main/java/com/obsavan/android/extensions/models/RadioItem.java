package com.obsavan.android.extensions.models;

/**
 * One choice of a single-choice dialog: the dialog shows its title (toString) and hands back its
 * value when picked. The id (its position) is not kept.
 */
public class RadioItem {

  private final String title;
  private final Object value;

  public RadioItem(int id, String title, Object value) {
    this.title = title;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return title;
  }
}
