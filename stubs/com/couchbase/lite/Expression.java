// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A query expression, evaluated on one document row. Comparisons with a null or missing operand
 * are unknown (null), which a where clause treats as false; "and" and "or" use three-valued logic.
 */
public class Expression {
  /** Evaluates the expression on one row. */
  interface Eval {
    Object on(Query.Row row);
  }

  /** Evaluates an aggregate over all the rows that pass the where clause. */
  interface Aggregate {
    Object over(List<Query.Row> rows);
  }

  final Eval eval;
  final Aggregate aggregate;
  /** Column name of the expression in a result (the property name, or "id"); null for others. */
  final String name;

  Expression(Eval eval, Aggregate aggregate, String name) {
    this.eval = eval;
    this.aggregate = aggregate;
    this.name = name;
  }

  static Expression of(Eval eval) {
    return new Expression(eval, null, null);
  }

  private static Expression constant(final Object value) {
    return of(row -> value);
  }

  public static Expression property(final String property) {
    return new Expression(row -> row.doc.containsKey(property) ? row.doc.get(property) : Values.MISSING,
        null, property);
  }

  public static Expression string(String value) {
    return constant(value);
  }

  public static Expression intValue(int value) {
    return constant(value);
  }

  public static Expression longValue(long value) {
    return constant(value);
  }

  public static Expression doubleValue(double value) {
    return constant(value);
  }

  public static Expression booleanValue(boolean value) {
    return constant(value);
  }

  private static final int EQ = 0;
  private static final int NE = 1;
  private static final int GT = 2;
  private static final int GE = 3;

  private Expression compare(final Expression other, final int op) {
    return of(row -> {
      Object a = eval.on(row);
      Object b = other.eval.on(row);
      if (Values.absent(a) || Values.absent(b)) {
        return null;
      }
      int c = Values.compare(a, b);
      return op == EQ ? c == 0 : op == NE ? c != 0 : op == GT ? c > 0 : c >= 0;
    });
  }

  public Expression equalTo(Expression other) {
    return compare(other, EQ);
  }

  public Expression notEqualTo(Expression other) {
    return compare(other, NE);
  }

  public Expression greaterThan(Expression other) {
    return compare(other, GT);
  }

  public Expression greaterThanOrEqualTo(Expression other) {
    return compare(other, GE);
  }

  /** Inclusive at both ends. */
  public Expression between(Expression low, Expression high) {
    return compare(low, GE).and(high.compare(this, GE));
  }

  public Expression in(final Expression... values) {
    return of(row -> {
      Object v = eval.on(row);
      if (Values.absent(v)) {
        return null;
      }
      for (Expression e : values) {
        Object o = e.eval.on(row);
        if (!Values.absent(o) && Values.compare(v, o) == 0) {
          return true;
        }
      }
      return false;
    });
  }

  /** Case-sensitive match of the whole string; % stands for any run of characters, _ for one. */
  public Expression like(final Expression pattern) {
    return of(row -> {
      Object v = eval.on(row);
      Object p = pattern.eval.on(row);
      if (!(v instanceof String) || !(p instanceof String)) {
        return null;
      }
      StringBuilder regex = new StringBuilder();
      StringBuilder literal = new StringBuilder();
      for (char ch : ((String) p).toCharArray()) {
        if (ch == '%' || ch == '_') {
          regex.append(Pattern.quote(literal.toString())).append(ch == '%' ? ".*" : ".");
          literal.setLength(0);
        } else {
          literal.append(ch);
        }
      }
      regex.append(Pattern.quote(literal.toString()));
      return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher((String) v).matches();
    });
  }

  public Expression isNullOrMissing() {
    return of(row -> Values.absent(eval.on(row)));
  }

  public Expression and(final Expression other) {
    return of(row -> {
      Object a = eval.on(row);
      Object b = other.eval.on(row);
      if (isFalse(a) || isFalse(b)) {
        return false;
      }
      return Values.absent(a) || Values.absent(b) ? null : (Object) true;
    });
  }

  public Expression or(final Expression other) {
    return of(row -> {
      Object a = eval.on(row);
      Object b = other.eval.on(row);
      if (Values.truthy(a) || Values.truthy(b)) {
        return true;
      }
      return Values.absent(a) || Values.absent(b) ? null : (Object) false;
    });
  }

  private static boolean isFalse(Object v) {
    return !Values.absent(v) && !Values.truthy(v);
  }
}
