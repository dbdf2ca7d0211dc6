package com.obsavan.android.commons.models;

import com.obsavan.android.utils.NavigationViewItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stored fields of a tag: document id (dbId, also its navigation id), text, color (an int as
 * text), the number of notes using it and its sync channels. Navigation item type 5.
 */
public class BaseTag extends NavigationViewItem implements Serializable {

  private String dbId;
  private String text;
  private String color;
  private long count;
  private List<Object> channels = new ArrayList<>();
  private boolean selected;

  public String getDbId() {
    return dbId;
  }

  public void setDbId(String dbId) {
    this.dbId = dbId;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public long getCount() {
    return count;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public List<Object> getChannels() {
    return channels;
  }

  public void setChannels(List<Object> channels) {
    this.channels = channels;
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public String getId() {
    return dbId;
  }

  @Override
  public int getItemType() {
    return 5;
  }

  /**
   * Saved tags are equal when they have the same class and dbId; a tag not saved yet (no dbId)
   * equals only itself.
   */
  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass() || dbId == null) return false;
    return dbId.equals(((BaseTag) object).dbId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(dbId);
  }
}
