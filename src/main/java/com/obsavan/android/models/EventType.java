package com.obsavan.android.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of calendar event with its title and color (an int as text).
 */
public class EventType {

  private String id;
  private String title;
  private String color;
  private long creation;
  private long modification;
  private final List<Object> channels = new ArrayList<>();

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public long getCreation() {
    return creation;
  }

  public void setCreation(long creation) {
    this.creation = creation;
  }

  public void setModification(long modification) {
    this.modification = modification;
  }

  /**
   * Sync channels; empty, so a saved type goes to the current user's channel.
   */
  public List<Object> getChannels() {
    return channels;
  }
}
