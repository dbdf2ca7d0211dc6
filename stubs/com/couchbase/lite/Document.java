// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.Map;

/** A stored document: its id and its properties, read through the typed getters. */
public class Document extends Dictionary {
  private final String id;

  Document(String id, Map<String, Object> map) {
    super(map);
    this.id = id;
  }

  public String getId() {
    return id;
  }

  /** An editable copy with the same id. */
  public MutableDocument toMutable() {
    return new MutableDocument(id, map);
  }
}
