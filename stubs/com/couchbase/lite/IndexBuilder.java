// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

/** Builds index definitions from their items. */
public final class IndexBuilder {
  private IndexBuilder() {}

  public static Index valueIndex(ValueIndexItem... items) {
    List<String> properties = new ArrayList<>();
    for (ValueIndexItem item : items) {
      properties.add(item.property);
    }
    return new Index(properties);
  }

  public static FullTextIndex fullTextIndex(FullTextIndexItem... items) {
    List<String> properties = new ArrayList<>();
    for (FullTextIndexItem item : items) {
      properties.add(item.property);
    }
    return new FullTextIndex(properties);
  }
}
