package com.obsavan.android.models;

import com.obsavan.android.commons.models.BaseNote;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's note: BaseNote with its lists and links typed to the app models (Attachment, Tag,
 * Category, Group), plus whether its password was already entered in this session.
 */
public class Note extends BaseNote {

  private boolean passwordChecked;

  public Note() {
    super();
  }

  /**
   * Copy of the given note (see BaseNote(BaseNote)); the password-checked flag is copied too.
   */
  public Note(Note note) {
    super(note);
    this.passwordChecked = note.isPasswordChecked();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Attachment> getAttachmentsList() {
    return (List<Attachment>) super.getAttachmentsList();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Attachment> getAttachmentsListOld() {
    return (List<Attachment>) super.getAttachmentsListOld();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Tag> getTags() {
    return (List<Tag>) super.getTags();
  }

  @Override
  public Category getCategory() {
    return (Category) super.getCategory();
  }

  @Override
  public Group getGroup() {
    return (Group) super.getGroup();
  }

  /**
   * Adds to the note's own list, which an attachment adapter may be showing. A loading placeholder
   * with the attachment's id (the editor adds one while the file is copied) is replaced by it.
   */
  public void addAttachment(Attachment attachment) {
    if (getAttachmentsList() == null) {
      setAttachmentsList(new ArrayList<Attachment>());
    }
    for (int i = 0; i < getAttachmentsList().size(); i++) {
      Attachment listed = getAttachmentsList().get(i);
      if (listed != attachment && listed.isLoading() && Objects.equals(listed.getId(), attachment.getId())) {
        getAttachmentsList().set(i, attachment);
        return;
      }
    }
    getAttachmentsList().add(attachment);
  }

  public void removeAttachment(Attachment attachment) {
    if (getAttachmentsList() != null) {
      getAttachmentsList().remove(attachment);
    }
  }

  /**
   * True when no attachment has a file: none has a uri path or a cloud bucket key.
   */
  public boolean containsEmptyAttachments() {
    for (Attachment attachment : getAttachmentsList()) {
      if (StringUtils.isNotEmpty(attachment.getUriPath()) || StringUtils.isNotEmpty(attachment.getBucketKey())) {
        return false;
      }
    }
    return true;
  }

  public boolean isPasswordChecked() {
    return passwordChecked;
  }

  public void setPasswordChecked(boolean passwordChecked) {
    this.passwordChecked = passwordChecked;
  }
}
