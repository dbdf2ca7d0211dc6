/*
 * Models a file attached to a note, adding a local Uri, upload progress and editor-media fields to
 * BaseAttachment, and travels between Android components as a Parcelable. The Uri is resolved
 * lazily in getUri. Unsynced items parse the stored uriPath. Synced items with a bucket key prefer
 * an existing local file, and otherwise fall back to a copy in the app's external files directory,
 * asking ObsaVan to download it if it is missing. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.obsavan.android.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.commons.models.BaseAttachment;
import com.obsavan.android.utils.Utilities;

import java.io.File;
import java.util.Calendar;

import org.apache.commons.io.FilenameUtils;

public class Attachment extends BaseAttachment implements Parcelable {
  /**
   * Cached location: null until setUri is called or getUri derives it from uriPath.
   */
  private Uri uri;
  private int progress;
  private boolean isEditorMedia;
  private String editorMediaId;
  private String filePath;

  /**
   * Uses the current time in milliseconds as the id, with zero creation time and length and no
   * name; the chained constructor may then fill in the length and name from the Uri.
   */
  public Attachment(Uri uri, String mime_type) {
    this(
        Calendar.getInstance().getTimeInMillis(),
        uri,
        mime_type,
        0,
        0,
        null
        );
  }

  public Attachment() {
    super();
  }

  public Attachment(
      long id,
      Uri _uri,
      String mime_type,
      long creation,
      long length,
      String name
      ) {
    // The base class gets the Uri's path, and setUri then stores the full Uri string as uriPath; a
    // null Uri gives a null path here and an empty uriPath.
    super(id, _uri != null ? _uri.getPath() : null, mime_type, creation, length, name);
    setUri(_uri);
    if (_uri != null) Utilities.setFileLengthAndName(_uri, this);
  }

  /**
   * The mime type is read twice, matching the two writes. The setUriPath call near the end
   * replaces the value that setUri derived from the first string.
   */
  private Attachment(Parcel in) {
    setId(in.readLong());
    String uriString = in.readString();
    setUri(uriString != null ? Uri.parse(uriString) : null);
    setMime_type(in.readString());
    setDeleted(in.readInt());
    setEditorMedia(in.readInt() == 1);
    setEditorMediaId(in.readString());
    setFilePath(in.readString());
    setBucketKey(in.readString());
    setCreation(in.readLong());
    setDbId(in.readString());
    setFailed(in.readInt() == 1);
    setLength(in.readLong());
    setMime_type(in.readString());
    setName(in.readString());
    setNoteId(in.readString());
    setSynced(in.readInt() == 1);
    setUriPath(in.readString());
    setAttachedToId(in.readString());
    setAttachedToType(in.readString());
  }

  public int getProgress() {
    return progress;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public boolean isEditorMedia() {
    return isEditorMedia;
  }

  public void setEditorMedia(boolean editorMedia) {
    isEditorMedia = editorMedia;
  }

  public String getEditorMediaId() {
    return editorMediaId;
  }

  public void setEditorMediaId(String editorMediaId) {
    this.editorMediaId = editorMediaId;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * The name is the database id plus the bucket key's extension. For example, dbId "a1" with key
   * "x/photo.jpg" gives "a1.jpg"; a key with no extension gives "a1.".
   */
  public File getAttachmentDownloadedFile() {
    String extension = FilenameUtils.getExtension(getBucketKey());
    String filePathl = getDbId() + "." + extension;

    return new File(ObsaVan.getAppContext().getExternalFilesDir(null), filePathl);
  }

  /**
   * Any in-memory Uri, or a stored path on an unsynced item, counts as present. Only synced items
   * with a bucket key are checked on disk, and everything else counts as missing.
   */
  public boolean isFileDoesNotExists() {
    if (uri != null) return false;

    if (uri == null && getUriPath() != null && !isSynced()) {
      return false;
    }

    if (isSynced() && getBucketKey() != null) {
      File attachmentFile = getAttachmentDownloadedFile();

      return attachmentFile == null || !attachmentFile.exists();
    }

    return true;
  }

  public Uri getUri() {
    if (uri == null && getUriPath() != null && !isSynced()) {
      uri = Uri.parse(getUriPath());
    } else if (uri == null && isSynced() && getBucketKey() != null) {
      String filelocalPath = getUriPath();
      if (!TextUtils.isEmpty(filelocalPath)) {
        try {
          Uri filelocalUri = Uri.parse(filelocalPath);
          File filelocallFile = new File(filelocalUri.getPath());
          if (filelocallFile.isFile() && filelocallFile.exists()) {
            uri = filelocalUri;
            return uri;
          }
        } catch (Exception ignored) {
        }
      }
      File attachmentFile = getAttachmentDownloadedFile();
      // A download is requested only when the copy is absent, and uri points at that file either
      // way.
      if (!attachmentFile.exists()) {
        ObsaVan.getInstance()
            .downloadAttachment(getBucketKey(), attachmentFile.getAbsolutePath());
      }

      uri = Uri.fromFile(attachmentFile);
    } else if (this.uri == null && getUriPath() != null) {
      uri = Uri.parse(getUriPath());
    }

    return uri;
  }

  /**
   * Keeps uriPath in step with uri; a null Uri stores an empty string, not null.
   */
  public void setUri(Uri uri) {
    this.uri = uri;
    setUriPath(uri != null ? uri.toString() : "");
  }

  /**
   * Removes only the downloaded copy of a synced item; errors go to Utilities.handleException
   * instead of being thrown.
   */
  public void deleteDownload() {
    try {
      if (isSynced() && getBucketKey() != null) {
        File attachmentFile = getAttachmentDownloadedFile();
        if (attachmentFile.exists()) {
          // noinspection ResultOfMethodCallIgnored
          attachmentFile.delete();
        }
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(getId());
    // Calling getUri here may resolve the Uri and start a download as a side effect of parceling.
    dest.writeString(getUri() != null ? getUri().toString() : null);
    dest.writeString(getMime_type());
    dest.writeInt(getDeleted());
    dest.writeInt(isEditorMedia() ? 1 : 0);
    dest.writeString(getEditorMediaId());
    dest.writeString(getFilePath());
    dest.writeString(getBucketKey());
    dest.writeLong(getCreation());
    dest.writeString(getDbId());
    dest.writeInt(isFailed() ? 1 : 0);
    dest.writeLong(getLength());
    dest.writeString(getMime_type());
    dest.writeString(getName());
    dest.writeString(getNoteId());
    dest.writeInt(isSynced() ? 1 : 0);
    dest.writeString(getUriPath());
    dest.writeString(getAttachedToId());
    dest.writeString(getAttachedToType());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Attachment> CREATOR =
      new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
          return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
          return new Attachment[size];
        }
      };
}
