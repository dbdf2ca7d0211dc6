// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** One property of a value index. */
public class ValueIndexItem {
  final String property;

  private ValueIndexItem(String property) {
    this.property = property;
  }

  public static ValueIndexItem property(String property) {
    return new ValueIndexItem(property);
  }
}
