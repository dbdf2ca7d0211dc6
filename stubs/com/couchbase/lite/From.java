// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** A query over all the documents of a database, to be filtered or sorted. */
public class From extends Query {
  From(SelectResult[] results, DataSource source) {
    super(results, source, null, null);
  }

  public Where where(Expression expression) {
    return new Where(this, expression);
  }
}
