// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A query, run over the documents held in memory: filter by the where clause, sort by the
 * orderings, then one row per document, or a single row when a column is an aggregate.
 */
public class Query {
  /** A document as a query sees it. */
  static final class Row {
    final String id;
    final Map<String, Object> doc;

    Row(String id, Map<String, Object> doc) {
      this.id = id;
      this.doc = doc;
    }
  }

  final SelectResult[] results;
  final DataSource source;
  final Expression where;
  final Ordering[] orderings;

  Query(SelectResult[] results, DataSource source, Expression where, Ordering[] orderings) {
    this.results = results;
    this.source = source;
    this.where = where;
    this.orderings = orderings;
  }

  public Query orderBy(Ordering... orderings) {
    return new Query(results, source, where, orderings);
  }

  public ResultSet execute() throws CouchbaseLiteException {
    List<Row> rows = new ArrayList<>();
    for (Row row : source.database.rows()) {
      if (where == null || Values.truthy(where.eval.on(row))) {
        rows.add(row);
      }
    }
    if (orderings != null) {
      Collections.sort(rows, (a, b) -> {
        for (Ordering o : orderings) {
          int c = Values.compare(o.expression.eval.on(a), o.expression.eval.on(b));
          if (c != 0) {
            return o.descending ? -c : c;
          }
        }
        return 0;
      });
    }
    // Column names: the alias, else the database name for all(), the property name or "id",
    // else $1, $2... in the order of the unnamed columns.
    List<String> keys = new ArrayList<>();
    boolean aggregate = false;
    int unnamed = 0;
    for (SelectResult r : results) {
      Expression e = r.expression;
      keys.add(r.alias != null ? r.alias : e == null ? source.database.getName()
          : e.name != null ? e.name : "$" + (++unnamed));
      aggregate |= e != null && e.aggregate != null;
    }
    List<Result> out = new ArrayList<>();
    if (aggregate) {
      Row first = rows.isEmpty() ? null : rows.get(0);
      Object[] values = new Object[results.length];
      for (int i = 0; i < results.length; i++) {
        Expression e = results[i].expression;
        values[i] = e != null && e.aggregate != null ? e.aggregate.over(rows)
            : first == null ? null : column(results[i], first);
      }
      out.add(new Result(keys, Arrays.asList(values)));
    } else {
      for (Row row : rows) {
        List<Object> values = new ArrayList<>();
        for (SelectResult r : results) {
          values.add(column(r, row));
        }
        out.add(new Result(keys, values));
      }
    }
    return new ResultSet(out);
  }

  private static Object column(SelectResult r, Row row) {
    return r.expression == null ? row.doc : r.expression.eval.on(row);
  }
}
