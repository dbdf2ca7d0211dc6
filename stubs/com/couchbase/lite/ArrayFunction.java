// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.List;

/** Query functions on array values. */
public final class ArrayFunction {
  private ArrayFunction() {}

  /** True when the array holds a value equal to the given one; null when it is no array. */
  public static Expression contains(final Expression array, final Expression value) {
    return Expression.of(row -> {
      Object a = array.eval.on(row);
      Object v = value.eval.on(row);
      if (!(a instanceof List) || Values.absent(v)) {
        return null;
      }
      for (Object o : (List<?>) a) {
        if (!Values.absent(o) && Values.compare(o, v) == 0) {
          return true;
        }
      }
      return false;
    });
  }
}
