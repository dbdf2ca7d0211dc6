// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** Starts a query with its columns. */
public final class QueryBuilder {
  private QueryBuilder() {}

  public static Select select(SelectResult... results) {
    return new Select(results);
  }
}
