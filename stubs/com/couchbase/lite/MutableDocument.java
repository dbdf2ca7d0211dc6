// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.Map;
import java.util.UUID;

/** A document being built or edited; Database.save stores it. Without an id it gets a new UUID. */
public class MutableDocument extends Document {
  public MutableDocument(Map<String, Object> data) {
    this(null, data);
  }

  public MutableDocument(String id, Map<String, Object> data) {
    super(id != null ? id : UUID.randomUUID().toString(), Values.plainMap(data));
  }

  @Override
  boolean mutable() {
    return true;
  }

  public MutableDocument setValue(String key, Object value) {
    map.put(key, Values.plain(value));
    return this;
  }

  public MutableDocument setString(String key, String value) {
    return setValue(key, value);
  }

  public MutableDocument setInt(String key, int value) {
    return setValue(key, value);
  }

  public MutableDocument setLong(String key, long value) {
    return setValue(key, value);
  }

  public MutableDocument setDouble(String key, double value) {
    return setValue(key, value);
  }

  public MutableDocument setBoolean(String key, boolean value) {
    return setValue(key, value);
  }

  public MutableDocument setArray(String key, Array value) {
    return setValue(key, value);
  }

  public MutableDocument setDictionary(String key, Dictionary value) {
    return setValue(key, value);
  }

  public MutableDocument remove(String key) {
    map.remove(key);
    return this;
  }

  @Override
  public MutableDictionary getDictionary(String key) {
    return (MutableDictionary) super.getDictionary(key);
  }
}
