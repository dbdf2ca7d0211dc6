// Plain stand-in, written for this project, for the Couchbase Lite (Android) replication to the sync
// server, which can not be had here: nothing is sent anywhere.
package com.couchbase.lite;

/** A replication between a local database and a remote one. */
public class Replicator extends AbstractReplicator {
  public Replicator(ReplicatorConfiguration config) {
    super(config);
  }
}
