// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** A sort key of a query, ascending unless descending() is called. */
public class Ordering {
  final Expression expression;
  boolean descending;

  private Ordering(Expression expression) {
    this.expression = expression;
  }

  public static Ordering property(String property) {
    return new Ordering(Expression.property(property));
  }

  public static Ordering expression(Expression expression) {
    return new Ordering(expression);
  }

  public Ordering ascending() {
    descending = false;
    return this;
  }

  public Ordering descending() {
    descending = true;
    return this;
  }
}
