package com.obsavan.android.models;

/**
 * A tag as shown by TagView: the tag's dbId, the text shown, its colors, corner radius and
 * whether it can be deleted from the view.
 */
public class TagViewItem {

  private final String id;
  private final String text;
  private int layoutColor;
  private int tagTextColor;
  private float radius;
  private boolean deletable;

  public TagViewItem(String id, String text) {
    this.id = id;
    this.text = text;
  }

  public String getId() {
    return id;
  }

  public String getText() {
    return text;
  }

  public int getLayoutColor() {
    return layoutColor;
  }

  public void setLayoutColor(int layoutColor) {
    this.layoutColor = layoutColor;
  }

  public int getTagTextColor() {
    return tagTextColor;
  }

  public void setTagTextColor(int tagTextColor) {
    this.tagTextColor = tagTextColor;
  }

  public float getRadius() {
    return radius;
  }

  public void setRadius(float radius) {
    this.radius = radius;
  }

  public boolean isDeletable() {
    return deletable;
  }

  public void setDeletable(boolean deletable) {
    this.deletable = deletable;
  }
}
