// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

/** A JSON object that can be changed and then set into a document. */
public class MutableDictionary extends Dictionary {
  public MutableDictionary() {
    super(new LinkedHashMap<String, Object>());
  }

  public MutableDictionary(Map<String, Object> data) {
    super(Values.plainMap(data));
  }

  @Override
  boolean mutable() {
    return true;
  }

  /** Replaces all the content. */
  public MutableDictionary setData(Map<String, Object> data) {
    map.clear();
    map.putAll(Values.plainMap(data));
    return this;
  }
}
