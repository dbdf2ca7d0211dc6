// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** The columns of a query, waiting for its data source. */
public class Select {
  private final SelectResult[] results;

  Select(SelectResult[] results) {
    this.results = results;
  }

  public From from(DataSource source) {
    return new From(results, source);
  }
}
