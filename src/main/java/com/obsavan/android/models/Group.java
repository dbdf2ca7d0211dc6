package com.obsavan.android.models;

import com.obsavan.android.commons.models.BaseGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A group whose notes are shared with its members (emails), with the invitations still pending
 * and its note count. A Group marked as label is the header of the groups in the drawer.
 */
public class Group extends BaseGroup {

  private String description;
  private String color;
  private List<String> members = new ArrayList<>();
  private List<String> pendingMembers = new ArrayList<>();
  private Integer count;
  private boolean label;

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public List<String> getMembers() {
    return members;
  }

  public void setMembers(List<String> members) {
    this.members = members;
  }

  public List<String> getPendingMembers() {
    return pendingMembers;
  }

  public void setPendingMembers(List<String> pendingMembers) {
    this.pendingMembers = pendingMembers;
  }

  public void setCount(Integer count) {
    this.count = count;
  }

  public boolean isLabel() {
    return label;
  }

  public void setLabel(boolean label) {
    this.label = label;
  }
}
