// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.List;

/** One row of a query result; columns are read by index or by name. */
public class Result {
  private final List<String> keys;
  private final List<Object> values;

  Result(List<String> keys, List<Object> values) {
    this.keys = keys;
    this.values = values;
  }

  private Object raw(String key) {
    int i = keys.indexOf(key);
    return i < 0 ? null : values.get(i);
  }

  private Object getValue(String key) {
    return Values.wrap(raw(key), false);
  }

  public String getString(String key) {
    return Values.toStr(raw(key));
  }

  public int getInt(String key) {
    return (int) Values.toLong(raw(key));
  }

  public long getLong(int index) {
    return Values.toLong(values.get(index));
  }

  public boolean getBoolean(String key) {
    return Values.toBoolean(raw(key));
  }

  public Dictionary getDictionary(String key) {
    Object v = getValue(key);
    return v instanceof Dictionary ? (Dictionary) v : null;
  }
}
