// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.List;

/** A full-text index definition over some properties. */
public class FullTextIndex extends Index {
  private String language;

  FullTextIndex(List<String> properties) {
    super(properties);
  }

  public FullTextIndex setLanguage(String language) {
    this.language = language;
    return this;
  }
}
