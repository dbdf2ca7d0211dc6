// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** One column of a query: a whole document (all()) or an expression, optionally named with as(). */
public class SelectResult {
  /** Null for all(). */
  final Expression expression;
  String alias;

  private SelectResult(Expression expression) {
    this.expression = expression;
  }

  public static SelectResult all() {
    return new SelectResult(null);
  }

  public static SelectResult expression(Expression expression) {
    return new SelectResult(expression);
  }

  public SelectResult as(String alias) {
    this.alias = alias;
    return this;
  }
}
