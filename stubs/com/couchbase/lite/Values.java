// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions shared by documents, dictionaries, arrays and queries. Stored values are plain JSON
 * types: String, Number, Boolean, null, List and Map.
 */
final class Values {
  /** A property the document does not have, as opposed to one holding null. */
  static final Object MISSING = new Object();

  private Values() {}

  /** Deep copy of a value as plain JSON types; Dictionary and Array become Map and List. */
  static Object plain(Object v) {
    if (v instanceof Dictionary) {
      v = ((Dictionary) v).map;
    } else if (v instanceof Array) {
      v = ((Array) v).list;
    }
    if (v instanceof Map) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        map.put(String.valueOf(e.getKey()), plain(e.getValue()));
      }
      return map;
    }
    if (v instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object o : (List<?>) v) {
        list.add(plain(o));
      }
      return list;
    }
    if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
      return v;
    }
    throw new IllegalArgumentException("Unsupported value type: " + v.getClass().getName());
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> plainMap(Map<String, ?> map) {
    return (Map<String, Object>) plain(map);
  }

  /** A stored value as the callers read it: nested maps and lists become Dictionary and Array. */
  @SuppressWarnings("unchecked")
  static Object wrap(Object v, boolean mutable) {
    if (v == MISSING) {
      return null;
    }
    if (v instanceof Map) {
      Dictionary d = mutable ? new MutableDictionary() : new Dictionary(null);
      d.map = (Map<String, Object>) v;
      return d;
    }
    if (v instanceof List) {
      Array a = mutable ? new MutableArray() : new Array(null);
      a.list = (List<Object>) v;
      return a;
    }
    return v;
  }

  /** Converts parsed org.json values to plain types. */
  static Object fromJson(Object v) {
    if (v instanceof JSONObject) {
      JSONObject o = (JSONObject) v;
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, fromJson(o.opt(key)));
      }
      return map;
    }
    if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < a.length(); i++) {
        list.add(fromJson(a.opt(i)));
      }
      return list;
    }
    return v == JSONObject.NULL ? null : v;
  }

  static boolean absent(Object v) {
    return v == null || v == MISSING;
  }

  /** Numbers as they are, booleans as 1 and 0, anything else null. */
  static Number number(Object v) {
    if (v instanceof Number) {
      return (Number) v;
    }
    return v instanceof Boolean ? (Integer) ((Boolean) v ? 1 : 0) : null;
  }

  static long toLong(Object v) {
    Number n = number(v);
    return n == null ? 0 : n.longValue();
  }

  static double toDouble(Object v) {
    Number n = number(v);
    return n == null ? 0 : n.doubleValue();
  }

  static boolean toBoolean(Object v) {
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    if (v instanceof Number) {
      return ((Number) v).doubleValue() != 0;
    }
    return !absent(v);
  }

  static String toStr(Object v) {
    return v instanceof String ? (String) v : null;
  }

  /** Type order used for sorting and for comparing across types. */
  private static int rank(Object v) {
    if (v == MISSING) {
      return 0;
    }
    if (v == null) {
      return 1;
    }
    if (v instanceof Number || v instanceof Boolean) {
      return 2;
    }
    if (v instanceof String) {
      return 3;
    }
    return v instanceof List ? 4 : 5;
  }

  /** Orders missing < null < numbers (booleans as 0/1) < strings < arrays < objects. */
  static int compare(Object a, Object b) {
    int ra = rank(a);
    int rb = rank(b);
    if (ra != rb) {
      return ra < rb ? -1 : 1;
    }
    if (ra == 2) {
      Number x = number(a);
      Number y = number(b);
      if (integral(x) && integral(y)) {
        return Long.compare(x.longValue(), y.longValue());
      }
      double dx = x.doubleValue();
      double dy = y.doubleValue();
      return dx < dy ? -1 : dx > dy ? 1 : 0;
    }
    if (ra == 3) {
      return ((String) a).compareTo((String) b);
    }
    if (ra == 4) {
      List<?> x = (List<?>) a;
      List<?> y = (List<?>) b;
      for (int i = 0; i < x.size() && i < y.size(); i++) {
        int c = compare(x.get(i), y.get(i));
        if (c != 0) {
          return c;
        }
      }
      return Integer.compare(x.size(), y.size());
    }
    if (ra == 5) {
      return a.equals(b) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
    }
    return 0;
  }

  private static boolean integral(Number n) {
    return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
  }

  /** Truth of a where clause value: true, or a non-zero number. */
  static boolean truthy(Object v) {
    return v instanceof Boolean ? (Boolean) v : v instanceof Number && ((Number) v).doubleValue() != 0;
  }
}
