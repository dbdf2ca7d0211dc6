// Plain stand-in, written for this project, for the Couchbase Lite (Android) replication to the sync
// server, which can not be had here: nothing is sent anywhere.
package com.couchbase.lite;

/** Told of each status change of a replicator. */
public interface ReplicatorChangeListener {
  void changed(ReplicatorChange change);
}
