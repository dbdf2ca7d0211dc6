// Plain stand-in, written for this project, for the Couchbase Lite (Android) replication to the sync
// server, which can not be had here: nothing is sent anywhere.
package com.couchbase.lite;

/** A status change of a replicator. */
public class ReplicatorChange {
  private final Replicator replicator;
  private final AbstractReplicator.Status status;

  ReplicatorChange(Replicator replicator, AbstractReplicator.Status status) {
    this.replicator = replicator;
    this.status = status;
  }

  public AbstractReplicator.Status getStatus() {
    return status;
  }
}
