// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** Expressions on document metadata. */
public final class Meta {
  /** The document id; its result column is "id". */
  public static final Expression id = new Expression(row -> row.id, null, "id");

  private Meta() {}
}
