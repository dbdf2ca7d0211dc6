// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.Map;

/** Read access to a JSON object (a document's properties or a nested object) with typed getters. */
public class Dictionary {
  Map<String, Object> map;

  Dictionary(Map<String, Object> map) {
    this.map = map;
  }

  /** True for the mutable kinds, whose nested values are handed out as mutable too. */
  boolean mutable() {
    return false;
  }

  public boolean contains(String key) {
    return map.containsKey(key);
  }

  Object getValue(String key) {
    return Values.wrap(map.get(key), mutable());
  }

  public String getString(String key) {
    return Values.toStr(map.get(key));
  }

  public int getInt(String key) {
    return (int) Values.toLong(map.get(key));
  }

  public long getLong(String key) {
    return Values.toLong(map.get(key));
  }

  public double getDouble(String key) {
    return Values.toDouble(map.get(key));
  }

  public boolean getBoolean(String key) {
    return Values.toBoolean(map.get(key));
  }

  public Array getArray(String key) {
    Object v = getValue(key);
    return v instanceof Array ? (Array) v : null;
  }

  public Dictionary getDictionary(String key) {
    Object v = getValue(key);
    return v instanceof Dictionary ? (Dictionary) v : null;
  }

  /** A copy with nested values as plain Map and List. */
  public Map<String, Object> toMap() {
    return Values.plainMap(map);
  }
}
