package com.obsavan.android.models;

/**
 * One feature of a subscription level: its id, name and description shown in the plans, an
 * optional value text (e.g. "10 GB" or a number of revisions) and whether the level includes it.
 */
public class Feature {

  private String id;
  private String name;
  private String description;
  private String text;
  private boolean available;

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

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public boolean isAvailable() {
    return available;
  }

  public void setAvailable(boolean available) {
    this.available = available;
  }
}
