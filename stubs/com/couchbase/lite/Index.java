// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

import java.util.List;

/** An index definition. Queries here scan the documents in memory, so indexes change no result. */
public class Index {
  final List<String> properties;

  Index(List<String> properties) {
    this.properties = properties;
  }
}
