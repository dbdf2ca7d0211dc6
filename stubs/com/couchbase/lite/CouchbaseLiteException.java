// Small replacement, written for this project, for Couchbase Lite (Android), which no registry serves.
package com.couchbase.lite;

/** Thrown when the store fails to open, read or write. */
public class CouchbaseLiteException extends Exception {
  public CouchbaseLiteException(String message) {
    super(message);
  }

  public CouchbaseLiteException(String message, Throwable cause) {
    super(message, cause);
  }
}
