// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.Locale;

/** Query functions: string case and the sum and count aggregates. */
public final class Function {
  private Function() {}

  public static Expression lower(final Expression e) {
    return Expression.of(row -> {
      Object v = e.eval.on(row);
      return v instanceof String ? ((String) v).toLowerCase(Locale.ROOT) : null;
    });
  }

  /** Sum of the numeric values; null when there are none. */
  public static Expression sum(final Expression e) {
    return new Expression(row -> null, rows -> {
      long whole = 0;
      double total = 0;
      boolean any = false;
      boolean fractional = false;
      for (Query.Row row : rows) {
        Object v = e.eval.on(row);
        if (v instanceof Number) {
          any = true;
          fractional |= v instanceof Double || v instanceof Float;
          whole += ((Number) v).longValue();
          total += ((Number) v).doubleValue();
        }
      }
      return !any ? null : fractional ? (Object) total : (Object) whole;
    }, null);
  }

  /** Number of rows where the expression is neither null nor missing. */
  public static Expression count(final Expression e) {
    return new Expression(row -> null, rows -> {
      long n = 0;
      for (Query.Row row : rows) {
        if (!Values.absent(e.eval.on(row))) {
          n++;
        }
      }
      return n;
    }, null);
  }
}
