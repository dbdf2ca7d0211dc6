package com.obsavan.android.commons.models;

import com.obsavan.android.commons.utils.EqualityChecker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stored fields of an attachment: the numeric id (its creation time; null for an attachment not
 * made yet), the document id (dbId), file data (uri path, mime type, name, sizes), the sync state
 * with the cloud bucket key, and the note or object it belongs to. Two attachments are equal when
 * these stored values are equal, so a copy of an attachment that was since synced is not equal
 * to it even though the id is the same.
 */
public class BaseAttachment implements Serializable {

  private Long id;
  private String dbId;
  private String uriPath;
  private String mime_type;
  private long creation;
  private long length;
  private String name;
  private long size;
  private long originalSize;
  private int deleted;
  private String bucketKey;
  private boolean synced;
  private boolean failed;
  private boolean loading;
  private String noteId;
  private String attachedToId;
  private String attachedToType;
  private List<Object> channels = new ArrayList<>();

  public BaseAttachment() {
  }

  public BaseAttachment(long id, String uriPath, String mime_type, long creation, long length, String name) {
    this.id = id;
    this.uriPath = uriPath;
    this.mime_type = mime_type;
    this.creation = creation;
    this.length = length;
    this.name = name;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getDbId() {
    return dbId;
  }

  public void setDbId(String dbId) {
    this.dbId = dbId;
  }

  public String getUriPath() {
    return uriPath;
  }

  public void setUriPath(String uriPath) {
    this.uriPath = uriPath;
  }

  public String getMime_type() {
    return mime_type;
  }

  public void setMime_type(String mime_type) {
    this.mime_type = mime_type;
  }

  public long getCreation() {
    return creation;
  }

  public void setCreation(long creation) {
    this.creation = creation;
  }

  public long getLength() {
    return length;
  }

  public void setLength(long length) {
    this.length = length;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getOriginalSize() {
    return originalSize;
  }

  public void setOriginalSize(long originalSize) {
    this.originalSize = originalSize;
  }

  /**
   * 1 once the attachment is deleted, 0 otherwise (stored as "is_deleted").
   */
  public int getDeleted() {
    return deleted;
  }

  public void setDeleted(int deleted) {
    this.deleted = deleted;
  }

  public String getBucketKey() {
    return bucketKey;
  }

  public void setBucketKey(String bucketKey) {
    this.bucketKey = bucketKey;
  }

  public boolean isSynced() {
    return synced;
  }

  public void setSynced(boolean synced) {
    this.synced = synced;
  }

  public boolean isFailed() {
    return failed;
  }

  public void setFailed(boolean failed) {
    this.failed = failed;
  }

  /**
   * True while the file is still being copied in; such attachments are not saved with the note.
   */
  public boolean isLoading() {
    return loading;
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  public String getNoteId() {
    return noteId;
  }

  public void setNoteId(String noteId) {
    this.noteId = noteId;
  }

  public String getAttachedToId() {
    return attachedToId;
  }

  public void setAttachedToId(String attachedToId) {
    this.attachedToId = attachedToId;
  }

  public String getAttachedToType() {
    return attachedToType;
  }

  public void setAttachedToType(String attachedToType) {
    this.attachedToType = attachedToType;
  }

  public List<Object> getChannels() {
    return channels;
  }

  public void setChannels(List<Object> channels) {
    this.channels = channels;
  }

  private Object[] storedValues() {
    return new Object[] {id, dbId, uriPath, mime_type, name, length, size, originalSize, creation,
        deleted, bucketKey, synced, noteId, attachedToId, attachedToType};
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return EqualityChecker.check(storedValues(), ((BaseAttachment) o).storedValues());
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, dbId, uriPath);
  }
}
