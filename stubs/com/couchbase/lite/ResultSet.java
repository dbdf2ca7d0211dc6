// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

/** The rows of a query, read once with next() or by iterating. */
public class ResultSet implements Iterable<Result> {
  private final Iterator<Result> rows;

  ResultSet(List<Result> rows) {
    this.rows = rows.iterator();
  }

  /** The next row, or null after the last. */
  public Result next() {
    return rows.hasNext() ? rows.next() : null;
  }

  @Override
  public Iterator<Result> iterator() {
    return rows;
  }
}
