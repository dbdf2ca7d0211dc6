// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document store kept in an SQLite file (one table of id and JSON text) under
 * &lt;files dir&gt;/&lt;name&gt;.cblite2/. All documents are also held in memory, where queries
 * run; every save and delete is written through to the file.
 */
public class Database {
  private final String name;
  private final File dir;
  private SQLiteDatabase sql;
  /** Documents by id, in the order they were first stored. */
  private final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
  private final List<String> indexes = new ArrayList<>();

  @SuppressWarnings("unchecked")
  public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
    this.name = name;
    dir = new File(CouchbaseLite.context.getFilesDir(), name + ".cblite2");
    dir.mkdirs();
    try {
      sql = SQLiteDatabase.openOrCreateDatabase(new File(dir, "db.sqlite3"), null);
      sql.execSQL("CREATE TABLE IF NOT EXISTS docs (id TEXT PRIMARY KEY, json TEXT)");
      Cursor c = sql.rawQuery("SELECT id, json FROM docs ORDER BY rowid", null);
      try {
        while (c.moveToNext()) {
          docs.put(c.getString(0), (Map<String, Object>) Values.fromJson(new JSONObject(c.getString(1))));
        }
      } finally {
        c.close();
      }
    } catch (SQLException | JSONException e) {
      throw new CouchbaseLiteException("Cannot open database " + name, e);
    }
  }

  /** The levels are accepted; this replacement writes no log of its own. */
  public static void setLogLevel(LogDomain domain, LogLevel level) {
  }

  public String getName() {
    return name;
  }

  public synchronized long getCount() {
    return docs.size();
  }

  /** A copy of the stored document, or null when there is none with this id. */
  public synchronized Document getDocument(String id) {
    Map<String, Object> map = docs.get(id);
    return map == null ? null : new Document(id, Values.plainMap(map));
  }

  public synchronized void save(MutableDocument document) throws CouchbaseLiteException {
    checkOpen();
    Map<String, Object> data = Values.plainMap(document.map);
    ContentValues values = new ContentValues();
    values.put("json", new JSONObject(data).toString());
    try {
      if (sql.update("docs", values, "id = ?", new String[] {document.getId()}) == 0) {
        values.put("id", document.getId());
        sql.insertOrThrow("docs", null, values);
      }
    } catch (SQLException e) {
      throw new CouchbaseLiteException("Cannot save document " + document.getId(), e);
    }
    docs.put(document.getId(), data);
  }

  public synchronized void delete(Document document) throws CouchbaseLiteException {
    checkOpen();
    try {
      sql.delete("docs", "id = ?", new String[] {document.getId()});
    } catch (SQLException e) {
      throw new CouchbaseLiteException("Cannot delete document " + document.getId(), e);
    }
    docs.remove(document.getId());
  }

  /** Closes the database and removes its files. */
  public synchronized void delete() throws CouchbaseLiteException {
    close();
    SQLiteDatabase.deleteDatabase(new File(dir, "db.sqlite3"));
    dir.delete();
  }

  public synchronized void close() throws CouchbaseLiteException {
    if (sql != null) {
      sql.close();
      sql = null;
    }
    docs.clear();
  }

  /** Gives unused space in the file back. */
  public synchronized void compact() throws CouchbaseLiteException {
    checkOpen();
    try {
      sql.execSQL("VACUUM");
    } catch (SQLException e) {
      throw new CouchbaseLiteException("Cannot compact database " + name, e);
    }
  }

  /** Keeps the index by name; queries scan all documents, so the index changes no result. */
  public synchronized void createIndex(String indexName, Index index) throws CouchbaseLiteException {
    if (!indexes.contains(indexName)) {
      indexes.add(indexName);
    }
  }

  public synchronized List<String> getIndexes() throws CouchbaseLiteException {
    return new ArrayList<>(indexes);
  }

  /** The rows a query runs over: every document with its id, as stored now. */
  synchronized List<Query.Row> rows() throws CouchbaseLiteException {
    checkOpen();
    List<Query.Row> rows = new ArrayList<>();
    for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
      rows.add(new Query.Row(e.getKey(), e.getValue()));
    }
    return rows;
  }

  private void checkOpen() throws CouchbaseLiteException {
    if (sql == null) {
      throw new CouchbaseLiteException("Database " + name + " is not open");
    }
  }
}
