// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

/** A JSON array that can be changed and then set into a document. */
public class MutableArray extends Array {
  public MutableArray() {
    super(new ArrayList<Object>());
  }

  @SuppressWarnings("unchecked")
  public MutableArray(List<?> data) {
    super((List<Object>) Values.plain(data));
  }

  @Override
  boolean mutable() {
    return true;
  }
}
