/*
 * Answers the documents contract's queries, document creation and deletion, and file opening for
 * one picked tree, with every document id resolved to a path under the app's cache directory.
 * pick() creates the "picked" folder, registers the provider under AUTHORITY and returns the tree
 * uri. query, call and openFile all resolve ids through the static dir, so pick() must run before
 * any of them.
 */
package com.obsavan.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A folder the user picks with the system's document tree picker (ACTION_OPEN_DOCUMENT_TREE): a provider
 * answering the documents contract's queries, file opening and document creation over a directory, as the
 * device's storage provider does. (A DocumentsProvider subclass can't be queried under Robolectric.)
 */
public class FolderProvider extends ContentProvider {

  static final String AUTHORITY = "com.obsavan.android.test.folders";

  /**
   * Set by pick() and shared by every instance, so ids resolve against the folder the last pick()
   * made.
   */
  static File dir;

  /** Makes an empty picked folder and returns its tree uri, as the picker hands it back. */
  static Uri pick() {
    dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
    dir.mkdirs();
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    Robolectric.buildContentProvider(FolderProvider.class).create(info);
    // The root document id is "picked", the folder's own name, so file("picked") resolves back to
    // dir.
    return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "picked");
  }

  static File[] files() {
    return dir.listFiles();
  }

  /**
   * Ids are paths relative to dir's parent: "picked" is the folder itself, and "picked/a.zip" is a
   * file in it.
   */
  private static File file(String id) {
    return new File(dir.getParentFile(), id);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(projection);
    String id = DocumentsContract.getDocumentId(uri);
    // A children query's uri ends in "children"; any other uri asks for the single document its id
    // names.
    if ("children".equals(uri.getLastPathSegment())) {
      for (String name : file(id).list()) {
        // A child's id is the parent id plus "/" and its name, e.g. "picked" and "a.zip" give
        // "picked/a.zip".
        row(cursor, projection, id + "/" + name);
      }
    } else {
      row(cursor, projection, id);
    }
    return cursor;
  }

  private static void row(MatrixCursor cursor, String[] projection, String id) {
    File file = file(id);
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      switch (projection[i]) {
        case Document.COLUMN_DOCUMENT_ID: row[i] = id; break;
        case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
        case Document.COLUMN_MIME_TYPE: row[i] = file.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip"; break;
        case Document.COLUMN_LAST_MODIFIED: row[i] = file.lastModified(); break;
        case Document.COLUMN_SIZE: row[i] = file.length(); break;
        // Any column not matched above gets flags: directories accept new documents, and files can
        // be written and deleted.
        default: row[i] = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE
            | Document.FLAG_SUPPORTS_DELETE;
      }
    }
    cursor.addRow(row);
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // The target uri arrives in extras under "uri" (the parent's uri for a create), and a created
    // document's uri goes back under the same key.
    Uri uri = extras.getParcelable("uri");
    Bundle out = new Bundle();
    if ("android:createDocument".equals(method)) {
      String id = DocumentsContract.getDocumentId(uri) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
      try {
        // createNewFile's false result for an existing name is ignored, so a duplicate name yields
        // the uri of the file already there.
        file(id).createNewFile();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id));
    } else if ("android:deleteDocument".equals(method)) {
      file(DocumentsContract.getDocumentId(uri)).delete();
    }
    return out;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // parseMode turns a mode string such as "w" or "rwt" into ParcelFileDescriptor's flags.
    return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String getType(Uri uri) {
    // Every uri reports zip, whether it names a file or the folder.
    return "application/zip";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Documents are created and deleted through call(), so these table operations change nothing.
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
