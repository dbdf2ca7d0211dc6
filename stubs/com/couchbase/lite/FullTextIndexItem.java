// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** One property of a full-text index. */
public class FullTextIndexItem {
  final String property;

  private FullTextIndexItem(String property) {
    this.property = property;
  }

  public static FullTextIndexItem property(String property) {
    return new FullTextIndexItem(property);
  }
}
