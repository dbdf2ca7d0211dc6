package com.obsavan.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsavan.android.commons.models.BaseGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A group whose notes are shared with its members (emails), with the invitations still pending
 * and its note count. A Group marked as label is the header of the groups in the drawer. It travels
 * in intents as a Parcelable (the editor reads a created group back that way).
 */
public class Group extends BaseGroup implements Parcelable {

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

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(getId());
    dest.writeString(getName());
    dest.writeString(getOwner());
    dest.writeStringList(getChannels());
    dest.writeString(description);
    dest.writeString(color);
    dest.writeStringList(members);
    dest.writeStringList(pendingMembers);
    dest.writeValue(count);
  }

  public static final Creator<Group> CREATOR = new Creator<Group>() {
    @Override
    public Group createFromParcel(Parcel in) {
      Group group = new Group();
      group.setId(in.readString());
      group.setName(in.readString());
      group.setOwner(in.readString());
      group.setChannels(in.createStringArrayList());
      group.description = in.readString();
      group.color = in.readString();
      group.members = in.createStringArrayList();
      group.pendingMembers = in.createStringArrayList();
      group.count = (Integer) in.readValue(Integer.class.getClassLoader());
      return group;
    }

    @Override
    public Group[] newArray(int size) {
      return new Group[size];
    }
  };
}
