// Plain stand-in, written for this project, for the Couchbase Lite (Android) replication to the sync
// server, which can not be had here: nothing is sent anywhere.
package com.couchbase.lite.internal.core;

/** Version details of the library, as sent in the replication User-Agent header. */
public final class CBLVersion {
  private CBLVersion() {}

  public static String getLibInfo() {
    return "local replacement, no sync";
  }
}
