// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** A query with a where clause. */
public class Where extends Query {
  Where(Query from, Expression expression) {
    super(from.results, from.source, expression, null);
  }
}
