package com.obsavan.android.commons.models;

import com.obsavan.android.utils.NavigationViewItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stored fields of a shared group that write access depends on: id, name, owner (a user id) and
 * sync channels. Navigation item type 4.
 */
public class BaseGroup extends NavigationViewItem implements Serializable {

  private String id;
  private String name;
  private String owner;
  private List<String> channels = new ArrayList<>();
  private boolean selected;

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public List<String> getChannels() {
    return channels;
  }

  public void setChannels(List<String> channels) {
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
  public int getItemType() {
    return 4;
  }

  /**
   * Groups are equal when they have the same class and the same id.
   */
  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;
    return Objects.equals(id, ((BaseGroup) object).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
