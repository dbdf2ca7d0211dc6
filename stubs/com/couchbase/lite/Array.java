// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

/** Read access to a JSON array; iterating gives nested objects and arrays as Dictionary and Array. */
public class Array implements Iterable<Object> {
  List<Object> list;

  Array(List<Object> list) {
    this.list = list;
  }

  boolean mutable() {
    return false;
  }

  /** A copy with nested values as plain Map and List. */
  @SuppressWarnings("unchecked")
  public List<Object> toList() {
    return (List<Object>) Values.plain(list);
  }

  @Override
  public Iterator<Object> iterator() {
    final Iterator<Object> it = list.iterator();
    return new Iterator<Object>() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public Object next() {
        return Values.wrap(it.next(), mutable());
      }
    };
  }
}
